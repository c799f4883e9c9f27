package eu.miratec.api.model;

import java.util.Date;

/**
 * Each rating is associated with a single meal.
 * 
 * @see OwnRating
 * 
 */
public class Rating {

	private long id;
	/**
	 * Held as a byte, so any rating must fit in the range -128 to 127.
	 */
	private byte rating;
	/**
	 * Returned by reference, so callers that modify it modify this rating.
	 */
	private Date date;
	private String comment;
	
	/**
	 * The id of the rating.
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * The numeric rating
	 */
	public byte getRating() {
		return rating;
	}
	
	/**
	 * The date reflects when the rating was created
	 */
	public Date getDate() {
		return date;
	}
	
	/**
	 * The comment attached to the rating.
	 * <p>
	 * If not present, the comment will be <code>null</code>
	 */
	public String getComment() {
		return comment;
	}
	
	
}
