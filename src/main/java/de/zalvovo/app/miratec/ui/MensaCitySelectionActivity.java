/*
 * Lists the cities below the intent's data URI in a plain list, sorted by the city column. Tapping
 * a city collects that city's mensa ids and opens the activity registered under
 * activity_mensa_state_city_selection with them in MensaListSelectionActivity.EXTRA_MENSA_IDS.
 * Under ACTION_PICK the next activity is started for a result, and an OK result is passed back up
 * and ends this one.
 */
package de.zalvovo.app.miratec.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;

public class MensaCitySelectionActivity extends ListActivity {

    private Uri citiesUri;
    private ArrayAdapter<String> adapter;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_with_actionbar);

        Uri stateUri = getIntent().getData();
        // Requires a data URI on the intent, and appends the segment "cities" to it.
        citiesUri = stateUri.buildUpon().appendPath("cities").build();

        Cursor c = managedQuery(citiesUri, null, null, null, Tables.MENSA_COL_CITY.getName());
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Cursor rows are copied into the adapter once, so list positions stay fixed even if the
        // data changes later.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            adapter.add(c.getString(c.getColumnIndex(Tables.MENSA_COL_CITY.getName())));
        }
        setListAdapter(adapter);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getTitle());
        actionBar.setHomeAction(new Action() {

            @Override
            public void performAction(View view) {
                finish();
            }

            @Override
            public int getDrawable() {
                return R.drawable.ic_title_back_default;
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.ListActivity#onListItemClick(android.widget
     * .ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String city = adapter.getItem(position);
        Intent intent = new Intent(this, MiraTec.getActivityClass(this,
                R.string.activity_mensa_state_city_selection));
        // The city name is appended as one percent-escaped segment.
        intent.setData(citiesUri.buildUpon().appendPath(city).build());
        // Asks the "mensas" child of the city URI for only the id column.
        Cursor mensas = managedQuery(intent.getData().buildUpon().appendPath("mensas").build(),
                new String[] { Tables.MENSA_COL_ID.getName() }, null, null, null);
        // A fresh cursor sits before its first row, so moveToNext fills indices 0 to count-1 in
        // order.
        long[] mensaIds = new long[mensas.getCount()];
        for (int i = 0; mensas.moveToNext(); i++)
            mensaIds[i] = mensas.getLong(0);
        intent.putExtra(MensaListSelectionActivity.EXTRA_MENSA_IDS, mensaIds);
        // Pick mode is passed on so that a mensa chosen further down comes back here as a result.
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, 1);
        } else
            startActivity(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is forwarded. A cancel leaves this list open for another choice.
        if (resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }
}
