// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.header;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.javawi.jstun.attribute.MessageAttribute;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;

/**
 * RFC 3489 message: 20-byte header (type, length, transaction ID), then the attributes.
 */
public class MessageHeader implements MessageHeaderInterface {
	private MessageHeaderType type;
	private byte[] transactionID = new byte[16];
	private List<MessageAttribute> attributes = new ArrayList<MessageAttribute>();

	public MessageHeader(MessageHeaderType type) {
		this.type = type;
	}

	public MessageHeaderType getType() {
		return type;
	}

	public void generateTransactionID() {
		new SecureRandom().nextBytes(transactionID);
	}

	public void addMessageAttribute(MessageAttribute attribute) {
		attributes.add(attribute);
	}

	public MessageAttribute getMessageAttribute(MessageAttributeType type) {
		for (MessageAttribute attribute : attributes) {
			if (attribute.getType() == type) {
				return attribute;
			}
		}
		return null;
	}

	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type.code >> 8);
		out.write(type.code);
		out.writeBytes(new byte[2]);
		out.writeBytes(transactionID);
		for (MessageAttribute attribute : attributes) {
			out.writeBytes(attribute.getBytes());
		}
		byte[] bytes = out.toByteArray();
		bytes[2] = (byte) ((bytes.length - 20) >> 8);
		bytes[3] = (byte) (bytes.length - 20);
		return bytes;
	}

	/**
	 * @return the header; its type is null when the message type is not a known one
	 */
	public static MessageHeader parseHeader(byte[] data) {
		// An unknown message type leaves type null here, whereas JSTUN's parseHeader throws
		// MessageHeaderParsingException.
		MessageHeader header = new MessageHeader(null);
		for (MessageHeaderType type : MessageHeaderType.values()) {
			if (type.code == readShort(data, 0)) {
				header.type = type;
			}
		}
		header.transactionID = Arrays.copyOfRange(data, 4, 20);
		return header;
	}

	/**
	 * Adds the attributes that follow the header; those of an unknown type are skipped.
	 */
	public void parseAttributes(byte[] data) throws Exception {
		int offset = 20;
		while (offset + 4 <= data.length) {
			int length = readShort(data, offset + 2);
			MessageAttribute attribute = MessageAttribute.parse(readShort(data, offset),
					Arrays.copyOfRange(data, offset + 4, offset + 4 + length));
			if (attribute != null) {
				attributes.add(attribute);
			}
			offset += 4 + length;
		}
	}

	private static int readShort(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}
}
