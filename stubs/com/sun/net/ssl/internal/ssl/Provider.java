/*
 * Stand-in for the JDK's old JSSE provider class, which Java 17 no longer ships. It is named
 * "SunJSSE" like the installed provider, so Security.addProvider leaves that one in place.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
    public Provider()
    {
        // Registers no services, unlike the JDK class, which supplied the JSSE algorithms.
        super("SunJSSE", "17", "stand-in for the JDK's SunJSSE provider class");
    }
}
