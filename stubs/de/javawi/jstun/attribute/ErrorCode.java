// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

/**
 * Value: 0, 0, class (hundreds), number (rest of the code).
 */
public class ErrorCode extends MessageAttribute {

	public ErrorCode() {
		super(MessageAttributeType.ErrorCode);
	}

	public void setResponseCode(int code) {
		// Writes no reason phrase after the code, unlike JSTUN's ErrorCode.
		data = new byte[] { 0, 0, (byte) (code / 100), (byte) (code % 100) };
	}

	public int getResponseCode() {
		return (data[2] & 7) * 100 + (data[3] & 0xff);
	}
}
