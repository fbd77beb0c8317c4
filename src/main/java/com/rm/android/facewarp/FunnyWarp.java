/*
 * Takes a camera photo or a gallery image, finds faces and eyes in it and distorts them with
 * preset or finger-drawn warps. Either source is decoded within the setMaxPicSize limit, its
 * full-colour pixels go to the private file imgtaken, and an RGB_565 working bitmap reaches
 * initSourceImage, which starts run() on a worker thread. run() detects faces and findEyes locates
 * eyes; once the user confirms the eye markers, matchFacesPoints builds control points for
 * nextWarp. Static fields such as mBufSrcImg, mDstPix and mRatio are shared with
 * CameraImageView.onDraw, and restoreOriginalImage reloads imgtaken before each preset.
 */
package com.rm.android.facewarp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FunnyWarp extends Activity implements PictureCallback, Runnable, View.OnTouchListener,
		AnimationListener, DialogInterface.OnClickListener {

	public static final boolean DEBUG = false;
	/**
	 * Upper bound on faces asked of FaceDetector and the length of the per-face arrays below;
	 * slots past the detected count stay null or zero.
	 */
	private static final int NUM_FACES = 10;
	/**
	 * Appended to the external storage directory by savePicture, which creates the folder when it
	 * is missing.
	 */
	static final String PICTURES_PATH_DIR = "/Pictures/FunnyWarp";
	/**
	 * Request code for the gallery pick, checked in onActivityResult.
	 */
	static final int IMAGE_PICK = 1;
	private final boolean SHOW_DETECT = false;
	/**
	 * Offset at which onDraw places the picture inside the scaled canvas; onTouch and
	 * matchFacesPoints subtract it to turn view positions into image positions.
	 */
	private static int mDeltaDrX;
	private static int mDeltaDrY;
	/**
	 * Current stroke in image pixels: set on press, updated on move, passed to warp on release and
	 * then reset to zero.
	 */
	private static int mLineX1;
	private static int mLineY1;
	private static int mLineX2;
	private static int mLineY2;
	/**
	 * Set while a warp writes into mDstPix; onDraw skips drawing, and warp and nextWarp start no
	 * second warp while it is set.
	 */
	private static boolean mBusy;
	private static Uri mTmpUri;
	private FaceDetector mFaceDetector;
	/**
	 * mFaces, mEyesMidPts and mEyesDistance are indexed by detector slot; initSourceImage replaces
	 * them before each detection.
	 */
	private FaceDetector.Face[] mFaces = new FaceDetector.Face[NUM_FACES];
	private PointF[] mEyesMidPts = new PointF[NUM_FACES];
	private float[] mEyesDistance = new float[NUM_FACES];
	/**
	 * Indexed by found-face count rather than detector slot: for each face, the left and top
	 * margins of the two eye markers in view pixels, as leftX, leftY, rightX, rightY.
	 */
	private int[][] mEyesPosScreen = new int[NUM_FACES][4];
	/**
	 * Eye mid-point in image pixels for each face whose eyes were found, indexed like
	 * mEyesPosScreen.
	 */
	private int[][] mEyesCenter = new int[NUM_FACES][2];
	/**
	 * Current preset, 0 to 10; nextWarp(true) advances it before use, so the first preset applied
	 * from the default 2 is 3.
	 */
	private int mWarpTemplateID = 2;
	private Warper mWarper = new Warper();
	/**
	 * Size of the working bitmap; initSourceImage replaces these defaults, and onDraw, the later
	 * getPixels and setPixels calls and the Warper calls use the width as the row stride of
	 * mDstPix.
	 */
	private static int mSrcWidth = 1024;
	private static int mSrcHeight = 768;
	/**
	 * Shared ARGB pixel buffer that is drawn and warped; allocated once with mMaxPicWidth *
	 * mMaxPicHeight entries, so a decoded image must have at most that many pixels.
	 */
	private static int mDstPix[];
	/**
	 * Screen pixels per image pixel, written by onDraw; touch positions are divided by it and
	 * marker positions multiplied by it.
	 */
	private static float mRatio = 0.0f;
	private static float mRatiox = 1.0f;
	private static float mRatioy = 1.0f;
	/**
	 * inSampleSize for camera pictures; -1 means decode at full size.
	 */
	private int mInSampleSize = -1;
	private int mLoadedImageWidth = 0;
	private int mLoadedImageHeight = 0;
	final Bitmap.Config CONF_IMG = Bitmap.Config.ARGB_8888;
	/**
	 * Target picture size chosen by setMaxPicSize; both zero means not chosen yet.
	 */
	private static int mMaxPicWidth = 0;
	private static int mMaxPicHeight = 0;
	private ImageButton mLeftButton, mCenterButton;
	private ImageButton mWarpMore, mSwapButton, mRestoreButton;
	private ImageView mIViewTips;
	private ImageView mEye1, mEye2;
	private CameraImageView mCameraView;
	/**
	 * Set on the UI thread once the main layout is in place; run() waits on it so the eye markers
	 * and progress dialog exist before detection.
	 */
	private boolean mInitLayoutDone;
	private ProgressDialog mProgressDialog;
	private Animation mAnim, mAnimFade;
	private Handler mHandler;
	private Preview mPreview;
	private Toast mToast;
	/**
	 * True while the capture layout is shown; switches the centre button and camera key between
	 * taking and saving a picture.
	 */
	private boolean mPreviewMode;
	/**
	 * Capture lock: set when a picture is requested and cleared when detection ends, a dialog
	 * button is chosen, or the capture fails.
	 */
	private boolean mOccuped;
	/**
	 * Set in run() once a face mid-point has been read; findEyes does nothing while it is false.
	 */
	private boolean mShowFacesResult;
	private String mLoadedImagePath;
	/**
	 * Selects the wider control point set, mVptsMore, for nextWarp.
	 */
	private boolean mMoreWarp = false;
	/**
	 * Decides whether loadImage reads the EXIF orientation.
	 */
	private static boolean mExifInterfaceAvailable;
	/**
	 * Working bitmap, static so CameraImageView.onDraw can read its size; the Warper calls and
	 * savePicture also use it.
	 */
	private static Bitmap mBufSrcImg;
	/**
	 * One array of twelve control points per face in image pixels, built by matchFacesPoints;
	 * mVptsMore holds a set with larger offsets.
	 */
	private Vector<Point[]> mVpts;
	private Vector<Point[]> mVptsMore;
	/**
	 * Which eye marker a drag moves: 1 for the first, 2 for the second; set by the markers' own
	 * touch listeners.
	 */
	private int mEyeID = 1;
	/**
	 * Marker margins and finger position captured on press, so a move can set the margin to start
	 * plus finger offset.
	 */
	private float mEyeViewX, mEyeViewY, mEyeXd, mEyeYd;
	/**
	 * Number of faces with eyes; also the next free index into mEyesPosScreen and mEyesCenter.
	 */
	private int mFacesFound = 0;
	/**
	 * While true, touches on the picture move eye markers instead of drawing warps.
	 */
	private boolean mAdjustFaces;
	/**
	 * Face whose eye markers are shown and edited; cycled by swapFaceAdjustMode.
	 */
	private int mCurFaceAdjust = 0;
	/**
	 * Eye coordinates: checkNoise writes them relative to a face square, matchFacesPoints
	 * overwrites them in image pixels.
	 */
	private int mLeyeXpos, mLeyeYpos, mReyeXpos, mReyeYpos;
	/**
	 * Result of the last checkNoise: true when all four eye coordinates are above zero.
	 */
	private boolean mEyesFound;
	private Thread mThread;
	private int mCurOrientation;

	static {
		// Any Throwable from the check, including a class-loading error, clears the flag, and
		// loadImage then treats every image as unrotated.
		try {
			// Check for proper EXIF API
			ImageOrientationWrapper.checkAvailable();
			mExifInterfaceAvailable = true;
		} catch (Throwable exception) {
			mExifInterfaceAvailable = false;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// A failure to set the window format is ignored and the default format kept.
			getWindow().setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e2) {
		}

		// Must come before any setContentView, which setPreviewLayout or initSourceImage call
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Before FROYO the activity is held in landscape.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mHandler = new Handler();
		mVpts = new Vector<Point[]>();
		mVptsMore = new Vector<Point[]>();

		Intent intent = getIntent();
		// Preview mode is the default; a "gallery" extra below turns it off.
		mPreviewMode = true;

		if (intent != null && intent.getExtras().getString("preview") != null) {
			mPreviewMode = true;
			setPreviewLayout();
		}

		if (intent != null && intent.getExtras().getString("gallery") != null) {
			mPreviewMode = false;
			// Passing null makes setMaxPicSize open the camera itself to read its picture sizes;
			// the screen size is the starting point for the match.
			setMaxPicSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, null);
			pickImageFromGallery();
		}

		// One toast is created here and reused with setText for every message.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	/**
	 * Also run from onConfigurationChanged, so Preview gets the new display rotation.
	 */
	private void setPreviewLayout() {
		setContentView(R.layout.capture);
		Preview.setRotation(getWindowManager().getDefaultDisplay().getOrientation());
		mPreview = (Preview) findViewById(R.id.preview);
		initPreviewButton();
	}

	private void pickImageFromGallery() {
		// Clears the loaded size and launches the system picker for any image type; the pick
		// returns through onActivityResult with IMAGE_PICK.
		Thread t = new Thread() {
			@Override
			public void run() {

				mLoadedImageWidth = 0;
				mLoadedImageHeight = 0;

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_PICK);
			}
		};
		t.start();
	}

	/**
	 * Wires the capture button; the fade is cosmetic and centerMenu takes the picture.
	 */
	private void initPreviewButton() {
		final ImageButton centerB = (ImageButton) findViewById(R.id.capbtcenter);
		centerB.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button);
				centerB.startAnimation(a);

				centerMenu();
			}
		});
	}

	/**
	 * In preview mode the capture layout is rebuilt so Preview picks up the new rotation; once a
	 * picture has loaded, nothing is rebuilt and the warped image stays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mPreviewMode) {
			setPreviewLayout();
		}
	}

	public static int getMaxPicSizeWidth() {
		return mMaxPicWidth;
	}

	public static int getMaxPicSizeHeight() {
		return mMaxPicHeight;
	}

	/**
	 * Chooses the camera picture size later used as the decode limit and the size of mDstPix,
	 * searching only while no size is stored; a failure leaves both at zero so a later call tries
	 * again. For a large screen an exactly matching camera size wins, otherwise the size whose
	 * diagonal is closest to the target diagonal. Example: screen 800x480 gives target 1200x720,
	 * diagonal about 1399; 1024x768 (diagonal 1280) beats 1280x960 (diagonal 1600).
	 */
	public static void setMaxPicSize(int resx, int resy, Camera camera) {
		if (mMaxPicWidth == 0 && mMaxPicHeight == 0) {
			try {
				boolean ishires = false;
				if (resx > 1000 || resy > 1000) {
					ishires = true;
				}

				// Target is 1.5 times the screen size in each direction.
				int picW = resx + resx / 2;
				int picH = resy + resy / 2;

				if (camera == null) {
					camera = Camera.open();
				}
				Camera.Parameters parameters = camera.getParameters();
				List<Camera.Size> supportedSizes = Reflect.getSupportedPictureSizes(parameters);
				Iterator<Camera.Size> it = supportedSizes.listIterator();

				double perfectMatch = Math.sqrt(picW * picW + picH * picH);
				// Starts huge so the first size always becomes the current best.
				double maxMatch = 999999999999d;

				while (it.hasNext()) {
					Camera.Size size = it.next();
					// On a screen with a side over 1000, a size equal to the screen in either
					// orientation ends the search at once.
					if (ishires && (resx == size.width && resy == size.height || resx == size.height
							&& resy == size.width)) {
						picW = size.width;
						picH = size.height;
						break;
					}
					double curMatch = Math.sqrt(size.width * size.width + size.height * size.height);
					if (Math.abs(curMatch - perfectMatch) < maxMatch) {
						picW = size.width;
						picH = size.height;
						maxMatch = Math.abs(curMatch - perfectMatch);
					}
				}

				mMaxPicWidth = picW;
				mMaxPicHeight = picH;

			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only when the activity is finishing is the temporary media entry deleted; a failed
		// delete is ignored and the reference cleared anyway.
		if (isFinishing() && mTmpUri != null) {
			try {
				getContentResolver().delete(mTmpUri, null, null);
			} catch (Exception e2) {
			}
			mTmpUri = null;
		}
	}

	/**
	 * Sets the bottom buttons for three states: adjusting eye markers, warping after faces are
	 * set, or no face found. Posted to the handler because run() calls it from its worker thread;
	 * does nothing in preview mode.
	 */
	private void updateMenus(final boolean eyesFound) {
		if (mPreviewMode)
			return;

		mHandler.post(new Runnable() {
			public void run() {
				if (eyesFound) {
					// Counts detected face mid-points, stopping at two, to decide whether the swap
					// button is shown.
					int fi = 0;
					for (int i = 0; i < mEyesMidPts.length; i++) {
						if (mEyesMidPts[i] != null)
							fi++;
						if (fi >= 2)
							break;
					}

					if (mAdjustFaces) {
						// buttons for face adjustment mode

						mSwapButton.setVisibility(fi >= 2 ? View.VISIBLE : View.INVISIBLE);
						mLeftButton.setImageResource(R.drawable.btok);
						mLeftButton.setVisibility(View.VISIBLE);
						mCenterButton.setVisibility(View.INVISIBLE);
						mRestoreButton.setVisibility(View.INVISIBLE);

					} else {
						// buttons for manual warp mode

						mSwapButton.setVisibility(View.INVISIBLE);
						mLeftButton.setImageResource(R.drawable.btwarp);
						mLeftButton.setVisibility(View.VISIBLE);
						mEye1.setVisibility(View.INVISIBLE);
						mEye2.setVisibility(View.INVISIBLE);
						mRestoreButton.setVisibility(View.VISIBLE);
						mCenterButton.setImageResource(R.drawable.btn_save);
						mCenterButton.setVisibility(View.VISIBLE);
					}

				} else {
					// buttons for no face recognized mode
					mLeftButton.setImageResource(R.drawable.btn_close);
					mLeftButton.setVisibility(View.VISIBLE);
					mWarpMore.setVisibility(View.INVISIBLE);
					mCenterButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_save));
				}
			}
		});
	}

	/**
	 * Back always leaves the activity, dropping the working bitmap.
	 */
	private synchronized void backMenu() {
		cleanAndExit();
	}

	// take photo in preview mode, otherwise save the warped picture
	private synchronized void centerMenu() {
		if (mPreviewMode) {
			// mOccuped blocks a second capture until the first picture is processed; it is
			// released at once if Preview.takePicture reports false.
			if (!mOccuped) {
				mOccuped = true;
				if (!mPreview.takePicture(this, this))
					mOccuped = false;
			}

		} else {
			savePicture();
		}
	}

	/**
	 * Consumes back, camera and centre-pad keys so the default handling does not also run; the
	 * camera key only counts on key-down in preview mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (mPreviewMode && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CAMERA) {
			centerMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			backMenu();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			centerMenu();
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Writes mBufSrcImg as a JPEG at quality 95 on a new thread, named with the current seconds
	 * since the epoch, e.g. Funny_Warp_<seconds>.jpg, then reports the result through the shared
	 * toast on the UI thread.
	 */
	private synchronized void savePicture() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// If the folder still does not exist, opening the file below throws and the
					// error toast shows.
					File clipartdir = new File(Environment.getExternalStorageDirectory().toString()
							+ PICTURES_PATH_DIR);
					if (!clipartdir.exists())
						clipartdir.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					long sec = System.currentTimeMillis() / 1000;
					String path = Environment.getExternalStorageDirectory().toString() + PICTURES_PATH_DIR + "/"
							+ "Funny_Warp_" + sec + ".jpg";
					OutputStream out = new FileOutputStream(path);
					mBufSrcImg.compress(Bitmap.CompressFormat.JPEG, 95, out);
					out.close();
					mHandler.post(new Runnable() {
						public void run() {
							mToast.setText(R.string.image_saved);
							mToast.show();
						}
					});

					// The media scanner is told of the new file, so that it shows up.
					MediaScannerConnection.scanFile(FunnyWarp.this, new String[] { path }, null, null);
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							// The exception message, when present, is appended to the error text.
							mToast.setText(getString(R.string.image_save_error)
									+ (e.getMessage() == null ? "" : e.getMessage()));
							mToast.show();
						}
					});
				}
			}
		};
		t.start();
	}

	private void restorOriPic() {
		restoreOriginalImage();
		if (mCameraView != null)
			mCameraView.invalidate();
	}

	/**
	 * Recycling the shared bitmap and nulling it makes any later onDraw skip drawing.
	 */
	private void cleanAndExit() {
		if (mBufSrcImg != null)
			mBufSrcImg.recycle();
		mBufSrcImg = null;
		mCameraView = null;
		finish();
	}

	/**
	 * Gallery result: the first column of the picked row is the value loadImage appends to the
	 * media URI. The image is first loaded as ARGB_8888 so its full-colour pixels can be copied
	 * into mDstPix and saved to imgtaken on a side thread, then reloaded as the RGB_565 working
	 * bitmap before initSourceImage. A cancelled pick closes the activity; any exception goes
	 * through backMenu.
	 */
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent i) {
		super.onActivityResult(request_code, result_code, i);

		if (request_code == IMAGE_PICK) {
			if (result_code == RESULT_OK) {
				try {
					Uri _uri = i.getData();
					if (_uri != null) {
						// User had picked an image.
						Cursor cursor = getContentResolver().query(_uri, null, null, null, null);
						if (cursor != null && cursor.getCount() != 0) {
							cursor.moveToFirst();

							mLoadedImagePath = cursor.getString(0);
							cursor.close();

							// Both a successful load and a non-null bitmap are required before the
							// pixel work starts.
							if (loadImage(mLoadedImagePath, CONF_IMG) && mBufSrcImg != null) {
								Thread t = new Thread() {
									@Override
									public void run() {

										// Allocated once; later images reuse the buffer.
										if (mDstPix == null)
											mDstPix = new int[mMaxPicWidth * mMaxPicHeight];
										mBufSrcImg.getPixels(mDstPix, 0, mBufSrcImg.getWidth(), 0, 0,
												mBufSrcImg.getWidth(), mBufSrcImg.getHeight());
										Thread t = new Thread() {
											@Override
											public void run() {
												saveTempPic(mDstPix);
											}
										};
										t.start();

										// Replaces the ARGB_8888 bitmap with an RGB_565 decode of
										// the same file, the only format FaceDetector accepts.
										loadImage(mLoadedImagePath, Bitmap.Config.RGB_565);
										// The original is kept before initSourceImage overwrites mDstPix.
										try {
											t.join();
										} catch (InterruptedException e) {
										}
										initSourceImage();
									}
								};
								t.start();
							}
						}
					}
				} catch (final Exception e) {
					backMenu();
				}
			} else {
				cleanAndExit();
			}
		}
	}

	/**
	 * Stores pixels as raw bytes, four per int in the ByteBuffer's default big-endian order, in
	 * the private file imgtaken, replacing earlier content. Example: 1024x768 pixels give
	 * 3,145,728 bytes. Errors are only printed.
	 */
	private void saveTempPic(int data[]) {
		FileOutputStream fos = null;
		try {
			fos = openFileOutput("imgtaken", Context.MODE_PRIVATE);
			ByteBuffer byteBuff = ByteBuffer.allocate(data.length * 4);
			IntBuffer intBuff = byteBuff.asIntBuffer();
			intBuff.put(data);
			// Flipping the int view does not move the byte buffer, whose position stays 0 and
			// limit at capacity, so the write sees all data.length * 4 bytes.
			intBuff.flip();
			FileChannel fc = fos.getChannel();
			fc.write(byteBuff);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Example: 10 bytes give 3 ints, the third holding two real bytes followed by two zeros.
	 * IntBuffer.get fills all of result, so the bytes must cover at least result.length ints or
	 * BufferUnderflowException is thrown.
	 */
	public void toIntArray(byte[] barr, int[] result) {
		// If the number of bytes doesn't fit exactly into ints, then we need to have an extra int to keep the
		// remaining bytes, if any.
		int size = (barr.length / 4) + ((barr.length % 4 == 0) ? 0 : 1);
		ByteBuffer bb = ByteBuffer.allocate(size * 4);

		bb.put(barr);

		// the ints were written in big-endian order
		bb.order(ByteOrder.BIG_ENDIAN);

		// Rewind is needed because put left the position at the end, and the int view starts at
		// the current position.
		bb.rewind();
		IntBuffer ib = bb.asIntBuffer();
		ib.get(result);
	}

	/**
	 * Reloads the saved full-colour pixels into mDstPix and writes them back into the working
	 * bitmap, undoing every warp. Any error, such as a missing file or too few bytes, is printed
	 * and ignored.
	 */
	private void restoreOriginalImage() {
		try {
			FileInputStream fis = openFileInput("imgtaken");
			File f = new File(getFilesDir().getAbsolutePath() + "/imgtaken");
			int length = (int) f.length();

			DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
			byte[] dst = new byte[length];
			dis.readFully(dst);
			dis.close();

			toIntArray(dst, mDstPix);

			dst = null;
			// setPixels needs a mutable bitmap, which initSourceImage ensures, and uses the
			// working size as stride.
			mBufSrcImg.setPixels(mDstPix, 0, mSrcWidth, 0, 0, mSrcWidth, mSrcHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Camera callback: reads the JPEG bounds, picks a power-of-two sample factor when the picture
	 * exceeds the target area, and decodes ARGB_8888. A worker thread then turns it by 90 degrees
	 * when Preview reports rotation 0, saves its pixels to imgtaken on a side thread, decodes
	 * again as RGB_565 with the same rotation, and hands over to initSourceImage after the save
	 * has joined.
	 */
	public void onPictureTaken(final byte[] data, Camera camera) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// A bounds-only decode returns null, so mBufSrcImg is null afterwards and only
			// opts.outWidth and outHeight are filled.
			mBufSrcImg = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int w = opts.outWidth;
			int h = opts.outHeight;

			// Only pictures with more pixels than the target area get a sample factor; otherwise
			// mInSampleSize keeps its earlier value, -1 at first.
			if (w * h > mMaxPicWidth * mMaxPicHeight)
				mInSampleSize = getDownSampleFactor(mMaxPicWidth, mMaxPicHeight, w, h);

			BitmapFactory.Options bfo = new BitmapFactory.Options();
			if (mInSampleSize != -1)
				bfo.inSampleSize = mInSampleSize;
			if (mBufSrcImg != null)
				mBufSrcImg.recycle();

			mBufSrcImg = null;

			bfo.inPreferredConfig = CONF_IMG;

			mBufSrcImg = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);

			if (mDstPix == null)
				mDstPix = new int[mMaxPicWidth * mMaxPicHeight];

			Thread t = new Thread() {
				@Override
				public void run() {
					// Rotation 0 from Preview triggers a 90 degree turn, so width and height swap
					// before the pixels are copied.
					if (Preview.getCurRotation() == 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						mBufSrcImg = Bitmap.createBitmap(mBufSrcImg, 0, 0, mBufSrcImg.getWidth(),
								mBufSrcImg.getHeight(), matrix, true);
					}

					mBufSrcImg.getPixels(mDstPix, 0, mBufSrcImg.getWidth(), 0, 0, mBufSrcImg.getWidth(),
							mBufSrcImg.getHeight());

					Thread t = new Thread() {
						@Override
						public void run() {
							saveTempPic(mDstPix);
						}
					};
					t.start();

					BitmapFactory.Options bfo = new BitmapFactory.Options();
					bfo.inPreferredConfig = Bitmap.Config.RGB_565;
					if (mInSampleSize != -1)
						bfo.inSampleSize = mInSampleSize;

					// Decoded again from the same JPEG data as RGB_565 for FaceDetector; the
					// rotation below repeats the one above, so this bitmap matches the saved
					// pixels in size.
					mBufSrcImg = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);

					mLoadedImageWidth = 0;
					mLoadedImageHeight = 0;

					// fix rotation, if necessary
					if (Preview.getCurRotation() == 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						mBufSrcImg = Bitmap.createBitmap(mBufSrcImg, 0, 0, mBufSrcImg.getWidth(),
								mBufSrcImg.getHeight(), matrix, true);
					}

					// The original is kept before initSourceImage overwrites mDstPix.
					try {
						t.join();
					} catch (InterruptedException e) {
					}
					if (mBufSrcImg != null) {
						initSourceImage();
					}
				}
			};

			t.start();

		} catch (OutOfMemoryError e) {
			// No picture: the capture lock is released and the preview, which stops for a picture,
			// starts again, so that another can be taken.
			mOccuped = false;
			camera.startPreview();
		}
	}

	/**
	 * Smallest of 2, 4 or 8 whose sampled area fits maxPicWidth * maxPicHeight; 16 when even 8 is
	 * too large, and 2 when neither side exceeds the limit. Example: limit 1024x768 (786,432
	 * pixels), picture 3264x2448: 2 gives 1632x1224 = 1,997,568, too many; 4 gives 816x612 =
	 * 499,392, so 4 is returned.
	 */
	private int getDownSampleFactor(int maxPicWidth, int maxPicHeight, int loadedImageWidth, int loadedImageHeight) {

		int scale = 2;
		if (loadedImageWidth > maxPicWidth || loadedImageHeight > maxPicHeight) {
			long maxsize = maxPicWidth * maxPicHeight;
			for (; scale < 16; scale = scale * 2) {
				if ((loadedImageWidth / scale) * (loadedImageHeight / scale) <= maxsize)
					return scale;
			}
		}
		return scale;
	}

	/**
	 * Prepares the working bitmap for detection: clears per-face results, records its size, makes
	 * it mutable, posts the switch to the main layout, copies its pixels into mDstPix and starts
	 * run() on mThread. The layout switch runs on the UI thread while this method may run on a
	 * worker thread, which is why run() waits for mInitLayoutDone.
	 */
	private void initSourceImage() {
		mCameraView = null;
		mFaceDetector = null;
		mFaces = null;
		mFaces = new FaceDetector.Face[NUM_FACES];
		mEyesMidPts = new PointF[NUM_FACES];
		mEyesDistance = new float[NUM_FACES];
		mShowFacesResult = false;

		mSrcWidth = mBufSrcImg.getWidth();
		mSrcHeight = mBufSrcImg.getHeight();

		// Decoded bitmaps are immutable by default; setPixels in restoreOriginalImage needs a
		// mutable one, and the copy stays RGB_565 for FaceDetector.
		if (!mBufSrcImg.isMutable()) {
			mBufSrcImg = mBufSrcImg.copy(Bitmap.Config.RGB_565, true);
		}

		mInitLayoutDone = false;
		// Runs ahead of other messages already queued on the UI thread.
		mHandler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				mPreviewMode = false;
				setContentView(R.layout.main);
				mCameraView = (CameraImageView) findViewById(R.id.camerapic);
				initMainButton();
				mCameraView.setOnTouchListener(FunnyWarp.this);
				try {
					// The dialog shows the picture size and cannot be cancelled; run() dismisses
					// it, and a failure to show it is ignored.
					mProgressDialog = ProgressDialog.show(
							FunnyWarp.this,
							getResources().getText(R.string.processing),
							getResources().getText(R.string.picture_size).toString() + " " + mSrcWidth + " x "
									+ mSrcHeight, true, false);
				} catch (Exception e) {
				}

				mInitLayoutDone = true;
			}
		});

		// Copies the RGB_565 pixels, widened to ARGB ints, so findEyes can read them; run() later
		// swaps in the full-colour pixels from imgtaken.
		mBufSrcImg.getPixels(mDstPix, 0, mSrcWidth, 0, 0, mSrcWidth, mSrcHeight);

		mThread = new Thread(this);
		mThread.start();

	}

	/**
	 * In marker mode a drag moves the selected eye marker and a release stores both markers for
	 * the current face; otherwise a press-move-release stroke becomes one warp. The event is
	 * always consumed.
	 */
	public boolean onTouch(View view, MotionEvent event) {

		if (mAdjustFaces) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye1.getLayoutParams();
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mEye2.getLayoutParams();

				// The marker further left is stored as the first eye, so indexes 0 and 1 hold the
				// leftmost marker even after the markers cross; a tie puts the second marker
				// first.
				if (lp.leftMargin < lp2.leftMargin) {
					mEyesPosScreen[mCurFaceAdjust][0] = lp.leftMargin;
					mEyesPosScreen[mCurFaceAdjust][1] = lp.topMargin;

					mEyesPosScreen[mCurFaceAdjust][2] = lp2.leftMargin;
					mEyesPosScreen[mCurFaceAdjust][3] = lp2.topMargin;
				} else {
					mEyesPosScreen[mCurFaceAdjust][0] = lp2.leftMargin;
					mEyesPosScreen[mCurFaceAdjust][1] = lp2.topMargin;

					mEyesPosScreen[mCurFaceAdjust][2] = lp.leftMargin;
					mEyesPosScreen[mCurFaceAdjust][3] = lp.topMargin;
				}
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mEyeXd = event.getX();
				mEyeYd = event.getY();
				if (mEyeID == 1 && mEye1 != null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye1.getLayoutParams();
					mEyeViewX = lp.leftMargin;
					mEyeViewY = lp.topMargin;
				}
				if (mEyeID == 2 && mEye2 != null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye2.getLayoutParams();
					mEyeViewX = lp.leftMargin;
					mEyeViewY = lp.topMargin;
				}
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float diffx = event.getX() - mEyeXd;
				float diffy = event.getY() - mEyeYd;
				if (mEyeID == 1 && mEye1 != null) {
					final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye1.getLayoutParams();
					// New margin is the press-time margin plus the finger's travel since the
					// press; e.g. margin 100 and a 30-pixel move right gives 130.
					lp.setMargins((int) (mEyeViewX + diffx), (int) (mEyeViewY + diffy), 0, 0);
					mEye1.post(new Runnable() {
						public void run() {
							mEye1.setLayoutParams(lp);
						}
					});
				}
				if (mEyeID == 2 && mEye2 != null) {
					final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye2.getLayoutParams();
					lp.setMargins((int) (mEyeViewX + diffx), (int) (mEyeViewY + diffy), 0, 0);
					mEye2.post(new Runnable() {
						public void run() {
							mEye2.setLayoutParams(lp);
						}
					});
				}
			}

		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Dividing by mRatio gives canvas units, the same scaled space onDraw draws in.
				mLineX1 = (int) ((event.getX()) / mRatio);
				mLineY1 = (int) ((event.getY()) / mRatio);
				mLineX2 = mLineX1;
				mLineY2 = mLineY1;
				break;

			case MotionEvent.ACTION_UP:
				mLineX2 = (int) ((event.getX()) / mRatio);
				mLineY2 = (int) ((event.getY()) / mRatio);
				// Subtracting the draw offset turns canvas units into image pixels. Example: view
				// 800x480, image 1600x1200 gives mRatio 0.5 and mDeltaDrY -60, so a release at y
				// 240 maps to 480 and then to image y 540.
				int dx = mDeltaDrX * -1, dy = mDeltaDrY * -1;
				warp(mLineX1 + dx, mLineY1 + dy, mLineX2 + dx, mLineY2 + dy);
				// Cleared so a later press starts fresh; warp ignores strokes whose ends coincide.
				mLineX1 = mLineX2 = mLineY1 = mLineY2 = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				mLineX2 = (int) ((event.getX()) / mRatio);
				mLineY2 = (int) ((event.getY()) / mRatio);
				break;
			}

		}
		return true;
	}

	/**
	 * Draws mDstPix, not the bitmap itself, centred and scaled down when the picture is larger
	 * than the view in both directions. It also publishes mRatio and the draw offsets that touch
	 * handling and marker placement read, so those hold the defaults until the first draw.
	 */
	public static class CameraImageView extends View {

		private Paint mPaintFilter = new Paint();

		public CameraImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaintFilter.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBufSrcImg != null) {
				int rh = mBufSrcImg.getHeight();
				int rw = mBufSrcImg.getWidth();
				int dx, dy;
				// Scales by width for landscape pictures and by height otherwise. Example: view
				// 800x480, picture 1600x1200: mRatio 0.5, mRatiox 2, mRatioy 1.5, scaled size
				// 800x600, offsets 0 and -60.
				if (rh > getHeight() & rw > getWidth()) {
					if (rw > rh) {
						mRatio = (float) getWidth() / rw;
						mRatiox = (float) rw / getWidth();
						if (mRatio < 1.0f)
							mRatioy = (1.0f - mRatio) + 1.0f;
						else
							mRatioy = mRatio;
					} else {
						mRatio = (float) getHeight() / rh;
						mRatioy = (float) rh / getHeight();
						if (mRatio < 1.0f)
							mRatiox = (1.0f - mRatio) + 1.0f;
						else
							mRatiox = mRatio;
					}

					canvas.scale(mRatio, mRatio);

					dx = (int) (rw * mRatio);
					dy = (int) (rh * mRatio);

					mDeltaDrX = (getWidth() - dx) / 2;
					mDeltaDrY = (getHeight() - dy) / 2;
				} else {
					mRatio = 1.0f;
					mRatiox = 1.0f;
					mRatioy = 1.0f;
					mDeltaDrX = (getWidth() - rw) / 2;
					mDeltaDrY = (getHeight() - rh) / 2;
				}

				// Skipped while a warp is writing mDstPix; the view is redrawn once the warp ends.
				if (!mBusy)
					canvas.drawBitmap(mDstPix, 0, mSrcWidth, mDeltaDrX, mDeltaDrY, mSrcWidth, mSrcHeight, false,
							mPaintFilter);
			}
		}

	}

	/**
	 * Binds the main layout's buttons and eye markers; called each time initSourceImage installs
	 * that layout.
	 */
	public void initMainButton() {
		mIViewTips = (ImageView) findViewById(R.id.imageviewtips);
		mAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.trans1);
		mAnimFade = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
		// The tips image fades in, stays two seconds after the fade-in ends, then fades out and is
		// hidden.
		mAnimFade.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						Animation fadout = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
						fadout.setAnimationListener(new AnimationListener() {

							public void onAnimationStart(Animation animation) {

							}

							public void onAnimationRepeat(Animation animation) {

							}

							public void onAnimationEnd(Animation animation) {
								mIViewTips.setVisibility(View.INVISIBLE);
							}
						});
						mIViewTips.startAnimation(fadout);
					}
				}, 2000);
			}
		});

		mLeftButton = (ImageButton) findViewById(R.id.mainbtleft);
		mLeftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button);
				mLeftButton.startAnimation(a);
				// OK in marker mode: leaves it, rebuilds the control points from the marker
				// positions and shows the tips. Afterwards the button applies the next preset, or
				// exits when no face is set.
				if (mAdjustFaces) {
					mAdjustFaces = false;
					updateMenus(true);
					matchFacesPoints();
					mHandler.post(new Runnable() {
						public void run() {
							mAnimFade.reset();
							mIViewTips.setImageResource(R.drawable.tips);
							mIViewTips.setVisibility(View.VISIBLE);
							mIViewTips.startAnimation(mAnimFade);
							mCameraView.invalidate();
						}
					});
				}

				if (mFacesFound == 0) {
					backMenu();
				} else {
					// Each press returns to the normal point set and advances the preset.
					mMoreWarp = false;
					nextWarp(true);
					updateMoreWarpButton();
				}
			}
		});

		mRestoreButton = (ImageButton) findViewById(R.id.mainbtrestore);
		mRestoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button);
				mRestoreButton.startAnimation(a);

				// Restoring also returns to the normal point set, so the strength button shows
				// btn_more.
				restorOriPic();
				mMoreWarp = false;
				updateMoreWarpButton();
			}
		});

		mSwapButton = (ImageButton) findViewById(R.id.mainbtswap);
		mSwapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button);
				mSwapButton.startAnimation(a);

				swapFaceAdjustMode();
			}
		});

		mCenterButton = (ImageButton) findViewById(R.id.mainbtcenter);
		mCenterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button);
				mCenterButton.startAnimation(a);

				centerMenu();
			}
		});

		mWarpMore = (ImageButton) findViewById(R.id.mainmore);
		mWarpMore.setVisibility(View.INVISIBLE);
		mWarpMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button);
				mWarpMore.startAnimation(a);

				// Toggles strength and reapplies the current preset without advancing it.
				mMoreWarp = !mMoreWarp;
				nextWarp(false);
				updateMoreWarpButton();
			}
		});

		mEye1 = (ImageView) findViewById(R.id.imagevieweye1);
		mEye2 = (ImageView) findViewById(R.id.imagevieweye2);

		mEye1.setImageResource(R.drawable.eyel);
		mEye2.setImageResource(R.drawable.eyer);
		mEyeID = 1;

		// Pressing a marker selects it for dragging and dims the other; returning false leaves the
		// event unconsumed.
		mEye1.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mEyeID = 1;
					mHandler.post(new Runnable() {
						public void run() {
							mEye1.setImageResource(R.drawable.eyel);
							mEye2.setImageResource(R.drawable.eyer_off);
						}
					});
				}
				return false;
			}
		});

		mEye2.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mEyeID = 2;
					mHandler.post(new Runnable() {
						public void run() {
							mEye1.setImageResource(R.drawable.eyel_off);
							mEye2.setImageResource(R.drawable.eyer);
						}
					});
				}
				return false;
			}
		});

	}

	/**
	 * Shown only once at least one face exists; the image reflects the current strength.
	 */
	private void updateMoreWarpButton() {
		if (mWarpMore != null && mFacesFound > 0) {
			mWarpMore.post(new Runnable() {
				public void run() {
					mWarpMore.setImageResource(mMoreWarp ? R.drawable.btn_less : R.drawable.btn_more);
					mWarpMore.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	/**
	 * Detection thread started by initSourceImage. It waits up to four seconds, polling every 200
	 * ms, for the main layout, detects faces in the RGB_565 working bitmap, locates eyes per face,
	 * then restores the full-colour pixels and updates the UI. With no eyes found it asks whether
	 * to place the eye markers by hand.
	 */
	public void run() {
		boolean eyesFound = true;
		long t = System.currentTimeMillis();
		while (!mInitLayoutDone && System.currentTimeMillis() - t < 4000)
			try {
				Thread.sleep(200);
			} catch (Exception e1) {
			}

		// FaceDetector is built for the exact bitmap size and accepts only RGB_565 bitmaps, which
		// is why the working bitmap is decoded in that format.
		mFaceDetector = new FaceDetector(mBufSrcImg.getWidth(), mBufSrcImg.getHeight(), NUM_FACES);

		mFaces = new FaceDetector.Face[NUM_FACES];
		int ff = mFaceDetector.findFaces(mBufSrcImg, mFaces);

		// Old control points are dropped, so nextWarp does nothing until new markers are
		// confirmed.
		mVpts.removeAllElements();
		mVptsMore.removeAllElements();
		mFacesFound = 0;
		mCurFaceAdjust = 0;

		// Faces are read only when the eye markers exist, that is, when the layout was ready
		// within the wait.
		if (ff > 0 && mEye1 != null && mEye2 != null) {
			for (int i = 0; i < NUM_FACES; i++) {
				try {
					// Slots past the detected count are null; the resulting exception is caught
					// and the slot skipped, so mEyesMidPts holds only the first ff faces.
					FaceDetector.Face f = mFaces[i];
					PointF pointf = new PointF();
					f.getMidPoint(pointf);
					mEyesDistance[i] = f.eyesDistance();
					mEyesMidPts[i] = pointf;
					mShowFacesResult = true;
				} catch (Exception e1) {
				}
			}
			findEyes();
		}
		// Replaces the RGB_565 pixels in mDstPix and the working bitmap with the full-colour
		// pixels saved in imgtaken.
		restoreOriginalImage();
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
					}
				mCameraView.invalidate();
				mFaceDetector = null;
			}
		});

		eyesFound = mFacesFound > 0;

		if (eyesFound) {
			// Faces with eyes are in marker mode, since findEyes set mAdjustFaces, so the menus
			// show OK and, with two or more faces, swap.
			updateMenus(eyesFound);
			// Unless no picture came, mOccuped is cleared only here or in a dialog button, so
			// capture stays locked until detection ends.
			mOccuped = false;
		} else {
			final boolean found = eyesFound;
			mHandler.post(new Runnable() {
				public void run() {
					AlertDialog dialog = new AlertDialog.Builder(FunnyWarp.this)
							.setIcon(R.drawable.icon)
							.setTitle(R.string.face_not_found)
							.setMessage(R.string.adjust_manual)
							.setPositiveButton(R.string.resp_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// Markers start centred and 128 dp apart; e.g. density 1.5
									// gives distpix 192, so the first sits at (w/2 - 96, h/2 - 96)
									// and the second at (w/2, h/2 - 96). The stored positions are
									// replaced on the first touch release.
									float scale = getResources().getDisplayMetrics().density;
									int distpix = (int) (128 * scale + 0.5f);

									mEyesPosScreen[0][0] = 0;
									mEyesPosScreen[0][1] = 0;
									mEyesPosScreen[0][2] = distpix;
									mEyesPosScreen[0][3] = 0;

									mFacesFound = 1;
									mAdjustFaces = true;

									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye1
											.getLayoutParams();
									lp.setMargins(mCameraView.getWidth() / 2 - distpix / 2, mCameraView.getHeight()
											/ 2 - distpix / 2, 0, 0);
									mEye1.setLayoutParams(lp);
									mEye1.setVisibility(View.VISIBLE);

									RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mEye2
											.getLayoutParams();
									lp2.setMargins(mCameraView.getWidth() / 2, mCameraView.getHeight() / 2 - distpix
											/ 2, 0, 0);
									mEye2.setLayoutParams(lp2);
									mEye2.setVisibility(View.VISIBLE);

									updateMenus(true);
									mOccuped = false;
								}
							})
							.setNegativeButton(R.string.resp_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									updateMenus(false);
									mOccuped = false;
									mHandler.post(new Runnable() {
										public void run() {
											mAnimFade.reset();
											// found is false on this branch, so the hand-only tip
											// is shown.
											mIViewTips.setImageResource(found ? R.drawable.tips : R.drawable.tips_hand_only);
											mIViewTips.setVisibility(View.VISIBLE);
											mIViewTips.startAnimation(mAnimFade);
										}
									});
								}
							})
							.create();
					dialog.show();
				}
			});
		}

	}

	/**
	 * Moves the markers to the stored positions of the next face, wrapping around; e.g. with three
	 * faces the index runs 0, 1, 2, 0.
	 */
	private void swapFaceAdjustMode() {
		mCurFaceAdjust++;

		mCurFaceAdjust %= mFacesFound;

		/* move eyes */
		mEye1.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye1.getLayoutParams();

				lp.setMargins(mEyesPosScreen[mCurFaceAdjust][0], mEyesPosScreen[mCurFaceAdjust][1], 0, 0);

				mEye1.setLayoutParams(lp);
				mEye1.setVisibility(View.VISIBLE);
			}
		});

		mEye2.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mEye2.getLayoutParams();

				lp2.setMargins(mEyesPosScreen[mCurFaceAdjust][2], mEyesPosScreen[mCurFaceAdjust][3], 0, 0);

				mEye2.setLayoutParams(lp2);
				mEye2.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Turns each face's stored marker margins into image pixels and builds twelve control points:
	 * eye midpoint (0), eyes (1, 2), points beyond each eye along the eye line (3, 6), points
	 * above and below each eye (4, 5, 7, 8), points below and outward from 5 and 8 (9, 10) and a
	 * point above the eye midpoint (11). Directions assume the first eye is left of the second on
	 * a level line; the mVptsMore set uses larger offsets for points 3 to 8 and 11.
	 */
	private void matchFacesPoints() {
		int topx, topy;
		topx = topy = 0;

		float ratiox = 1.0f;
		float ratioy = 1.0f;

		if (mRatio <= 1.0f) {
			ratiox = 1.0f + (1.0f - mRatio);
			ratioy = 1.0f + (1.0f - mRatio);
		} else {
			ratiox = mRatio - 1.0f;
			ratioy = mRatio - 1.0f;
		}

		float scale = getResources().getDisplayMetrics().density;
		// Inverse of the marker placement in findEyes: a margin m becomes m / mRatio - mDeltaDrX +
		// distpix / mRatio. Example: density 1 (distpix 64.5), mRatio 0.5, mDeltaDrX 0, margin 100
		// gives 200 + 129 = 329.
		float distpix = 64 * scale + 0.5f;

		for (int i = 0; i < mFacesFound; i++) {
			float ldxp = mEyesPosScreen[i][0];
			float ldyp = mEyesPosScreen[i][1];
			mLeyeXpos = (int) (ldxp / mRatio - mDeltaDrX + distpix / mRatio);
			mLeyeYpos = (int) (ldyp / mRatio - mDeltaDrY + distpix / mRatio);

			float rdxp = mEyesPosScreen[i][2];
			float rdyp = mEyesPosScreen[i][3];
			mReyeXpos = (int) (rdxp / mRatio - mDeltaDrX + distpix / mRatio);
			mReyeYpos = (int) (rdyp / mRatio - mDeltaDrY + distpix / mRatio);

			int cx = mLeyeXpos + (mReyeXpos - mLeyeXpos) / 2;
			int cy = mLeyeYpos + (mReyeYpos - mLeyeYpos) / 2;
			Point[] pts = new Point[12];
			Point[] ptsMore = new Point[12];
			int diffx = mLeyeXpos - mReyeXpos;
			int diffy = mLeyeYpos - mReyeYpos;
			// The distance between the eyes sets every offset; under 50 pixels it is raised by
			// half, e.g. 40 becomes 60.
			int extendLen = (int) Math.sqrt(diffx * diffx + diffy * diffy);

			if (extendLen < 50)
				extendLen = extendLen + extendLen / 2;

			pts[0] = new Point(cx, cy);
			ptsMore[0] = new Point(cx, cy);

			pts[1] = new Point(mLeyeXpos + topx, mLeyeYpos + topy);
			ptsMore[1] = new Point(mLeyeXpos + topx, mLeyeYpos + topy);

			pts[2] = new Point(mReyeXpos + topx, mReyeYpos + topy);
			ptsMore[2] = new Point(mReyeXpos + topx, mReyeYpos + topy);

			// Offsets along the eye line: e.g. extendLen 100 puts point 3 twenty pixels beyond the
			// left eye and its wider twin 33 pixels.
			pts[3] = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos, extendLen / 5);
			ptsMore[3] = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos,
					extendLen / 3);

			// Perpendicular points keep the distance of the extended point from the eye: extendLen
			// / 3 above the left eye here, 0.65 * extendLen below it for point 5.
			Point tmp = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos, extendLen / 3);
			pts[4] = perpendiVect(topx + mLeyeXpos, topy + mLeyeYpos, tmp.x, tmp.y, false);
			tmp = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos,
					(int) (extendLen / 2.8f));
			ptsMore[4] = perpendiVect(topx + mLeyeXpos, topy + mLeyeYpos, tmp.x, tmp.y, false);

			tmp = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos,
					(int) (extendLen * 0.65f));
			pts[5] = perpendiVect(topx + mLeyeXpos, topy + mLeyeYpos, tmp.x, tmp.y, true);
			tmp = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos,
					(int) (extendLen * 0.85f));
			ptsMore[5] = perpendiVect(topx + mLeyeXpos, topy + mLeyeYpos, tmp.x, tmp.y, true);

			pts[6] = extendVect(topx + mLeyeXpos, topy + mLeyeYpos, topx + mReyeXpos, topy + mReyeYpos, extendLen / 5);
			ptsMore[6] = extendVect(topx + mLeyeXpos, topy + mLeyeYpos, topx + mReyeXpos, topy + mReyeYpos,
					extendLen / 3);

			tmp = extendVect(topx + mLeyeXpos, topy + mLeyeYpos, topx + mReyeXpos, topy + mReyeYpos, extendLen / 3);
			pts[7] = perpendiVect(topx + mReyeXpos, topy + mReyeYpos, tmp.x, tmp.y, true);
			tmp = extendVect(topx + mLeyeXpos, topy + mLeyeYpos, topx + mReyeXpos, topy + mReyeYpos,
					(int) (extendLen / 2.8f));
			ptsMore[7] = perpendiVect(topx + mReyeXpos, topy + mReyeYpos, tmp.x, tmp.y, true);

			tmp = extendVect(topx + mLeyeXpos, topy + mLeyeYpos, topx + mReyeXpos, topy + mReyeYpos,
					(int) (extendLen * 0.65f));
			pts[8] = perpendiVect(topx + mReyeXpos, topy + mReyeYpos, tmp.x, tmp.y, false);
			tmp = extendVect(topx + mLeyeXpos, topy + mLeyeYpos, topx + mReyeXpos, topy + mReyeYpos,
					(int) (extendLen * 0.85f));
			ptsMore[8] = perpendiVect(topx + mReyeXpos, topy + mReyeYpos, tmp.x, tmp.y, false);

			// Point 9 sits below and outward from point 5, shifted in each axis by half the
			// horizontal gap between points 1 and 3; the wider set uses a quarter.
			int d = Math.abs(pts[1].x - pts[3].x) / 2;
			pts[9] = new Point(pts[5].x - d, pts[5].y + d);
			int d2 = Math.abs(ptsMore[1].x - ptsMore[3].x) / 4;
			ptsMore[9] = new Point(ptsMore[5].x - d2, ptsMore[5].y + d2);

			d = Math.abs(pts[2].x - pts[6].x) / 2;
			pts[10] = new Point(pts[8].x + d, pts[8].y + d);
			d2 = Math.abs(ptsMore[2].x - ptsMore[6].x) / 4;
			ptsMore[10] = new Point(ptsMore[8].x + d2, ptsMore[8].y + d2);

			int dx, dy;
			dx = pts[8].x - pts[5].x;
			dy = pts[8].y - pts[5].y;
			Point pc = new Point(pts[5].x + dx, pts[5].y + dy);

			// Point 11 is the midpoint of the points above the eyes; the wider version takes its x
			// the same way but its y from a point extendLen / 2 above the left eye.
			dx = pts[4].x + (pts[7].x - pts[4].x) / 2;
			dy = pts[4].y + (pts[7].y - pts[4].y) / 2;
			pts[11] = new Point(dx, dy);

			tmp = extendVect(topx + mReyeXpos, topy + mReyeYpos, topx + mLeyeXpos, topy + mLeyeYpos, extendLen / 2);
			Point pyMore = perpendiVect(topx + mLeyeXpos, topy + mLeyeYpos, tmp.x, tmp.y, false);
			dx = ptsMore[4].x + (ptsMore[7].x - ptsMore[4].x) / 2;
			dy = pyMore.y;
			ptsMore[11] = new Point(dx, dy);

			dx = (pc.x - pts[5].x) / 4;
			dy = (pc.y - pts[5].y) / 4;

			Point pm = new Point(pts[5].x + dx, pts[5].y + dy);

			dx = pts[8].x - dx;
			dy = pts[8].y - dy;

			Point pm2 = new Point(dx, dy);

			// Appended in face order, matching mEyesPosScreen; run() empties both vectors before
			// each detection.
			mVpts.add(pts);
			mVptsMore.add(ptsMore);
		}
	}

	/**
	 * For each detected face, cuts a square of side twice the eye distance centred on the face
	 * mid-point out of mDstPix, runs the grey-level analysis, and when checkNoise finds both eyes
	 * records the eye centre, the marker margins on screen and a new mFacesFound. Only detector
	 * slot 0 moves the visible markers; found faces are packed, so a face without eyes leaves no
	 * gap.
	 */
	private void findEyes() {
		if (mShowFacesResult) {
			for (int i = 0; i < mEyesMidPts.length; i++) {
				if (mEyesMidPts[i] != null) {
					int topx, topy;

					float dist = mEyesDistance[i];
					// Example: eye distance 40.7 gives side 80; mid-point (300, 200) puts the
					// square's corner at (260, 160).
					int len = (int) dist;
					len = len * 2;
					if (len % 2 != 0)
						len = len + (len % 2);

					topx = (int) mEyesMidPts[i].x - len / 2;
					topy = (int) mEyesMidPts[i].y - len / 2;

					int pix[] = new int[len * len];
					for (int y = 0; y < len; y++) {
						try {
							// A row whose range falls outside mDstPix throws and ends the copy;
							// later rows stay zero.
							System.arraycopy(mDstPix, (topy + y) * mSrcWidth + topx, pix, y * len, len);
						} catch (Exception e) {
							break;
						}
					}

					normalize(pix, len);

					if (mEyesFound) {
						int dpx, dpy;

						final int cx = (int) mEyesMidPts[i].x;
						final int cy = (int) mEyesMidPts[i].y;
						mEyesCenter[mFacesFound][0] = cx;
						mEyesCenter[mFacesFound][1] = cy;

						Point[] pts = new Point[12];
						Point[] ptsMore = new Point[12];

						int diffx = mLeyeXpos - mReyeXpos;
						int diffy = mLeyeYpos - mReyeYpos;
						int extendLen = (int) Math.sqrt(diffx * diffx + diffy * diffy);

						if (extendLen < 50)
							extendLen = extendLen + extendLen / 2;

						pts[0] = new Point(cx, cy);
						ptsMore[0] = new Point(cx, cy);

						pts[1] = new Point(mLeyeXpos + topx, mLeyeYpos + topy);
						ptsMore[1] = new Point(mLeyeXpos + topx, mLeyeYpos + topy);

						// Marker top-left goes 64 dp up and left of the eye in view pixels, which
						// matchFacesPoints reverses. Example: eye at image x 329, mRatio 0.5,
						// offset 0, density 1 gives 164.5 - 64, truncated to 100.
						float scale = getResources().getDisplayMetrics().density;
						int distpix = (int) (64 * scale + 0.5f);

						dpx = (int) (((mLeyeXpos + topx) * mRatio) - distpix + mDeltaDrX * mRatio);
						dpy = (int) (((mLeyeYpos + topy) * mRatio) - distpix + mDeltaDrY * mRatio);

						mEyesPosScreen[mFacesFound][0] = dpx;
						mEyesPosScreen[mFacesFound][1] = dpy;

						final int fdx = dpx;
						final int fdy = dpy;
						if (i == 0)
							mEye1.post(new Runnable() {
								public void run() {
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEye1
											.getLayoutParams();
									lp.setMargins(fdx, fdy, 0, 0);
									mEye1.setLayoutParams(lp);
									mEye1.setVisibility(View.VISIBLE);
								}
							});

						pts[2] = new Point(mReyeXpos + topx, mReyeYpos + topy);
						ptsMore[2] = new Point(mReyeXpos + topx, mReyeYpos + topy);

						dpx = (int) (((mReyeXpos + topx) * mRatio) - distpix + mDeltaDrX * mRatio);
						dpy = (int) (((mReyeYpos + topy) * mRatio) - distpix + mDeltaDrY * mRatio);

						mEyesPosScreen[mFacesFound][2] = dpx;
						mEyesPosScreen[mFacesFound][3] = dpy;

						final int fdx2 = dpx;
						final int fdy2 = dpy;
						if (i == 0)
							mEye2.post(new Runnable() {
								public void run() {
									RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mEye2
											.getLayoutParams();

									lp2.setMargins(fdx2, fdy2, 0, 0);

									mEye2.setLayoutParams(lp2);
									mEye2.setVisibility(View.VISIBLE);
								}
							});

						mFacesFound++;
						// A face with found eyes switches to marker mode so the user can check the
						// positions.
						if (mFacesFound > 0)
							mAdjustFaces = true;
					}
				}
			}
		}
	}

	/**
	 * Rotates the vector from a to b by 90 degrees about a, keeping its length; up picks the
	 * direction. Example: a (0, 0), b (10, 0) gives (0, -10) with up and (0, 10) without.
	 */
	private Point perpendiVect(int ax, int ay, int bx, int by, boolean up) {
		int nx, ny, abx, aby;
		abx = bx - ax;
		aby = by - ay;
		ny = up ? ay - abx : ay + abx;
		nx = up ? ax + aby : ax - aby;
		return new Point(nx, ny);
	}

	/**
	 * Point on the line from the first point through the second, len pixels past the second.
	 * Example: (0, 0) to (30, 40) has length 50, so len 10 gives (36, 48). Coinciding points make
	 * l zero, the divisions NaN and the result (0, 0).
	 */
	private Point extendVect(int x1, int y1, int x2, int y2, int len) {
		int diffx = Math.abs((x2 - x1));
		int diffy = Math.abs((y2 - y1));
		double l = Math.sqrt(diffx * diffx + diffy * diffy);
		double nx = ((x2 - x1) / l) * (len + l);
		double ny = ((y2 - y1) / l) * (len + l);
		nx += x1;
		ny += y1;
		return new Point((int) nx, (int) ny);
	}

	/**
	 * Paints a cross 20 pixels long and 3 pixels thick around (topx + x, topy + y) into mDstPix
	 * with colour col; an index outside the buffer throws and ends the drawing silently.
	 */
	private void drawPixOnMap(int topx, int topy, int x, int y, int col) {
		try {
			int idx = ((topy + y) * mSrcWidth) + (topx + x);
			idx -= 10;
			for (int xd = 0; xd < 20; xd++) {
				mDstPix[idx + xd] = col;
				mDstPix[idx + xd + mSrcWidth] = col;
				mDstPix[idx + xd - mSrcWidth] = col;
			}
			idx = ((topy + y) * mSrcWidth) + (topx + x);
			idx -= mSrcWidth * 10;

			for (int yd = 0; yd < 20; yd++) {
				mDstPix[mSrcWidth * yd + idx] = col;
				mDstPix[mSrcWidth * yd + idx + 1] = col;
				mDstPix[mSrcWidth * yd + idx - 1] = col;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Converts the face square to grey, stretches its contrast, blanks improbable regions and
	 * searches for the eyes. Grey is the mean of red, green and blue; stretching maps min to 0 and
	 * max to 255, e.g. min 50, max 150 sends 100 to 127. A flat square gives diff 0, forced to 1,
	 * so every pixel becomes 0.
	 */
	private void normalize(int pix[], int square) {
		int len = pix.length;
		long avg = 0;
		int max = 0;
		int min = 256;

		int r, g, b, col;

		for (int i = 0; i < len; i++) {
			r = (pix[i] & 0xff0000) >> 16;
			g = (pix[i] & 0xff00) >> 8;
			b = pix[i] & 0xff;
			col = (r + g + b) / 3;
			col = col & 0xff;

			if (col > max)
				max = col;
			if (col < min)
				min = col;

			pix[i] = col;
			avg += col;
		}

		int diff = max - min;

		if (diff == 0)
			diff = 1;

		int nmax = 0;
		int nmin = 256;

		for (int i = 0; i < len; i++) {
			col = ((pix[i] - min) * 255) / diff;
			if (col > nmax)
				nmax = col;
			if (col < nmin)
				nmin = col;
			// Pixels are stored as grey RGB without alpha; the later scans read only the low byte.
			pix[i] = col << 16 | col << 8 | col;
		}

		checkNoise(removeImprobable(pix, square), square);
	}

	/**
	 * Finds each eye inside the face square from intensity steps. In each half, the row with the
	 * largest sum of horizontal steps above 10 gives the eye's y, then the column with the largest
	 * weighted sum of vertical steps gives its x. Column weights rise linearly towards the middle
	 * of each half, e.g. for side 80 the left half weighs x 0, 20 and 39 by 0, 20 and 1. Chosen
	 * rows and columns are painted 0xff00, whose low byte is 0, so later scans see them as black.
	 */
	private void checkNoise(int pix[], int square) {

		int col = 0;
		int oldCol = 0;
		int max = 0;
		int maxx = 0;
		int maxy = 0;
		int p;
		int d;
		int val;
		int mid = square / 2;

		/*
		 * LEFT EYE
		 */

		for (int y = 0; y < square; y++) {
			val = 0;
			for (int x = 0; x < mid; x++) {
				if (x > 0) {
					col = pix[y * square + x] & 0xff;

					p = Math.abs(col - oldCol);
					if (p > 10)
						val += p;
				}

				oldCol = col;
			}

			// The strict comparison keeps the first of equal rows; with no step anywhere the
			// position stays 0, which counts as not found.
			if (val > max) {
				max = val;
				maxy = y;
			}

		}

		mLeyeYpos = maxy;

		// mark the found row
		for (int x = 0; x < mid; x++) {
			d = maxy * square + x;
			pix[d] = 0xff00;
			pix[d + square] = 0xff00;
		}

		maxy = 0;
		max = 0;

		for (int y = 0; y < square; y++) {
			val = 0;
			for (int x = mid; x < square; x++) {
				if (x > 0) {
					col = pix[y * square + x] & 0xff;

					p = Math.abs(col - oldCol);
					if (p > 10)
						val += p;
				}

				oldCol = col;
			}

			if (val > max) {
				max = val;
				maxy = y;
			}

		}

		mReyeYpos = maxy;

		for (int x = mid; x < square; x++) {
			d = maxy * square + x;
			pix[d] = 0xff00;
			pix[d + square] = 0xff00;
		}
		maxx = 0;
		max = 0;

		int factor;

		int center = mid / 2;
		for (int x = 0; x < mid; x++) {
			val = 0;
			factor = center - Math.abs(center - x);
			for (int y = 0; y < square; y++) {
				if (y > 0) {
					col = pix[y * square + x] & 0xff;
					p = Math.abs(col - oldCol);
					if (p > 10)
						val += p * factor;
				}
				oldCol = col;
			}

			if (val > max) {
				max = val;
				maxx = x;
			}
		}

		mLeyeXpos = maxx;
		for (int y = 0; y < square; y++) {
			d = y * square + maxx;
			pix[d] = 0xff00;
			pix[d + 1] = 0xff00;
		}

		maxx = 0;
		max = 0;

		center = mid + mid / 2;
		for (int x = mid; x < square; x++) {
			val = 0;
			factor = center - Math.abs(center - x) - mid;
			for (int y = 0; y < square; y++) {
				if (y > 0) {
					col = pix[y * square + x] & 0xff;
					p = Math.abs(col - oldCol);
					if (p > 10)
						val += p * factor;
				}
				oldCol = col;
			}

			if (val > max) {
				max = val;
				maxx = x;
			}
		}

		mReyeXpos = maxx;
		for (int y = 0; y < square; y++) {
			d = y * square + maxx;
			pix[d] = 0xff00;
			pix[d + 1] = 0xff00;
		}

		mEyesFound = mReyeXpos > 0 && mReyeYpos > 0 && mLeyeXpos > 0 && mLeyeYpos > 0;

	}

	/**
	 * Blanks the top and bottom of the face square in narrowing bands, leaving two triangles whose
	 * bases lie on the left and right edges and whose tips meet at the centre. Example for side
	 * 80: rows 79 and 1 are cleared fully, rows 78 and 2 from x 1 to 78, down to rows 41 and 39
	 * from x 38 to 41; rows 0 and 40 are left as they are.
	 */
	private int[] removeImprobable(int pix[], int square) {
		int center = square / 2;
		int xp = 0;
		for (int y = square - 1; y > center; y--) {
			for (int x = xp; x < (square - xp); x++) {
				pix[y * square + x] = 0x0;
				pix[(square - y) * square + x] = 0x0;
			}
			xp++;
		}
		return pix;
	}

	/**
	 * Applies one finger stroke on the calling thread; ignored for a zero-length stroke or while
	 * another warp holds mBusy. postInvalidate schedules the redraw from any thread.
	 */
	private synchronized void warp(int x1, int y1, int x2, int y2) {
		if (x1 != x2 || y1 != y2) {
			if (!mBusy) {
				mBusy = true;
				mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, new Point(x1, y1), new Point(x2, y2));
				mBusy = false;
				if (mCameraView != null)
					mCameraView.postInvalidate();
			}
		}
	}

	/**
	 * Applies a preset to every face on a worker thread, starting from the restored original so
	 * presets never stack. When nextTemplate is true the preset advances once per face, so with
	 * two faces and preset 2 the first face gets 3 and the second 4; after 10 comes 0. mBusy stays
	 * set until every face is done, blocking strokes and drawing, and then the view's animation
	 * restarts.
	 */
	private synchronized void nextWarp(final boolean nextTemplate) {
		mShowFacesResult = false;

		// Nothing happens until matchFacesPoints has built points.
		if (mVpts.size() == 0)
			return;

		Vector vect = mMoreWarp ? mVptsMore : mVpts;

		if (!mBusy) {
			mBusy = true;

			final Vector vpts = vect;

			Thread thread = new Thread() {
				@Override
				public void run() {
					restoreOriginalImage();

					for (int i = 0; i < vpts.size(); i++) {
						if (nextTemplate && vpts.size() >= 1) {
							mWarpTemplateID++;
							if (mWarpTemplateID == 11)
								mWarpTemplateID = 0;
						}

						Point[] pts = (Point[]) vpts.elementAt(i);
						int dx, dy;
						Point pl, pr;
						switch (mWarpTemplateID) {
						case 0:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[6], pts[7]);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[3], pts[4]);
							break;
						case 1:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[11], pts[0]);
							break;
						case 2:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[3], pts[1]);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[6], pts[2]);
							break;
						case 3:
						case 4:

							if (mWarpTemplateID == 4) {
								mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[3], pts[1]);
								mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[6], pts[2]);
							}

							// Presets 3 and 4 warp from points 5 and 8 to the midpoints between 5
							// and 3 and between 8 and 6; preset 4 first does the eye moves of
							// preset 2.
							dx = (pts[3].x - pts[5].x) / 2;
							dy = (pts[3].y - pts[5].y) / 2;
							pl = new Point(pts[5].x + dx, pts[5].y + dy);

							dx = (pts[6].x - pts[8].x) / 2;
							dy = (pts[6].y - pts[8].y) / 2;
							pr = new Point(pts[8].x + dx, pts[8].y + dy);

							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[5], pl);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[8], pr);

							break;
						case 5:
						case 6:
							// Presets 5 and 6 warp the eye midpoint halfway towards the midpoint
							// of points 5 and 8; preset 6 then also warps it to point 11.
							dx = (pts[8].x - pts[5].x) / 2;
							dy = (pts[8].y - pts[5].y) / 2;
							Point pc = new Point(pts[5].x + dx, pts[5].y + dy);

							dx = (pc.x - pts[0].x) / 2;
							dy = (pc.y - pts[0].y) / 2;

							Point pm = new Point(pts[0].x + dx, pts[0].y + dy);

							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[0], pm);

							if (mWarpTemplateID == 6) {
								mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[0], pts[11]);
							}

							break;
						case 7:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[5], pts[9]);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[8], pts[10]);
							break;
						case 8:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[5], pts[9]);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[8], pts[10]);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[3], pts[1]);
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[6], pts[2]);
							break;
						case 9:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[11], pts[0]);
							break;
						// Preset 10 performs the two moves of preset 6 in the reverse order.
						case 10:
							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[0], pts[11]);
							dx = (pts[8].x - pts[5].x) / 2;
							dy = (pts[8].y - pts[5].y) / 2;
							pc = new Point(pts[5].x + dx, pts[5].y + dy);

							dx = (pc.x - pts[0].x) / 2;
							dy = (pc.y - pts[0].y) / 2;

							pm = new Point(pts[0].x + dx, pts[0].y + dy);

							mWarper.warp(mBufSrcImg, mDstPix, mSrcWidth, mSrcHeight, pts[0], pm);

							break;
						default:
							break;
						}
					}

					mBusy = false;

					if (mCameraView != null)
						mCameraView.post(new Runnable() {
							public void run() {
								mAnim.reset();
								mCameraView.startAnimation(mAnim);
							}
						});
				}
			};

			thread.start();

		}
	}

	/**
	 * Looks up the file path column for a media URI; the cursor's lifetime is tied to the activity
	 * by managedQuery.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { android.provider.MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = managedQuery(contentUri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (ascending by name)
		int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Decodes the picked image: the path is appended to the external media URI, or the internal
	 * one when that cannot be opened, and false is returned if neither opens. A bounds-only pass
	 * sets the power-of-two sample factor, then the stream is reopened and decoded in the
	 * requested config. Only an EXIF orientation of 90 rotates the result; any later exception is
	 * printed and gives false.
	 */
	private boolean loadImage(String path, Bitmap.Config type) {
		try {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
			InputStream is;
			try {
				is = getContentResolver().openInputStream(uri);
			} catch (Exception e) {
				uri = Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, path);
				try {
					is = getContentResolver().openInputStream(uri);
				} catch (Exception e1) {
					return false;
				}
			}

			if (mBufSrcImg != null)
				mBufSrcImg.recycle();
			mBufSrcImg = null;

			int degree = 0;
			if (mExifInterfaceAvailable) {
				degree = ImageOrientationWrapper.getImageOrientation(getRealPathFromURI(uri));
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The first stream is consumed by this bounds pass, hence the second openInputStream
			// below.
			mBufSrcImg = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			mLoadedImageWidth = opts.outWidth;
			mLoadedImageHeight = opts.outHeight;

			BitmapFactory.Options ops2 = new BitmapFactory.Options();
			ops2.inPreferredConfig = type;

			if (mLoadedImageWidth * mLoadedImageHeight > mMaxPicWidth * mMaxPicHeight)
				ops2.inSampleSize = getDownSampleFactor(mMaxPicWidth, mMaxPicHeight, mLoadedImageWidth,
						mLoadedImageHeight);

			if (mBufSrcImg != null)
				mBufSrcImg.recycle();
			mBufSrcImg = null;

			is = getContentResolver().openInputStream(uri);
			mBufSrcImg = BitmapFactory.decodeStream(is, null, ops2);
			is.close();

			if (degree == 90) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				mBufSrcImg = Bitmap.createBitmap(mBufSrcImg, 0, 0, mBufSrcImg.getWidth(), mBufSrcImg.getHeight(),
						matrix, true);
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The activity's own animation and dialog listener methods do nothing; the buttons and dialogs
	 * use anonymous listeners instead.
	 */
	public void onAnimationEnd(Animation animation) {

	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}

	public void onClick(DialogInterface dialog, int which) {

	}
}
