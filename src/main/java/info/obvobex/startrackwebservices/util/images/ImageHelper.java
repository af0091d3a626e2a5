package info.obvobex.startrackwebservices.util.images;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.io.IOException;

/**
 * Static helpers that read an image's path and orientation from MediaStore and scale and rotate
 * bitmaps.
 */
public class ImageHelper {
	
	/*
	 * Get image orientation from EXIF data
	 */
	public static int getOrientation(Uri photoUri) {
		// This reads the Uri's path as a file path, so it works only for file-backed Uris. It
		// returns 0 when the EXIF data cannot be read or holds any other orientation value, flips
		// included.
		ExifInterface ei;
		try {
			ei = new ExifInterface(photoUri.getPath());
		} catch (IOException e) {
			Log.d("ORIENTATION", "Error!!! "+ e.getMessage());
			e.printStackTrace();
			return 0;
		}
		// When the tag is missing it defaults to NORMAL, which maps to 0.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}
	
	
	//Method to determine the option for resize image
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// options must already hold outWidth and outHeight, for example from a bounds-only decode.
		// Example: a 4000x3000 image with 1000x1000 requested gives halves of 2000x1500. Sample 1
		// passes and doubles to 2, then 750 < 1000 stops the loop, so the result is 2 and the
		// decode is 2000x1500.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The result is 1 when the image already fits both bounds.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}


	public static ImageProps getImageProperties(Context context, Uri contentURI) throws ImagePropertiesException {

		// The three lookups run in order, and any failure moves on to the next. The caller gets
		// ImagePropertiesException only when all three throw. NoClassDefFoundError is caught as
		// well because DocumentsContract does not exist before API 19.
		try{
			return getRealPathFromURI_API19(context, contentURI);	// API 19 & later
		}
		catch (Exception | NoClassDefFoundError e) {
			try {
				// Only Exception is caught around this call, so an Error thrown here propagates.
				return getRealPathFromURI_API11to18(context, contentURI);
			} catch (Exception e1) {
				try {
					return getRealPathFromURI_BelowAPI11(context, contentURI);
				} catch (Exception e2) {
					throw new ImagePropertiesException("Could not get image properties.");
				}
			}
		}
	}
	
	/**
	 * Get the file path and orientation from a Storage Access Framework
	 * document Uri, looking up the _data and orientation fields in the MediaStore.
	 *
	 * @param context The context.
	 * @param uri The Uri to query.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static ImageProps getRealPathFromURI_API19(Context context, Uri uri) {
		String fPath = "";
		int orientation = 0;
		// Document ids are expected as "type:id". An id without a colon throws on the split below,
		// and getImageProperties then falls back to the next lookup.
		String wholeID = DocumentsContract.getDocumentId(uri);
		// Split at colon, use second item in the array
		String id = wholeID.split(":")[1];
		// where id is equal to 
		String sel = MediaStore.Images.Media._ID + "=?";
		String[] column = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};

		// Get the column data
		// This returns a cursor
		Cursor cursor = context.getContentResolver().
				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						column, sel, new String[]{ id }, null);

		// With a null cursor or no matching row, the result keeps an empty path and orientation 0.
		if(cursor != null)
		{
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst()) 
			{
				fPath = cursor.getString(columnIndex);
				orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
			}
			cursor.close();
		}
		
		return new ImageProps(fPath, orientation);
	}

	/**
	 * Get the file path and orientation from a Uri by loading its _data and
	 * orientation fields with a CursorLoader.
	 *
	 * @param context The context.
	 * @param contentUri The Uri to query.
	 */
	public static ImageProps getRealPathFromURI_API11to18(Context context, Uri contentUri) {
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		int orientation = 0;
		String result = null;

		CursorLoader cursorLoader = new CursorLoader(
				context, 
				contentUri, projection, null, null, null);        
		// loadInBackground runs the query directly on the calling thread.
		Cursor cursor = cursorLoader.loadInBackground();

		if(cursor != null){
			// On an empty cursor the reads below throw, and getImageProperties moves on to the
			// next lookup; the cursor is closed either way. A null cursor yields a null path and
			// orientation 0.
			try {
				cursor.moveToFirst(); 
				int column_index = 
						cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				result = cursor.getString(column_index);
				orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
			} finally {
				cursor.close();
			}
		}
		return new ImageProps(result, orientation);
	}
	
	/**
	 * Get the file path and orientation from a Uri by querying its _data and
	 * orientation fields through the content resolver.
	 *
	 * @param context The context.
	 * @param contentUri The Uri to query.
	 */
	public static ImageProps getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
		
		int orientation = 0;
		String result = null;
		
		// A null cursor yields a null path and orientation 0. An empty one makes the reads below
		// throw; the cursor is closed either way.
		if(cursor != null) {
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
				orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
			} finally {
				cursor.close();
			}
		}
		return new ImageProps(result, orientation);
	}

	/**
	 * To resize and rotate images in memory for display.
	 * 
	 * @param resize  if is to resize the bitmap
	 * @param width  the display width
	 * @param height  the display height
	 * @param marginW  the margins to resize in width
	 * @param marginH  the margins to resize in height
	 * @param res  the resources
	 * @param resId  the resource identifier
	 * @param compression  passed on to resizeAndRotateStuff
	 * @param rotate  if is to rotate the bitmap
	 * @param rotation  the degrees to rotate
	 * @return the resized and rotated bitmap for display
	 */
	public static Bitmap getThumbnailBitmap(boolean resize, int width, int height, int marginW, int marginH, Resources res, int resId, int compression, boolean rotate, float rotation) {
		int scale;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();

		final BitmapFactory.Options optionsTemp = new BitmapFactory.Options();
		optionsTemp.inJustDecodeBounds = true;
		// This bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeResource(res, resId, optionsTemp);		

		// only make a thumbnail if is bigger than the screen
		if((optionsTemp.outHeight * optionsTemp.outWidth) > (height * width)) {
			Log.d("IMAGE", "Scaling: "+ optionsTemp.outHeight + "x" + optionsTemp.outWidth + " vs " + height * width);
			// scale counts how many halvings of the pixel count are needed to fit, and that count
			// becomes inSampleSize. Example: 4000x3000 (12,000,000) against 1920x1080 (2,073,600)
			// stops at scale 3, because 6,000,000 and 3,000,000 still exceed the limit.
			for (scale=0;((optionsTemp.outHeight * optionsTemp.outWidth) / Math.pow(2,scale)) > (height * width);) {
				scale ++;
			}
			options.inSampleSize = scale;
		}

		//get a scaled bitmap for faster resize
		Bitmap thumbnail = BitmapFactory.decodeResource(res, resId, options);
		return resizeAndRotateStuff(resize, thumbnail, width, height, marginW, marginH, compression, rotate, rotation);
	}
	
	/**
	 * Margins shrink each side proportionally. Example: 1000x800 with marginW 100 and marginH 80
	 * scales both axes by 0.9.
	 */
	public static Bitmap resizeAndRotateStuff(boolean resize, Bitmap bm, int width, int height, int marginW, int marginH, int compression, boolean rotate, float rotation) {
		Bitmap resizedBitmap = null;
		// transformation matrix
		Matrix matrix = new Matrix();

		int wid = bm.getWidth();
		int hei = bm.getHeight();
		//resize the bit map
		if(resize) {
			float scaleWidth = ((float) wid - marginW) / wid;
			float scaleHeight = ((float) hei - marginH) / hei;
			// Scaling takes effect before rotation because postRotate is appended after postScale.
			matrix.postScale(scaleWidth, scaleHeight);
		}
		//rotate the Bitmap
		if(rotate)
			matrix.postRotate(rotation);

		// recreate the new Bitmap
		resizedBitmap = Bitmap.createBitmap(bm, 0, 0, wid, hei, matrix, false);

		// createBitmap may return the source itself when the matrix changes nothing, so only a
		// distinct source is recycled. Callers must not use bm afterwards if a new bitmap came
		// back.
		if(resizedBitmap != bm) {
			bm.recycle();
		}				
		System.gc();
		return resizedBitmap;
	}

	
	
	
}
