/*
 * Mutable holder pairing an image's file path with its orientation; toString renders both as
 * [path:…,orientation:…].
 */
package info.obvobex.startrackwebservices.util.images;

public class ImageProps {
	
	public String path;
	public int orientation;
	
	public ImageProps(String path, int orientation) {
		this.path = path;
		this.orientation = orientation;
	}
	
	public String toString() {
		return "[path:"+path+",orientation:"+orientation+"]";
	}

}
