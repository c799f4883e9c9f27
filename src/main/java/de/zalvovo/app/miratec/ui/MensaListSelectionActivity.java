/*
 * Shows only the mensas whose ids arrive in EXTRA_MENSA_IDS. It queries the provider's "mensas"
 * URI with one placeholder per id and sorts by city and then name. A selection becomes the URI
 * mensas/<id>. Under ACTION_PICK that URI is set as the result on the outermost activity, which is
 * then finished. Otherwise it opens the activity registered under activity_meal_menu.
 */
package de.zalvovo.app.miratec.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.ui.adapter.SimpleMensaCursorAdapter;
import de.zalvovo.app.miratec.ui.adapter.SimpleMensaCursorAdapter.OnItemClickListener;

public class MensaListSelectionActivity extends ListActivity {

    /**
     * The key is the simple class name followed by ".mensaIds", so callers must use this constant.
     */
    public static final String EXTRA_MENSA_IDS = MensaListSelectionActivity.class.getSimpleName()
            + ".mensaIds";
    private Uri mensaUri;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_with_actionbar);

        // The extra is required, because its length sizes the placeholder list.
        long[] ids = getIntent().getLongArrayExtra(EXTRA_MENSA_IDS);

        mensaUri = MiraTec.getContentProviderUri(this).buildUpon().appendPath("mensas").build();
        StringBuilder selectionSb = new StringBuilder();
        // For ids {4, 9, 12} this builds "<id column> IN (?,?,?)" with the arguments "4", "9" and
        // "12". Ids are bound as arguments, never pasted into the SQL.
        selectionSb.append(Tables.MENSA_COL_ID.getName()).append(" IN (");
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selectionArgs[i] = Long.toString(ids[i]);
            if (i > 0)
                selectionSb.append(",");
            selectionSb.append("?");
        }
        selectionSb.append(")");

        // The sort order is the string "<city column>,<name column>".
        Cursor cursor = managedQuery(mensaUri, null, selectionSb.toString(), selectionArgs,
                new StringBuilder(Tables.MENSA_COL_CITY.getName()).append(",")
                        .append(Tables.MENSA_COL_NAME.getName()).toString());
        getListView().setAdapter(
                new SimpleMensaCursorAdapter(this, cursor, new OnItemClickListener() {

                    @Override
                    public void onItemClick(long itemId) {
                        // The adapter reports only a row id, so position 0 and the list view
                        // passed as both views are placeholders; onListItemClick reads only id.
                        onListItemClick(getListView(), getListView(), 0, itemId);
                    }
                }));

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

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // For id 12 this gives .../mensas/12.
        Uri selectedMensaUri = mensaUri.buildUpon().appendPath(Long.toString(id)).build();
        Intent data = new Intent();
        data.setData(selectedMensaUri);
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            setResultOnOutermostActivity(Activity.RESULT_OK, data);
        } else {
            data.setClass(this, MiraTec.getActivityClass(this, R.string.activity_meal_menu));
            startActivity(data);
        }
    }

    // Sets the result on the topmost parent activity and finishes it
    private void setResultOnOutermostActivity(int resultCode, Intent data) {
        Activity target = this;
        while (target.getParent() != null) {
            target = target.getParent();
        }
        target.setResult(resultCode, data);
        target.finish();
    }
}
