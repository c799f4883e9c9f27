package eu.miratec.api.model;

import java.net.URL;
import java.util.Date;

/**
 * Contains information about a photo.
 * 
 */
public class Photo {

	private long id;
	/**
	 * Either URL may be null, since nothing here checks or defaults them.
	 */
	private URL src, thumb;
	/**
	 * Both are false unless set.
	 */
	private boolean verified, own;
	/**
	 * This Date is returned by reference, so changing it through the getter changes this photo.
	 */
	private Date dateTime;
	
	/**
	 * The unique id of the photo.
	 */
	public long getId() {
		return id;
	}
	/**
	 * An <code>URL</code> linking to the full-size photo
	 */
	public URL getSrc() {
		return src;
	}
	/**
	 * An <code>URL</code> linking to the thumbnail of the photo
	 */
	public URL getThumb() {
		return thumb;
	}
	/**
	 * Whether the photo has been verified.
	 */
	public boolean isVerified() {
		return verified;
	}
	/**
	 * This returns whether the photo is owned by the current user
	 */
	public boolean isOwn() {
		return own;
	}
	/**
	 * The date and time of the photo
	 */
	public Date getDateTime() {
		return dateTime;
	}
	
}
