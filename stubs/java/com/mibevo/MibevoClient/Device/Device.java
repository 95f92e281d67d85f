// Stand-in for the video SDK's device (the maker's SDK can't be had here): a named device.
package com.mibevo.MibevoClient.Device;

public class Device {
    public enum DeviceState {}

    private final String name;

    public Device(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
