/*
 * Shows the upcoming meal menu of one selected mensa as an expandable list, where groups are meal
 * dates from today on and children are the meals of each date. onCreate takes the mensa URI from
 * the intent data or the saved preference, and opens the selection activity instead if the URI
 * does not resolve. Otherwise it derives the menu URI, builds the tree adapter and starts a
 * SyncService run whose result receiver stops a progress indicator. Each child row fills in name,
 * category and rating synchronously and asks two background fetchers for a photo and a price;
 * their callbacks check the row's stored meal URI because rows are recycled. A
 * ListSwitcherObserver on the menu URI switches between the list and an empty-state text, and
 * onDestroy stops the fetchers and unregisters every observer.
 */
package de.zalvovo.app.miratec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.Prefs;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.service.SyncService;
import de.zalvovo.app.miratec.storage.SQLiteTable;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.ConcurrentFetcher;
import de.zalvovo.app.miratec.utils.MealPhotoFetchSpec;
import de.zalvovo.app.miratec.utils.PriceFetchSpec;
import de.zalvovo.app.miratec.utils.RelativeDateFormat;
import de.zalvovo.app.miratec.utils.ViewHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;

public class MealMenuActivity extends PersistentExpandableListActivity {

	/**
	 * Created on the thread that builds the activity; every content observer and the sync result
	 * receiver deliver their callbacks through it, so view changes run on that thread.
	 */
	final Handler mHandler = new Handler();
	
	/**
	 * Matched by the switch in onActivityResult; results carrying any other request code fall
	 * through and are ignored.
	 */
	private static final int PICK_MENSA_CODE = 1;

	/**
	 * Sent as the sync intent's data in updateData, so it must be assigned before updateData runs.
	 */
	private Uri mensaUri;
	/**
	 * Set by setMenuUri; it is the base for the date-group query, the freshness check in
	 * isUpdateRequired and the ListSwitcherObserver registration.
	 */
	private Uri menuUri;
	private SimpleCursorTreeAdapter adapter;
	private ListSwitcherObserver observer;
	/**
	 * list and text are the two views ListSwitcherObserver toggles: the list when dates exist, the
	 * text otherwise.
	 */
	private View list;
	private View text;
	private ActionBar actionBar;
	/**
	 * UnmodalProgress casts this view's drawable to Animatable when it is constructed, so this
	 * must be assigned before any refresh starts.
	 */
	private ImageView refreshView; 
	/**
	 * Both fetchers are created and started in createListAdapter, each call replacing the previous
	 * instances, and stopped in onDestroy.
	 */
	private ConcurrentFetcher<PriceFetchSpec, String> priceFetcher;
	private ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result> photoFetcher;
	/**
	 * Keyed by row view, so a recycled row holds at most one registered photo observer; all values
	 * are unregistered in onDestroy.
	 */
	private final Hashtable<View, ContentObserver> photoObservers = new Hashtable<View, ContentObserver>();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.meal_menu_layout);
		
		list = findViewById(android.R.id.list);
		text = findViewById(android.R.id.text1);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getTitle());
		actionBar.setHomeAction(new ActionBar.Action() {
			
			public void performAction(View view) {
				Intent intent = new Intent();
				intent.setClass(MealMenuActivity.this, MiraTec.getActivityClass(MealMenuActivity.this, R.string.activity_mensa_selection));
				startActivity(intent);
			}
			
			public int getDrawable() {
				return R.drawable.ic_title_home_default;
			}
		});
		refreshView = (ImageView) actionBar.addAction(new RefreshAction());
		
		String name = null;
		Uri mensaUri = null;
		// Explicit intent data wins; the stored URL from the last selection is only the fallback.
		if (getIntent() != null && getIntent().getData() != null) {
			mensaUri = getIntent().getData();
		} else {
			// Look for preference (last seen menu)
			String uri = new Prefs(this).getSelectedUrl();
			if (!TextUtils.isEmpty(uri)) {
				mensaUri = Uri.parse(uri);
			}
		}
		
		if (mensaUri != null) {
			// Querying the name column both confirms the URI still resolves to a row and reads the
			// title; a null cursor and an empty result both clear mensaUri.
			Cursor mensaCursor = getContentResolver().query(mensaUri, new String[] {Tables.MENSA_COL_NAME.getName()}, null, null, null);
			if (mensaCursor == null) {
				// Search failed
				mensaUri = null;
			} else {
				if (!mensaCursor.moveToFirst()) {
					// Empty result list
					mensaUri = null;
				} else {
					name = mensaCursor.getString(mensaCursor.getColumnIndex(Tables.MENSA_COL_NAME.getName()));
				}
				mensaCursor.close();
			}
		}
		
		// With no resolvable mensa the activity hands over to the selection screen and finishes,
		// so no adapter, observer or sync is set up.
		if (mensaUri == null) {
			Intent intent = new Intent();
			intent.setClass(this, MiraTec.getActivityClass(this, R.string.activity_mensa_selection));
			startActivity(intent);
			finish();
		} else {
			this.mensaUri = mensaUri;
			
			Prefs p = new Prefs(this);
			// Storing the URI lets a later launch without intent data reopen the same mensa.
			p.setSelectedUrl(mensaUri.toString());
			
			// Must run before createListAdapter, getGroupCursor and isUpdateRequired, which all
			// read menuUri.
			setMenuUri(mensaUri);

			if (name != null) {
				setTitle(name);
			}
			
			if (adapter == null) {
				adapter = createListAdapter(mensaUri);
			}
			setListAdapter(adapter);
			getExpandableListView().expandGroup(0);
			
			Cursor listGroupCursor = getGroupCursor(menuUri);
			// Registered with descendants included, so changes under any sub-path of menuUri
			// trigger it; the direct onChange call sets the initial list or text visibility.
			observer = new ListSwitcherObserver(mHandler, listGroupCursor, list, text);
			getContentResolver().registerContentObserver(menuUri, true, observer);
			observer.onChange(false);

			// When no meal is dated today or later there is nothing to show yet, so a blocking
			// dialog is used; otherwise only the action-bar spinner runs.
			if (isUpdateRequired()) {
				updateData(new ModalProgress());
			} else {
				updateData(new UnmodalProgress());
			}
		}
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		actionBar.setTitle(getTitle());
	}

	/**
	 * Reads the menu reference column from the first row of the mensa query and builds the
	 * provider URI plus "menus" and that id; for example id 7 gives the provider URI plus
	 * /menus/7.
	 */
	private void setMenuUri(Uri mensaUri) {
		long menuId;
		Cursor c = null;
		try {
			c = getContentResolver().query(mensaUri, new String[] {Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName()}, null, null, null);
			c.moveToFirst();
			menuId = c.getLong(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	
		menuUri = MiraTec.getContentProviderUri(this).buildUpon()
			.appendPath("menus").appendPath(Long.toString(menuId))
			.build();
	}
	
	/**
	 * Repeats onCreate's setup for the mensa returned by the picker: it stores and persists the
	 * URI, sets the title, syncs, rebuilds the adapter and re-targets the list observer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignore failed requests
		if (resultCode != Activity.RESULT_OK) return;
		
		switch (requestCode) {
		case PICK_MENSA_CODE:
			Uri mensaUri = data.getData();
			this.mensaUri = mensaUri;
			setMenuUri(mensaUri);
			
			Prefs p = new Prefs(this);
			p.setSelectedUrl(mensaUri.toString());
			
			// managedQuery ties this cursor's lifecycle to the activity, so it is not closed here.
			Cursor mensaCursor = managedQuery(mensaUri, new String[] {Tables.MENSA_COL_NAME.getName()}, null, null, null);
			if (mensaCursor != null && mensaCursor.moveToFirst()) {
				String mensaName = mensaCursor.getString(mensaCursor.getColumnIndex(Tables.MENSA_COL_NAME.getName()));
				setTitle(mensaName);
			}
			
			if (isUpdateRequired()) {
				updateData(new ModalProgress());
			} else {
				updateData(new UnmodalProgress());
			}
			
			// createListAdapter also replaces and restarts both fetchers.
			adapter = createListAdapter(mensaUri);
			setListAdapter(adapter);
			getExpandableListView().expandGroup(0);
			
			Cursor listGroupCursor = getGroupCursor(menuUri);
			// The existing observer is unregistered before it is registered again on the new
			// menuUri; setCursor requeries and updates visibility itself.
			if (observer != null) {
				getContentResolver().unregisterContentObserver(observer);
				observer.setCursor(listGroupCursor);
			} else {
				observer = new ListSwitcherObserver(mHandler, listGroupCursor, list, text);
				observer.onChange(false);
			}
			getContentResolver().registerContentObserver(menuUri, true, observer);
			
			break;
		}
	}
	
	/**
	 * Also sets the title on the hosting parent activity when there is one, and mirrors it into
	 * the action bar.
	 */
	public void setTitle(CharSequence title) {
		if (getParent() != null) {
			getParent().setTitle(title);
		}
		super.setTitle(title);
		actionBar.setTitle(title);
	}
	
	public class SelectMensaAction implements ActionBar.Action {
		public int getDrawable() {
			return R.drawable.ic_title_export_default;
		}
		public void performAction(View view) {
			Intent intent = new Intent();
			intent.setClass(MealMenuActivity.this, MiraTec.getActivityClass(MealMenuActivity.this, R.string.activity_mensa_selection));
			startActivity(intent);
		}
	}
	
	/**
	 * Its drawable is the animation that UnmodalProgress starts and stops on refreshView.
	 */
	public class RefreshAction implements ActionBar.Action {
		public int getDrawable() {
			return R.drawable.title_progress_animation;
		}
		public void performAction(View view) {
			updateData(new UnmodalProgress());
		}
	}

	/**
	 * Each cleanup block swallows its exceptions so that super.onDestroy always runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (photoFetcher != null) photoFetcher.stop();
			if (priceFetcher != null) priceFetcher.stop();
		} catch (Exception ex) {
		}
		
		try {
			if (observer != null) getContentResolver().unregisterContentObserver(observer);
			for (ContentObserver photoObserver : photoObservers.values()) getContentResolver().unregisterContentObserver(photoObserver);
		} catch (Exception ex) {
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// id is the child's row id from the adapter cursor, used directly as the meal id in the
		// meals/<id> URI.
		Uri mealUri = MiraTec.getContentProviderUri(this).buildUpon()
			.appendPath("meals").appendPath(Long.toString(id))
			.build();
		startActivity(new Intent(Intent.ACTION_VIEW, mealUri, this, MiraTec.getActivityClass(this, R.string.activity_meal)));
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	/**
	 * Groups map no columns, so bindGroupView fills the date fields itself; bindChildView does not
	 * call super, so it sets the meal name itself as well.
	 */
	private SimpleCursorTreeAdapter createListAdapter(Uri mensaUri) {
		String dateFormatString = getResources().getString(R.string.meal_menu_date_format);
		DateFormat uiDateFormat = new SimpleDateFormat(dateFormatString);
		final RelativeDateFormat relativeDateFormat = new RelativeDateFormat(this, uiDateFormat);
		photoFetcher = new ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result>(this, 2);
		photoFetcher.start();
		priceFetcher = new ConcurrentFetcher<PriceFetchSpec, String>(this, 1);
		priceFetcher.start();
		return new SimpleCursorTreeAdapter(this, 
			getGroupCursor(menuUri),
			R.layout.menu_list_parent_item,
			new String[] {},
			new int[] {},
			R.layout.meal_menu_list_item,
			new String[] {Tables.MEAL_COL_NAME.getName()},
			new int[] {R.id.MealName}) {
			
			// One map shared by every MealPhotoFetchSpec this adapter creates.
			private Hashtable<Uri, Uri> selectedMealPhotos = new Hashtable<Uri, Uri>();

			@Override
			public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
				View view = super.newGroupView(context, cursor, isExpanded, parent);
				// Registers the ids that bindGroupView later reads back through ViewHolder.
				ViewHolder.put(view, R.id.RelativeDateTextField);
				ViewHolder.put(view, R.id.AbsoluteDateTextField);
				return view;
			}

			@Override
			protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
				super.bindGroupView(view, context, cursor, isExpanded);
				// A date that fails to parse leaves the date texts of a recycled view unchanged.
				String dateString = cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
				try {
					Date date = MiraTec.DB_DATE_FORMAT.parse(dateString);
					TextView relativeDateText = ViewHolder.getTextView(view, R.id.RelativeDateTextField);
					TextView absoluteDateText = ViewHolder.getTextView(view, R.id.AbsoluteDateTextField);
					relativeDateFormat.setDateText(date, relativeDateText, absoluteDateText);
				} catch (ParseException e) {
				}
			}

			@Override
			public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
				View view = super.newChildView(context, cursor, isLastChild, parent);
				ViewHolder.put(view, R.id.MealImageThumb);
				ViewHolder.put(view, R.id.MealName);
				ViewHolder.put(view, R.id.MealCategory);
				ViewHolder.put(view, R.id.MealPrice);
				ViewHolder.put(view, R.id.MealRating);
				return view;
			}
			
			@Override
			protected void bindChildView(final View view, Context context, Cursor cursor, boolean isLastChild) {
				String mealId = cursor.getString(cursor.getColumnIndex(SQLiteTable.ID_COLUMN.getName()));
				final Uri mealUri = MiraTec.getContentProviderUri(MealMenuActivity.this).buildUpon()
					.appendPath("meals").appendPath(mealId)
					.build();
				
				// Stored on the view so the asynchronous callbacks can tell whether the row now
				// shows a different meal.
				ViewHolder.put(view, "mealUri", mealUri);
				final ImageView imageView = ViewHolder.getImageView(view, R.id.MealImageThumb);
				// Cleared and hidden so a recycled row does not show the previous meal's photo
				// while the fetch runs.
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.INVISIBLE);
				
				TextView nameView = ViewHolder.getTextView(view, R.id.MealName);
				String name = cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_NAME.getName()));
				// An empty name leaves whatever text the view already had.
				if (!TextUtils.isEmpty(name)) {
					nameView.setText(name);
				}
				
				TextView categoryView = ViewHolder.getTextView(view, R.id.MealCategory);
				int ratingCol = cursor.getColumnIndex(Tables.MEAL_COL_AVERAGE_RATING.getName());
				RatingBar ratingBar = ViewHolder.getRatingBar(view, R.id.MealRating);
				boolean hasRating = false;
				// A non-null rating shows the bar and also makes the category line visible, so a
				// rated row keeps that line.
				if (!cursor.isNull(ratingCol)) {
					hasRating = true;
					ratingBar.setRating(cursor.getFloat(ratingCol));
					ratingBar.setVisibility(View.VISIBLE);
					categoryView.setVisibility(View.VISIBLE);
				} else {
					ratingBar.setVisibility(View.GONE);
				}
				// The three cases: a category is shown as text; with no category and no rating the
				// line is gone; with a rating but no category the line stays visible with blank
				// text.
				String category = cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_TYPE.getName()));
				if (!TextUtils.isEmpty(category)) {
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(category);
				} else if (!hasRating) {
					categoryView.setVisibility(View.GONE);
				} else if (hasRating) {
					categoryView.setText("");
				}
				
				final TextView priceView = ViewHolder.getTextView(view, R.id.MealPrice);
				String dateString = cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
				Date mealDate = null;
				try {
					mealDate = MiraTec.DB_DATE_FORMAT.parse(dateString);
				} catch (ParseException e) {
				}

				// A photo can only be taken for meals dated before the current time; an unparsable
				// date gives false.
				final boolean canMakePhoto = mealDate != null && mealDate.before(new Date());
				// Clears any click handler left on a recycled row before the fetch result decides
				// the new one.
				imageView.setOnClickListener(null);

				final MealPhotoFetchSpec photoFetcherUnit = new MealPhotoFetchSpec(mealUri, true, false, true, selectedMealPhotos) {
					@Override
					protected void onPostExecute(final Result result) {
						Uri storedMealUri = (Uri) ViewHolder.getObject(view, "mealUri");
						// The photo result is dropped only when a different meal URI is stored on
						// the row.
						if (storedMealUri != null && !storedMealUri.equals(mealUri)) return;
						
						// A fetched bitmap opens the photo viewer on click; otherwise a past meal
						// gets a camera icon that opens photo taking, and a future meal hides the
						// image.
						if (result.bitmap != null) {
							imageView.setImageBitmap(result.bitmap);
							imageView.setVisibility(View.VISIBLE);
							imageView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW, result.photoUri);
									i.setClass(MealMenuActivity.this, MiraTec.getActivityClass(MealMenuActivity.this, R.string.activity_meal_photo));
									startActivity(i);
								}
							});
						} else if (canMakePhoto) {
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageResource(android.R.drawable.ic_menu_camera);
							imageView.setEnabled(true);
							imageView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_EDIT, mealUri, MealMenuActivity.this, MiraTec.getActivityClass(MealMenuActivity.this, R.string.activity_take_photo));
									startActivity(i);
								}
							});
						} else {
							imageView.setEnabled(false);
							imageView.setVisibility(View.INVISIBLE);
						}
					}
				};
				photoFetcher.enqueue(photoFetcherUnit);
				// When this meal's photos change, the fetch is requeued with the cache off so a
				// new photo replaces the cached result. A recycled row drops its previous meal's
				// observer.
				ContentObserver photoObserver = new ContentObserver(mHandler) {
					public void onChange(boolean selfChange) {
						photoFetcher.dequeue(photoFetcherUnit);
						photoFetcherUnit.setUseCache(false);
						photoFetcher.enqueue(photoFetcherUnit);
					}
				};
				// put returns the observer previously registered for this row, which is
				// unregistered so only the current meal's photos are watched.
				ContentObserver oldPhotoObserver = photoObservers.put(view, photoObserver);
				if (oldPhotoObserver != null) getContentResolver().unregisterContentObserver(oldPhotoObserver);
				// Descendants are not included, so only changes to this exact photos URI trigger a
				// refetch.
				getContentResolver().registerContentObserver(mealUri.buildUpon().appendPath("photos").build(), false, photoObserver);
				
				// Cleared so a recycled row shows no old price until the fetch result arrives.
				priceView.setText("");
				final Uri priceUri = mealUri.buildUpon().appendPath("prices").build();
				PriceFetchSpec unit = new PriceFetchSpec(priceUri) {
					@Override
					protected void onPostExecute(String result) {
						Uri storedMealUri = (Uri) ViewHolder.getObject(view, "mealUri");
						// Unlike the photo callback, this one also drops the result when no meal
						// URI is stored on the row.
						if (storedMealUri == null || !storedMealUri.equals(mealUri)) return;
						
						if (result != null) {
							priceView.setText(result);
						}
					}
				};
				priceFetcher.enqueue(unit);
			}

			@Override
			protected Cursor getChildrenCursor(Cursor groupCursor) {
				String dateString = groupCursor.getString(groupCursor.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
				String menuId = groupCursor.getString(groupCursor.getColumnIndex(Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName()));
				Matcher m = MiraTec.DB_DATE_PATTERN.matcher(dateString);
				// The date string must match the pattern; otherwise the group calls below throw
				// IllegalStateException.
				m.matches();
				String year = m.group(1);
				String month = m.group(2);
				String day = m.group(3);
				Uri queryUri = MiraTec.getContentProviderUri(MealMenuActivity.this).buildUpon()
					.appendPath("menus").appendPath(menuId).appendPath("meals").appendPath("date-between")
					.appendPath(year).appendPath(month).appendPath(day).appendPath("1")
					.build();

				return managedQuery(queryUri, null, null, null, null);
			}
		};
	}
	
	/**
	 * progress may be null; if not, it is started before the service is launched and stopped
	 * through mHandler when a result arrives.
	 */
	public void updateData(final Progress progress) {
		if (progress != null) progress.start();
		
		Intent serviceIntent = new Intent(this, SyncService.class);
		serviceIntent.setAction(SyncService.ACTION_SYNC_MEAL_MENU);
		serviceIntent.setData(mensaUri);
		serviceIntent.putExtra(SyncService.EXTRA_RESULT_RECEIVER, new ResultReceiver(mHandler) {
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (progress != null) mHandler.post(new Runnable() {
					public void run() {
						progress.stop();
					}
				});
				
				// Result codes other than these two only stop the progress.
				switch (resultCode) {
				case SyncService.RESULT_IO_ERROR:
				case SyncService.RESULT_SERVER_ERROR:
					// Both errors raise the parse-failed toast, and only for a modal refresh;
					// background refreshes stay silent.
					if (progress instanceof ModalProgress) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(getDialogContext(), R.string.parse_failed, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			
		});
		startService(serviceIntent);
	}
	
	/**
	 * Returns the hosting parent activity when present, so dialogs and toasts are shown on the
	 * visible window.
	 */
	private Context getDialogContext() {
		Context context;
		if (getParent() != null) {
			context = getParent();
		} else {
			context = this;
		}
		return context;
	}

	/**
	 * Returns true when the menu has no meal dated today or later, with today taken from SQLite
	 * strftime('now'), which is UTC; the >= comparison is textual, so it orders correctly only for
	 * dates stored as year-month-day text.
	 */
	private boolean isUpdateRequired() {
		Cursor c = null;
		try {
			Uri mealsUri = menuUri.buildUpon().appendPath("meals").build();
			c = getContentResolver().query(mealsUri, null, Tables.MEAL_COL_DATE.getName()+" >= strftime('%Y-%m-%d','now')", null, null);
			return !c.moveToFirst();
		} finally {
			if (c != null) c.close();
		}
	}

	private class ModalProgress implements Progress {
		ProgressDialog dialog;
		
		public void start() {
			// An indeterminate, cancelable dialog that holds a reference so that stop can dismiss
			// it.
			dialog = ProgressDialog.show(getDialogContext(), null, getResources().getText(R.string.refreshing_meals_list_message), true, true);
		}
		public void stop() {
			if (dialog != null) {
				try {
					// dismiss can throw IllegalArgumentException when the dialog's window is no
					// longer attached; that case is ignored.
					dialog.dismiss();
				} catch (IllegalArgumentException ex) {
				}
			}
		}
	}
	
	private class UnmodalProgress implements Progress {
		/**
		 * Reads refreshView when constructed, so this needs onCreate to have added the refresh
		 * action first.
		 */
		private Animatable anim = (Animatable) refreshView.getDrawable();
		public UnmodalProgress() {
		}
		public void start() {
			anim.start();
		}
		public void stop() {
			anim.stop();
		}
	}

	public void onContentChanged () {
		super.onContentChanged();
		// onContentChanged runs after setContentView, so the list view exists when it is
		// registered for context menus.
		registerForContextMenu(getExpandableListView());
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only meal rows build a menu; a group long-press adds no items. take_picture is enabled
        // only for meals dated before now; otherwise it keeps its state from the menu resource.
        if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
        	long packedPosition = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        	int type = ExpandableListView.getPackedPositionType(packedPosition);
        	int group = ExpandableListView.getPackedPositionGroup(packedPosition);
            int child = ExpandableListView.getPackedPositionChild(packedPosition);
            switch (type) {
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
            	Cursor c = adapter.getChild(group, child);
            	String dateString = c.getString(c.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
				String mealName = c.getString(c.getColumnIndex(Tables.MEAL_COL_NAME.getName()));

				getMenuInflater().inflate(R.menu.meal_context_menu, menu);
				menu.setHeaderTitle(mealName);

				try {
					Date d = MiraTec.DB_DATE_FORMAT.parse(dateString);
					if (d.before(new Date())) {
						menu.findItem(R.id.take_picture).setEnabled(true);
					}
				} catch (ParseException ex) {
					// Ignore
				}
				break;
            }
        }
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
    	// For positions that are not children, both stay 0, so the first meal of the first group
    	// is used.
    	int groupPos = 0, childPos = 0;
    	if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
    		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    		childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
    	}
    	long mealId = getExpandableListAdapter().getChildId(groupPos, childPos);
		Uri mealUri = MiraTec.getContentProviderUri(this).buildUpon()
			.appendPath("meals").appendPath(Long.toString(mealId))
			.build();
    	switch (menuItem.getItemId()) { 
    	case R.id.open_meal: {
    		Intent i = new Intent(Intent.ACTION_VIEW, mealUri, this, MiraTec.getActivityClass(this, R.string.activity_meal));
    		startActivity(i);
    		// Returns false after starting the activity.
    		return false;
    	}
    	case R.id.take_picture: {
    		Intent i = new Intent(Intent.ACTION_EDIT, mealUri, this, MiraTec.getActivityClass(this, R.string.activity_take_photo));
    		startActivity(i);
    		return false;
    	}
    	}
    	return super.onContextItemSelected(menuItem);
	}
    
	/**
	 * The date groups come from the menu URI plus "mealdates".
	 */
	private static Uri getGroupUri(Uri menuUri) {
		return menuUri.buildUpon()
			.appendPath("mealdates").build();
	}

	private Cursor getGroupCursor(Uri menuUri) {
		Uri queryUri = getGroupUri(menuUri);

		// Uses the same date filter as isUpdateRequired; managedQuery leaves the cursor's
		// lifecycle to the activity.
		return managedQuery(queryUri, null, Tables.MEAL_COL_DATE.getName()+" >= strftime('%Y-%m-%d','now')", null, null);
	}

	/**
	 * Implemented by ModalProgress and UnmodalProgress; updateData calls start once and stop once
	 * per sync.
	 */
	private interface Progress {
		void start();
		void stop();
	}

	/**
	 * Requeries the date-group cursor on each change and shows the list when it has rows, or the
	 * text otherwise.
	 */
	private static class ListSwitcherObserver extends ContentObserver {
		private Cursor cursor;
		private View list;
		private View text;
		public ListSwitcherObserver(Handler h, Cursor c, View list, View text) {
			super(h);
			cursor = c;
			this.list = list;
			this.text = text;
		}
		/**
		 * Swapping the cursor triggers an immediate refresh so visibility matches the new menu.
		 */
		public void setCursor(Cursor cursor) {
			this.cursor = cursor;
			onChange(false);
		}
		@Override
		public void onChange(boolean selfChange) {
			cursor.requery();
			boolean hasResults = cursor.getCount() > 0;
			if (hasResults) {
				list.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
			} else {
				list.setVisibility(View.GONE);
				text.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
