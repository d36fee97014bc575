/*
 * Returns the first IPv4 address found on any network whose capabilities report the ethernet
 * transport, walking every network that ConnectivityManager knows.
 */
package com.galbero.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;

public class EthernetUtil {

    /**
     * The IPv4 address of the ethernet network, or an empty string when there is none.
     */
    public static String getIpAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            LinkProperties properties = cm.getLinkProperties(network);
            // A network that disappeared between getAllNetworks and these lookups yields null, so
            // it is skipped rather than dereferenced.
            if (capabilities == null || properties == null
                    || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                continue;
            }
            for (LinkAddress address : properties.getLinkAddresses()) {
                // IPv6 addresses are passed over. getHostAddress drops the prefix length, so an
                // address added as a.b.c.d/24 comes back as a.b.c.d.
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return "";
    }
}
