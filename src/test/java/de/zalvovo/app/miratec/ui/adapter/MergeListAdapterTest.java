/*
 * Checks that MergeListAdapter chains adapters and single views into one list. Each merged
 * position, item id and view type must map back to the part that owns it.
 */
package de.zalvovo.app.miratec.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergeListAdapterTest {

    @Test
    public void positionsItemsAndViewTypesMapToTheirParts() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayAdapter<String> first = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] { "a", "b" });
        ArrayAdapter<String> empty = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[0]);
        ArrayAdapter<String> last = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] { "c" });
        TextView separator = new TextView(app);
        // The parts are first (a, b), empty, the separator and last (c). That gives 2 + 0 + 1 + 1
        // = 4 positions, with the separator at 2.
        MergeListAdapter merged = new MergeListAdapter(first, empty);
        merged.addView(separator);
        merged.addAdapter(last);

        assertEquals(4, merged.getCount());
        assertEquals("b", merged.getItem(1));
        assertSame(separator, merged.getView(2, null, null));
        // A view part is returned as is, whatever convertView is offered.
        assertSame(separator, merged.getView(2, new TextView(app), null));
        assertEquals("c", merged.getItem(3));
        assertSame(first, merged.getAdapter(1));
        assertSame(last, merged.getAdapter(3));
        // Position 4 is past the end, so it has no adapter and its item id is -1.
        assertNull(merged.getAdapter(4));
        assertEquals(-1, merged.getItemId(4));

        // Every part reserves its own view type, even the empty adapter. So 1 + 1 + 1 + 1 = 4, and
        // the separator takes type 2 after types 0 and 1.
        assertEquals(4, merged.getViewTypeCount());
        assertEquals(0, merged.getItemViewType(0));
        assertEquals(2, merged.getItemViewType(2));
        assertEquals(3, merged.getItemViewType(3));
    }
}
