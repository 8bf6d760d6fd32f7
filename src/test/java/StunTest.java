/*
 * JUnit tests that run the STUN client against StunServer instances on loopback ports. Each test
 * writes a properties file that points ManagementServer at a server, starts the process through
 * UDPServer.start, then checks the lines each server logged or the shared request queue. UDPServer
 * is a singleton, so stop must end the process thread, stop the client and close every server
 * socket after each test. Tests wait by polling with waitFor and use fixed sleeps only where they
 * check that something does not happen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;
import x.cpe.admindm.com.UDPServer;
import x.cpe.admindm.model.IParameterData;
import x.cpe.admindm.stunclient.StunUDPClient;

public class StunTest {
	private static final String MS = "InternetGatewayDevice.ManagementServer.";
	private List<StunServer> servers = new ArrayList<StunServer>();
	private Thread process;
	private IParameterData pData;

	private StunServer server(int port, String password) throws Exception {
		StunServer server = new StunServer(port, password);
		servers.add(server);
		new Thread(server).start();
		return server;
	}

	private void start(int port, String... lines) throws Exception {
		File file = File.createTempFile("data", ".properties");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(MS + "STUNServerAddress=127.0.0.1\n" + MS + "STUNServerPort=" + port + "\n" + MS
				+ "STUNMinimumKeepAlivePeriod=1\n");
		for (String line : lines) {
			out.write(MS + line + "\n");
		}
		out.close();
		process = UDPServer.start(file.getPath());
		pData = UDPServer.getInstance().stunProcess.pData;
	}

	@After
	public void stop() throws Exception {
		if (process != null) {
			// Clearing the running flag lets the loop end, and interrupt cuts short any sleep or
			// wait it is in. join then makes sure no process thread is left when the next test
			// starts.
			UDPServer.getInstance().stunProcess.setRunning(false);
			process.interrupt();
			process.join();
		}
		UDPServer.getInstance().getSTUNClient().stop();
		for (StunServer server : servers) {
			server.socket.close();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart, which is about 5 seconds. It then checks once more,
		// so a condition that is still false fails the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int count(StunServer server, String text) {
		int n = 0;
		// The server thread adds lines while this reads them, and iterating a synchronizedList
		// needs its lock held.
		synchronized (server.log) {
			for (String line : server.log) {
				n += line.contains(text) ? 1 : 0;
			}
		}
		return n;
	}

	private String address() {
		// String.valueOf copes with non-string values; before any answer arrives, the value is the
		// "" of a new Parameter.
		return String.valueOf(pData.createOrRetrieveParameter(MS + "UDPConnectionRequestAddress").getValue());
	}

	private void waitForMappedAddress(StunServer server) throws InterruptedException {
		waitFor(() -> address().startsWith("127.0.0.1:") && count(server, "MAPPED-ADDRESS " + address()) > 0);
	}

	@Test
	public void keepAliveSendsBindingRequestEachPeriod() throws Exception {
		StunServer server = server(0, null);
		start(server.socket.getLocalPort());
		// After at least two requests, the period is set to a value that does not parse. Over the
		// next 1.5 s, the total of TR-111 lines must stay under 10, so the client may not send in
		// a tight loop.
		waitFor(() -> count(server, "CONNECTION-REQUEST-BINDING dslforum.org/TR-111") >= 2);
		pData.getParameter(MS + "STUNMinimumKeepAlivePeriod").setValue("x");
		Thread.sleep(1500);
		assertTrue(count(server, "TR-111") < 10);
	}

	@Test
	public void mappedAddressOfTheLastRequestOnly() throws Exception {
		StunServer server = server(0, null);
		start(server.socket.getLocalPort());
		waitForMappedAddress(server);
		String learned = address();
		MessageHeader older = new MessageHeader(MessageHeaderType.BindingResponse);
		older.generateTransactionID();
		MappedAddress mapped = new MappedAddress();
		mapped.setAddress(new InetSocketAddress("127.0.0.2", 9));
		older.addMessageAttribute(mapped);
		server.send(older.getBytes());
		server.send("end".getBytes());
		assertEquals("end", new String(UDPServer.getInstance().getUDPConnectionRequestQueue().poll(5, TimeUnit.SECONDS)));
		assertEquals(learned, address());
	}

	@Test
	public void disabledSendsNothingUntilEnabled() throws Exception {
		StunServer server = server(0, null);
		start(server.socket.getLocalPort(), "STUNEnable=false");
		Thread.sleep(1500);
		assertEquals(0, server.log.size());
		pData.getParameter(MS + "STUNEnable").setValue(Boolean.TRUE);
		waitFor(() -> count(server, "BINDING-CHANGE") == 1);
	}

	@Test
	public void serverFromManagementUrlAndDefaultPort() throws Exception {
		StunServer server = server(80, null);
		// The file has an empty address and an unparsable port, so the host comes from URL and the
		// server listens on 80. Each later URL change, including to another scheme, must bring one
		// more BINDING-CHANGE to the same socket, which is bound on all local addresses.
		start(0, "STUNServerAddress=", "STUNServerPort=none", "URL=http://127.0.0.1:7547/acs");
		waitFor(() -> count(server, "BINDING-CHANGE") == 1);
		pData.getParameter(MS + "URL").setValue("udp://127.0.0.2:7547");
		waitFor(() -> count(server, "BINDING-CHANGE") == 2);
		pData.getParameter(MS + "URL").setValue("https://127.0.0.1/acs");
		waitFor(() -> count(server, "BINDING-CHANGE") == 3);
	}

	@Test
	public void bindingChangeOnFirstRequestAndNewServer() throws Exception {
		StunServer first = server(0, null);
		StunServer second = server(0, null);
		start(first.socket.getLocalPort());
		waitFor(() -> count(first, "TR-111") == 2);
		assertEquals(1, count(first, "BINDING-CHANGE"));
		// Sets an Integer rather than a String, so the process has to accept either type.
		pData.getParameter(MS + "STUNServerPort").setValue(second.socket.getLocalPort());
		waitFor(() -> count(second, "BINDING-CHANGE") == 1);
	}

	@Test
	public void messageIntegrityAfter401() throws Exception {
		StunServer server = server(0, "secret");
		start(server.socket.getLocalPort(), "STUNUsername=alice", "STUNPassword=secret");
		waitForMappedAddress(server);
		// The first request carries only the username and is refused; the retry adds
		// MESSAGE-INTEGRITY keyed with the password.
		assertTrue(server.log.get(0).contains("USERNAME alice; answered 401"));
		assertTrue(server.log.get(1).contains("USERNAME alice, MESSAGE-INTEGRITY valid; answered MAPPED-ADDRESS"));
	}

	@Test
	public void clientRestartsAfterElevenUnansweredSends() throws Exception {
		DatagramSocket silent = new DatagramSocket(0);
		silent.setSoTimeout(5000);
		start(silent.getLocalPort());
		int[] ports = new int[12];
		for (int i = 0; i < ports.length; i++) {
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			silent.receive(packet);
			ports[i] = packet.getPort();
		}
		silent.close();
		// The first eleven unanswered packets come from one source port. The twelfth comes from a
		// new one, which shows a fresh client socket.
		assertEquals(ports[0], ports[10]);
		assertNotEquals(ports[0], ports[11]);
	}

	@Test
	public void connectionRequestStartsWithALetter() throws Exception {
		StunServer server = server(0, null);
		start(server.socket.getLocalPort());
		waitForMappedAddress(server);
		BlockingQueue<byte[]> queue = UDPServer.getInstance().getUDPConnectionRequestQueue();
		// A line that starts with a digit must not be queued, so the first item polled is the GET
		// line.
		server.send("1 not a request".getBytes());
		server.send("GET /connreq".getBytes());
		assertEquals("GET /connreq", new String(queue.poll(5, TimeUnit.SECONDS)));
	}

	@Test
	public void mainSendsTwoBytesToTheGivenServer() throws Exception {
		StunServer server = server(3478, null);
		StunUDPClient.main(new String[] { "127.0.0.1" });
		// Given only a host, main must use port 3478. Its 2-byte datagram is under 20 bytes, so
		// the server logs it without parsing.
		waitFor(() -> count(server, "2 bytes, not a Binding Request") == 1);
	}
}
