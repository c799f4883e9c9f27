/*
 * Exercises the mensa browsing screens: the state, city and mensa lists, pick mode, the map with
 * its markers and balloon, and the favourites tab. Each test builds activities over three stored
 * mensas and clicks rows or menu items. It then reads the intent the activity started from its
 * shadow and feeds it to the next activity, as the real flow would. Screens that load in the
 * background are polled with TestData.waitFor before asserting.
 */
package de.zalvovo.app.miratec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.maps.MapView;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.lite.MealMenuActivity;
import de.zalvovo.app.miratec.lite.MensaMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MensaSelectionTest {

    private Application app;
    private Uri nord;

    /**
     * Two mensas are in Hessen, in different cities, and one is in Bayern. That gives two states,
     * and two cities under Hessen. The empty-map test calls this again to restore them after
     * deleting.
     */
    @Before
    public void storeMensas() {
        app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        nord = TestData.mensa(app, 1, 10, "Mensa Nord", "Hessen", "Frankfurt");
        TestData.mensa(app, 1, 11, "Mensa Süd", "Hessen", "Darmstadt");
        TestData.mensa(app, 1, 12, "Mensa Ost", "Bayern", "München");
    }

    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    /**
     * Returns and consumes the next intent the activity started, or null if it started none.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds a fresh row with no convertView to recycle.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void stateCityAndMensaOpenItsMealMenuWhichTheNextStartOpensAgain() {
        MensaStateSelectionActivity states = Robolectric.buildActivity(MensaStateSelectionActivity.class).setup().get();
        ListView stateList = states.getListView();
        assertEquals(2, stateList.getCount());
        // Bayern comes first, so clicking position 1 chooses Hessen.
        assertEquals("Bayern", ((TextView) row(stateList, 0)).getText().toString());
        stateList.performItemClick(row(stateList, 1), 1, stateList.getItemIdAtPosition(1));
        Intent cityIntent = next(states);
        assertEquals(TestData.uri(app, "mensas/states/Hessen"), cityIntent.getData());

        MensaCitySelectionActivity cities = Robolectric.buildActivity(MensaCitySelectionActivity.class, cityIntent).setup().get();
        ListView cityList = cities.getListView();
        assertEquals(2, cityList.getCount());
        // Position 1 of Hessen's cities leads to a list holding only Mensa Nord, so Frankfurt is
        // there. The literal 1 is passed as the id here, not the adapter's item id.
        cityList.performItemClick(row(cityList, 1), 1, 1);
        Intent listIntent = next(cities);

        MensaListSelectionActivity mensas = Robolectric.buildActivity(MensaListSelectionActivity.class, listIntent).setup().get();
        ListView mensaList = mensas.getListView();
        assertEquals(1, mensaList.getCount());
        View mensaRow = row(mensaList, 0);
        assertEquals("Mensa Nord", ((TextView) mensaRow.findViewById(R.id.MensaName)).getText().toString());
        mensaRow.performClick();
        Intent menuIntent = next(mensas);
        assertEquals(MealMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        assertEquals(nord, menuIntent.getData());

        // Opening the menu through the intent records the mensa. The next activity, built with no
        // intent, therefore shows Mensa Nord and does not finish.
        Robolectric.buildActivity(MealMenuActivity.class, menuIntent).setup();
        MealMenuActivity again = Robolectric.buildActivity(MealMenuActivity.class).setup().get();
        assertFalse(again.isFinishing());
        assertEquals("Mensa Nord", again.getTitle().toString());
    }

    @Test
    public void aPickReturnsTheMensaToTheCaller() {
        // In ACTION_PICK mode a row click sets the result and finishes instead of starting a menu,
        // hence the null next intent. Mensa Nord sits at position 1 here.
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.putExtra(MensaListSelectionActivity.EXTRA_MENSA_IDS, new long[] { 10, 11 });
        MensaListSelectionActivity mensas = Robolectric.buildActivity(MensaListSelectionActivity.class, pick).setup().get();
        assertEquals(2, mensas.getListView().getCount());
        row(mensas.getListView(), 1).performClick();
        assertTrue(mensas.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mensas).getResultCode());
        assertEquals(nord, shadowOf(mensas).getResultIntent().getData());
        assertEquals(null, next(mensas));
    }

    @Test
    public void mapShowsAMarkerPerMensaWhoseBalloonOpensItsMealMenu() {
        MensaMapActivity map = Robolectric.buildActivity(MensaMapActivity.class).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        TestData.waitFor(() -> !mapView.getOverlays().isEmpty());
        MensaOverlay overlay = (MensaOverlay) mapView.getOverlays().get(0);
        assertEquals(3, overlay.size());
        assertEquals(View.GONE, map.findViewById(R.id.mapoverlay).getVisibility());
        // Finds Mensa Süd's index without assuming the order of the overlay's items.
        int south = overlay.getItem(0).getTitle().equals("Mensa Süd") ? 0 : overlay.getItem(1).getTitle().equals("Mensa Süd") ? 1 : 2;
        assertEquals("Street 11\n100011 Darmstadt", overlay.getItem(south).getSnippet());

        // Tapping adds the balloon as the map view's last child, with the title above the snippet.
        // Clicking it opens the meal menu of mensa 11.
        overlay.onTap(south);
        TextView balloon = (TextView) mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("Mensa Süd\nStreet 11\n100011 Darmstadt", balloon.getText().toString());
        balloon.performClick();
        Intent menu = next(map);
        assertEquals(MealMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(TestData.uri(app, "mensas/11"), menu.getData());

        // Two zoom-ins and one zoom-out leave the level one above its start.
        int zoom = mapView.getZoomLevel();
        map.findViewById(R.id.btn_zoom_in).performClick();
        map.findViewById(R.id.btn_zoom_in).performClick();
        map.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(zoom + 1, mapView.getZoomLevel());
    }

    @Test
    public void mapSaysWhenThereIsNoMensaAndShowsOneMensaFromItsContextMenu() {
        // Deleting the menus leaves the map with no mensas, so the message view turns visible.
        app.getContentResolver().delete(TestData.uri(app, "menus"), null, null);
        MensaMapActivity empty = Robolectric.buildActivity(MensaMapActivity.class).setup().get();
        TextView message = (TextView) empty.findViewById(R.id.mapoverlay);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.map_overlay_no_mensas), message.getText().toString());

        storeMensas();
        Intent list = new Intent().putExtra(MensaListSelectionActivity.EXTRA_MENSA_IDS, new long[] { 10, 11 });
        MensaListSelectionActivity mensas = Robolectric.buildActivity(MensaListSelectionActivity.class, list).setup().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(mensas);
        row(mensas.getListView(), 0).createContextMenu(menu);
        // Show-on-map starts an ACTION_VIEW intent for that row's single mensa, so the map built
        // from it holds only Mensa Süd.
        menu.performIdentifierAction(R.id.show_on_map, 0);
        Intent single = next(mensas);
        assertEquals(Intent.ACTION_VIEW, single.getAction());
        MensaMapActivity map = Robolectric.buildActivity(MensaMapActivity.class, single).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        TestData.waitFor(() -> !mapView.getOverlays().isEmpty());
        MensaOverlay overlay = (MensaOverlay) mapView.getOverlays().get(0);
        assertEquals(1, overlay.size());
        assertEquals("Mensa Süd", overlay.getItem(0).getTitle());
    }

    @Test
    public void starAndContextMenuAddAndRemoveFavouritesWhichTheFavouritesTabLists() {
        // Kept alive so its list, empty at first with the message shown, can be seen updating
        // while the other activity changes favourites.
        FavouriteMensasActivity favourites = Robolectric.buildActivity(FavouriteMensasActivity.class).setup().get();
        TextView message = (TextView) favourites.findViewById(android.R.id.text1);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.mensa_favourite_list_no_favourites_message), message.getText().toString());

        Intent list = new Intent().putExtra(MensaListSelectionActivity.EXTRA_MENSA_IDS, new long[] { 10, 11, 12 });
        // Row 1 is starred through its checkbox, and row 2 through the context menu. That menu
        // offers add but not remove, since row 2 is not yet a favourite.
        MensaListSelectionActivity mensas = Robolectric.buildActivity(MensaListSelectionActivity.class, list).setup().get();
        ((CheckBox) row(mensas.getListView(), 1).findViewById(R.id.MensaFavourite)).setChecked(true);
        ContextMenuBuilder menu = new ContextMenuBuilder(mensas);
        row(mensas.getListView(), 2).createContextMenu(menu);
        MenuItem add = menu.findItem(R.id.add_to_favourites);
        assertTrue(add.isVisible());
        assertFalse(menu.findItem(R.id.remove_from_favourites).isVisible());
        menu.performIdentifierAction(R.id.add_to_favourites, 0);
        // The favourites list updates in the background, so the test waits for both additions; the
        // empty message then hides.
        TestData.waitFor(() -> favourites.getListView().getCount() == 2);
        assertEquals(View.GONE, message.getVisibility());

        menu = new ContextMenuBuilder(mensas);
        row(mensas.getListView(), 1).createContextMenu(menu);
        // Removing row 1 leaves only Mensa Ost, whose star checkbox the favourites list hides.
        menu.performIdentifierAction(R.id.remove_from_favourites, 0);
        TestData.waitFor(() -> favourites.getListView().getCount() == 1);
        View left = row(favourites.getListView(), 0);
        assertEquals("Mensa Ost", ((TextView) left.findViewById(R.id.MensaName)).getText().toString());
        assertEquals(View.GONE, left.findViewById(R.id.MensaFavourite).getVisibility());
    }
}
