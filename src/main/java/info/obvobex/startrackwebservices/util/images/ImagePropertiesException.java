/*
 * Checked Throwable that ImageHelper.getImageProperties throws once all three Uri lookups fail.
 */
package info.obvobex.startrackwebservices.util.images;

public class ImagePropertiesException extends Throwable {

	public ImagePropertiesException(String string) {
		super(string);
	}

}
