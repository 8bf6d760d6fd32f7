// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

public class BindingChange extends MessageAttribute {

	public BindingChange() {
		super(MessageAttributeType.BindingChange);
	}
}
