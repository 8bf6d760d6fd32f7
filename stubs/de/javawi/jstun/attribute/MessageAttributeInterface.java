// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

public interface MessageAttributeInterface {
	enum MessageAttributeType {
		/**
		 * Only six types; JSTUN also defines ResponseAddress, ChangeRequest, SourceAddress,
		 * ChangedAddress, Password, ReflectedFrom and UnknownAttribute.
		 */
		MappedAddress(0x0001), Username(0x0006), MessageIntegrity(0x0008), ErrorCode(0x0009),
		ConnectionRequestBinding(0xC001), BindingChange(0xC002);

		final int code;

		MessageAttributeType(int code) {
			this.code = code;
		}
	}
}
