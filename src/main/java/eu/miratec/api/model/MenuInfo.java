/*
 * A read-only model: id, name and locations are only read here. getLocations returns the stored
 * list itself, so changes made to that list show in this MenuInfo.
 */
package eu.miratec.api.model;

import java.util.List;

/**
 * Describes one menu and the locations (mensas) it serves.
 * 
 * @see Location
 */
public class MenuInfo {
	private long id;
	private String name;
	private List<Location> locations;

	/**
	 * The id of this menu
	 */
	public long getId() {
		return id;
	}

	/**
	 * The name of this menu
	 */
	public String getName() {
		return name;
	}

	/**
	 * The locations where this menu is served
	 */
	public List<Location> getLocations() {
		return locations;
	}
}
