package com.MelteRex.Songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network interface is up. The loopback interface counts, so a server on this
 * device can be reached with no other network.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
