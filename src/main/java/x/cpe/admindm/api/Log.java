/*
 * Logging helpers that send every level through one synchronized print. A message and its stack
 * trace therefore stay together on standard output, and no other message logged through this class
 * can split them.
 */
package x.cpe.admindm.api;

/**
 * Writes one line per message on standard output: level, tag when given, message, then the stack
 * trace of a Throwable.
 */
public class Log {

	public static void debug(String msg) {
		print("DEBUG", null, msg, null);
	}

	public static void info(String msg) {
		print("INFO", null, msg, null);
	}

	public static void info(String tag, String msg) {
		print("INFO", tag, msg, null);
	}

	public static void error(String msg) {
		print("ERROR", null, msg, null);
	}

	public static void error(String tag, String msg) {
		print("ERROR", tag, msg, null);
	}

	public static void error(String msg, Throwable t) {
		print("ERROR", null, msg, t);
	}

	public static void error(String tag, String msg, Throwable t) {
		print("ERROR", tag, msg, t);
	}

	private static synchronized void print(String level, String tag, String msg, Throwable t) {
		// A null tag leaves out the bracketed part. For example, INFO with tag UDPServer and msg
		// "up" prints "INFO [UDPServer] up", and with a null tag it prints "INFO up".
		System.out.println(level + (tag == null ? "" : " [" + tag + "]") + " " + msg);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
