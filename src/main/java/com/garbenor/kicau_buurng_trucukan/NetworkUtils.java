/*
 * Decides whether a network is usable by scanning the device's network interfaces directly.
 */
package com.garbenor.kicau_buurng_trucukan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
  private NetworkUtils() {
  }

  /**
   * True when a network interface other than loopback is up.
   */
  static boolean isNetworkAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // A null enumeration is treated like an empty one and gives false.
      while (interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        // An interface that is up counts even without an address, so true only means some
        // non-loopback interface is up.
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
