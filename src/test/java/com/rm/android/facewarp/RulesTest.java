/*
 * Runs under Robolectric and checks three things: FunnyWarp's choice of picture size from a
 * camera's size list, Warper's warp of a pixel array and its bitmap, and ImageOrientationWrapper's
 * reading of the EXIF turn. The chosen size lives in FunnyWarp's static fields, so the size test
 * clears them between cases, and the @After method clears them after every test.
 */
package com.rm.android.facewarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The rules under the jobs: the picture size, the warp and the EXIF turn. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void forgetTheSize() {
		// Zeroing both fields lets the next setMaxPicSize call choose again; otherwise a size
		// chosen in one case would carry into the next.
		ReflectionHelpers.setStaticField(FunnyWarp.class, "mMaxPicWidth", 0);
		ReflectionHelpers.setStaticField(FunnyWarp.class, "mMaxPicHeight", 0);
	}

	/**
	 * Replaces the sizes that Robolectric's camera reports with the given comma-separated list.
	 */
	private static Camera cameraWithSizes(String sizes) {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.set("picture-size-values", sizes);
		camera.setParameters(params);
		return camera;
	}

	private static String chosen(int resx, int resy, Camera camera) {
		FunnyWarp.setMaxPicSize(resx, resy, camera);
		return FunnyWarp.getMaxPicSizeWidth() + "x" + FunnyWarp.getMaxPicSizeHeight();
	}

	@Test
	public void pictureSizeIsTheNearestToOneAndAHalfScreensAndIsChosenOnce() {
		Camera camera = cameraWithSizes("640x480,1280x720,2048x1536");
		assertEquals("1280x720", chosen(800, 480, camera));
		// A different screen on the second call still gives the first result, because the size is
		// kept until forgetTheSize clears it.
		assertEquals("chosen once", "1280x720", chosen(2048, 1536, camera));
		forgetTheSize();

		// over 1000 pixels, a size equal to the screen wins in either orientation
		camera = cameraWithSizes("2048x1536,1920x1080,640x480");
		assertEquals("1920x1080", chosen(1920, 1080, camera));
		forgetTheSize();
		assertEquals("1920x1080", chosen(1080, 1920, camera));
		forgetTheSize();
		assertEquals("2048x1536", chosen(1900, 1080, camera));
		forgetTheSize();

		// with no camera, one is opened: Robolectric's lists 320x240, 640x480 and 800x600
		assertEquals("640x480", chosen(320, 470, null));
	}

	/** A 100 x 80 picture whose every pixel is told apart by its place. */
	private static int[] places() {
		// The column (0 to 99) goes in the green byte and the row (0 to 79) in the blue byte, so
		// each of the 8000 pixels has its own value.
		int[] pix = new int[100 * 80];
		for (int i = 0; i < pix.length; i++)
			pix[i] = 0xFF000000 | (i % 100) << 8 | i / 100;
		return pix;
	}

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void warpCarriesTheStartToTheEndWithinTwiceTheDrag() {
		int[] before = places();
		int[] pix = places();
		Bitmap bmp = bitmap();
		new Warper().warp(bmp, pix, 100, 80, new Point(30, 40), new Point(42, 45));
		// The pixel that was at the start (30, 40) must now sit at the end (42, 45).
		assertEquals(before[40 * 100 + 30], pix[45 * 100 + 42]);
		int moved = 0;
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 100; x++) {
				double d = Math.hypot(x - 42, y - 45);
				// The drag length is hypot(12, 5) = 13, so pixels 26 or more from the end point
				// must be unchanged. Inside that circle, more than 300 pixels must differ.
				if (d >= 26)
					assertEquals(x + "," + y, before[y * 100 + x], pix[y * 100 + x]);
				else if (before[y * 100 + x] != pix[y * 100 + x])
					moved++;
			}
		assertTrue(moved > 300);
		int[] shown = new int[100 * 80];
		bmp.getPixels(shown, 0, 100, 0, 0, 100, 80);
		// These two checks show the bitmap holds the same values as the warped array.
		assertEquals(pix[45 * 100 + 42], shown[45 * 100 + 42]);
		assertEquals(pix[30 * 100 + 50], shown[30 * 100 + 50]);

		// a second warp builds on the first
		new Warper().warp(bmp, pix, 100, 80, new Point(42, 45), new Point(42, 60));
		// Because this second drag reads the already warped array, the first pixel from (30, 40)
		// moves on to (42, 60).
		assertEquals(before[40 * 100 + 30], pix[60 * 100 + 42]);
	}

	@Test
	public void warpAtTheEdgeSamplesInsideThePicture() {
		int[] before = places();
		int[] pix = places();
		// Drags into the corners (0, 0) and (99, 79) make the warp sample next to the picture's
		// border.
		new Warper().warp(bitmap(), pix, 100, 80, new Point(5, 3), new Point(0, 0));
		assertEquals(before[3 * 100 + 5], pix[0]);
		new Warper().warp(bitmap(), pix, 100, 80, new Point(90, 75), new Point(99, 79));
		assertEquals(before[75 * 100 + 90], pix[79 * 100 + 99]);
	}

	private static int orientation(String tag) throws Exception {
		// Every call writes a fresh 40 x 30 JPEG to the same file, and a null tag leaves it
		// without an orientation tag.
		File f = Host.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.jpg"), Host.jpeg(40, 30));
		if (tag != null) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, tag);
			exif.saveAttributes();
		}
		return ImageOrientationWrapper.getImageOrientation(f.getPath());
	}

	@Test
	public void exifOrientationGivesTheTurn() throws Exception {
		ImageOrientationWrapper.checkAvailable();
		assertEquals(90, orientation(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)));
		assertEquals(180, orientation(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)));
		assertEquals(270, orientation(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)));
		assertEquals(0, orientation(null));
		// A missing file and a null path both give 0, the same as an untagged picture.
		assertEquals(0, ImageOrientationWrapper.getImageOrientation("/no/such.jpg"));
		assertEquals(0, ImageOrientationWrapper.getImageOrientation(null));
	}
}
