/*
 * Calls MiraTecApi against the TestServer. It covers rating and photo calls, the app wrapper's
 * stored token, and ETag-conditional requests. It also checks that error replies surface as
 * ApiServerException with status, message, method and path, or as IOException for a reply that is
 * not an API error.
 */
package eu.miratec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;

import eu.miratec.api.model.OwnRating;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MiraTecApiTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void theLibrarysOwnRatingAndPhotoCallsWork() throws Exception {
        MiraTecApi api = TestData.otherUser();
        // No rating exists at first. The first set creates one with average 4.0, the second only
        // updates it, and delete succeeds once, then reports no success.
        assertNull(api.getMyRating(1002).getResult());
        OwnRating first = api.setMyRating(1002, (byte) 4, "Good").getResult();
        assertTrue(first.isNew());
        assertEquals(4.0f, first.getAverage(), 0.001);
        assertFalse(api.setMyRating(1002, (byte) 2, null).getResult().isNew());
        assertEquals(2, api.getMyRating(1002).getResult().getRating());
        assertTrue(api.deleteMyRating(1002).getResult().isSuccess());
        assertFalse(api.deleteMyRating(1002).getResult().isSuccess());

        assertEquals(0, api.getPhotos(1003).getResult().size());
        File image = File.createTempFile("meal", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(TestData.jpeg());
        }
        // Photos can be added from a File and from an open file descriptor, giving two. A separate
        // TestData.otherUser() instance sees the first with isOwn false.
        assertTrue(api.addPhotos(1003, image).getResult().isOwn());
        try (FileInputStream in = new FileInputStream(image)) {
            assertNotNull(api.addPhotos(1003, in.getFD()).getResult().getSrc());
        }
        assertEquals(2, api.getPhotos(1003).getResult().size());
        assertFalse(TestData.otherUser().getPhotos(1003).getResult().get(0).isOwn());
    }

    @Test
    public void theAppFetchesItsTokenOnceAndKeepsItInItsPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences auth = app.getSharedPreferences("auth", 0);
        // The app-level api stores the token it fetches under "token" in the "auth" preferences. A
        // new instance finds it there, and its later call leaves the stored token unchanged.
        assertFalse(new de.zalvovo.app.miratec.api.MiraTecApi(app).hasAccessToken());
        new de.zalvovo.app.miratec.api.MiraTecApi(app).getMenuInfos();
        String token = auth.getString("token", null);
        assertNotNull(token);
        de.zalvovo.app.miratec.api.MiraTecApi again = new de.zalvovo.app.miratec.api.MiraTecApi(app);
        assertTrue(again.hasAccessToken());
        assertEquals(3, again.getMenuInfos().getResult().size());
        assertEquals(token, auth.getString("token", null));
    }

    @Test
    public void anEtagThatStillMatchesGivesNoResultAndAChangeGivesANewOne() throws Exception {
        MiraTecApi api = TestData.otherUser();
        CachableApiResult<?> menus = api.getMenuInfos();
        assertNotNull(menus.getEtag());
        // An ETag that still matches yields null instead of a result.
        assertNull(api.getMenuInfos(menus.getEtag()));
        assertNull(api.getMenu(1, api.getMenu(1).getEtag()));
        CachableApiResult<?> ratings = api.getRatings(1002);
        // Changing the rating makes the old ETag stale, so a full result with a new ETag comes
        // back.
        api.setMyRating(1002, (byte) 3, null);
        CachableApiResult<?> changed = api.getRatings(1002, ratings.getEtag());
        assertEquals(1, ((java.util.List<?>) changed.getResult()).size());
        assertNotEquals(ratings.getEtag(), changed.getEtag());
    }

    @Test
    public void anErrorBodyBecomesAnApiServerException() throws Exception {
        MiraTecApi api = TestData.otherUser();
        try {
            // A rating of 9 gets 400; the exception carries the server message, the HTTP method
            // and the request path.
            api.setMyRating(1002, (byte) 9, null);
            fail();
        } catch (ApiServerException e) {
            assertEquals(400, e.getStatusCode());
            assertEquals("A rating goes from 1 to 5", e.getMessage());
            assertEquals("PUT", e.getMethod());
            assertEquals("/api/meals/1002/my-rating", e.getRequest());
        }
        try {
            api.getRatings(4711);
            fail();
        } catch (ApiServerException e) {
            assertEquals(404, e.getStatusCode());
        }
        MiraTecApi stranger = new MiraTecApi("stranger", "secret", null);
        stranger.setBaseUrl("http://127.0.0.1:18080/api");
        stranger.setAccessToken(new TokenSecretPair("unknown", "secret"));
        try {
            stranger.getMenuInfos();
            fail();
        } catch (ApiServerException e) {
            assertEquals(401, e.getStatusCode());
        }

        // A local server on a free port, since port 0 is requested, answers every request with an
        // HTML 502 page. This must surface as IOException, and finally stops it either way.
        com.sun.net.httpserver.HttpServer proxy = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>Bad gateway</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            stranger.setBaseUrl("http://127.0.0.1:" + proxy.getAddress().getPort() + "/api");
            stranger.getMenuInfos();
            fail();
        } catch (java.io.IOException e) {
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void aTokenRequestThatCannotBeSignedRecordsNoToken() {
        // With a null key the token request cannot be signed: it throws IOException and no token
        // is kept.
        MiraTecApi keyless = new MiraTecApi(null, "secret", null);
        keyless.setBaseUrl("http://127.0.0.1:18080/api");
        try {
            keyless.retrieveAccessToken();
            fail();
        } catch (java.io.IOException e) {
        }
        assertFalse(keyless.hasAccessToken());
    }
}
