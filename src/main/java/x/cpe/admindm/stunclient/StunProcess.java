/*
 * Runs a keep-alive loop that reads management-server settings from the parameter data and sends
 * STUN binding requests through the client held by UDPServer. run repeats while running is set,
 * sleeping for the configured minimum keep-alive period in seconds, or 10 seconds without one.
 * sendBindRequest resolves the server host and port, falling back to the host of
 * ManagementServer.URL. It restarts the client when host:port changes or too many requests go
 * unanswered, then sends a binding request with optional BINDING-CHANGE, USERNAME and
 * MESSAGE-INTEGRITY attributes. lastServer and lastPort carry state between calls, and run must
 * assign stunClient before sendBindRequest is used.
 */
package x.cpe.admindm.stunclient;

import de.javawi.jstun.attribute.BindingChange;
import de.javawi.jstun.attribute.ConnectionRequestBinding;
import de.javawi.jstun.attribute.MessageIntegrity;
import de.javawi.jstun.attribute.Username;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;

import java.net.URI;

import x.cpe.admindm.api.Log;
import x.cpe.admindm.com.UDPServer;
import x.cpe.admindm.model.IParameterData;
import x.cpe.admindm.model.Parameter;

public class StunProcess implements Runnable {
	private static String TAG = StunProcess.class.getSimpleName();
	/**
	 * Host and port of the previous request; a null lastServer marks the first call.
	 */
	int lastPort;
	String lastServer;
	/**
	 * Assigned at the start of run; sendBindRequest needs it set.
	 */
	ISTUNCLient stunClient;

	/**
	 * Checked at the top of each loop pass, so setRunning(false) ends the loop after the current
	 * sleep.
	 */
	private boolean running = true;
	public IParameterData pData;

	public StunProcess(IParameterData pData) {
		this.pData = pData;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void run() {
		stunClient = UDPServer.getInstance().getSTUNClient();
		while (running) {
			// Reset each pass so a missing period parameter falls back to 10 seconds.
			long interval = 10000;
			try {
				Parameter STUNEnableParameter = pData.createOrRetrieveParameter(pData.getRoot() + "ManagementServer.STUNEnable");
				// Only a value equal to Boolean.FALSE disables sending; any other value, including
				// a String "false", sends a request.
				if (STUNEnableParameter.getValue().equals(Boolean.FALSE)) {
					debug("Stun is disabled.");
				} else {
					sendBindRequest(false);
				}
				Parameter minKeepPeriod = pData.getParameter(pData.getRoot() + "ManagementServer.STUNMinimumKeepAlivePeriod");
				if(minKeepPeriod!=null){
					// The period is in seconds, e.g. "30" gives 30000 ms; a non-numeric value
					// throws before assignment, so the catch below sleeps the 10 s default.
					interval = Long.parseLong(String.valueOf(minKeepPeriod.getValue()))*1000;
				}
				// An interrupt only cuts this sleep short; the loop then rechecks running.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
			} catch (Exception e) {
				Log.error(TAG, "keep-alive failed.", e);
				try {
					// Sleeping after a failure keeps errors from spinning the loop without pause.
					Thread.sleep(interval);
				} catch (Exception ie) {
				}
			}
		}
	}

	/**
	 * send stun bind request to server.
	 * 
	 * @param msgIntegityRequired whether a MESSAGE-INTEGRITY attribute is added
	 */
	public void sendBindRequest(boolean msgIntegityRequired) {
		debug("Stun is enabled..");
		Parameter stunServerAddressParameter = pData.getParameter(pData.getRoot() + "ManagementServer.STUNServerAddress");
		Parameter stunSeverPortParameter = pData.getParameter(pData.getRoot() + "ManagementServer.STUNServerPort");
		Parameter stunUsernameParameter;
		Parameter stunPasswordParameter;
		String STUNUsername = null;
		String STUNPassword = null;
		
		// A missing parameter or value becomes "", which triggers the URL fallback below.
		String stunServer = stunServerAddressParameter == null || stunServerAddressParameter.getValue() == null ? ""
				: String.valueOf(stunServerAddressParameter.getValue());
		if (stunServer.length() == 0) {
			Parameter mgtUrlParameter = pData.getParameter(pData.getRoot() + "ManagementServer.URL");
			stunServer = parseMgtUrl(mgtUrlParameter);
		}
		// Port 80 is used when the port parameter is absent or not an integer; any parse error is
		// swallowed.
		int stunServerPort = 80;
		try{
			stunServerPort = Integer.parseInt(String.valueOf(stunSeverPortParameter.getValue()));
		}catch(Exception e){
			
		}
		
		stunUsernameParameter = pData.getParameter(pData.getRoot() + "ManagementServer.STUNUsername");
		stunPasswordParameter = pData.getParameter(pData.getRoot() + "ManagementServer.STUNPassword");
		// Empty values are treated as absent, leaving the credential null.
		if(stunUsernameParameter!=null && String.valueOf(stunUsernameParameter.getValue()).length()!=0)
			STUNUsername = String.valueOf(stunUsernameParameter.getValue());
		if(stunPasswordParameter!=null && String.valueOf(stunPasswordParameter.getValue()).length()!=0)
			STUNPassword = String.valueOf(stunPasswordParameter.getValue());
		// bindingChanged is true on the first call and whenever host:port differs from the last
		// pair. It forces a client restart and adds BINDING-CHANGE to this request.
		boolean bindingChanged = false;
		String addressPair = stunServer+":"+stunServerPort;
		if (lastServer == null) {
			lastPort = stunServerPort;
			lastServer = stunServer;
			bindingChanged = true;
		} else {
			String lastPair = lastServer + ":" + lastPort;
			if (lastPair.equals(addressPair)) {
				bindingChanged = false;
			} else {
				lastPort = stunServerPort;
				lastServer = stunServer;
				bindingChanged = true;
			}
		}
		// A new target needs a fresh connector, so the client is stopped and started on the new
		// host and port.
		if (bindingChanged) {
			
			stunClient.stop();
			stunClient.start(stunServer, stunServerPort);

		}
		// Restarts a client that was stopped or never started.
		if (!stunClient.isRunning()) {
			stunClient.start(stunServer, stunServerPort);
		}
		// failCount rises with each send and falls with each STUN reply, so above 10 means more
		// than ten unanswered requests since the last start; start resets it to 0.
		if(stunClient.getFailCount()>10)
		{
			stunClient.stop();
			stunClient.start(stunServer, stunServerPort);
		}
		try {
			MessageHeader sendMH = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
			// A fresh transaction ID per request; the client drops replies whose ID does not match
			// the last one sent.
			sendMH.generateTransactionID();
			ConnectionRequestBinding crb = new ConnectionRequestBinding();
			crb.setData("dslforum.org/TR-111".getBytes());
			sendMH.addMessageAttribute(crb);
			if (bindingChanged) {
				BindingChange bindingChange = new BindingChange();
				sendMH.addMessageAttribute(bindingChange);
			}
			if (STUNUsername != null) {
				Username username = new Username(STUNUsername);
				sendMH.addMessageAttribute(username);
			}
			if (msgIntegityRequired) {
				MessageIntegrity mIntegrity = new MessageIntegrity();
				mIntegrity.setUsername(STUNUsername == null?"":STUNUsername);
				mIntegrity.setPassword(STUNPassword == null?"":STUNPassword);
				// The integrity value is computed over the message as built so far, so it must be
				// added last, after every other attribute.
				byte[] content = sendMH.getBytes();
				mIntegrity.encode(content, 0, content.length);
				sendMH.addMessageAttribute(mIntegrity);
			}
			// Send errors are caught and logged, so the keep-alive loop keeps going.
			stunClient.sendData(sendMH.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(TAG, "send bind request failed.");
		}

	}

	/**
	 * parse the server address from the URL
	 * 
	 * @param mgtUrlParameter the ManagementServer.URL parameter
	 * @return the host part, or null if it cannot be parsed
	 */
	private String parseMgtUrl(Parameter mgtUrlParameter) {
		String url = String.valueOf(mgtUrlParameter.getValue());
		if (url == null) {
			return null;
		}
		if (url.indexOf("http:") != -1 || url.indexOf("https:") != -1) {
			try {
				return new URI(url).getHost();
			} catch (Exception e) {
				return null;
			}
		} else if (url.indexOf("udp:") != -1) {
			try {
				return new URI(url).getHost();
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	private void debug(String msg) {
		Log.debug(msg);
	}
}
