// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

public class Username extends MessageAttribute {

	Username() {
		this("");
	}

	public Username(String username) {
		super(MessageAttributeType.Username);
		data = username.getBytes();
	}
}
