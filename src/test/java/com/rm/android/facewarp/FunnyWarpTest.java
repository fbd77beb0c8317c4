/*
 * Runs the FunnyWarp editor in landscape under Robolectric, with the camera and the face detector
 * replaced by the test shadows named in @Config. Each test opens the editor in camera or gallery
 * mode and takes or picks a picture. ShadowLensCamera provides the shot; ShadowFaceDetectorStandIn
 * reports the faces placed by the test. The test then waits for the face search to end, with OK
 * shown or the no-face dialog up. The picture, the anchors and the busy flag are read by
 * reflection from FunnyWarp's fields and compared with the original pixels taken at that point.
 * Statics that outlive an activity in one process are reset before each test, so every test starts
 * as a fresh launch.
 */
package com.rm.android.facewarp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;

/** The editor, run in landscape: Robolectric turns no bitmap by a matrix (ROBOLECTRIC.md). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowLensCamera.class, ShadowFaceDetectorStandIn.class })
public class FunnyWarpTest {

	// The test picture's size; W is also the row length used to index pixel arrays of pictures of
	// this size.
	private static final int W = 320, H = 240;
	/** The two eyes of the test face, in picture coordinates. */
	private static final int[] EYES = { 130, 110, 190, 110 };

	private FunnyWarp mEditor;
	private ShadowSurfaceView.FakeSurfaceHolder mSurface;
	// The pixels right after the face search ended or the no-face dialog was answered, before any
	// warp; warps and restores are checked against them.
	private int[] mOriginal;

	@Before
	public void landscapeAndANewProcess() {
		Context c = RuntimeEnvironment.getApplication();
		// Rotation 90 turns the default display to landscape before any activity is built.
		shadowOf(((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
				.setRotation(Surface.ROTATION_90);
		// the statics that one process keeps for its life
		ReflectionHelpers.setStaticField(FunnyWarp.class, "mMaxPicWidth", 0);
		// Left from an earlier test, these would carry its picture size and buffer into the next
		// one.
		ReflectionHelpers.setStaticField(FunnyWarp.class, "mMaxPicHeight", 0);
		ReflectionHelpers.setStaticField(FunnyWarp.class, "mDstPix", null);
		// Faces placed in the detector stay until removed, so each test starts with none.
		ShadowFaceDetectorStandIn.removeFaces();
	}

	private void open(String mode) {
		// The extra's key is also its value; the editor reads which key is present.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FunnyWarp.class).putExtra(mode, mode);
		mEditor = Robolectric.buildActivity(FunnyWarp.class, in).setup().get();
	}

	private Preview cameraReady() {
		open("preview");
		Preview p = mEditor.findViewById(R.id.preview);
		// The camera is opened when the preview's surface appears, so tests that need the camera
		// go through this.
		mSurface = Host.surfaceAppears(p);
		return p;
	}

	/** Camera mode, a picture in front of the lens, the faces placed (x, y, eye distance), a capture. */
	private void capture(byte[] jpeg, float... faces) throws Exception {
		cameraReady();
		ShadowLensCamera.setPicture(jpeg);
		// Faces come in triples: for (160, 110, 60) the face's centre is at (160, 110) and its
		// eyes lie 60 apart.
		for (int i = 0; i < faces.length; i += 3)
			ShadowFaceDetectorStandIn.placeFace(faces[i], faces[i + 1], faces[i + 2]);
		// The capture runs off the main thread; callers wait for its outcome.
		mEditor.findViewById(R.id.capbtcenter).performClick();
	}

	private void captureFace() throws Exception {
		// The face at (160, 110) with eyes 60 apart matches EYES, whose eyes sit at x 130 and 190
		// on row 110.
		captureFace(Host.jpeg(W, H, EYES), 160, 110, 60);
	}

	private void captureFace(byte[] jpeg, float... faces) throws Exception {
		capture(jpeg, faces);
		awaitFacesFound();
		// Taken only after the search ended, so the copy holds the picture as captured and not a
		// warp.
		mOriginal = pixels();
	}

	/** Until the search has ended with faces: OK shows. */
	private void awaitFacesFound() throws Exception {
		// The left button shows OK only after the search found a face; before that the button may
		// not exist yet.
		Host.await(mEditor, () -> mEditor.findViewById(R.id.mainbtleft) != null && image(R.id.mainbtleft) == R.drawable.btok);
	}

	/** A capture with no face, answered yes or no in the no-face dialog. */
	private void captureNoFace(int answer) throws Exception {
		capture(Host.jpeg(W, H, EYES));
		Host.await(mEditor, this::noFaceDialogShown);
		// BUTTON_POSITIVE is yes, BUTTON_NEGATIVE is no.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		Host.settle(mEditor);
		mOriginal = pixels();
	}

	private boolean noFaceDialogShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog shown during the search is also an AlertDialog, so it is excluded
		// here, and a dismissed dialog does not count.
		return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
	}

	private static int[] pixels() {
		// A copy, so later warps done in place on the static array do not change what a test has
		// kept.
		return ReflectionHelpers.<int[]> getStaticField(FunnyWarp.class, "mDstPix").clone();
	}

	/** The first face's warp anchors, in picture coordinates. */
	private Point[] anchors() {
		return ReflectionHelpers.<Vector<Point[]>> getField(mEditor, "mVpts").get(0);
	}

	private void press(int id) throws Exception {
		mEditor.findViewById(id).performClick();
		// The click starts work off the main thread; the static busy flag going false marks its
		// end.
		Host.await(mEditor, () -> !(Boolean) ReflectionHelpers.getStaticField(FunnyWarp.class, "mBusy"));
		Host.settle(mEditor);
	}

	private int image(int id) {
		// The id of the resource the drawable was made from, which shows which button image is
		// set.
		return shadowOf(((ImageView) mEditor.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private RelativeLayout.LayoutParams marker(int id) {
		return (RelativeLayout.LayoutParams) mEditor.findViewById(id).getLayoutParams();
	}

	/** Half a marker's side: its top left lies this far up and left of the eye it marks. */
	private int halfMarker() {
		// 64 dp in pixels, rounded: with density 1.0 it is 64, with 1.5 it is (int) 96.5 = 96.
		return (int) (64 * mEditor.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Where the picture's top sits on the screen: it is centred, at its size. */
	private int top() {
		// With the view 470 high, this is (470 − 240) / 2 = 115.
		return (mEditor.findViewById(R.id.camerapic).getHeight() - H) / 2;
	}

	/** A finger from (x1, y1) to (x2, y2) in view coordinates, on the given view. */
	private void drag(View v, int x1, int y1, int x2, int y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// A single move straight to the end point, so a move of a marker or of the picture happens
		// in one step.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
		// A layout pass so that the changed margins and the new pixels can be read.
		Host.frame(mEditor);
	}

	private static String dialogText(Dialog d) {
		StringBuilder sb = new StringBuilder();
		// The dialog's message is in its decor view; every TextView's text is gathered, one per
		// line, in depth-first order.
		collectText(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectText(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectText(((ViewGroup) v).getChildAt(i), sb);
	}

	private static int luminance(int c) {
		// The mean of red, green and blue, ignoring alpha: 0xFF808080 gives (128 + 128 + 128) / 3
		// = 128.
		return (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
	}

	private File saved() {
		File[] files = Host.pictures().listFiles();
		// listFiles gives null when the folder does not exist, and then null is returned here as
		// well.
		return files == null || files.length == 0 ? null : files[0];
	}

	@Test
	public void cameraOpensWithTheSurfaceAndIsReleasedWhenItGoes() {
		Preview p = cameraReady();
		assertNotNull(mEditor.findViewById(R.id.capbtcenter));
		// mCamera is a field of Preview, read directly here.
		Camera camera = p.mCamera;
		Camera.Parameters params = camera.getParameters();
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, params.getFlashMode());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
		// 320 x 470 screen: 480 x 705 wanted, and of 320x240, 640x480 and 800x600 the nearest is 640x480
		assertEquals(640, params.getPictureSize().width);
		assertEquals(480, params.getPictureSize().height);
		// The preview must be running as soon as the surface exists.
		assertTrue(shadowOf(camera).isPreviewing());

		for (SurfaceHolder.Callback cb : mSurface.getCallbacks())
			cb.surfaceDestroyed(mSurface);
		assertTrue(shadowOf(camera).isReleased());
		// Release must also drop the reference, so no later call reaches a released camera.
		assertNull(p.mCamera);
	}

	/** BitmapFactory of a device short of memory: once set, the next full decode of a shot runs out. */
	@Implements(BitmapFactory.class)
	public static class ShadowShortOfMemory extends ShadowBitmapFactory {
		/**
		 * Cleared when it fires, so only the next full decode fails and a retake succeeds.
		 */
		static boolean sOut;

		@Implementation
		protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
			// A bounds-only decode reads no pixels and passes, so the picture's size is still
			// known before the full decode fails.
			if (sOut && !opts.inJustDecodeBounds) {
				sOut = false;
				throw new OutOfMemoryError();
			}
			return ShadowBitmapFactory.decodeByteArray(data, offset, length, opts);
		}
	}

	@Test
	@Config(shadows = ShadowShortOfMemory.class)
	public void captureKeepsTheOriginalAndOpensTheEditingScreen() throws Exception {
		// Set before the capture, so the first shot's full decode runs out of memory.
		ShadowShortOfMemory.sOut = true;
		capture(Host.jpeg(W, H, EYES)); // the shot is too large for memory: another can be taken
		// The second press works only if the failed first one left the camera ready for another
		// shot.
		mEditor.findViewById(R.id.capbtcenter).performClick();
		Host.await(mEditor, () -> mEditor.findViewById(R.id.camerapic) != null);
		// The progress dialog shown after the shot names the picture's size as "W x H".
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("320 x 240"));
		Host.await(mEditor, this::noFaceDialogShown);

		byte[] kept = Files.readAllBytes(new File(mEditor.getFilesDir(), "imgtaken").toPath());
		// The kept file holds four bytes for each pixel of the chosen 640 x 480 size: 640 × 480 ×
		// 4 = 1228800.
		assertEquals(640 * 480 * 4, kept.length);
		// ByteBuffer reads big-endian, so each getInt gives one pixel as stored.
		ByteBuffer ints = ByteBuffer.wrap(kept);
		// The offset of pixel (130, 110) with rows W wide is 4 × (110 × 320 + 130) = 141320; it is
		// the left eye, which is dark.
		assertTrue(luminance(ints.getInt(4 * (110 * W + 130))) < 60);
		// Pixel (10, 10) is background, which is light.
		assertTrue(luminance(ints.getInt(4 * (10 * W + 10))) > 150);
	}

	@Test
	public void cameraKeyCapturesAndALargerPictureIsDownSampled() throws Exception {
		cameraReady();
		ShadowLensCamera.setPicture(Host.jpeg(1280, 960));
		mEditor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		Host.await(mEditor, () -> mEditor.findViewById(R.id.camerapic) != null);
		// 1280 x 960 is halved on each side to 640 x 480, the chosen picture size.
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("640 x 480"));
		Host.await(mEditor, this::noFaceDialogShown);
	}

	@Test
	public void pickReadsThePictureThroughTheMediaStore() throws Exception {
		// Registers MediaStoreStandIn under the "media" authority, so MediaStore URIs reach it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		File jpeg = Host.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg"), Host.jpeg(W, H, EYES));
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, jpeg.getPath());
		// The row's DATA column gives the file's path; the returned URI is what the picker hands
		// back.
		Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		ShadowFaceDetectorStandIn.placeFace(160, 110, 60);

		open("gallery");
		// The picker is started off the main thread, so the test waits for the request.
		Host.await(mEditor, () -> shadowOf(mEditor).peekNextStartedActivityForResult() != null);
		Intent request = shadowOf(mEditor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// Answers the request as a picker app would, with the row's URI as data.
		shadowOf(mEditor).receiveResult(request, FunnyWarp.RESULT_OK, new Intent().setData(picked));
		Host.await(mEditor, () -> mEditor.findViewById(R.id.camerapic) != null);
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("320 x 240"));
		awaitFacesFound();
		assertTrue(Host.shown(mEditor, R.id.imagevieweye1));

		open("gallery");
		Host.await(mEditor, () -> shadowOf(mEditor).peekNextStartedActivityForResult() != null);
		request = shadowOf(mEditor).getNextStartedActivityForResult().intent;
		// A cancelled pick leaves nothing to edit, so the editor finishes.
		shadowOf(mEditor).receiveResult(request, FunnyWarp.RESULT_CANCELED, null);
		assertTrue(mEditor.isFinishing());
	}

	@Test
	public void aFaceGetsTheEyeMarkersOnItsEyes() throws Exception {
		captureFace();
		int half = halfMarker();
		for (int e = 0; e < 2; e++) {
			RelativeLayout.LayoutParams lp = marker(e == 0 ? R.id.imagevieweye1 : R.id.imagevieweye2);
			// A marker's top left plus half its side is the eye it marks; 14 pixels of slack
			// across and 10 down allow for the detector's placing.
			assertTrue(Math.abs(lp.leftMargin + half - EYES[2 * e]) <= 14);
			// The picture is centred vertically, so its y coordinates are shifted down by top() on
			// screen.
			assertTrue(Math.abs(lp.topMargin + half - (EYES[2 * e + 1] + top())) <= 10);
		}
		assertTrue(Host.shown(mEditor, R.id.imagevieweye2));
		assertTrue(Host.shown(mEditor, R.id.mainbtleft));
		assertEquals(R.drawable.btok, image(R.id.mainbtleft));
		assertFalse(Host.shown(mEditor, R.id.mainbtswap));

		mEditor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mEditor.isFinishing());
		// Leaving the editor frees the static source buffer.
		assertNull(ReflectionHelpers.getStaticField(FunnyWarp.class, "mBufSrcImg"));
	}

	@Test
	public void twoFacesSwapTheMarkers() throws Exception {
		// Four eye points draw two faces, at (90, 70) and (230, 170), each with eyes 40 apart, and
		// the detector reports both.
		capture(Host.jpeg(W, H, 70, 70, 110, 70, 210, 170, 250, 170), 90, 70, 40, 230, 170, 40);
		awaitFacesFound();
		assertTrue(Host.shown(mEditor, R.id.mainbtswap));
		int half = halfMarker();
		// The markers start on the first face, whose left eye is at x 70.
		assertTrue(Math.abs(marker(R.id.imagevieweye1).leftMargin + half - 70) <= 14);

		mEditor.findViewById(R.id.mainbtswap).performClick();
		Host.frame(mEditor);
		// After one swap, the markers are on the second face: left eye at x 210, right eye on row
		// 170.
		assertTrue(Math.abs(marker(R.id.imagevieweye1).leftMargin + half - 210) <= 14);
		assertTrue(Math.abs(marker(R.id.imagevieweye2).topMargin + half - (170 + top())) <= 10);

		mEditor.findViewById(R.id.mainbtswap).performClick();
		Host.frame(mEditor);
		// A second swap goes back to the first face.
		assertTrue(Math.abs(marker(R.id.imagevieweye1).leftMargin + half - 70) <= 14);
	}

	@Test
	public void aFaceWhoseEyesAreNotFoundCountsAsNone() throws Exception {
		// No eyes are drawn, so although the detector reports a face, the no-face dialog must
		// come.
		capture(Host.jpeg(W, H), 160, 110, 60);
		Host.await(mEditor, this::noFaceDialogShown);
		assertFalse(Host.shown(mEditor, R.id.imagevieweye1));
	}

	@Test
	public void noFaceYesPutsTwoMarkersInTheMiddle() throws Exception {
		captureNoFace(DialogInterface.BUTTON_POSITIVE);
		// The dialog's title is the face-not-found string.
		assertEquals(mEditor.getString(R.string.face_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		View cam = mEditor.findViewById(R.id.camerapic);
		int half = halfMarker();
		// The two markers sit side by side at the middle: in a view 320 wide with half = 64, they
		// sit at left 96 and 160.
		assertEquals(cam.getWidth() / 2 - half, marker(R.id.imagevieweye1).leftMargin);
		assertEquals(cam.getWidth() / 2, marker(R.id.imagevieweye2).leftMargin);
		assertTrue(Host.shown(mEditor, R.id.imagevieweye1) && Host.shown(mEditor, R.id.imagevieweye2));
		assertEquals(R.drawable.btok, image(R.id.mainbtleft));
	}

	@Test
	public void draggedMarkerMovesAndOkWarpsTheFace() throws Exception {
		// the picture taken at the chosen 640 x 480, drawn at half size in the 320-wide view
		captureFace(Host.jpeg(640, 480, 260, 220, 380, 220), 320, 220, 120);
		RelativeLayout.LayoutParams lp = marker(R.id.imagevieweye1);
		int left = lp.leftMargin, top = lp.topMargin;
		View root = (View) mEditor.findViewById(R.id.camerapic).getParent();
		// The drag starts inside the marker, 10 right and 60 down of its top left, and moves it 10
		// right and 6 down.
		drag(root, left + 10, top + 60, left + 20, top + 66);
		// The marker follows the finger by the same 10 and 6 in view pixels.
		assertEquals(left + 10, marker(R.id.imagevieweye1).leftMargin);
		assertEquals(top + 6, marker(R.id.imagevieweye1).topMargin);

		press(R.id.mainbtleft);
		Point[] pts = anchors();
		// the dragged eye 10 and 6 view pixels further, 20 and 12 in the picture
		assertTrue(Math.abs(pts[1].x - 280) <= 28 && Math.abs(pts[1].y - 232) <= 20);
		// The other eye was not dragged and stays at (380, 220).
		assertTrue(Math.abs(pts[2].x - 380) <= 28 && Math.abs(pts[2].y - 220) <= 20);
		int[] warped = pixels();
		int changed = 0;
		// The window 160..479 by 120..359 of the 640-wide picture covers the face.
		for (int y = 120; y < 360; y++)
			for (int x = 160; x < 480; x++)
				if (warped[y * 640 + x] != mOriginal[y * 640 + x])
					changed++;
		assertTrue(changed > 400);
		// Pixel (5, 5) is far from the face and must stay as it was.
		assertEquals(mOriginal[5 * 640 + 5], warped[5 * 640 + 5]);
		// After OK, the left button shows the warp image.
		assertEquals(R.drawable.btwarp, image(R.id.mainbtleft));
	}

	@Test
	public void warpButtonCyclesElevenTemplatesFromTheOriginalAndMoreTogglesAnchors() throws Exception {
		captureFace();
		press(R.id.mainbtleft); // OK: template 3
		Point[] pts = anchors();
		// pts[3] lies a fifth of the eyes' distance, lengthened by half under 50, past the left eye
		int d = (int) Math.hypot(pts[2].x - pts[1].x, pts[2].y - pts[1].y);
		// For eyes 40 apart: 40 + 20 = 60, and 60 / 5 = 12; for eyes 60 apart, 60 / 5 = 12 as
		// well.
		d = d < 50 ? d + d / 2 : d;
		assertEquals(d / 5, Math.hypot(pts[3].x - pts[1].x, pts[3].y - pts[1].y), 1.5);
		int[] first = pixels();
		press(R.id.mainbtleft); // template 4
		int[] second = pixels();
		// Each press applies the next template, so two presses in a row give different pixels.
		assertFalse(java.util.Arrays.equals(first, second));
		for (int i = 0; i < 11; i++)
			press(R.id.mainbtleft);
		// Eleven more presses go through all eleven templates and back to 4; equal pixels show
		// that each template starts from the original and not from the last warp.
		assertArrayEquals("template 4 again, from the original", second, pixels());

		// More changes the anchors, so the same template gives other pixels, and the button's
		// image becomes less.
		press(R.id.mainmore);
		assertFalse(java.util.Arrays.equals(second, pixels()));
		assertEquals(R.drawable.btn_less, image(R.id.mainmore));
		press(R.id.mainmore);
		// A second More press brings back the earlier anchors, and so exactly the earlier pixels.
		assertArrayEquals(second, pixels());
		assertEquals(R.drawable.btn_more, image(R.id.mainmore));
	}

	@Test
	public void handDragWarpsWhatIsShownAndSaved() throws Exception {
		captureNoFace(DialogInterface.BUTTON_NEGATIVE);
		View cam = mEditor.findViewById(R.id.camerapic);
		// Picture point (130, 110), the left eye, is dragged to (160, 150); view y adds the top
		// offset.
		drag(cam, 130, 110 + top(), 160, 150 + top());
		int[] warped = pixels();
		// The target pixel now shows what lay at the start of the drag: the dark eye.
		assertEquals(mOriginal[110 * W + 130], warped[150 * W + 160]);
		// The target was light before, so the equality above is a real change.
		assertTrue(luminance(mOriginal[150 * W + 160]) > 150);
		// Point (300, 10) lies about 198 pixels from the target, and the drag is 50 long, so the
		// point keeps its colour.
		assertEquals(mOriginal[10 * W + 300], warped[10 * W + 300]);

		// The D-pad centre key saves the picture, as the save button does.
		mEditor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		Host.await(mEditor, () -> saved() != null && ShadowToast.getTextOfLatestToast() != null);
		Bitmap b = BitmapFactory.decodeFile(saved().getPath());
		// The saved JPEG keeps the warp: the dragged eye is dark at (160, 150).
		assertTrue(luminance(b.getPixel(160, 150)) < 80);
	}

	@Test
	public void restoreBringsBackTheOriginal() throws Exception {
		captureNoFace(DialogInterface.BUTTON_NEGATIVE);
		drag(mEditor.findViewById(R.id.camerapic), 130, 110 + top(), 160, 150 + top());
		assertFalse(java.util.Arrays.equals(mOriginal, pixels()));
		// Restore puts back the original pixels exactly.
		press(R.id.mainbtrestore);
		assertArrayEquals(mOriginal, pixels());
	}

	@Test
	public void saveWritesTheGalleryFolderOrSaysItCannot() throws Exception {
		captureNoFace(DialogInterface.BUTTON_NEGATIVE);
		// a file where the folder should be
		Host.pictures().getParentFile().mkdirs();
		// An empty file with the folder's name, so the folder cannot be created.
		new FileOutputStream(Host.pictures()).close();
		mEditor.findViewById(R.id.mainbtcenter).performClick();
		Host.await(mEditor, () -> ShadowToast.getTextOfLatestToast() != null);
		// The failure toast ends with the path, which starts with "/".
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("The picture could not be saved: /"));

		Host.pictures().delete();
		mEditor.findViewById(R.id.mainbtcenter).performClick();
		// The success toast must be the image-saved string, and the file must exist.
		Host.await(mEditor, () -> saved() != null
				&& mEditor.getString(R.string.image_saved).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The saved file is named Funny_Warp_ followed by digits and ".jpg".
		assertTrue(saved().getName().matches("Funny_Warp_\\d+\\.jpg"));
		Bitmap b = BitmapFactory.decodeFile(saved().getPath());
		// The picture is saved at its own size, 320 x 240, and not at the screen's size.
		assertEquals(W, b.getWidth());
		assertEquals(H, b.getHeight());

		// A new gallery activity must now find the saved picture and show its strip.
		FWGallery gallery = Robolectric.buildActivity(FWGallery.class, Host.launcherIntent()).setup().get();
		Host.await(gallery, () -> Host.shown(gallery, R.id.gallery));
	}

	@Test
	public void noFaceNoShowsHandTipsAndCloseLeaves() throws Exception {
		captureNoFace(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Host.shown(mEditor, R.id.imageviewtips));
		// After no to the dialog, the tips show only the hand gesture.
		assertEquals(R.drawable.tips_hand_only, image(R.id.imageviewtips));
		// With no face, the left button shows close and not OK.
		assertEquals(R.drawable.btn_close, image(R.id.mainbtleft));
		mEditor.findViewById(R.id.mainbtleft).performClick();
		assertTrue(mEditor.isFinishing());
		// Closing frees the static source buffer too.
		assertNull(ReflectionHelpers.getStaticField(FunnyWarp.class, "mBufSrcImg"));
	}
}
