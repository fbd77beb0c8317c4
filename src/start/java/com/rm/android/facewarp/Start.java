/*
 * Seeds the emulated external storage with pictures, opens the app and reports what its first
 * screen shows. The pictures come from the folder named on the command line and are copied into
 * the gallery folder. The app is then started through its launcher intent, and the test waits
 * briefly for the strip of thumbnails. It prints the ids of the shown views and the number of
 * strip slots that hold a picture.
 */
package com.rm.android.facewarp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The start, the host's part and nothing more: under Robolectric it copies the pictures of the
 * folder given on the command line into Pictures/FunnyWarp of the emulated external storage,
 * starts the launcher activity through the launcher intent, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// JUnit builds the test object itself, so the folder reaches it through a system property;
		// with no argument it is the empty path.
		System.setProperty("start.pictures", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		// The exit status is 0 only when the single test passed, so a calling script can check it;
		// each failure's stack trace goes to standard error first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// When the property names no folder, listFiles gives null, and the loop below copies
		// nothing.
		File[] pictures = new File(System.getProperty("start.pictures")).listFiles();
		File folder = new File(Environment.getExternalStorageDirectory(), FunnyWarp.PICTURES_PATH_DIR);
		folder.mkdirs();
		// Files.copy without a replace option throws if a file of that name is already there; the
		// loop is written for a folder that starts empty.
		for (int i = 0; pictures != null && i < pictures.length; i++)
			Files.copy(pictures[i].toPath(), new File(folder, pictures[i].getName()).toPath());

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The launcher's class is read from the intent rather than named, so whichever activity
		// the manifest launches is the one started; setup() takes it through create, start and
		// resume.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// the strip is loaded on a thread of the app's
		for (int i = 0; i < 50 && find(activity.getWindow().getDecorView()) == null; i++) {
			// At most 50 rounds of running the main looper's queue and sleeping 20 ms, about a
			// second in all, end as soon as a shown Gallery exists.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		System.out.println(launcher.getSimpleName() + " shows:");
		print(activity.findViewById(android.R.id.content));
		Gallery strip = find(activity.getWindow().getDecorView());
		int count = 0;
		// A slot counts only when its first child, an ImageView, has a drawable, so empty slots
		// are left out; the count is 0 when the strip never appeared.
		for (int i = 0; strip != null && i < strip.getAdapter().getCount(); i++) {
			ViewGroup slot = (ViewGroup) strip.getAdapter().getView(i, null, strip);
			if (((ImageView) slot.getChildAt(0)).getDrawable() != null)
				count++;
		}
		System.out.println("strip: " + count + " pictures");
	}

	/** The strip, when it is shown. */
	private static Gallery find(View v) {
		// Depth first, in child order: the first shown Gallery wins, and a hidden Gallery is
		// passed over while its subtree is still searched.
		if (v instanceof Gallery && v.isShown())
			return (Gallery) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Gallery g = find(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	private static void print(View v) {
		// A hidden view ends the walk for its whole subtree; views without an id print nothing,
		// but their children are still visited.
		if (!v.isShown())
			return;
		if (v.getId() != View.NO_ID)
			System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}
}
