package de.zalvovo.app.miratec.utils;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * The scaled bitmap may not be bigger than maximumImageSize in the width or height
	 * 
	 * @param cr The content resolver used to open the image
	 * @param imageUri The URI to scale down
	 * @param maximumImageSize Maximum image size
	 * @return A scaled down bitmap of the specified image URI
	 * @throws FileNotFoundException Thrown when the URI could not be found
	 */
	public static Bitmap getBitmapFromImageUri(ContentResolver cr, Uri imageUri, int maximumImageSize) throws FileNotFoundException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the image size and allocates no pixels, so the sample size can
		// be chosen before the real decode.
		opts.inJustDecodeBounds = true;
		AssetFileDescriptor file = cr.openAssetFileDescriptor(imageUri, "r");
		BitmapFactory.decodeFileDescriptor(file.getFileDescriptor(), null, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		float scale = 1.0f;
		// Keep the smaller of the width and height ratios so both sides fit. The scale stays 1
		// when the image is already small enough.
		if (width > maximumImageSize)
			scale = (float) maximumImageSize / width;
		if (height > maximumImageSize) {
			float heightScale = (float) maximumImageSize / height;
			if (heightScale < scale)
				scale = heightScale;
		}
		opts.inJustDecodeBounds = false;
		// For example, 3000 px wide with a maximum of 800 gives a scale of about 0.267, and
		// 1/0.267 = 3.75 truncates to 3. The decoder may round the sample size down, so the result
		// can still be too big; scaleDownBitmap trims the rest.
		opts.inSampleSize = (int) (1.0f / scale);
		Bitmap bmp = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor(), null, opts);
		Matrix m = new Matrix();
		// Missing or unreadable Exif data leaves the identity matrix, so the image is still
		// returned, just not rotated.
		try {
			ExifInterface exif = new ExifInterface(file);
			m = exif.getOrientationMatrix();
		} catch (IOException e) {}
		try {
			file.close();
		} catch (IOException e) {}
		// Content that the decoder can't read gives no bitmap.
		if (bmp == null)
			return null;
		return scaleDownBitmap(bmp, maximumImageSize, m);
	}

	/**
	 * The scaled bitmap may not be bigger than maximumImageSize in the width or height
	 * 
	 * @param bmp The bitmap to scale down
	 * @param maximumImageSize The maximum size of that this bitmap should have
	 * afterwards
	 * @param m The matrix for scaling and other transformations
	 * @return The scaled down bitmap (maybe the same bitmap instance)
	 */
	public static Bitmap scaleDownBitmap(Bitmap bmp, int maximumImageSize, Matrix m) {
		// A null matrix means no orientation change.
		if (m == null) {
			m = new Matrix();
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float scale = 1.0f;
		if (width > maximumImageSize)
			scale = (float) maximumImageSize / width;
		if (height > maximumImageSize) {
			float heightScale = (float) maximumImageSize / height;
			if (heightScale < scale)
				scale = heightScale;
		}
		if (scale < 1.0f)
			m.postScale(scale, scale);
		// With an identity matrix the input instance is returned as is. Otherwise the input is
		// recycled, so callers must not use the bitmap they passed in afterwards.
		if (!m.isIdentity()) {
			Bitmap transformed = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			bmp.recycle();
			bmp = transformed;
		}
		return bmp;
	}

}
