package eu.miratec.api;

/**
 * Wraps a single API result value of type T, read through getResult.
 */
public class ApiResult<T> {
	private T result;

	public T getResult() {
		return result;
	}

}
