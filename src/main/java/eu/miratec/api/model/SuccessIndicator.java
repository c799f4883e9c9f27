package eu.miratec.api.model;

/**
 * This class is used to indicate a successful, failed or rejected call to the MiraTec API.
 * 
 */
public class SuccessIndicator {

	/**
	 * The main indicator. Shows whether there has been a positive or negative response
	 */
	private boolean success;
	/**
	 * May be null. Only the success flag decides the outcome.
	 */
	private String message;

	/**
	 * Defaults to false, so an unset indicator reads as a failed call.
	 */
	public boolean isSuccess() {
		return success;
	}
	
	/**
	 * The <code>message</code> field, which contains more detailed information about the result.
	 */
	public String getMessage() {
		return message;
	}

}
