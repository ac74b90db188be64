/*
 * Reads and changes network settings: getNetworkInterfaces gives the interface names, getSettings
 * gives a NetworkInterface for one name, whose public fields can be changed and passed to
 * applySettings.
 */
package org.tortator.core.device;

import java.io.IOException;

import org.tortator.core.services.IService;

/**
 * The device's network: host and domain name, name servers and the settings of each interface.
 */
public interface INetwork extends IService {
	String getHostname() throws IOException;

	String getDomainname() throws IOException;

	String[] getNameservers() throws IOException;

	void setNameservers(String[] nameservers) throws IOException;

	String[] getNetworkInterfaces() throws IOException;

	NetworkInterface getSettings(String name) throws IOException;

	void applySettings(NetworkInterface settings) throws IOException;

	/**
	 * The settings of one interface.
	 */
	public static class NetworkInterface {
		public String name;
		public String transport;
		public String address;
		public String netmask;
		public String broadcast;
		public String gateway;
		public boolean dhcp;
		public boolean active;

		/**
		 * Fields that are null are printed as "null"; dhcp adds ", DHCP", and active picks "up" or
		 * "down".
		 */
		public String toString() {
			return name + " (" + transport + "): address " + address + ", netmask " + netmask + ", broadcast " + broadcast
				+ ", gateway " + gateway + (dhcp ? ", DHCP" : "") + (active ? ", up" : ", down");
		}
	}
}
