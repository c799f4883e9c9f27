package eu.miratec.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Represents a single meal returned by MiraTec.
 * 
 * @see Price
 * @see Photo
 * @see Additive
 */
public class Meal {

	private long id;
	private String name;
	private Rating ownRating;
	private String type;
	/**
	 * These lists start empty and fixed-size, so the getters return an empty list rather than null
	 * by default.
	 */
	private List<Price> prices = Arrays.asList(new Price[0]);
	private List<Photo> photos = Arrays.asList(new Photo[0]);
	/**
	 * The empty lists from Arrays.asList reject add and remove calls.
	 */
	private List<Additive> additives = Arrays.asList(new Additive[0]);
	
	// average = -1 <=> average == null
	private float average = -1.0f;
	/**
	 * Zero means no ratings. It is kept separately from the average sentinel.
	 */
	private int ratingCount = 0;

	/**
	 * The id of this meal
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * The name of this meal
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * The type of the meal. In case this field isn't present, it will return <code>null</code>.
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * A list of optional prices for this meal.
	 */
	public List<Price> getPrices() {
		return this.prices;
	}

	/**
	 * A list of optional photos belonging to this meal.
	 */
	public List<Photo> getPhotos() {
		return photos;
	}

	/**
	 * A list of optional additives present in the meal.
	 */
	public List<Additive> getAdditives() {
		return additives;
	}

	/**
	 * The average rating retrieved from all ratings, belonging to the meal.
	 * 
	 * @return If this meal hasn't been rated yet, this value will be <code>null</code>
	 */
	public Float getAverage() {
		// The float is boxed here, so callers must check for null before unboxing.
		return average == -1 ? null : average;
	}

	/**
	 * The total amount of ratings associated with this meal
	 */
	public int getNumberOfRatings() {
		return this.ratingCount;
	}

	/**
	 * An optional field, returned when present in object
	 */
	public Rating getOwnRating() {
		return ownRating;
	}

	/**
	 * In order to retrieve if the user has already rated the meal, we have to check for the presence
	 * of the <code>ownRating</code> object.
	 * 
	 * @return <code>true</code> if {@link #getOwnRating()} isn't <code>null</code>
	 */
	public boolean hasOwnRating() {
		// Only the presence of ownRating counts. Its contents are not checked.
		return ownRating != null;
	}
}
