/*
 * Runs MealPhotoFetchSpec through a started ConcurrentFetcher against the TestServer and collects
 * every result the spec delivers. One test checks that a meal's thumbnail is downloaded, stored in
 * its photo row, and later served from there with the server stopped. The other checks that a
 * photo's preview arrives before its full image.
 */
package de.zalvovo.app.miratec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;
import de.zalvovo.app.miratec.storage.Tables;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MealPhotoFetchSpecTest {

    @Rule
    public final TestServer server = new TestServer();

    private Application app;
    private ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result> fetcher;

    @Before
    public void startFetcher() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so bitmaps held from an earlier test cannot satisfy a fetch.
        MiraTec.IMAGE_CACHE.clear();
        fetcher = new ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result>(app, 1);
        fetcher.start();
    }

    @After
    public void stopFetcher() {
        fetcher.stop();
    }

    /**
     * Collects delivered results in a synchronized Vector and polls until the given count has
     * arrived; results arriving later are not waited for.
     */
    private List<MealPhotoFetchSpec.Result> fetch(Uri uri, boolean thumbnail, boolean preview, int results) {
        final List<MealPhotoFetchSpec.Result> delivered = new Vector<MealPhotoFetchSpec.Result>();
        MealPhotoFetchSpec spec = new MealPhotoFetchSpec(uri, thumbnail, preview, false, new Hashtable<Uri, Uri>()) {
            @Override
            protected void onPostExecute(Result result) {
                delivered.add(result);
            }
        };
        spec.setUseCache(false);
        fetcher.enqueue(spec);
        TestData.waitFor(() -> delivered.size() == results);
        return delivered;
    }

    @Test
    public void aMealsThumbnailIsDownloadedOnceAndThenTakenFromTheStoredBlob() throws Exception {
        Uri photo = TestData.photo(app, TestData.otherUser(), 1002);
        Uri meal = TestData.uri(app, "meals/1002");
        MealPhotoFetchSpec.Result first = fetch(meal, true, false, 1).get(0);
        assertNotNull(first.bitmap);
        assertEquals(photo, first.photoUri);
        Cursor c = app.getContentResolver().query(photo, null, null, null, null);
        c.moveToFirst();
        // The download must have written the thumbnail column of the photo's row.
        assertFalse(c.isNull(c.getColumnIndex(Tables.USER_PHOTO_COL_THUMBNAIL.getName())));
        c.close();

        // With the server stopped and the cache cleared, meal 1002's bitmap can only come from the
        // stored thumbnail. Meal 1003, never fetched, yields null.
        server.stop();
        MiraTec.IMAGE_CACHE.clear();
        assertNotNull(fetch(meal, true, false, 1).get(0).bitmap);
        assertNull(fetch(TestData.uri(app, "meals/1003"), true, false, 1).get(0).bitmap);
    }

    @Test
    public void aPhotosPreviewComesBeforeItsFullImage() throws Exception {
        Uri photo = TestData.photo(app, TestData.otherUser(), 1002);
        // With preview requested, two results are awaited: the preview first, then the full image.
        List<MealPhotoFetchSpec.Result> results = fetch(photo, false, true, 2);
        assertTrue(results.get(0).isPreview);
        assertNotNull(results.get(0).bitmap);
        assertFalse(results.get(1).isPreview);
        assertNotNull(results.get(1).bitmap);
        assertTrue(MealPhotoFetchSpec.accepts(photo));
        assertFalse(MealPhotoFetchSpec.accepts(Uri.parse("content://media/external/images/media/3")));
    }
}
