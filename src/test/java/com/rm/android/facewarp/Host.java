package com.rm.android.facewarp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** What the host does in the tests: pictures, frames, the surface, and waiting for the app's threads. */
final class Host {

	static Intent launcherIntent() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
	}

	/** A JPEG of a light picture with a dark 25 x 17 eye centred on each (x, y) pair. */
	static byte[] jpeg(int w, int h, int... eyes) {
		int[] px = new int[w * h];
		Arrays.fill(px, 0xFFE0B090);
		for (int e = 0; e < eyes.length; e += 2)
			for (int y = eyes[e + 1] - 8; y <= eyes[e + 1] + 8; y++)
				for (int x = eyes[e] - 12; x <= eyes[e] + 12; x++)
					px[y * w + x] = 0xFF201010;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, w, 0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	static File pictures() {
		return new File(Environment.getExternalStorageDirectory(), FunnyWarp.PICTURES_PATH_DIR);
	}

	/**
	 * One frame: runs what is due on the main thread, then draws the window as the renderer would.
	 * The face detector waits meanwhile, as it does on a device while the first frame is drawn.
	 */
	static void frame(Activity a) {
		synchronized (ShadowFaceDetectorStandIn.class) {
			shadowOf(Looper.getMainLooper()).idle();
			View d = a.getWindow().getDecorView();
			if (d.getWidth() > 0)
				d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Frames until the condition holds, for at most 10 seconds. */
	static void await(Activity a, Callable<Boolean> condition) throws Exception {
		long t = System.currentTimeMillis();
		while (true) {
			frame(a);
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() - t < 10000);
			Thread.sleep(20);
		}
	}

	/** Frames for a while, for threads whose end shows nothing. */
	static void settle(Activity a) throws Exception {
		for (int i = 0; i < 15; i++) {
			frame(a);
			Thread.sleep(20);
		}
	}

	static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/** The surface appears, as the window system would make it, sized like the view. */
	static ShadowSurfaceView.FakeSurfaceHolder surfaceAppears(Preview p) {
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(p)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceCreated(h);
		h.emitSurfaceChanged(0, p.getWidth(), p.getHeight());
		return h;
	}
}
