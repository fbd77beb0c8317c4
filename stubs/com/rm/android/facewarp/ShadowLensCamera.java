package com.rm.android.facewarp;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera, not part of the app: Robolectric's camera, whose takePicture
 * hands the JPEG callback the picture that {@link #setPicture} put in front of the lens, where
 * Robolectric's own hands it no bytes. Registered with @Config(shadows = ShadowLensCamera.class).
 */
@Implements(Camera.class)
public class ShadowLensCamera extends ShadowCamera {

	private static byte[] sPicture = new byte[0];

	@RealObject
	private Camera mCamera;

	/** Puts a JPEG in front of the lens; every later picture taken is this one. */
	public static void setPicture(byte[] jpeg) {
		sPicture = jpeg;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken(sPicture, mCamera);
	}
}
