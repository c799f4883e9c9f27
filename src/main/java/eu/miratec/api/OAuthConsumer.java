package eu.miratec.api;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class OAuthConsumer extends CommonsHttpOAuthConsumer {

	private static final long serialVersionUID = 3747575997710927172L;

	private static final long SYNC_THRESHOLD = 3600 * 1000; // Resync after one hour

	/**
	 * Shared by all instances, so one offset serves every API object.
	 */
	private static long lastSync = 0;
	private static long timeDiff = 0;

	private MiraTecApi api;

	public OAuthConsumer(String consumerKey, String consumerSecret, MiraTecApi api) {
		super(consumerKey, consumerSecret);
		this.api = api;
	}

	@Override
	protected String generateTimestamp() {
		// Resynchronize if threshold achieved
		if (timeDiff != 0 && Math.abs(System.currentTimeMillis() - lastSync) <= SYNC_THRESHOLD) {
			// Sync'd, return adjusted time
			if (timeDiff != 0)
				return Long.toString((System.currentTimeMillis() - timeDiff) / 1000);
		} else {
			// Fetch the server time and cache the offset to the local clock
			try {
				ApiResult<Long> result = api.getTime();
				lastSync = System.currentTimeMillis();
				// The offset is in ms: local time minus server seconds times 1000. Local 1000500
				// and server 990 give 10500, so later timestamps are (local - 10500) / 1000.
				timeDiff = lastSync - result.getResult().longValue() * 1000;
				return Long.toString(result.getResult());
			} catch (IOException ignored) {
			} catch (ApiServerException ignored) {
			}
		}
		// If the fetch fails, the local clock is used and lastSync is unchanged, so the next call
		// tries again.
		return super.generateTimestamp();
	}
	
}
