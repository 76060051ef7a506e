/*
 * Adds the host address of every address on every network interface to the caller's set, calling
 * the listener only for strings the set did not already hold.
 */
package net.elvolin.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Set;

/**
 * Collects the addresses of this machine's network interfaces.
 */
public class LocalNetworkAddressEnumerator {
	public static void enumerateLocalNetworkAddresses(Set<String> addresses, EnumeratedLocalNetworkAddressListener listener) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Set.add returns false for a known address, so calls that reuse one set
					// report only new addresses.
					if (addresses.add(address.getHostAddress()) && listener != null) {
						listener.newNetworkAddressFound(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {}
	}

	public interface EnumeratedLocalNetworkAddressListener {
		void newNetworkAddressFound(String addr);
	}
}
