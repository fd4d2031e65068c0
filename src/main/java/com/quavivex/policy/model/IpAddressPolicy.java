package com.quavivex.policy.model;

import java.net.InetAddress;

/**
 * A client address range of a user: an IPv4 address and netmask.
 */
public class IpAddressPolicy {
    private InetAddress address;
    private InetAddress netmask;

    /**
     * Neither argument is checked, so a null or IPv6 address is stored as given.
     */
    public IpAddressPolicy(InetAddress address, InetAddress netmask) {
        this.address = address;
        this.netmask = netmask;
    }

    public InetAddress getAddress() {
        return address;
    }

    public InetAddress getNetmask() {
        return netmask;
    }
}
