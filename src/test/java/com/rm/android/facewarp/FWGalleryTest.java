/*
 * Drives the launcher activity FWGallery under Robolectric as a user would, through clicks, key
 * events and touch events sent to the window. Every test starts the activity the same way: check
 * that the launcher intent names FWGallery, build it, then let the strip's loader finish. Pictures
 * are JPEGs written into the gallery folder before the start. The tests then check which views
 * show and which intents the activity starts. The tests cover the strip appearing only when there
 * are pictures, the preview and the swipe between pictures, sharing through a copy, deletion, the
 * menu, and the buttons that open the editor.
 */
package com.rm.android.facewarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FWGalleryTest {

	/**
	 * Replaced on each start(); tests that start more than once destroy the previous activity
	 * themselves before the next start.
	 */
	private ActivityController<FWGallery> mController;
	private FWGallery mGallery;

	/** Starts the launcher activity through the launcher intent and waits for the strip's loader. */
	private void start() throws Exception {
		Intent launch = Host.launcherIntent();
		// Fails early if the manifest's launcher stops being FWGallery, since every later cast and
		// id lookup assumes it.
		assertEquals(FWGallery.class.getName(), launch.getComponent().getClassName());
		mController = Robolectric.buildActivity(FWGallery.class, launch).setup();
		mGallery = mController.get();
		Host.settle(mGallery);
	}

	private File picture(String name, int w, int h) throws Exception {
		// Host.jpeg gives w by h picture bytes; the picture's width is how tests later tell the
		// pictures apart in the preview.
		return Host.write(new File(Host.pictures(), name), Host.jpeg(w, h));
	}

	private void tapThumbnail(int position) {
		Gallery strip = mGallery.findViewById(R.id.gallery);
		// A null view with the position as id is enough for the Gallery's item-click listener,
		// which is all the activity reacts to.
		strip.performItemClick(null, position, position);
	}

	private int shownWidth() {
		ImageView preview = mGallery.findViewById(R.id.preview_img);
		// Tells which picture the preview holds by the width of its bitmap, since the test
		// pictures differ in width.
		return ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth();
	}

	/** A finger through the window, from the view's (x1, y) by dx and dy in three steps. */
	private void drag(int id, float x1, float y, float dx, float dy) {
		int[] at = new int[2];
		mGallery.findViewById(id).getLocationOnScreen(at);
		// MotionEvents sent to the activity are in window coordinates, so the view's offset on the
		// screen is added to the view-relative start.
		x1 += at[0];
		y += at[1];
		long t = SystemClock.uptimeMillis();
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		// For dx = 120 the moves land at +40, +80 and +120, 10 ms apart, and the UP follows at t +
		// 40 ms at the end point.
		for (int i = 1; i <= 3; i++)
			mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + dx * i / 3, y + dy * i / 3, 0));
		mGallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1 + dx, y + dy, 0));
	}

	/** A tap through the window at the middle of the view. */
	private void tap(int id) {
		// Layout runs before the view's size is read, and again after the tap so that the change
		// it makes is drawn.
		Host.frame(mGallery);
		View v = mGallery.findViewById(id);
		drag(id, v.getWidth() / 2f, v.getHeight() / 2f, 0, 0);
		Host.frame(mGallery);
	}

	private MenuItem menuItem(String title) {
		Menu menu = new RoboMenu(mGallery);
		// RoboMenu starts empty and onPrepareOptionsMenu fills it, so a title missing from the
		// activity's menu fails with that title as the message.
		mGallery.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		throw new AssertionError(title);
	}

	private void assertMarketOpenedAndClosed() {
		Intent market = shadowOf(mGallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The scheme alone is checked, so any market link passes; the activity must also be
		// finishing afterwards.
		assertEquals("market", market.getData().getScheme());
		assertTrue(mGallery.isFinishing());
	}

	@Test
	public void startShowsButtonsAndStripOnlyWithPictures() throws Exception {
		start();
		assertTrue(Host.shown(mGallery, R.id.ButtonCam));
		assertTrue(Host.shown(mGallery, R.id.ButtonGall));
		assertFalse("no folder, no strip", Host.shown(mGallery, R.id.gallery));
		// Each start builds a new activity, so the old one is taken through pause, stop and
		// destroy before the folder changes.
		mController.pause().stop().destroy();

		// The folder now exists but holds no file.
		Host.pictures().mkdirs();
		start();
		assertFalse("empty folder, no strip", Host.shown(mGallery, R.id.gallery));
		mController.pause().stop().destroy();

		// 21 pictures: the strip holds the first 20 and shows
		for (int i = 0; i < 21; i++)
			picture("p" + i + ".jpg", 40, 30);
		start();
		assertTrue(Host.shown(mGallery, R.id.gallery));
	}

	@Test
	public void thumbnailShowsPreviewAndBackReturnsToStrip() throws Exception {
		picture("a.jpg", 100, 80);
		start();
		tapThumbnail(5);
		Host.frame(mGallery);
		assertFalse("an empty slot does nothing", Host.shown(mGallery, R.id.preview_img));

		tapThumbnail(0);
		// Only one picture was written, so position 0 must show it at its width of 100.
		assertEquals(100, shownWidth());
		for (int id : new int[] { R.id.preview_img, R.id.sendbtn, R.id.deletebtn })
			assertTrue(Host.shown(mGallery, id));
		for (int id : new int[] { R.id.gallery, R.id.ButtonCam, R.id.ButtonGall })
			assertFalse(Host.shown(mGallery, id));

		// Back in the preview returns to the strip and the buttons, without finishing the
		// activity.
		mGallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.frame(mGallery);
		assertFalse(mGallery.isFinishing());
		assertFalse(Host.shown(mGallery, R.id.preview_img));
		assertTrue(Host.shown(mGallery, R.id.gallery));
		assertTrue(Host.shown(mGallery, R.id.ButtonCam));

		// a picture spoilt meanwhile decodes to nothing, as on a device: an empty preview, to delete it
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Three bytes are no JPEG; with invalid data no longer allowed, the decode gives a null
		// bitmap, which the preview still shows.
		Host.write(new File(Host.pictures(), "a.jpg"), new byte[] { 1, 2, 3 });
		tapThumbnail(0);
		assertNull(((BitmapDrawable) ((ImageView) mGallery.findViewById(R.id.preview_img)).getDrawable()).getBitmap());
		// The delete button stays shown, so the broken file can still be removed.
		assertTrue(Host.shown(mGallery, R.id.deletebtn));
	}

	@Test
	public void swipeStepsThroughPicturesAndStopsAtTheEnds() throws Exception {
		picture("a.jpg", 100, 80);
		picture("b.jpg", 120, 90);
		start();
		tapThumbnail(0);
		// The file order in the strip is not fixed, so the first shown width decides which picture
		// is first; the other is the second.
		int first = shownWidth();
		int second = first == 100 ? 120 : 100;

		// Starting on the first picture, there is no previous one, so the preview must not change.
		drag(R.id.preview_img, 200, 100, 120, 0); // finger moving right: the previous picture, past the start
		Host.settle(mGallery);
		assertEquals(first, shownWidth());

		Thread.sleep(510);
		// This drag goes 60 left and 30 up, and the test expects it to leave the picture
		// unchanged.
		drag(R.id.preview_img, 200, 100, -60, -30); // not mostly horizontal
		Host.settle(mGallery);
		assertEquals(first, shownWidth());

		drag(R.id.preview_img, 200, 100, -120, 0); // finger moving left: the next picture
		// The next picture is loaded off the main thread, so the test waits for its width instead
		// of checking at once.
		Host.await(mGallery, () -> shownWidth() == second);

		Thread.sleep(510);
		// The second picture is the last of two, so a further left swipe must leave it in place.
		drag(R.id.preview_img, 200, 100, -120, 0); // past the end
		Host.settle(mGallery);
		assertEquals(second, shownWidth());
	}

	@Test
	public void sendSharesACopyThatGoesWithTheGallery() throws Exception {
		File original = picture("a.jpg", 100, 80);
		start();
		tapThumbnail(0);
		tap(R.id.sendbtn);
		// The share intent is started only after the copy is written, so the test waits for a
		// started activity to appear.
		Host.await(mGallery, () -> shadowOf(mGallery).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(mGallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The copy always has this one fixed name beside the gallery folder; its bytes must equal
		// the original's.
		File copy = new File(Environment.getExternalStorageDirectory(), "Pictures/FunnyWarp.jpg");
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath())));

		// Stopping without finishing, as when the chooser covers the activity, must keep the copy
		// that the receiving app still reads.
		mController.pause().stop();
		assertTrue("a stop that is not the end keeps the copy", copy.exists());
		mController.restart().resume();
		Host.settle(mGallery);
		tap(R.id.sendbtn); // back from the chooser, Send again
		Host.await(mGallery, () -> shadowOf(mGallery).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(mGallery).getNextStartedActivity().getAction());
		// Only a stop after finish() removes the copy.
		mGallery.finish();
		mController.pause().stop();
		assertFalse(copy.exists());
	}

	@Test
	public void deleteRemovesTheFileAndReloadsTheStrip() throws Exception {
		File a = picture("a.jpg", 100, 80);
		File b = picture("b.jpg", 120, 90);
		start();
		tapThumbnail(0);
		mGallery.findViewById(R.id.deletebtn).performClick();
		// Deletion reloads the strip off the main thread; with one picture left, the strip shows
		// again.
		Host.await(mGallery, () -> Host.shown(mGallery, R.id.gallery));
		// Exactly one of the two files is gone, whichever sat at position 0.
		assertTrue(a.exists() != b.exists());
		assertFalse(Host.shown(mGallery, R.id.preview_img));
		assertTrue(Host.shown(mGallery, R.id.ButtonCam));

		tapThumbnail(0);
		mGallery.findViewById(R.id.deletebtn).performClick();
		Host.settle(mGallery);
		// With the folder empty the strip stays hidden, and the buttons show again.
		assertFalse(a.exists() || b.exists());
		assertFalse(Host.shown(mGallery, R.id.gallery));
		assertTrue(Host.shown(mGallery, R.id.ButtonGall));
	}

	@Test
	public void menuOpensTipsAboutAndMarket() throws Exception {
		start();
		mGallery.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem("Help"));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		// The help dialog's message must be the welcome string itself.
		assertEquals(mGallery.getString(R.string.welcome), shadowOf(help).getMessage().toString());

		mGallery.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem("About"));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) shadowOf(about).getView();
		assertEquals(mGallery.getString(R.string.txt_about), text.getText().toString());
		// Linkify.ALL makes the about text's links clickable.
		assertEquals(Linkify.ALL, text.getAutoLinkMask());
		// The neutral button of the about dialog leads to the market and closes the activity.
		about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.frame(mGallery);
		assertMarketOpenedAndClosed();

		// The activity finished above, so a new one is started for the "+++" item, which goes to
		// the market directly.
		start();
		mGallery.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem("+++"));
		assertMarketOpenedAndClosed();
	}

	@Test
	public void cameraAndGalleryButtonsOpenTheEditor() throws Exception {
		start();
		mGallery.findViewById(R.id.ButtonCam).performClick();
		Intent camera = shadowOf(mGallery).getNextStartedActivity();
		assertEquals(FunnyWarp.class.getName(), camera.getComponent().getClassName());
		// The extra's key tells the editor which mode to open in; only its presence is checked,
		// not its value.
		assertNotNull(camera.getStringExtra("preview"));

		// The hardware camera key opens the editor in camera mode, as the camera button does.
		mGallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertNotNull(shadowOf(mGallery).getNextStartedActivity().getStringExtra("preview"));

		mGallery.findViewById(R.id.ButtonGall).performClick();
		Intent pick = shadowOf(mGallery).getNextStartedActivity();
		assertEquals(FunnyWarp.class.getName(), pick.getComponent().getClassName());
		assertNotNull(pick.getStringExtra("gallery"));
		// The gallery mode carries only the "gallery" key, so the editor cannot mistake it for
		// camera mode.
		assertNull(pick.getStringExtra("preview"));
	}
}
