/*
 * Finds this phone's LAN address and turns it into a short judge id. getIPAddress tries Wi-Fi
 * first and falls back to scanning interfaces. getLocalIpAddress stores the result with a server
 * port in the static IP and PORT, and getLastIp writes the id into PlayConstant.LastIp. Those
 * statics are shared app-wide and overwritten on every call.
 */
package vrn.yz.android_play.Utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Locale;

import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Constant.PlayConstant;

/**
 * Local IPv4 address for the judge LAN, and the 3-character judge id made from an address.
 */
public class GetIpAddress {

    /**
     * Empty until getLocalIpAddress runs; PORT stays 0 until a socket is given.
     */
    public static String IP = "";
    public static int PORT;

    /**
     * The Wi-Fi IPv4 address in dotted form, or the first site-local IPv4 of the device when Wi-Fi
     * reports none; "" when there is no address.
     */
    public static String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            // The int holds the address in little-endian byte order.
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            // 0 means Wi-Fi reports no address, for example when it is off, so the interfaces are
            // searched instead.
            if (ip != 0) {
                // For ip = 0x0501A8C0 the low byte C0 is 192, then A8 is 168, 01 is 1 and 05 is 5,
                // giving 192.168.1.5.
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        return interfaceIp();
    }

    /**
     * The local IP without a Context: the Wi-Fi address as getIPAddress gives it for the application.
     */
    public static String showmainip() {
        return getIPAddress(BaseApplication.getInstance());
    }

    /**
     * The first non-loopback site-local IPv4 address of any interface that is up; "" if none.
     */
    private static String interfaceIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Site-local keeps only 10.x, 172.16-31.x and 192.168.x addresses, the kind a
                    // LAN hands out; IPv6 addresses are skipped.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("GetIpAddress", e.getMessage());
        }
        return "";
    }

    /**
     * Fills IP and PORT for a server socket listening on all interfaces.
     */
    public static void getLocalIpAddress(ServerSocket serverSocket) {
        IP = showmainip();
        if (serverSocket != null) {
            PORT = serverSocket.getLocalPort();
        }
    }

    /**
     * The judge id of this phone, stored in PlayConstant.LastIp: the same id that the server makes
     * with getStringip for this address.
     */
    public static String getLastIp(String ip) {
        PlayConstant.LastIp = getStringip(ip);
        return PlayConstant.LastIp;
    }

    /**
     * The judge id of an address: its last octet, zero-padded to 3 digits (192.168.1.5 -> "005").
     * "" when the address has no last octet.
     */
    public static String getStringip(String hostAddress) {
        if (TextUtils.isEmpty(hostAddress) || hostAddress.lastIndexOf('.') < 0) {
            return "";
        }
        try {
            int last = Integer.parseInt(hostAddress.substring(hostAddress.lastIndexOf('.') + 1));
            return String.format(Locale.US, "%03d", last);
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
