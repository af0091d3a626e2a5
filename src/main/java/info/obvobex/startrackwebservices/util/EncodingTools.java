package info.obvobex.startrackwebservices.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.io.ByteArrayOutputStream;

/**
 * Turns picture files into the Base64 text the server takes in form fields.
 */
public class EncodingTools {

	/**
	 * Largest width and height, in pixels, a picture is decoded at before it is encoded.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;
	private static final int JPEG_QUALITY = 80;

	/**
	 * The EXIF rotation of a file Uri in degrees (0, 90, 180 or 270), as ImageHelper.getOrientation.
	 */
	public static int getOrientation(Uri photoUri) {
		return ImageHelper.getOrientation(photoUri);
	}

	/**
	 * Decodes the file scaled down to about MAX_IMAGE_SIZE, rotates it by orientation degrees,
	 * compresses it as JPEG and returns the bytes as Base64 text. Returns null when the file
	 * cannot be decoded.
	 */
	public static String reduceAndEncodeImage(String filePath, int orientation) {
		if (filePath == null) {
			return null;
		}
		// A bounds-only decode fills outWidth and outHeight for the sample size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = ImageHelper.calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		if (orientation != 0) {
			bitmap = ImageHelper.resizeAndRotateStuff(false, bitmap, 0, 0, 0, 0, 0, true, orientation);
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
		bitmap.recycle();
		return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
	}

}
