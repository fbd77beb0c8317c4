package com.rm.android.facewarp;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Camera.Parameters calls looked up by reflection, as Preview does for setDisplayOrientation, so
 * that a platform without them leaves the camera unchanged: a getter then gives null and a setter
 * does nothing.
 */
public class Reflect {

	@SuppressWarnings("unchecked")
	public static List<String> getSupportedFlashModes(Camera.Parameters param) {
		return (List<String>) call(param, "getSupportedFlashModes", null);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getSupportedFocusModes(Camera.Parameters param) {
		return (List<String>) call(param, "getSupportedFocusModes", null);
	}

	@SuppressWarnings("unchecked")
	public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters param) {
		return (List<Camera.Size>) call(param, "getSupportedPictureSizes", null);
	}

	public static void setFlashMode(Camera.Parameters param, String mode) {
		call(param, "setFlashMode", mode);
	}

	public static void setFocusMode(Camera.Parameters param, String mode) {
		call(param, "setFocusMode", mode);
	}

	/**
	 * Calls the named method with no argument when value is null, else with value. A missing
	 * method, or one that throws, gives null.
	 */
	private static Object call(Camera.Parameters param, String name, String value) {
		try {
			if (value == null) {
				Method m = param.getClass().getMethod(name);
				return m.invoke(param);
			}
			Method m = param.getClass().getMethod(name, String.class);
			return m.invoke(param, value);
		} catch (Exception e) {
			return null;
		}
	}
}
