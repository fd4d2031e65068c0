package com.quavivex.corba.security;

import java.net.InetAddress;

/**
 * The address of the client that sent a request.
 */
public class InetAddressCredential {

    private final InetAddress address;

    public InetAddressCredential(InetAddress address) {
        this.address = address;
    }

    public InetAddress getCredential() {
        return address;
    }

    public String toString() {
        // Uses InetAddress.toString, which shows any known host name before the slash.
        return "InetAddressCredential >" + address + "<";
    }
}
