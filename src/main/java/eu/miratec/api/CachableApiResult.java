package eu.miratec.api;

/**
 * Adds an ETag to an API result; only code in this package can set it.
 */
public class CachableApiResult<T> extends ApiResult<T> {
	private String etag;

	void setEtag(String etag) {
		this.etag = etag;
	}

	public String getEtag() {
		return etag;
	}

}
