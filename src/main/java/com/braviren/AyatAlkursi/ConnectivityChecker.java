/*
 * Scans the device's network interfaces and reports a connection when any non-loopback one is up.
 * It cannot tell whether that network reaches the internet.
 */
package com.braviren.AyatAlkursi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context.
 */
public class ConnectivityChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, so the loop
            // checks for it.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interfaces to read: not connected
        }
        return false;
    }
}
