package eu.miratec.api.model;

/**
 * This class describes one additive.
 * 
 */
public class Additive {

	/**
	 * May be null; nothing in this class gives the name a default value.
	 */
	private String name;
	
	/**
	 * The name of the additive.
	 */
	public String getName() {
		return name;
	}
}
