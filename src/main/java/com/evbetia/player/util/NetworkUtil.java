/*
 * Gives local network details: the first usable local address together with its interface's
 * hardware address, a reverse host-name lookup, and an IPv4 format check. Callers share the
 * protected, non-final static instance.
 */
package com.evbetia.player.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NetworkUtil {
    
    protected static NetworkUtil instance = new NetworkUtil();

    public Pair<String, String> getLocalIpAddress() {
        return getLocalIpAddress(false);
    }

    /**
     * Returns the input unchanged if the lookup throws.
     */
    public String getHostName(String host) {

        try {
            host = InetAddress.getByName(host).getHostName();
        }
        catch (Exception e) {
            // ignore
        }
        return host;
    }
    
    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address as (address, MAC), skipping non-IPv4 addresses unless allowIpv6 is set. The MAC is
     * null when the interface has no hardware address, and "" if reading it throws. If nothing
     * qualifies, or enumeration throws SocketException, the result is ("", "").
     */
    public Pair<String, String> getLocalIpAddress(boolean allowIpv6) {
        String iface = "";
        String hAddr = "";

        try {
            for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list.hasMoreElements();) {
                NetworkInterface i = list.nextElement();
                for (Enumeration<InetAddress> addrs = i.getInetAddresses(); addrs.hasMoreElements();) {
                    InetAddress inetAddress = addrs.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (!allowIpv6 && !(inetAddress instanceof Inet4Address)) {
                            continue;
                        }
                        iface = "";
                        try {
                            iface = getMacAddress(i);                            
                        }
                        catch(Exception e1){
                            // ignore
                        }
                        hAddr = inetAddress.getHostAddress().toString();
                        
                        return Pair.create(hAddr, iface);
                    }
                }
            }
        }
        catch (SocketException ex) {
            // ignore
        }

        return Pair.create("", "");
    }

    /**
     * Formats the hardware address as lowercase, colon-separated hex. %02x prints a byte as
     * unsigned, so bytes 0x0A and 0xFF give "0a:ff". Returns null for a null interface or when
     * there is no hardware address.
     */
    public String getMacAddress(NetworkInterface addr) throws SocketException {
        if (addr == null) {
            return null;
        }

        byte[] mac = addr.getHardwareAddress();
        if (mac == null) {
            return null;
        }

        // A capacity of 18 covers six bytes: 12 hex digits plus 5 colons.
        StringBuilder builder = new StringBuilder(18);
        for (byte b : mac) {
            if (builder.length() > 0) {
                builder.append(':');
            }

            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    /**
     * Four dot-separated octets, each 0-255 with up to three digits, so "007" and "255" match but
     * "256" does not. IPv6 text never matches.
     */
    private static final Pattern IPv4_PATTERN = Pattern.compile(
        "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
         + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
         + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
         + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
    
    public boolean isIpAdress(String s){
        // Null or empty input gives false before the regex is run.
        return !StringUtils.isEmpty(s) && IPv4_PATTERN.matcher(s).matches();
    }

    public static NetworkUtil instance() {
        return instance;
    }
}
