/*
 * Shows one meal photo full screen, taking it from one of three sources: a bitmap in the "data"
 * extra, a URI that MealPhotoFetchSpec accepts, or any other image URI decoded directly. An
 * accepted URI is loaded through a ConcurrentFetcher, which can deliver a dimmed preview before
 * the full image. showImage applies the alpha and scales the view against the screen's aspect
 * ratio. Under ACTION_PICK a confirm bar returns the launch data and extras with RESULT_OK or
 * RESULT_RETRY. For fetched photos, the options menu reads the photo's own flag to choose between
 * delete and report.
 */
package de.zalvovo.app.miratec.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import de.zalvovo.app.errorreporter.ReportingActivity;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.BitmapUtils;
import de.zalvovo.app.miratec.utils.ConcurrentFetcher;
import de.zalvovo.app.miratec.utils.MealPhotoActionsHelper;
import de.zalvovo.app.miratec.utils.MealPhotoFetchSpec;

import java.io.FileNotFoundException;

public class MealPhotoActivity extends ReportingActivity {

    /**
     * Equal to RESULT_FIRST_USER, the first result code free for app use. The retry button returns
     * it with the launch data and extras but without re-adding the bitmap.
     */
    public static final int RESULT_RETRY = RESULT_FIRST_USER;

    /**
     * Scaled to the 0..255 range of setAlpha(int): (int) (255 * 0.4f) gives 102.
     */
    private static final float PREVIEW_ALPHA = 0.4f;
    /**
     * Gives 255, fully opaque, once the full image replaces a preview.
     */
    private static final float NO_ALPHA = 1.0f;

    private ImageView imageView;
    private ProgressBar progress;
    private ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result> photoFetcher;
    /**
     * Set only when the bitmap arrives in the "data" extra; the upload button sends it back.
     */
    private Bitmap image;
    /**
     * Non-null only when the photo goes through the fetcher, and onCreateOptionsMenu shows no menu
     * while it is null.
     */
    private Uri photoUri = null;
    /**
     * Display width divided by height, for example 480 / 800 = 0.6 on a portrait screen. It is
     * compared with each image's aspect ratio.
     */
    private float screenRatio;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.meal_photo_layout);

        photoFetcher = new ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result>(this,
                1);

        screenRatio = (float) getWindowManager().getDefaultDisplay().getWidth()
                / getWindowManager().getDefaultDisplay().getHeight();

        imageView = (ImageView) findViewById(R.id.image);
        progress = (ProgressBar) findViewById(android.R.id.progress);

        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Stays hidden until a branch has a bitmap, so during a fetch only the spinner shows.
        imageView.setVisibility(View.GONE);

        if (getIntent().hasExtra("data")) {
            image = (Bitmap) getIntent().getExtras().get("data");
            progress.setVisibility(View.GONE);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            imageView.setImageBitmap(image);
            float imageRatio = (float) image.getWidth() / image.getHeight();
            // With a screen ratio of 0.6, a 300x800 image (0.375) fills the height and wraps its
            // width. A 640x480 image (1.33) fills the width instead, so the longer relative side
            // meets the screen edge.
            if (imageRatio < screenRatio) {
                params.height = LayoutParams.FILL_PARENT;
                imageView.setLayoutParams(params);
            } else {
                params.width = LayoutParams.FILL_PARENT;
                imageView.setLayoutParams(params);
                imageView.refreshDrawableState();
            }
            imageView.setVisibility(View.VISIBLE);
        } else if (MealPhotoFetchSpec.accepts(getIntent().getData())) {
            // The fetcher is started before the unit is enqueued. It is stopped either when the
            // non-preview result arrives or in onDestroy.
            photoUri = getIntent().getData();
            photoFetcher.start();
            MealPhotoFetchSpec photoFetcherUnit = new MealPhotoFetchSpec(photoUri, false, true, false, null) {

                @Override
                protected void onPostExecute(Result result) {
                    // A result marked as a preview comes from the same unit as the full image and
                    // leaves the fetcher running.
                    if (result.bitmap != null) {
                        showImage(result.bitmap, result.isPreview);
                    } else {
                        // If a preview is already visible it stays dimmed and the spinner goes
                        // away. The toast shows either way.
                        if (imageView.getVisibility() == View.VISIBLE) {
                            imageView.setAlpha((int) (255 * PREVIEW_ALPHA));
                            progress.setVisibility(View.GONE);
                        }
                        Toast.makeText(MealPhotoActivity.this, R.string.bitmap_download_error, Toast.LENGTH_LONG).show();
                    }
                    // Only a non-preview result stops the fetcher, and it does so even when its
                    // bitmap is null.
                    if (!result.isPreview) {
                        photoFetcher.stop();
                    }
                }

            };
            photoFetcher.enqueue(photoFetcherUnit);
        } else {
            progress.setVisibility(View.GONE);
            Bitmap bmp;
            try {
                // Other URIs are decoded synchronously with 800 passed as the size limit. If the
                // file is missing, the activity finishes, and the return skips the pick-button
                // setup.
                bmp = BitmapUtils.getBitmapFromImageUri(getContentResolver(), getIntent().getData(),
                        800);
                imageView.setImageBitmap(bmp);
            } catch (FileNotFoundException e) {
                finish();
                return;
            }
            imageView.setVisibility(View.VISIBLE);
        }

        // The confirm bar is set up only for ACTION_PICK, and this holds for all three image
        // sources.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_PICK)) {
            findViewById(R.id.confirm_buttons).setVisibility(View.VISIBLE);
            Button uploadButton = (Button) findViewById(R.id.upload_button);
            Button retryButton = (Button) findViewById(R.id.retry_button);

            uploadButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    // The result echoes the launch URI and every launch extra, so the caller gets
                    // back what it sent.
                    result.setData(getIntent().getData());
                    if (getIntent().getExtras() != null) {
                        result.putExtras(getIntent().getExtras());
                    }
                    if (image != null) {
                        result.putExtra("data", image);
                    }
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
            retryButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    result.setData(getIntent().getData());
                    if (getIntent().getExtras() != null) {
                        result.putExtras(getIntent().getExtras());
                    }
                    // Retry gives the caller the same data but a different code, so it can tell
                    // the two buttons apart.
                    setResult(RESULT_RETRY, result);
                    finish();
                }
            });
        }
    }

    /**
     * A preview is dimmed to alpha 102 and the spinner keeps running. A full image restores alpha
     * 255 and hides the spinner. Both then get the same fill-width or fill-height choice as in
     * onCreate.
     */
    public void showImage(Bitmap result, boolean isPreview) {
        if (isPreview)
            imageView.setAlpha((int) (255 * PREVIEW_ALPHA));
        else {
            progress.setVisibility(View.GONE);
            imageView.setAlpha((int) (255 * NO_ALPHA));
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        float imageRatio = (float) result.getWidth() / result.getHeight();
        if (imageRatio < screenRatio) {
            params.height = LayoutParams.FILL_PARENT;
            imageView.setLayoutParams(params);
        } else {
            params.width = LayoutParams.FILL_PARENT;
            imageView.setLayoutParams(params);
        }
        imageView.setImageBitmap(result);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu. That happens in pick mode, for photos not loaded through
        // the fetcher, and for a photo row that is not found.
        if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_PICK)) {
            return false;
        } else if (photoUri == null) {
            return false;
        }
        // Asks the photo's content URI for just the own column. The first row decides the menu.
        Cursor c = getContentResolver().query(photoUri, new String[] { Tables.USER_PHOTO_COL_OWN.getName() },
                null, null, null);
        try {
            if (!c.moveToFirst())
                return false;
            // A non-zero flag marks the user's own photo, which enables delete and disables
            // report. Otherwise both items keep the states from the menu resource.
            boolean isOwn = c.getInt(0) != 0;
            getMenuInflater().inflate(R.menu.photo_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.menu_photo_delete);
            MenuItem reportItem = menu.findItem(R.id.menu_photo_report);
            if (isOwn) {
                deleteItem.setEnabled(true);
                reportItem.setEnabled(false);
            }
        } finally {
            // The finally block also closes the cursor when the empty-row path returns false.
            c.close();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_photo_delete:
            MealPhotoActionsHelper.deletePhoto(this, getDialogContext(), photoUri, true);
            break;
        case R.id.menu_photo_report:
            MealPhotoActionsHelper.reportPhoto(this, photoUri);
            break;
        }
        // Whatever the helper does, the result of the superclass handler is returned.
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Stopped here too, because a preview-only fetch or an early exit leaves the fetcher
        // running.
        if (photoFetcher != null)
            photoFetcher.stop();
        super.onDestroy();
        System.gc();
    }

    /**
     * Dialogs for deletion use the parent activity when this one is embedded in another, and this
     * activity otherwise.
     */
    private Context getDialogContext() {
        Context context;
        if (getParent() != null)
            context = getParent();
        else
            context = this;
        return context;
    }
}
