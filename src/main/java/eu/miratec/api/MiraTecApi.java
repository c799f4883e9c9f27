package eu.miratec.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import eu.miratec.api.model.Menu;
import eu.miratec.api.model.MenuInfo;
import eu.miratec.api.model.OwnRating;
import eu.miratec.api.model.Photo;
import eu.miratec.api.model.Rating;
import eu.miratec.api.model.SuccessIndicator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MiraTecApi {

	private static final String DEFAULT_USER_AGENT = "MiraTecApiClient/1.0";

	private HttpClient httpClient;
	private CommonsHttpOAuthConsumer consumer;
	private TokenSecretPair accessToken;
	private Gson gson;
	private String baseUrl = "https://canteen.example/api";
	private String userAgent = DEFAULT_USER_AGENT;

	/**
	 * Creates a new API session for a logged out user. The user agent is used
	 * for identification of your app towards the API server.
	 */
	public MiraTecApi(String consumerKey, String consumerSecret, String userAgent) {
		// The consumer gets this instance so it can ask the server for its clock when building
		// OAuth timestamps.
		this.consumer = new OAuthConsumer(consumerKey, consumerSecret, this);
		this.consumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy());
		this.consumer.setMessageSigner(new HmacSha1MessageSigner());
		gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			// These formatters use the default time zone and are shared by every date this Gson
			// instance parses.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
			
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				Date date;
				try {
					// The date-time pattern is tried first because SimpleDateFormat.parse accepts
					// a leading match. The date-only pattern would accept a date-time string and
					// drop its time. Month, day and time fields take one or two digits.
					date = dateTimeFormat.parse(json.getAsString());
				} catch (ParseException e) {
					try {
						date = dateFormat.parse(json.getAsString());
					} catch (ParseException e1) {
						// Neither pattern matched; sendRequest turns this parse failure into an
						// IOException.
						throw new JsonParseException(e1);
					}
				}
				return date;
			}
		}).create();
		// A null user agent keeps the default.
		if (userAgent != null)
			this.userAgent = userAgent;
		// Build the client params so the user agent can be set.
		HttpParams params = new BasicHttpParams();
		// The same value is also set as a header on every request in sendRequest.
		HttpProtocolParams.setUserAgent(params, this.userAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		httpClient = new DefaultHttpClient(params);
	}
	
	/**
	 * Sets the API baseurl. This path must not end with a slash
	 * @param baseUrl
	 */
	public final void setBaseUrl(String baseUrl) {
		// Paths are appended with a leading slash, so a trailing slash here would put a double
		// slash before every path.
		this.baseUrl = baseUrl;
	}

	/**
	 * Sets the access token for future requests to the API.
	 * 
	 * One way of calling this method is: {@code setAccessToken(api.retrieveAccessToken())}
	 */
	public final void setAccessToken(TokenSecretPair token) {
		// The token must not be null. The consumer holds the pair from here on and signs later
		// requests with it.
		consumer.setTokenWithSecret(token.getToken(), token.getSecret());
		accessToken = token;
	}
	
	/**
	 * @return true, if an access token has been set for this API instance.
	 */
	final public boolean hasAccessToken() {
		return accessToken != null;
	}

	/**
	 * This method retrieves an anonymous access token (a key/secret pair) used
	 * for authenticating requests to the API.
	 * 
	 * This method uses the consumer key/secret given to the constructor to get
	 * an access token.
	 * 
	 * @returns The access token for future requests, pass to
	 *          {@link MiraTecApi#setAccessToken(TokenSecretPair)} to activate it
	 * 
	 * @throws IOException
	 */
	public TokenSecretPair retrieveAccessToken() throws IOException {
		// Only the access token endpoint is used; the request token and authorization URLs stay
		// empty.
		CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider("", baseUrl + "/auth/anonymous-access-token", "");
		provider.setHttpClient(httpClient);
		// Clears any earlier token so this request is signed with the consumer key and secret
		// alone.
		consumer.setTokenWithSecret("", "");
		// A refused or unsigned token request is thrown as an IOException, so no empty pair is
		// recorded as a token.
		try {
			provider.retrieveAccessToken(consumer, null);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			// An I/O failure inside the OAuth library is rethrown as that IOException, so network
			// errors reach callers as one exception type.
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			else {
				// Any other communication failure is thrown as an IOException that reports the
				// OAuth exception's cause, message and stack trace as its own.
				throw new IOException() {
					private static final long serialVersionUID = 4386367888683669827L;

					@Override
					public Throwable getCause() {
						return e;
					}
					@Override
					public String getMessage() {
						return e.getMessage();
					}
					@Override
					public StackTraceElement[] getStackTrace() {
						return e.getStackTrace();
					}
				};
			}
		}
		// On success the provider has put the new pair into the consumer, so it already signs
		// requests. Recording it here makes hasAccessToken true.
		String token = consumer.getToken();
		String secret = consumer.getTokenSecret();
		accessToken = new TokenSecretPair(token, secret);
		return accessToken;
	}

	/**
	 * Always signed. Subclasses override this overload to act before signed requests.
	 */
	protected ApiResult<?> sendRequest(HttpUriRequest request, Type type, String lastETag) throws IOException, ApiServerException {
		return sendRequest(request, type, lastETag, true);
	}

	/**
	 * Sends a request to the API server and returns the result, if any.
	 * 
	 * @param type
	 *            The type of result that the request returns.
	 * @throws IOException
	 *             if an HTTP transport error occurs.
	 * @throws ApiServerException
	 *             if a server-side error occurs.
	 */
	protected ApiResult<?> sendRequest(HttpUriRequest request, Type type, String lastETag, boolean sign) throws IOException,
			ApiServerException {
		// With an ETag the server may answer 304, and this method then returns null instead of a
		// result.
		if (lastETag != null)
			request.setHeader("If-None-Match", lastETag);
		request.setHeader("User-Agent", userAgent);
		// Signing runs OAuthConsumer.generateTimestamp, which may itself send an unsigned request
		// for the server time.
		if (sign)
			try {
				consumer.sign(request);
			} catch (OAuthMessageSignerException e) {
				throw new IOException(e);
			} catch (OAuthExpectationFailedException e) {
				throw new IOException(e);
			} catch (OAuthCommunicationException e) {
				if (e.getCause() instanceof IOException)
					throw (IOException) e.getCause();
				throw new IOException(e);
			}
		HttpResponse response = httpClient.execute(request);
		// A 304 has no body to parse, so it is checked before reading the entity. The null return
		// is what the ETag overloads describe as "unchanged".
		if (response.getStatusLine().getStatusCode() == 304)
			return null;
		String json = readStream(response.getEntity().getContent());

		// Any other status of 300 or more is parsed from the body as an ApiServerException
		// carrying the status code. An empty or non-JSON body, such as a proxy's error page, is
		// an IOException like other malformed answers.
		if (response.getStatusLine().getStatusCode() >= 300) {
			ApiServerException error;
			try {
				error = gson.fromJson(json, ApiServerException.class);
			} catch (JsonParseException e) {
				throw new IOException(e.toString());
			}
			if (error == null)
				throw new IOException("Empty error response: " + response.getStatusLine());
			error.setStatusCode(response.getStatusLine().getStatusCode());
			throw error;
		}
		ApiResult<?> result;
		try {
			result = gson.fromJson(json, type);
			// Only cachable results keep the response ETag, so callers can pass it back as
			// lastETag.
			if (result instanceof CachableApiResult && response.containsHeader("ETag")) {
				Header eTag = response.getFirstHeader("ETag");
				((CachableApiResult<?>) result).setEtag(eTag.getValue());
			}
		} catch (JsonParseException e) {
			// Malformed JSON surfaces as an IOException, not as a server error.
			throw new IOException(e.toString());
		}
		return result;
	}

	/**
	 * Decodes the whole body as UTF-8, 2048 chars at a time, until end of stream.
	 */
	private static String readStream(InputStream is) throws IOException {
		char[] buf = new char[2048];
		Reader r = new InputStreamReader(is, "UTF-8");
		StringBuilder s = new StringBuilder();
		// Closing the reader also releases the connection when reading fails midway.
		try {
			while (true) {
				int n = r.read(buf);
				if (n < 0) {
					break;
				}
				s.append(buf, 0, n);
			}
		} finally {
			r.close();
		}
		return s.toString();
	}

	/**
	 * Gets information about all menus of the logged in canteen.
	 * 
	 * @throws ApiServerException
	 *             if a server-side error occurs.
	 */
	public CachableApiResult<List<MenuInfo>> getMenuInfos() throws IOException, ApiServerException {
		return getMenuInfos(null);
	}

	/**
	 * Gets information about all menus of the logged in canteen.
	 * 
	 * @param lastETag
	 *            The ETag of the last request of the same type. If these menus
	 *            haven't changed the result will be null.
	 * @throws ApiServerException
	 *             if a server-side error occurs.
	 */
	public CachableApiResult<List<MenuInfo>> getMenuInfos(String lastETag) throws IOException, ApiServerException {
		String url = baseUrl + "/menus";
		HttpGet request = new HttpGet(url);
		Type type = new TypeToken<CachableApiResult<List<MenuInfo>>>() {
		}.getType();
		// The TypeToken subclass keeps the generic type at run time so Gson can build the nested
		// list. The cast is unchecked.
		return (CachableApiResult<List<MenuInfo>>) sendRequest(request, type, lastETag);
	}

	/**
	 * Returns a menu.
	 * 
	 * @param menuId
	 *            The id of the menu.
	 * @throws ApiServerException
	 *             if a server-side error occurs.
	 */
	public CachableApiResult<Menu> getMenu(long menuId) throws IOException, ApiServerException {
		return getMenu(menuId, null);
	}

	/**
	 * Returns a menu.
	 * 
	 * @param menuId
	 *            The id of the menu.
	 * @param lastETag
	 *            The ETag of the last request of the same type. If this menu
	 *            haven't changed the result will be null.
	 * @throws ApiServerException
	 *             if a server-side error occurs.
	 */
	public CachableApiResult<Menu> getMenu(long menuId, String lastETag) throws IOException, ApiServerException {
		String url = baseUrl + "/menus/" + menuId + "/menu";
		HttpGet request = new HttpGet(url);
		Type type = new TypeToken<CachableApiResult<Menu>>() {
		}.getType();
		return (CachableApiResult<Menu>) sendRequest(request, type, lastETag);
	}

	/**
	 * Gets ratings for a meal.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @throws ApiServerException
	 *             if a server-side error occurs.
	 */
	public CachableApiResult<List<Rating>> getRatings(long mealId) throws IOException, ApiServerException {
		return getRatings(mealId, null);
	}

	/**
	 * Gets ratings for a meal.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @param lastETag
	 *            The ETag of the last request of the same type. If these
	 *            ratings haven't changed the result will be null.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 */
	public CachableApiResult<List<Rating>> getRatings(long mealId, String lastETag) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/ratings";
		HttpGet request = new HttpGet(url);
		Type type = new TypeToken<CachableApiResult<List<Rating>>>() {
		}.getType();
		return (CachableApiResult<List<Rating>>) sendRequest(request, type, lastETag);
	}

	/**
	 * Gets current rating of the logged in user. If the user hasn't rated that
	 * meal yet {@link ApiResult#getResult()} will be null.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 */
	public ApiResult<OwnRating> getMyRating(long mealId) throws IOException, ApiServerException {
		return getMyRating(mealId, null);
	}

	/**
	 * Gets current rating of the logged in user. If the user hasn't rated that
	 * meal yet {@link ApiResult#getResult()} will be null.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @param lastETag
	 *            The ETag of the last request of the same type. If this rating
	 *            haven't changed the result will be null.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 */
	public CachableApiResult<OwnRating> getMyRating(long mealId, String lastETag) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/my-rating";
		HttpGet request = new HttpGet(url);
		Type type = new TypeToken<CachableApiResult<OwnRating>>() {
		}.getType();
		return (CachableApiResult<OwnRating>) sendRequest(request, type, lastETag);
	}

	/**
	 * Deletes current user's rating for a meal.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 * @returns An ApiResult with a SuccessIndicator attached
	 */
	public ApiResult<SuccessIndicator> deleteMyRating(long mealId) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/my-rating";
		HttpDelete request = new HttpDelete(url);
		Type type = new TypeToken<ApiResult<SuccessIndicator>>() {
		}.getType();
		return (ApiResult<SuccessIndicator>) sendRequest(request, type, null);
	}

	/**
	 * Sets current user's rating (and a comment) for a meal.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @param comment
	 *            The optional comment for the rating.
	 * @param rating
	 *            The user's new rating.
	 * @returns A result containing the new rating
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 */
	public ApiResult<OwnRating> setMyRating(long mealId, byte rating, String comment) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/my-rating";
		HttpPut request = new HttpPut(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The byte is sent as decimal text, so 4 becomes "4" and -1 becomes "-1". No range is
		// checked here.
		params.add(new BasicNameValuePair("rating", "" + rating));
		// Without a comment the form has no comment field at all.
		if (comment != null)
			params.add(new BasicNameValuePair("comment", comment));
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		Type type = new TypeToken<ApiResult<OwnRating>>() {
		}.getType();
		return (ApiResult<OwnRating>) sendRequest(request, type, null);
	}

	/**
	 * Fetches photos for a meal.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @return A result containing the meal's photos.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 */
	public CachableApiResult<List<Photo>> getPhotos(long mealId) throws IOException, ApiServerException {
		return getPhotos(mealId, null);
	}

	/**
	 * Fetches photos for a meal.
	 * 
	 * @param mealId
	 *            The meal's id.
	 * @param lastETag
	 *            The ETag of the last request of the same type. If these photos
	 *            haven't changed the result will be null.
	 * @return A result containing the meal's photos.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 */
	public CachableApiResult<List<Photo>> getPhotos(long mealId, String lastETag) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/photos";
		HttpGet request = new HttpGet(url);
		Type type = new TypeToken<CachableApiResult<List<Photo>>>() {
		}.getType();
		return (CachableApiResult<List<Photo>>) sendRequest(request, type, lastETag);
	}

	/**
	 * Adds a photo for a meal from an image present in an InputStream.
	 * 
	 * @param mealId
	 *            The meal's id for which the photo is added.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 * @returns The photo added to the meal.
	 */
	public ApiResult<Photo> addPhoto(long mealId, InputStream image) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/photos";
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		// The part is named "photo" with file name "image". The stream is read while the request
		// is sent.
		reqEntity.addPart("photo", new InputStreamBody(image, "image"));
		request.setEntity(reqEntity);
		Type type = new TypeToken<ApiResult<Photo>>() {
		}.getType();
		return (ApiResult<Photo>) sendRequest(request, type, null);
	}

	/**
	 * Adds a photo for a meal from a local file.
	 * 
	 * @param mealId
	 *            The meal's id for which the photo is added.
	 * @param file
	 *            The File containing the image
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 * @returns The photo added to the meal.
	 */
	public ApiResult<Photo> addPhotos(long mealId, File file) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/photos";
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		reqEntity.addPart("photo", new FileBody(file));
		request.setEntity(reqEntity);
		Type type = new TypeToken<ApiResult<Photo>>() {
		}.getType();
		return (ApiResult<Photo>) sendRequest(request, type, null);
	}

	/**
	 * Adds a photo for a meal from a local file descriptor.
	 * 
	 * @param mealId
	 *            The meal's id for which the photo is added.
	 * @param file
	 *            The FileDescriptor
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 * @returns The photo added to the meal.
	 */
	public ApiResult<Photo> addPhotos(long mealId, FileDescriptor file) throws IOException, ApiServerException {
		String url = baseUrl + "/meals/" + mealId + "/photos";
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		// The descriptor is wrapped in a new stream, which is read while the request is sent.
		reqEntity.addPart("photo", new InputStreamBody(new FileInputStream(file), "image"));
		request.setEntity(reqEntity);
		Type type = new TypeToken<ApiResult<Photo>>() {
		}.getType();
		return (ApiResult<Photo>) sendRequest(request, type, null);
	}

	/**
	 * Delete a photo.
	 * 
	 * @param photoId
	 *            The id of the photo to be deleted.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 * @returns An ApiResult with a SuccessIndicator attached
	 */
	public ApiResult<SuccessIndicator> deletePhoto(long photoId) throws IOException, ApiServerException {
		String url = baseUrl + "/photos/" + photoId;
		HttpDelete request = new HttpDelete(url);
		Type type = new TypeToken<ApiResult<SuccessIndicator>>() {
		}.getType();
		return (ApiResult<SuccessIndicator>) sendRequest(request, type, null);
	}

	/**
	 * Report a photo.
	 * 
	 * @param photoId
	 *            The photo's id of the to be reported photo.
	 * @param reason
	 *            The reason why you want to report this photo. It's either
	 *            PhotoReportReason.wrongMeal, PhotoReportReason.offensive or
	 *            PhotoReportReason.other.
	 * @param comment
	 *            An optional comment to describe your report.
	 * @throws ApiServerException
	 *             If a server-side error occurs.
	 * @returns An ApiResult with a SuccessIndicator attached
	 */
	public ApiResult<SuccessIndicator> reportPhoto(long photoId, PhotoReportReason reason, String comment) throws IOException,
			ApiServerException {
		String url = baseUrl + "/photos/" + photoId + "/report";
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// reason must not be null. Its API form, such as "wrong_meal", is sent.
		params.add(new BasicNameValuePair("reason", reason.getApiExpression()));
		if (comment != null)
			params.add(new BasicNameValuePair("comment", comment));
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		Type type = new TypeToken<ApiResult<SuccessIndicator>>() {
		}.getType();
		return (ApiResult<SuccessIndicator>) sendRequest(request, type, null);
	}

	/**
	 * Get server's time. May be used to determine skewing
	 * @return The server's time
	 */
	public ApiResult<Long> getTime() throws IOException, ApiServerException {
		String url = baseUrl + "/timestamp";
		HttpGet request = new HttpGet(url);
		Type type = new TypeToken<ApiResult<Long>>() {
		}.getType();
		// Sent unsigned because signing builds a timestamp through OAuthConsumer, which calls this
		// method, so a signed request would recurse. The four-argument overload also bypasses the
		// three-argument one that subclasses override.
		return (ApiResult<Long>) sendRequest(request, type, null, false);
	}

}
