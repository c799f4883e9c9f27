package eu.miratec.api.model;

/**
 * Each price for a single {@link Meal} may have one value, one type and one currency
 * 
 */
public class Price {

	/**
	 * Either field may be null, and the getters pass that through unchanged.
	 */
	private String currency, type;
	/**
	 * Defaults to 0 when unset, so a missing value looks the same as a price of zero.
	 */
	private float value;
	
	public float getValue() {
		return value;
	}

	/**
	 * The <code>type</code> describes the price's use case.
	 * <p>
	 * If not declared the type will be <code>null</code>
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * The <code>currency</code> describes the currency of the price
	 * <p>
	 * If not declared the currency will be <code>null</code>
	 */
	public String getCurrency() {
		return currency;
	}
	
}
