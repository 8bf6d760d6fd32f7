/*
 * Contract for a STUN transport: start, send, stop, and report its health.
 */
package x.cpe.admindm.stunclient;

public interface ISTUNCLient  {

	public void sendData(byte[] data);

	public void start(String serverAddr, int port);

	boolean isRunning();

	int getFailCount();

	void stop();



}
