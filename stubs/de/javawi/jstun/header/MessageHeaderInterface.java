// Stand-in for JSTUN's TR-111 build (see README).
package de.javawi.jstun.header;

public interface MessageHeaderInterface {
	enum MessageHeaderType {
		/**
		 * JSTUN also defines the Shared Secret request, response and error response types.
		 */
		BindingRequest(0x0001), BindingResponse(0x0101), BindingErrorResponse(0x0111);

		final int code;

		MessageHeaderType(int code) {
			this.code = code;
		}
	}
}
