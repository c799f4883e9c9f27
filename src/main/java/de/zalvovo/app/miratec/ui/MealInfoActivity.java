package de.zalvovo.app.miratec.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;


import de.zalvovo.app.errorreporter.ReportingListActivity;
import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.service.InteractiveFeaturesService;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.ui.adapter.MealCommentAdapter;
import de.zalvovo.app.miratec.ui.adapter.MealImageListAdapter;
import de.zalvovo.app.miratec.ui.adapter.MealInfoHeaderAdapter;
import de.zalvovo.app.miratec.ui.adapter.MealRatingAdapter;
import de.zalvovo.app.miratec.ui.adapter.MergeListAdapter;
import de.zalvovo.app.miratec.ui.adapter.NoPhotoAdapter;
import de.zalvovo.app.miratec.utils.Disclaimer;
import de.zalvovo.app.miratec.utils.MealPhotoActionsHelper;
import de.zalvovo.app.miratec.utils.RelativeDateFormat;
import de.zalvovo.app.miratec.utils.TakePhotoHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays information on one meal, which includes:
 * - Common information, such as date, name, ...
 * - The users comment, if available
 * - Users can rate and comment a meal
 * - Prices of the meal
 * - Users can view and upload meal photos
 * 
 */
public class MealInfoActivity extends ReportingListActivity {
	
	private static final String TAG = MealInfoActivity.class.getCanonicalName();
	
	private Uri mealUri;
	private String mealName;
	private Cursor mealCursor;
	
	private MealImageListAdapter photosAdapter;
	private TakePhotoHelper takePhotoHelper;
	private MergeListAdapter adapter;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Typical setup ...
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meal_info_layout);
        mealUri = getIntent().getData();
        mealCursor = this.managedQuery(mealUri, null, null, null, null);
        // An empty cursor means the URI matched no meal, so the activity finishes without setting
        // up the list; every later read of mealCursor assumes it stays on this first row.
        mealCursor.moveToFirst();
        if (mealCursor.isAfterLast()) {
        	// No such meal ...
        	finish();
        } else {
        	// Grab another cursor for an IS NOT NULL request on the ownComment column
        	Cursor mealCommentCursor = 
        		this.managedQuery(mealUri,
        				new String[] { },
        				Tables.MEAL_COL_OWN_COMMENT.getName() + " IS NOT NULL",
        				null,
        				null);
        	
        	// Photos are shown in the list, not in the gallery
        	findViewById(R.id.gallery).setVisibility(View.GONE);
        	
        	// Grab data on the meal as well as the actual name
        	mealName = mealCursor.getString(
        			mealCursor.getColumnIndex(Tables.MEAL_COL_NAME.getName()));
        	
        	takePhotoHelper = new TakePhotoHelper(this.getIntent().getData());

        	// Stitched together with a merge adapter:
        	// - Information on the meal
        	// - Information on my rating including rating comment
        	// - Mensa prices for this meal
        	// - Photos, if any were uploaded
        	adapter = new MergeListAdapter();
        	adapter.addAdapter(new MealInfoHeaderAdapter(this, mealCursor));
        	adapter.addView(createSeparatorView(R.string.meal_info_my_rating_label));
        	adapter.addAdapter(new MealRatingAdapter(this, mealCursor));
        	// The IS NOT NULL selection makes this cursor return a row only when an own comment is
        	// stored, so the comment row appears only in that case.
        	adapter.addAdapter(new MealCommentAdapter(this, mealCommentCursor));
        	adapter.addView(createSeparatorView(R.string.meal_info_prices_label));
        	
        	Uri pricesUri = mealUri.buildUpon().appendPath("prices").build();
        	Cursor pricesCursor = this.managedQuery(pricesUri, null, null, null, null);
        	adapter.addAdapter(createPricesAdapter(pricesCursor));
        	
        	// Photos
        	adapter.addView(createSeparatorView(R.string.meal_info_photos_label));
        	Uri photosUri = mealUri.buildUpon().appendPath("photos").build();
        	Cursor photosCursor = 
        		this.managedQuery(photosUri, null, null, null,
        				Tables.USER_PHOTO_COL_DATE_TIME + " DESC");
        	photosAdapter = new MealImageListAdapter(this, photosCursor);
        	adapter.addAdapter(photosAdapter);
        	
        	// Check if meal is in the past
        	String dateString = 
        		mealCursor.getString(
        			mealCursor.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
        	
        	try {
				Date mealDate = MiraTec.DB_DATE_FORMAT.parse(dateString);
				// A date equal to the current time counts as past, so upload is allowed.
				if (!mealDate.after(new Date())) {
					// Not in the future -> allow photo upload
					adapter.addAdapter(new NoPhotoAdapter(this, photosCursor));
				}
			} catch (ParseException e) {
				// Unparsable date, so no photo upload
			}
			setListAdapter(adapter);
	    	registerForContextMenu(getListView());
        }
	}

	@Override
	protected void onDestroy() {
		// Stops the photo fetcher that the photos adapter started.
		if (photosAdapter != null) {
			photosAdapter.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Helper function to create a text-only separator view.
	 * 
	 * @param labelResId string resource id of that view
	 * @return the view
	 */
	private View createSeparatorView(int labelResId) {
		TextView separatorView = (TextView)getLayoutInflater().inflate(
				R.layout.meal_info_separator_item, null, false);
		separatorView.setText(labelResId);
		return separatorView;
	}
	
	/**
	 * Helper function to create a text-only separator view.
	 * 
	 * @param label text of that view
	 * @return the view
	 */
	private View createSeparatorView(CharSequence label) {
		TextView separatorView = (TextView)getLayoutInflater().inflate(
				R.layout.meal_info_separator_item, null, false);
		separatorView.setText(label);
		return separatorView;
	}
	
	/**
	 * Creates a specialized adapter for Mensa prices, using the
	 * meal_info_price_item view to show one price entry.
	 * 
	 * The formatting and currency of prices is adjusted according to the 
	 * currency column.
	 * 
	 * @param pricesCursor cursor over prices
	 * @return the prices adapter
	 */
	private ListAdapter createPricesAdapter(Cursor pricesCursor) {
		// The empty from/to arrays mean nothing is bound automatically; bindView does all binding
		// and casts the root of meal_info_price_item to a TextView.
		return new SimpleCursorAdapter(this, 
				R.layout.meal_info_price_item,
				pricesCursor, 
				new String[] {  },
				new int[] {	}) {
			
			/* (non-Javadoc)
			 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
			 */
			@Override
			public void bindView(View view, Context context, Cursor c) {
				TextView priceText = (TextView)view;
				DecimalFormat f = (DecimalFormat)DecimalFormat.getCurrencyInstance();
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				String type = c.getString(c.getColumnIndex(Tables.PRICE_COL_TYPE.getName()));
				String currency = c.getString(c.getColumnIndex(Tables.PRICE_COL_CURRENCY.getName()));
				float value = c.getFloat(c.getColumnIndex(Tables.PRICE_COL_VALUE.getName()));
				String priceLabel = "";
				if (!TextUtils.isEmpty(type)) {
					priceLabel += type + ": ";
				}
				if (!TextUtils.isEmpty(currency)) {
					// A non-empty currency replaces only the symbol, keeping the locale's pattern.
					// For example, type "Staff", currency "€" and value 2.5 give "Staff: €2.50" in
					// a US locale. An empty currency keeps the locale's own symbol.
					symbols.setCurrencySymbol(currency);
					f.setDecimalFormatSymbols(symbols);
				}
				priceLabel += f.format(value);
				priceText.setText(priceLabel);
			}
		};
	}
	
	/**
	 * When the activity is embedded, e.g. in a tab, dialogs need the parent activity as their
	 * context.
	 */
	private Context getDialogContext() {
		// Dialogs need the parent activity when embedded, e.g. in a tab
		return getParent() != null ? getParent() : MealInfoActivity.this;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == getListView()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// The merge adapter maps a list position back to the sub-adapter that owns it, so the
			// order of addAdapter/addView calls in onCreate decides which branch a row takes here
			// and in onListItemClick.
			ListAdapter curAdapter = adapter.getAdapter(info.position);
			if (curAdapter instanceof MealImageListAdapter) {
				menu.setHeaderTitle(
					TextUtils.expandTemplate(getText(R.string.menu_photo_title), mealName));
				getMenuInflater().inflate(R.menu.photo_menu, menu);
				// Delete is enabled and report disabled only for the user's own photos; for other
				// photos the states from photo_menu stay.
				menu.findItem(R.id.menu_photo_show).setVisible(true);		
				// For a photo row the merge adapter returns the photos cursor moved to that row.
				Cursor c = (Cursor)adapter.getItem(info.position);
				if (c.getInt(c.getColumnIndex(Tables.USER_PHOTO_COL_OWN.getName())) != 0) {
					menu.findItem(R.id.menu_photo_delete).setEnabled(true);
					menu.findItem(R.id.menu_photo_report).setEnabled(false);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The context menu is only filled for photo rows, so the row id here is the photo id from
		// the photos cursor.
		long photoId = info.id;
		Uri photoUri = 
			MiraTec.getContentProviderUri(this).buildUpon()
				.appendPath("photos")
				.appendPath(Long.toString(photoId))
				.build();
		switch (item.getItemId()) {
		case R.id.menu_photo_show:
			MealPhotoActionsHelper.showImage(this, photoUri);
			return true;
		case R.id.menu_photo_delete:
			MealPhotoActionsHelper.deletePhoto(this, getDialogContext(), photoUri, false);
			return true;
		case R.id.menu_photo_report:
			MealPhotoActionsHelper.reportPhoto(this, photoUri);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// React appropriately to clicks on rating and meal image items
		ListAdapter curAdapter = adapter.getAdapter(position);
		// Both the rating row and the comment row open the same rating dialog.
		if (curAdapter instanceof MealRatingAdapter || curAdapter instanceof MealCommentAdapter) {
			onRatingItemSelected();
		} else if (curAdapter instanceof MealImageListAdapter) {
			long photoId = adapter.getItemId(position);
			Uri photoUri = 
				MiraTec.getContentProviderUri(this).buildUpon()
					.appendPath("photos")
					.appendPath(Long.toString(photoId))
					.build();
			MealPhotoActionsHelper.showImage(this, photoUri);
		} else if (curAdapter instanceof NoPhotoAdapter) {
			takePhotoHelper.takePhoto(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to the photo helper together with its request code.
		takePhotoHelper.handleActivityResult(this, requestCode, resultCode, data, getDialogContext());
	}

	/**
	 * Handles selection of an item from the rating section. This shows a dialog
	 * enabling the user to view his current rating and comment and update if 
	 * necessary.
	 */
	private void onRatingItemSelected() {
		// Only allow ratings for the past
    	int dateCol = mealCursor.getColumnIndex(Tables.MEAL_COL_DATE.getName());
    	// Without a date column a click on the rating rows does nothing.
    	if (dateCol >= 0) {
    		String dateString = mealCursor.getString(dateCol);
    		Date date = null;
    		try {
    			date = MiraTec.DB_DATE_FORMAT.parse(dateString);
    		} catch (ParseException e) {
    			// Unparsable date, date stays null
    		}
    		// An unparsable date blocks rating just like a future one, but only a known date is
    		// named in the message.
    		if (date == null || date.after(new Date())) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
    			builder.setIcon(android.R.drawable.ic_dialog_info);
    			if (date != null) {
    				RelativeDateFormat format = 
    					new RelativeDateFormat(this, SimpleDateFormat.getDateInstance(DateFormat.SHORT));
    				format.setIsInSentence(true);
    				String textDate = format.format(date);
    				String message = 
    					getResources().getString(R.string.cant_rate_meal_of_specific_day_message, textDate);
    				builder.setMessage(message);
    			} else {
    				builder.setMessage(R.string.cant_rate_meal_of_future_message);
    			}
    			builder.setCancelable(true);
    			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
    			builder.show();
    		} else {
    			// The rating dialog opens only once the disclaimer is accepted; declining leaves
    			// everything unchanged.
    			Disclaimer.checkDisclaimer(getDialogContext(), new Disclaimer.DisclaimerCallback() {
					@Override
					public void onDecline() {
					}
					
					@Override
					public void onAccept() {
						showRatingDialog();
					}
				});
    		}
    	}
	}
	
	/**
	 * Shows the rating dialog for the user to edit his rating and comment
	 */
	private void showRatingDialog() {
		final Dialog ratingDialog = new Dialog(getDialogContext());
		// Android requires window features to be requested before setContentView.
		ratingDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		ratingDialog.setContentView(R.layout.rating_dialog);
		ratingDialog.setTitle(R.string.rating_dialog_title);

		// Check if meal owns a rating and/or comment in the database, preset these.
		int ownRatingCol = mealCursor.getColumnIndex(Tables.MEAL_COL_OWN_RATING.getName());
		int ownCommentCol = mealCursor.getColumnIndex(Tables.MEAL_COL_OWN_COMMENT.getName());

		final Button okButton = (Button)ratingDialog.findViewById(android.R.id.button1);
		Button cancelButton = (Button)ratingDialog.findViewById(android.R.id.button2);
		
		RatingBar ratingBar = (RatingBar)ratingDialog.findViewById(R.id.MealRating);
		// setRating below also fires this listener. Together they keep OK disabled while the
		// rating is under one star, so no zero rating can be sent.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				if (rating < 1.0) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}
		});

		if (!mealCursor.isNull(ownRatingCol)) {
			// Stored ratings are whole stars, read as an int.
			ratingBar.setRating(mealCursor.getInt(ownRatingCol));
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}

		if (!mealCursor.isNull(ownCommentCol)) {
			EditText commentText = (EditText)ratingDialog.findViewById(R.id.MealCommentEdit);
			commentText.setText(mealCursor.getString(ownCommentCol));
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRating(ratingDialog);
				ratingDialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ratingDialog.cancel();
			}
		});
		
		ratingDialog.show();
		// The left icon drawable is set after show, once the feature requested above is in place.
		ratingDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.star_big_on);
	}
	
	/**
	 * Sends the given rating via the interactive features service.
	 * 
	 * @param ratingDialog dialog to parse rating data from
	 */
	private void sendRating(Dialog ratingDialog) {
		// Grab the data
		RatingBar ratingBar = (RatingBar)ratingDialog.findViewById(R.id.MealRating);
		EditText commentText = (EditText)ratingDialog.findViewById(R.id.MealCommentEdit);

		// The cast drops any fraction, so 3.5 stars is sent as 3. OK is only enabled at 1.0 or
		// more, so the value is at least 1.
		int rating = (int) ratingBar.getRating();
		String comment = commentText.getText().toString();
		// An empty comment is sent as null rather than as an empty string.
		if (TextUtils.isEmpty(comment)) {
			comment = null;
		}

		// Send the rating asynchronously
		Intent sendCommentIntent = new Intent(this, InteractiveFeaturesService.class);
		sendCommentIntent.setAction(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT);
		// The service identifies the rated meal by the same URI this activity was started with.
		sendCommentIntent.setData(mealUri);
		sendCommentIntent.putExtra(InteractiveFeaturesService.EXTRA_MEAL_COMMENT_RATING, rating);
		sendCommentIntent.putExtra(InteractiveFeaturesService.EXTRA_MEAL_COMMENT_TEXT, comment);
		// The rating is posted by the service in the background; the dialog is dismissed right
		// after this returns.
		startService(sendCommentIntent);		
	}
}
