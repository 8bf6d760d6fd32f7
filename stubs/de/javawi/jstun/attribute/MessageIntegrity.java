// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.attribute;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 keyed with the password over the given bytes zero-padded to a multiple of 64 (RFC 3489
 * 11.2.8).
 */
public class MessageIntegrity extends MessageAttribute {
	private String password;

	public MessageIntegrity() {
		super(MessageAttributeType.MessageIntegrity);
	}

	public void setUsername(String username) {
		// the key is the password alone
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void encode(byte[] content, int offset, int length) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(password.getBytes(), "HmacSHA1"));
		mac.update(content, offset, length);
		mac.update(new byte[(64 - length % 64) % 64]);
		data = mac.doFinal();
	}
}
