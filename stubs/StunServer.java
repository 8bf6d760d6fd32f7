// Stand-in for the ACS's STUN server (see README). Arguments: port [password]. Each line typed on
// standard input goes to the last client as a UDP Connection Request.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.javawi.jstun.attribute.ConnectionRequestBinding;
import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttribute;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;
import de.javawi.jstun.attribute.MessageIntegrity;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;

public class StunServer implements Runnable {
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public final DatagramSocket socket;
	private final String password;
	private volatile SocketAddress lastClient;

	public StunServer(int port, String password) throws IOException {
		socket = new DatagramSocket(port);
		this.password = password;
	}

	public void run() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				answer(Arrays.copyOf(packet.getData(), packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void answer(byte[] data, InetSocketAddress source) throws Exception {
		lastClient = source;
		String line = source + ": " + data.length + " bytes";
		MessageHeader request = data.length < 20 ? null : MessageHeader.parseHeader(data);
		if (request == null || request.getType() != MessageHeaderType.BindingRequest) {
			log(line + ", not a Binding Request, ignored");
			return;
		}
		request.parseAttributes(data);
		ConnectionRequestBinding binding = (ConnectionRequestBinding) request
				.getMessageAttribute(MessageAttributeType.ConnectionRequestBinding);
		if (binding != null) {
			line += ", CONNECTION-REQUEST-BINDING " + new String(binding.getData());
		}
		if (request.getMessageAttribute(MessageAttributeType.BindingChange) != null) {
			line += ", BINDING-CHANGE";
		}
		MessageAttribute username = request.getMessageAttribute(MessageAttributeType.Username);
		if (username != null) {
			line += ", USERNAME " + new String(username.getData());
		}
		boolean valid = false;
		MessageAttribute integrity = request.getMessageAttribute(MessageAttributeType.MessageIntegrity);
		if (integrity != null) {
			line += ", MESSAGE-INTEGRITY";
		}
		if (integrity != null && password != null) {
			// the attribute is the last one: 4 bytes of type and length, then the 20-byte HMAC
			byte[] content = Arrays.copyOf(data, data.length - 24);
			content[2] = (byte) ((content.length - 20) >> 8);
			content[3] = (byte) (content.length - 20);
			MessageIntegrity expected = new MessageIntegrity();
			expected.setPassword(password);
			expected.encode(content, 0, content.length);
			valid = Arrays.equals(expected.getData(), integrity.getData());
			line += valid ? " valid" : " wrong";
		}
		MessageHeader response;
		if (password != null && !valid) {
			response = new MessageHeader(MessageHeaderType.BindingErrorResponse);
			ErrorCode error = new ErrorCode();
			error.setResponseCode(401);
			response.addMessageAttribute(error);
			line += "; answered 401";
		} else {
			// Only MAPPED-ADDRESS is returned; an RFC 3489 Binding Response also carries
			// SOURCE-ADDRESS and CHANGED-ADDRESS.
			response = new MessageHeader(MessageHeaderType.BindingResponse);
			MappedAddress mapped = new MappedAddress();
			mapped.setAddress(source);
			response.addMessageAttribute(mapped);
			line += "; answered MAPPED-ADDRESS " + mapped.getAddress() + ":" + mapped.getPort();
		}
		byte[] out = response.getBytes();
		System.arraycopy(data, 4, out, 4, 16);
		socket.send(new DatagramPacket(out, out.length, source));
		log(line);
	}

	public void send(byte[] data) throws IOException {
		if (lastClient == null) {
			log("no client yet, nothing sent");
			return;
		}
		socket.send(new DatagramPacket(data, data.length, lastClient));
		log("sent " + data.length + " bytes to " + lastClient);
	}

	private void log(String line) {
		System.out.println("StunServer " + line);
		log.add(line);
	}

	public static void main(String[] args) throws Exception {
		StunServer server = new StunServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("StunServer listening on port " + server.socket.getLocalPort());
		new Thread(server).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			server.send(line.getBytes());
		}
	}
}
