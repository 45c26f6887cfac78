/*
 * Checks on every call, with nothing cached, whether external storage is mounted writable and
 * whether any network interface is up.
 */
package com.obdeno.badbunny.ozuna;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * What the device offers the download cache right now: mounted storage, and a network.
 */
final class DeviceState {
    private DeviceState() {
    }

    /** External storage is mounted for reading and writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network interface other than loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, which counts as
            // no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up and not loopback counts, whether or not it reaches the
                // internet.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network.
        }
        return false;
    }
}
