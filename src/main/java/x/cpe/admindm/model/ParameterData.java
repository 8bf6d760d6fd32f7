/*
 * Reads a properties file once, then serves lookups from a map guarded by the instance lock. The
 * STUN thread and other callers can share one model this way.
 */
package x.cpe.admindm.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Data model loaded from a file of name=value lines; true and false become Boolean values.
 */
public class ParameterData implements IParameterData {
	private Map<String, Parameter> parameters = new HashMap<String, Parameter>();

	public ParameterData(String fileName) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(fileName);
		try {
			properties.load(in);
		} finally {
			// The stream is closed in finally, so it is released even when load throws.
			in.close();
		}
		for (String name : properties.stringPropertyNames()) {
			String value = properties.getProperty(name);
			// Only exact lowercase true and false become Boolean; "True" or "1" stay strings, so
			// readers of one parameter may see either type.
			boolean isBoolean = value.equals("true") || value.equals("false");
			createOrRetrieveParameter(name).setValue(isBoolean ? Boolean.valueOf(value) : value);
		}
	}

	public String getRoot() {
		return "InternetGatewayDevice.";
	}

	public synchronized Parameter getParameter(String name) {
		return parameters.get(name);
	}

	public synchronized Parameter createOrRetrieveParameter(String name) {
		Parameter parameter = parameters.get(name);
		// A repeated name returns the same Parameter object, so a value set through one reference
		// is seen through every other.
		if (parameter == null) {
			parameter = new Parameter();
			parameters.put(name, parameter);
		}
		return parameter;
	}
}
