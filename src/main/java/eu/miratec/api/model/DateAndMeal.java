package eu.miratec.api.model;

import java.util.Date;

/**
 * This class is needed to return multiple objects when iterating over all meals contained in a menu.
 * <p>
 * This class is basically a wrapper for a {@link Date} and a {@link Meal}
 * 
 */
public class DateAndMeal {

	/**
	 * The date of the menu to which the meal belongs, that is returned along with this object.
	 */
	public Date date;
	
	/**
	 * The meal returned along with this object.
	 */
	public Meal meal;

	/**
	 * Both references are stored as given, so later changes to the passed Date show up here.
	 */
	public DateAndMeal(Date date, Meal meal) {
		this.date = date;
		this.meal = meal;
	}

}
