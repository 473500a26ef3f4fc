/*
 * Looks up the device's LAN address from java.net's interface list alone, with no Android calls.
 * Any exception during the walk goes to LogUtil's run log and ends with the same fallback as
 * having no address.
 */
package com.taltavik.rvs.streamer.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

    /** The first IPv4 address of an interface that is up and not loopback; "0.0.0.0" when offline. */
    public static String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // An interface can carry IPv6 and IPv4 addresses; IPv6 ones are skipped and
                    // the search moves to the next address.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Logged rather than rethrown, so callers always get a string back.
            LogUtil.writeLog("getLocalIp failed: " + e);
        }
        return "0.0.0.0";
    }
}
