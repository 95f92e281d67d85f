// Stand-in for the video SDK's local camera (the maker's SDK can't be had here).
package com.mibevo.MibevoClient.Device;

public class LocalCamera extends Device {
    public LocalCamera(String name) {
        super(name);
    }
}
