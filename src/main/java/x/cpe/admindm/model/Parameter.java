/*
 * Holds one value of any type; the field is volatile, so a value set on one thread is seen by
 * readers on others.
 */
package x.cpe.admindm.model;

/**
 * One data model parameter; a new parameter holds the empty string.
 */
public class Parameter {
	private volatile Object value = "";

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
