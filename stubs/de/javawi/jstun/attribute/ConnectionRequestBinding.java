// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

public class ConnectionRequestBinding extends MessageAttribute {

	public ConnectionRequestBinding() {
		super(MessageAttributeType.ConnectionRequestBinding);
	}
}
