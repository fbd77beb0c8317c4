package com.rm.android.facewarp;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's face detector, not part of the app: shadows FaceDetector's two
 * private natives, which do nothing under Robolectric, so that findFaces reports the faces that
 * {@link #placeFace} placed (none by default). Registered with @Config(shadows = …).
 * The detector runs on FunnyWarp's own thread: holding this class's lock holds it back.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetectorStandIn {

	private static final List<float[]> sFaces = new ArrayList<float[]>();

	/** Places a face with its eyes' midpoint at (midX, midY), eyesDistance apart. */
	public static synchronized void placeFace(float midX, float midY, float eyesDistance) {
		sFaces.add(new float[] { midX, midY, eyesDistance });
	}

	/** Takes the placed faces away. */
	public static synchronized void removeFaces() {
		sFaces.clear();
	}

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		synchronized (ShadowFaceDetectorStandIn.class) {
			return sFaces.size();
		}
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		synchronized (ShadowFaceDetectorStandIn.class) {
			float[] f = sFaces.get(i);
			ReflectionHelpers.setField(face, "mMidPointX", f[0]);
			ReflectionHelpers.setField(face, "mMidPointY", f[1]);
			ReflectionHelpers.setField(face, "mEyesDist", f[2]);
			ReflectionHelpers.setField(face, "mConfidence", 1.0f);
		}
	}
}
