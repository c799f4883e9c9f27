package eu.miratec.api.model;

import java.util.Date;
import java.util.List;

/**
 * Data model for a single day contained in a menu.
 * 
 * @see Menu
 */
public class Day {

	/**
	 * Must be non-null for any day iterated through Menu.getMeals().
	 */
	private Date date;
	/**
	 * Must be non-null too, because the menu iterator calls iterator() on it directly.
	 */
	private List<Meal> meals;

	/**
	 * The date of this day
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * A list of meals offered on this day
	 */
	public List<Meal> getMeals() {
		return meals;
	}

}
