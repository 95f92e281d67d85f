// Stand-in for the video SDK's network interface (the maker's SDK can't be had here): the
// stand-in reports none.
package com.mibevo.MibevoClient;

public class NetworkInterface {
    public enum NetworkInterfaceTransportType {}

    public enum NetworkInterfaceState {}

    private String name, address, type, family;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public String getFamily() {
        return family;
    }
}
