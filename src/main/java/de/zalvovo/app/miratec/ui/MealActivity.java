/*
 * Shows one meal, identified by the intent's data URI, as an info tab and a comments tab that both
 * receive that URI, under an action bar with a home action and a camera action. The meal's name
 * becomes the title. Its date decides whether photos may be taken: only when it parses and is not
 * after the current time. The TakePhotoHelper is built from the meal URI and stored as a
 * parcelable in the instance state. It is read back in onCreate and in onRestoreInstanceState, so
 * onActivityResult reaches a helper with the state it had before a recreation. If the meal query
 * yields no row, the activity finishes without building any of this.
 */
package de.zalvovo.app.miratec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.markupartist.android.widget.ActionBar;

import de.zalvovo.app.errorreporter.ReportingTabActivity;
import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.CustomTabHelper;
import de.zalvovo.app.miratec.utils.RelativeDateFormat;
import de.zalvovo.app.miratec.utils.TakePhotoHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MealActivity extends ReportingTabActivity {

	/**
	 * Stays null until the stored date parses; null or a future date disables the take_picture
	 * menu item.
	 */
	protected Date mealDate;
	private static final String TAKE_PHOTO_HELPER_PROPERTY = MealActivity.class.getName() + ".takePhotoHelper"; 
	private TakePhotoHelper takePhotoHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.meal_layout);

		// The projection order matters: getString(0) below reads the name because it is listed
		// first.
		Cursor mealCursor = managedQuery(getIntent().getData(), new String[] {
				Tables.MEAL_COL_NAME.getName(), Tables.MEAL_COL_DATE.getName() }, null, null, null);
		// With no row, the activity finishes and the rest is skipped, so no tabs, actions or photo
		// helper are created.
		if (!mealCursor.moveToFirst()) {
			finish();
		} else {
			String mealName = mealCursor.getString(0);
			setTitle(mealName);

			TabHost tabHost = getTabHost();

			TabHost.TabSpec infoSpec;
			TabHost.TabSpec commentsSpec;

			// Info tab
			Intent intent = new Intent().setClass(this,
					MealInfoActivity.class);
			intent.setData(getIntent().getData());
			infoSpec = tabHost
					.newTabSpec("general")
					.setIndicator(
							CustomTabHelper.createTabIndicator(this,
									R.string.tab_label_general,
									R.drawable.info)).setContent(intent);
			tabHost.addTab(infoSpec);

			// Comments tab
			intent = new Intent().setClass(this,
					MealCommentsActivity.class);
			intent.setData(getIntent().getData());
			commentsSpec = tabHost
					.newTabSpec("comments")
					.setIndicator(
							CustomTabHelper.createTabIndicator(this,
									R.string.tab_label_comments,
									R.drawable.comment))
					.setContent(intent);
			tabHost.addTab(commentsSpec);
			
			// After a recreation, the saved helper is reused so an ongoing photo request keeps its
			// state; a new helper is made only on a fresh start.
			if (savedInstanceState != null) {
				takePhotoHelper = (TakePhotoHelper) savedInstanceState.get(TAKE_PHOTO_HELPER_PROPERTY);
			} else {
				takePhotoHelper = new TakePhotoHelper(getIntent().getData());
			}

			ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
			actionBar.setTitle(getTitle());
			// Home opens the mensa selection activity, whose class is resolved through
			// MiraTec.getActivityClass.
			actionBar.setHomeAction(new ActionBar.Action() {
				public void performAction(View view) {
					Intent intent = new Intent();
					intent.setClass(MealActivity.this, MiraTec.getActivityClass(
							MealActivity.this, R.string.activity_mensa_selection));
					startActivity(intent);
				}

				public int getDrawable() {
					return R.drawable.ic_title_home_default;
				}
			});
			
			final String dateString = mealCursor.getString(mealCursor.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
			// Photos are allowed only when the meal date is not after now. If parsing fails,
			// photos stay disallowed, mealDate keeps its previous value and the message shows the
			// stored date.
			boolean takePictureAllowed = false;
			try {
				mealDate = MiraTec.DB_DATE_FORMAT.parse(dateString);
				if (!mealDate.after(new Date())) {
					takePictureAllowed = true;
				}
			} catch (ParseException e) {
			}
			// takePictureAllowed is reassigned inside the try, so this final copy is what the
			// anonymous action can capture.
			final boolean takePictureAllowedCopy = takePictureAllowed;
			actionBar.addAction(new ActionBar.Action() {
				public void performAction(View view) {
					if (takePictureAllowedCopy) {
						takePhotoHelper.takePhoto(MealActivity.this);
					} else {
						// For a fresh activity whose date did not parse, mealDate is still null,
						// so the raw stored string goes into the message instead of the relatively
						// formatted date.
						RelativeDateFormat format = new RelativeDateFormat(MealActivity.this, SimpleDateFormat.getDateInstance(DateFormat.SHORT));
						format.setIsInSentence(true);
						String textDate = mealDate == null ? dateString : format.format(mealDate);
						String message = getResources().getString(R.string.meal_photo_not_allowed_message, textDate);
						new AlertDialog.Builder(MealActivity.this).setTitle(R.string.meal_photo_not_allowed_title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				}

				public int getDrawable() {
					return R.drawable.ic_title_camera_default;
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The helper is parcelled so its state survives the activity being recreated before the
		// photo result arrives.
		outState.putParcelable(TAKE_PHOTO_HELPER_PROPERTY, takePhotoHelper);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Set before super so the helper is in place ahead of the framework's own restoring.
		takePhotoHelper = (TakePhotoHelper) savedInstanceState.get(TAKE_PHOTO_HELPER_PROPERTY);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to the helper, together with the parent context for any dialog it
		// shows.
		takePhotoHelper.handleActivityResult(this, requestCode, resultCode, data, getDialogContext());
	}
	
	/**
	 * Uses the parent activity when embedded, for example inside a tab host, and falls back to
	 * this otherwise.
	 */
	private Context getDialogContext() {
		Context context = getParent();
		if (context == null) {
			context = this;
		}
		return context;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meal_menu, menu);
		// Mirrors the camera action's rule: an unparsed date or one later than now leaves the item
		// disabled.
		if (mealDate == null || mealDate.after(new Date())) {
			menu.findItem(R.id.take_picture).setEnabled(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.take_picture:
			takePhotoHelper.takePhoto(this);
			break;
		}
		// Super is called for every item, including take_picture, and its return value is passed
		// on.
		return super.onOptionsItemSelected(item);
	}

}
