/*
 * A read-only model of one mensa. It has no setters and no constructor arguments, so its fields
 * keep Java's defaults, 0 and null, unless something outside these methods sets them.
 */
package eu.miratec.api.model;

/**
 * One location (mensa) of a menu, with its address and position.
 * 
 * @see MenuInfo
 */
public class Location {
	private long id;
	private String name, street, zip, city, state;
	private double lat, lon;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStreet() {
		return street;
	}

	public String getZip() {
		return zip;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	/**
	 * The latitude in degrees
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * The longitude in degrees
	 */
	public double getLon() {
		return lon;
	}
}
