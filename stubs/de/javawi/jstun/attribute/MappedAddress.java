// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

import java.net.InetSocketAddress;

/**
 * Value: 0, family 1 (IPv4), port, address.
 */
public class MappedAddress extends MessageAttribute {

	public MappedAddress() {
		super(MessageAttributeType.MappedAddress);
	}

	/**
	 * Takes an InetSocketAddress, where JSTUN sets address and port separately through its own
	 * Address type.
	 */
	public void setAddress(InetSocketAddress address) {
		byte[] ip = address.getAddress().getAddress();
		int port = address.getPort();
		data = new byte[] { 0, 1, (byte) (port >> 8), (byte) port, ip[0], ip[1], ip[2], ip[3] };
	}

	public String getAddress() {
		return (data[4] & 0xff) + "." + (data[5] & 0xff) + "." + (data[6] & 0xff) + "." + (data[7] & 0xff);
	}

	public int getPort() {
		return ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	}
}
