/*
 * Keeps one shared instance that links STUN handling to the data model. start loads a
 * ParameterData from a file, wraps it in a new StunProcess and runs that on its own thread. The
 * instance also hands out a single STUN client and a single unbounded queue of raw request bytes.
 * updateUDPConnectionRequestAddress reads the model through stunProcess, so start must run first
 * or it throws NullPointerException.
 */
package x.cpe.admindm.com;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import x.cpe.admindm.api.Log;
import x.cpe.admindm.model.IParameterData;
import x.cpe.admindm.model.ParameterData;
import x.cpe.admindm.stunclient.ISTUNCLient;
import x.cpe.admindm.stunclient.StunProcess;
import x.cpe.admindm.stunclient.StunUDPClient;

/**
 * Holds the STUN client, the running StunProcess and the queue of UDP Connection Requests that
 * arrive through the STUN binding.
 */
public class UDPServer {
	private static String TAG = UDPServer.class.getSimpleName();
	private static UDPServer instance = new UDPServer();

	public StunProcess stunProcess;
	private ISTUNCLient stunClient = new StunUDPClient();
	private BlockingQueue<byte[]> udpConnectionRequestQueue = new LinkedBlockingQueue<byte[]>();

	public static UDPServer getInstance() {
		return instance;
	}

	public ISTUNCLient getSTUNClient() {
		return stunClient;
	}

	public BlockingQueue<byte[]> getUDPConnectionRequestQueue() {
		return udpConnectionRequestQueue;
	}

	public void updateUDPConnectionRequestAddress(String address, int port) {
		IParameterData pData = stunProcess.pData;
		String value = address + ":" + port;
		pData.createOrRetrieveParameter(pData.getRoot() + "ManagementServer.UDPConnectionRequestAddress").setValue(value);
		Log.info(TAG, "UDPConnectionRequestAddress set to " + value);
	}

	/**
	 * Loads the data model from the file and runs a new StunProcess on it in its own thread.
	 */
	public static Thread start(String dataFile) throws IOException {
		// Each call replaces stunProcess, and later reads of it through getInstance see the newest
		// process.
		instance.stunProcess = new StunProcess(new ParameterData(dataFile));
		Thread thread = new Thread(instance.stunProcess, "StunProcess");
		thread.start();
		return thread;
	}

	public static void main(String[] args) throws Exception {
		start(args[0]);
		while (true) {
			// take blocks while the queue is empty, so this loop only ends on an exception.
			byte[] request = instance.udpConnectionRequestQueue.take();
			Log.info(TAG, "UDP Connection Request: " + new String(request));
		}
	}
}
