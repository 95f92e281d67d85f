// Stand-in for the video SDK's local speaker (the maker's SDK can't be had here).
package com.mibevo.MibevoClient.Device;

public class LocalSpeaker extends Device {
    public LocalSpeaker(String name) {
        super(name);
    }
}
