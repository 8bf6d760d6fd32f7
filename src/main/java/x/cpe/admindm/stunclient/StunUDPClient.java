/*
 * Sends STUN messages over a MINA UDP datagram connector and handles replies as its own IoHandler.
 * start connects on a helper thread and blocks until the attempt finishes, then marks the client
 * running and zeroes the failure counter. sendData records the transaction ID and counts a pending
 * request. messageReceived sorts each datagram by its first byte: 0 or 1 is STUN, which settles a
 * pending count and passes through the transaction-ID filter, while text starting with a letter is
 * queued on UDPServer as a connection request. A matching binding response publishes the mapped
 * address to UDPServer, and a 401 error makes the process resend with MESSAGE-INTEGRITY.
 */
package x.cpe.admindm.stunclient;

import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttribute;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

import x.cpe.admindm.api.Log;
import x.cpe.admindm.com.UDPServer;

public class StunUDPClient extends IoHandlerAdapter implements ISTUNCLient {

	public static final String TAG = StunUDPClient.class.getSimpleName();
	/**
	 * Both are replaced on each start; the session is set from the connect future's listener and
	 * stays null until a connection succeeds.
	 */
	private IoConnector connector;
	private IoSession session;

	private volatile boolean isRunning = false;
	/**
	 * Sends minus STUN replies since the last start; StunProcess restarts the client when it
	 * exceeds 10.
	 */
	private final AtomicInteger failCount = new AtomicInteger();
	/**
	 * Bytes 4 to 19 of the last sent message, the 16-byte transaction ID of a 20-byte STUN header.
	 */
	private volatile byte[] lastTransactionID;

	/**
	 * send data to stun server.
	 * 
	 * @param msg the raw message bytes
	 */
	public void sendData(byte[] msg) {
		// Messages shorter than a header keep the previously recorded ID.
		if (msg.length >= 20) {
			lastTransactionID = Arrays.copyOfRange(msg, 4, 20);
		}
		IoBuffer buffer = IoBuffer.allocate(msg.length);
		buffer.put(msg);
		// flip sets the limit to the written length and the position to 0, so the whole message is
		// written.
		buffer.flip();
		// Without a session the data is dropped, but the count below still rises, so it counts as
		// unanswered.
		if (session != null) {
			session.write(buffer);
		}
		failCount.incrementAndGet();
	}

	/**
	 * return true if the connector is running
	 */
	public boolean isRunning() {
		return this.isRunning;
	}

	public int getFailCount() {
		return this.failCount.get();
	}

	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		cause.printStackTrace();
	}

	public void messageReceived(IoSession session, Object message)
			throws Exception {
		if (message instanceof IoBuffer) {
			IoBuffer buffer = (IoBuffer) message;
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);

			if (data.length > 0) {
				// STUN message types begin with a 0x00 or 0x01 byte, which text requests do not.
				if (data[0] == 0 || data[0] == 1) {
					// Decremented before the ID filter, so even a dropped STUN reply counts as
					// answered.
					failCount.decrementAndGet();
					Log.debug("STUN message received.");
					stunMessageFilter(data);
				} else {
					String dataString = new String(data);
					// a connection request starts with a letter
					if(Character.isLetter(dataString.charAt(0))){
						Log.debug("UDP Connection Request from the server");
						// The raw bytes are queued, not the decoded string.
						UDPServer.getInstance().getUDPConnectionRequestQueue().add(data);
					}else{
						Log.error("wrong udp connection");
					}
				}
			}
		}
	}


	public void messageSent(IoSession session, Object message) throws Exception {
		// Empty handler
	}

	public void sessionClosed(IoSession session) throws Exception {
		// Empty handler
	}

	public void sessionCreated(IoSession session) throws Exception {
		// Empty handler
	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// Empty handler
	}

	public void sessionOpened(IoSession session) throws Exception {
		// Empty handler
	}

	public static void main(String[] args) {
		StunUDPClient client = new StunUDPClient();
		// Sends a 2-byte payload, shorter than a header, so no transaction ID is recorded.
		client.start(args.length > 0 ? args[0] : "10.0.0.180", 3478);
		client.sendData(new byte[] { 0x01, 0x02 });
	}

	/**
	 * Connect to stun server.
	 */
	public void start(final String host,final int port) {
		Log.info(TAG, "UDPClient::UDPClient");
		Log.info(TAG, "Created a datagram connector");
		
		// The connect runs on its own thread, but the join below makes start block until the
		// attempt finishes.
		Thread connectThread = new Thread(new Runnable(){
			
			private ConnectFuture connFuture;

			public void run() {
				connector = new NioDatagramConnector();

				Log.info(TAG, "Setting the handler");
				// Set the handler
				connector.setHandler(StunUDPClient.this);
				Log.info(TAG, "About to connect to the server...");
				try {
					connFuture = connector.connect(new InetSocketAddress(host,
							port));

					Log.info(TAG, "About to wait.");
					// Wait until the connection attempt is finished
					connFuture.awaitUninterruptibly();

					// Add a listener that keeps the session once connected
					Log.info(TAG, "Adding a future listener.");
					connFuture.addListener(new IoFutureListener<ConnectFuture>() {
						public void operationComplete(ConnectFuture future) {
							if (future.isConnected()) {
								Log.info(TAG, "...connected");
								session = future.getSession();
							} else {
								Log.info(TAG, "Not connected...exiting");
							}
						}
					});
					// Set once the attempt finishes, whether or not it connected; only an
					// exception leaves the client stopped.
					isRunning = true;
					// Zeroing the counter stops StunProcess from restarting again at once.
					failCount.set(0);
				} catch (Exception e) {
					stop();
					Log.error("connect error", e);
				}
			}
		});
		connectThread.start();
		try {
			connectThread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Stop the connector.
	 */
	public void stop() {
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {
			}

		}

		if (connector != null) {
			try {
				connector.dispose();
			} catch (Exception e) {
			}
		}
		// Cleared even if closing failed, so StunProcess will call start on its next request.
		this.isRunning = false;
	}

	private void stunMessageFilter(byte[] data) {
		try {
			// A local copy of the volatile field gives one value for both the null check and the
			// comparison.
			byte[] expectedID = lastTransactionID;
			// Drops replies when nothing has been sent, when they are too short for a header, or
			// when their transaction ID differs.
			if (expectedID == null || data.length < 20
					|| !Arrays.equals(expectedID, Arrays.copyOfRange(data, 4, 20))) {
				Log.error(TAG, "stun message with unknown transaction id dropped.");
				return;
			}
			MessageHeader receiveMH = MessageHeader.parseHeader(data);
			receiveMH.parseAttributes(data);
			if (receiveMH.getType() == MessageHeaderInterface.MessageHeaderType.BindingResponse
					|| receiveMH.getType() == MessageHeaderInterface.MessageHeaderType.BindingErrorResponse) {

				MessageAttribute ma = receiveMH
						.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ErrorCode);
				if (ma != null && ma instanceof ErrorCode) {
					ErrorCode code = (ErrorCode) ma;
					// Only 401 is acted on, by resending with MESSAGE-INTEGRITY from this I/O
					// thread; other error codes are ignored.
					if (code.getResponseCode() == 401) { 
						UDPServer.getInstance().stunProcess.sendBindRequest(true);
				    }

				} else {
					
					// A reply without an error code is read as success, and its mapped address,
					// the client's public address and port, goes to UDPServer.
					MappedAddress mappedAddress = (MappedAddress) receiveMH
							.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
					if (mappedAddress != null) {
						Log.info("cpe addr:port mapped to "
								+ mappedAddress.getAddress() + ":"
								+ mappedAddress.getPort());
						UDPServer.getInstance()
								.updateUDPConnectionRequestAddress(mappedAddress.getAddress().toString(),
										mappedAddress.getPort());
					}
				}
				
			}

		} catch (Exception e) {
			// Parse errors are logged and the datagram discarded.
			Log.error(TAG, "parse stun message failed.", e);
		}

	}


}
