// Stand-in for the video SDK's package set-up (the maker's SDK can't be had here): keeps the
// context and always initializes.
package com.mibevo.MibevoClient.Connector;

import android.content.Context;

public class ConnectorPkg {
    static Context context;

    public static void setApplicationUIContext(Context context) {
        ConnectorPkg.context = context;
    }

    public static boolean initialize() {
        return true;
    }
}
