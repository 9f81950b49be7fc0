package com.renmevex.webserver.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * This device's IPv4 addresses, read from its network interfaces.
 */
public class MachineUtil {
    /**
     * Interfaces a Wi-Fi hotspot runs on, in the order they are tried.
     */
    private static final String[] AP_INTERFACES = {"ap0", "swlan0", "wlan0"};

    /**
     * The first IPv4 address of an interface that is up and not loopback; the loopback address
     * when the device has no network.
     */
    public static String getLocalHostIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    String ip = getIPv4(networkInterface);
                    if (ip != null) {
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * The IPv4 address of the hotspot interface; getLocalHostIp() when none has one.
     */
    public static String getAPAddress() {
        try {
            for (String name : AP_INTERFACES) {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                String ip = networkInterface == null ? null : getIPv4(networkInterface);
                if (ip != null) {
                    return ip;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return getLocalHostIp();
    }

    private static String getIPv4(NetworkInterface networkInterface) {
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        return null;
    }
}
