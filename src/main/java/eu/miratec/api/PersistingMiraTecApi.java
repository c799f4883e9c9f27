package eu.miratec.api;

import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.http.client.methods.HttpUriRequest;

public class PersistingMiraTecApi extends MiraTecApi {

	private ITokenStore tokenStore;
	
	/**
	 * Creates a new API session for a logged out user. The user agent is used
	 * for identification of your app towards the API server.
	 */
	public PersistingMiraTecApi(String consumerKey, String consumerSecret, ITokenStore tokenStore, String userAgent) {
		super(consumerKey, consumerSecret, userAgent);
		this.tokenStore = tokenStore;
		if (tokenStore.hasToken())
			setAccessToken(tokenStore.load());
	}

	@Override
	protected ApiResult<?> sendRequest(HttpUriRequest request, Type type, String lastETag) throws IOException, ApiServerException {
		// Without a token, the first request fetches an anonymous one and stores it before
		// activating it. Later instances load it in the constructor. The unsigned time request
		// uses the other overload and skips this.
		if (!hasAccessToken()) {
			TokenSecretPair token = retrieveAccessToken();
			tokenStore.store(token);
			setAccessToken(token);
		}
		return super.sendRequest(request, type, lastETag);
	}	
	
}
