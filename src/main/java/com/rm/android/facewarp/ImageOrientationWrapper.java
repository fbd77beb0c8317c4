package com.rm.android.facewarp;

import android.media.ExifInterface;

/**
 * Reads a JPEG's EXIF orientation through android.media.ExifInterface. Kept apart from FunnyWarp,
 * which calls checkAvailable first and skips the lookup on a platform without that class.
 */
public class ImageOrientationWrapper {

	/**
	 * Throws when the platform has no android.media.ExifInterface.
	 */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.media.ExifInterface");
	}

	/**
	 * The rotation in degrees (0, 90, 180 or 270) that the orientation tag of the JPEG file at path
	 * records. 0 when there is no tag or the file can't be read.
	 */
	public static int getImageOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}
}
