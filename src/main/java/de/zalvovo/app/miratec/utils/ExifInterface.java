package de.zalvovo.app.miratec.utils;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Exif metadata from JPEG data with the metadata-extractor library.
 */
public class ExifInterface {

	/**
	 * Keeps the informations
	 */
	private Metadata metadata;
	/**
	 * The Exif directory for faster access.
	 */
	private Directory exifDirectory;

	private InputStream stream;
	
	/**
	 * Image orientation constants
	 */
	public static final int	
		ORIENTATION_UNKNOWN = 0,
		ORIENTATION_NORMAL = 1,
		ORIENTATION_ROTATE_90 = 6,
		ORIENTATION_ROTATE_180 = 3,
		ORIENTATION_ROTATE_270 = 8,
		ORIENTATION_FLIP_HORIZONTAL = 2,
		ORIENTATION_FLIP_VERTICAL = 4,
		ORIENTATION_TRANSPOSE = 5,
		ORIENTATION_TRANSVERSE = 7,
		TAG_ORIENTATION = 0x112;

	/**
	 * Use the file descriptor to read the exif information.
	 * @param fileDescriptor The asset file descriptor
	 * @throws IOException if an I/O error occurred while opening the file or if an
	 * error occurred during reading
	 */
	public ExifInterface(AssetFileDescriptor fileDescriptor) throws IOException {
		this(fileDescriptor.createInputStream());
	}
	
	/**
	 * Use the stream to read the exif information.
	 * @param stream The opened stream for reading
	 * @throws IOException If a read error occurred or the stream could not be read
	 */
	public ExifInterface(InputStream stream) throws IOException {
		this.stream = stream;
		try {
			this.metadata = JpegMetadataReader.readMetadata(this.stream);
			this.exifDirectory = this.metadata.getDirectory(ExifDirectory.class);
		} catch (JpegProcessingException e) {
			IOException exception = new IOException("Error reading exif information: " + e.getMessage());
			exception.initCause(e);
			throw exception;
		}
	}
	
	/**
	 * Gets the value at the specified tag or the defaultValue if the
	 * tag is not set.
	 * @param tag The tag to get
	 * @param defaultValue The default value
	 * @return The exif attribute value
	 */
	public int getAttributeInt(int tag, int defaultValue) {
		// An absent tag or a value that cannot be read as an int both yield defaultValue.
		if (exifDirectory.containsTag(tag)) {
			try {
				defaultValue = exifDirectory.getInt(tag);
			} catch (MetadataException e) {}
		}
		return defaultValue;
	}

	/**
	 * Gets the value at the specified tag or the null if the
	 * tag is not set.
	 * @param tag The tag to get
	 * @return The exif attribute value or null if the tag was not found
	 */
	public String getAttribute(int tag) {
		return (!exifDirectory.containsTag(tag)) ? null : exifDirectory.getString(tag);
	}

	/**
	 * Create a matrix for transforming the picture right.
	 * @return The matrix for this image
	 */
	public Matrix getOrientationMatrix() {
		// A missing tag gives ORIENTATION_UNKNOWN, and the matrix stays the identity.
		int orientation = getAttributeInt(TAG_ORIENTATION, ORIENTATION_UNKNOWN);
		Matrix m = new Matrix();
		// The fall-throughs are deliberate: each mirrored case adds a flip and then the rotation
		// of the next case. Vertical flip is a horizontal mirror plus 180, transpose is a vertical
		// mirror plus 90, and transverse is a vertical mirror plus 270. Normal and unknown add
		// nothing.
		switch (orientation) {
			case ORIENTATION_FLIP_HORIZONTAL:
				m.postScale(-1, 1);
				break;
			case ORIENTATION_FLIP_VERTICAL:
				m.postScale(-1, 1);
			case ORIENTATION_ROTATE_180:
				m.postRotate(180);
				break;
			case ORIENTATION_TRANSPOSE:
				m.postScale(1, -1);
			case ORIENTATION_ROTATE_90:
				m.postRotate(90);
				break;
			case ORIENTATION_TRANSVERSE:
				m.postScale(1, -1);
			case ORIENTATION_ROTATE_270:
				m.postRotate(270);
				break;
			default:
		}
		return m;
	}
	
}
