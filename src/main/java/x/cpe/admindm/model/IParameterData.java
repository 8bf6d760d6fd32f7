/*
 * Looks up model parameters by full dotted name, with names built from getRoot.
 */
package x.cpe.admindm.model;

/**
 * The data model, by full parameter name.
 */
public interface IParameterData {

	String getRoot();

	/**
	 * @return the parameter, or null when it does not exist
	 */
	Parameter getParameter(String name);

	Parameter createOrRetrieveParameter(String name);
}
