package eu.miratec.api.model;

/**
 * A {@link Rating} of the current user.
 * <p>
 * It adds two fields to {@link Rating}: whether the rating is new and the average of the ratings.
 * 
 */
public class OwnRating extends Rating {

	/**
	 * False when the user's rating updated an existing one.
	 */
	private boolean isNew;
	// average = -1 <=> average == null
	private float average = -1.0f;
	
	/**
	 * This method is needed to decide whether the user's rating has been added or updated
	 */
	public boolean isNew() {
		return isNew;
	}
	
	/**
	 * The average of the ratings. If the average field is missing the returned value will be
	 * <code>null</code>.
	 */
	public Float getAverage() {
		return average == -1 ? null : average;
	}
	
}
