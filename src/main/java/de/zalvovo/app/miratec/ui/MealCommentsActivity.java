/*
 * Loads the ratings with comments for one meal from the remote API in the background and lists
 * them. onCreate reads the meal's id column, shows a single loading row and starts a
 * DownloadCommentsTask with that id. A failed download (IOException or ApiServerException) opens a
 * retry dialog. A null result without an exception shows a server-error toast and the same dialog.
 * A list produces one row per rating, or a single "no comments" row when it is empty. Each retry
 * creates a new task, and declining the retry finishes the activity.
 */
package de.zalvovo.app.miratec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalvovo.app.errorreporter.ReportingListActivity;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.api.MiraTecApi;
import de.zalvovo.app.miratec.storage.SQLiteTable;

import eu.miratec.api.ApiResult;
import eu.miratec.api.ApiServerException;
import eu.miratec.api.model.Rating;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Activity displaying comments for a specific meal.
 * 
 */
public class MealCommentsActivity extends ReportingListActivity {

	/**
	 * The long date style for the default locale, used for each comment's date.
	 */
	public static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.LONG);

	/**
	 * Read from the meal row's id column and sent to the API as the ratings key.
	 */
	private int mensaMealId;
	private Uri mealUri;
	private DownloadCommentsTask commentsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mealUri = getIntent().getData();
		Cursor cursor = managedQuery(mealUri, null, null, null, null);

		// On an empty cursor, isAfterLast reports true, so the activity finishes before any
		// download starts.
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			finish();
		} else {
			// The loading row stays until the task's result replaces the adapter.
			View loadingView = getLayoutInflater().inflate(R.layout.meal_comments_loading_item, null, false); 
			StaticListAdapter adapter = new StaticListAdapter(loadingView);
			setListAdapter(adapter);

			mensaMealId = cursor.getInt(cursor.getColumnIndex(SQLiteTable.ID_COLUMN
					.getName()));

			// AsyncTask runs onPostExecute on the UI thread, so it can replace the adapter and
			// show dialogs directly.
			commentsTask = new DownloadCommentsTask(this) {
				@Override
				protected void onPostExecute(ApiResult<List<Rating>> result) {
					if (getThrowable() != null) {
						showNetworkErrorMessage();
					} else {
						handleCommentsAndAverageResult(result);
					}
				}
			};
			commentsTask.execute(mensaMealId);
		}
	}

	private Context getDialogContext() {
		Context context;
		if (getParent() != null) {
			context = getParent();
		} else {
			context = this;
		}
		return context;
	}

	private void showNetworkErrorMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setTitle(R.string.connection_error).setMessage(R.string.retry_loading_comments_question);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Not cancelable, so the user must either retry or leave the screen.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// A new task is built because an AsyncTask instance executes only once; a repeated
				// failure leads back to this same dialog.
				commentsTask = new DownloadCommentsTask(MealCommentsActivity.this) {
					@Override
					protected void onPostExecute(ApiResult<List<Rating>> result) {
						if (getThrowable() != null) {
							showNetworkErrorMessage();	
						} else {
							handleCommentsAndAverageResult(result);
						}
					}
				};
				commentsTask.execute(mensaMealId);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});
		// Any exception from showing the dialog is swallowed, leaving the current list rows in
		// place.
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	private void handleCommentsAndAverageResult(ApiResult<List<Rating>> result) {
		// Reached when the API returned null without an exception, since failures with an
		// exception go straight to the retry dialog.
		if (result == null) {
			Toast.makeText(getDialogContext(), R.string.server_error, Toast.LENGTH_LONG)
					.show();
			showNetworkErrorMessage();
		} else {
			if (result.getResult().size() > 0) {
				Rating[] array = result.getResult().toArray(
						new Rating[result.getResult().size()]);
				ArrayAdapter<Rating> commentsAdapter = new ArrayAdapter<Rating>(this,
						R.layout.meal_comments_list_item, R.id.CommentText, array) {
					// super.getView inflates the row and writes the rating's toString into
					// CommentText; the lines below overwrite it with the comment, its date and its
					// star value.
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);

						Rating comment = getItem(position);

						TextView commentText = (TextView) view
								.findViewById(R.id.CommentText);
						TextView commentDate = (TextView) view
								.findViewById(R.id.CommentDate);
						RatingBar commentRating = (RatingBar) view
								.findViewById(R.id.CommentRating);

						commentText.setText(comment.getComment());
						commentDate.setText(DATE_FORMAT.format(comment.getDate()));
						commentRating.setRating(comment.getRating());

						return view;
					}
				};
				setListAdapter(commentsAdapter);
			} else {
				View noCommentsView = getLayoutInflater().inflate(R.layout.meal_comments_no_comments_item, null, false); 
				StaticListAdapter adapter = new StaticListAdapter(noCommentsView);
				setListAdapter(adapter);
			}
		}
	}
	
	
	/**
	 * Always reports exactly one row and returns the same view for it, ignoring convertView and
	 * position.
	 */
	private static class StaticListAdapter extends BaseAdapter {

		private final Object ITEM = new Object();
		private View view;
		
		public StaticListAdapter(View view) {
			this.view = view;
		}
		
		public int getCount() {
			return 1;
		}

		public Object getItem(int position) {
			return ITEM;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}
		
	}

	private static class DownloadCommentsTask
			extends
			AsyncTask<Integer, Integer, ApiResult<List<Rating>>> {

		private Context context;
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground has returned.
		 */
		private Throwable throwable = null;
		
		public DownloadCommentsTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected ApiResult<List<Rating>> doInBackground(Integer... params) {
			// Only the first argument is used; execute is always called here with a single meal
			// id.
			int mensaMealId = params[0];
			MiraTecApi api = new MiraTecApi(context);
			ApiResult<List<Rating>> result;
			// Only IOException and ApiServerException are caught; either one is kept in throwable
			// and yields a null result.
			try {
				result = api.getRatings(mensaMealId);
			} catch (IOException e) {
				throwable = e;
				result = null;
			} catch (ApiServerException e) {
				throwable = e;
				result = null;
			}
			return result;
		}
		
		public Throwable getThrowable() {
			return throwable;
		}
		
	}

}
