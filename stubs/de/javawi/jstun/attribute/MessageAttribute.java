// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

/**
 * One attribute: type (2 bytes), value length (2 bytes), value.
 */
public abstract class MessageAttribute implements MessageAttributeInterface {
	private MessageAttributeType type;
	protected byte[] data = new byte[0];

	protected MessageAttribute(MessageAttributeType type) {
		this.type = type;
	}

	public MessageAttributeType getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * One encoding serves every type here; in JSTUN each attribute class builds its own bytes.
	 */
	public byte[] getBytes() {
		byte[] bytes = new byte[4 + data.length];
		bytes[0] = (byte) (type.code >> 8);
		bytes[1] = (byte) type.code;
		bytes[2] = (byte) (data.length >> 8);
		bytes[3] = (byte) data.length;
		System.arraycopy(data, 0, bytes, 4, data.length);
		return bytes;
	}

	/**
	 * @return an instance of the class named as the type of that code, holding the value; null for
	 *         an unknown code
	 */
	public static MessageAttribute parse(int code, byte[] data) throws Exception {
		for (MessageAttributeType type : MessageAttributeType.values()) {
			if (type.code == code) {
				MessageAttribute attribute = (MessageAttribute) Class
						.forName(MessageAttribute.class.getPackage().getName() + "." + type.name())
						.getDeclaredConstructor().newInstance();
				attribute.data = data;
				return attribute;
			}
		}
		return null;
	}
}
