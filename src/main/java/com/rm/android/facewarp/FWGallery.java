/*
 * Lists the pictures in the FunnyWarp folder under external storage Pictures as a strip of
 * thumbnails. A tapped picture opens full screen, where swipes move between pictures and buttons
 * share or delete it; two buttons and the camera key start FunnyWarp. onStart calls ReadSDCard,
 * which collects up to 20 paths and starts a thread that decodes quarter-size thumbnails into
 * mThumb, then posts a new ImageAdapter to the main thread; onStop interrupts that thread and
 * recycles the thumbnails. Preview mode is a flag plus a set of view visibilities, switched on by
 * item clicks and off by removePreviewImage. The loader and share threads reach the views only
 * through posts to mHandler.
 */
package com.rm.android.facewarp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FWGallery extends Activity {

	public static final boolean EXT_MARKET 		= false;

	/**
	 * Path of the picture shown full screen; the send and delete buttons act on it, so it is set
	 * before those buttons become visible.
	 */
	private String mCurImgPreview;
	/**
	 * Thumbnail slots written by the loader thread, slot i matching entry i of the file list; a
	 * null slot draws an empty frame.
	 */
	private Bitmap[] 	mThumb;
	private List<String> mFileList;
	private ImageButton 	mBtnGall;
	private ImageButton 	mBtnCam;
	private Gallery 		mGallery;
	private ImageView 		mPreview;
	private ImageView 		mSendBtn;
	private ImageView 		mDeletebtn;
	/**
	 * Index in mFileList of the previewed picture; swipes move it and slideImageGallery clamps it
	 * to 0..size-1.
	 */
	private int mCurPosSelected;
	private Toast mToast;
	private Handler mHandler;
	private GestureDetector mGestureDetector;
	/**
	 * True while the full-screen preview is up; the back key and the loader's final post read it
	 * to decide which views to show.
	 */
	private boolean mPreviewMode;
	private Thread 	mThreadImgLoader;
	/**
	 * Time in milliseconds of the last slide started by a swipe, used to keep slides at least 500
	 * ms apart.
	 */
	private long mSlideMinTime;
	/**
	 * Caps the files listed, the thumbnail slots and the adapter's item count at 20.
	 */
	private final int MAXIMAGES = 20;
	 
	private final int MENU_SAVE_PICTURE = Menu.FIRST;
	private final int MENU_RESET_PICTURE = Menu.FIRST+1;
	private final int MENU_ABOUT = Menu.FIRST+2;
	private final int MENU_BACK = Menu.FIRST+3;
	private final int MENU_EXIT = Menu.FIRST+4;
	private final int MENU_HELP = Menu.FIRST+5;
	private final int MENU_MORE = Menu.FIRST+6;
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        /* Set RGBA8888 output by default */        
        try {
      	  // Any failure here is ignored and the window keeps its default pixel format.
      	  getWindow().setFormat(PixelFormat.RGBA_8888);
        } catch(Exception e ) {
        }

        // set layout landscape
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        setContentView(R.layout.gallery);
          
      	// Sized to MAXIMAGES so the loader can fill a slot for each of the first 20 files.
      	mThumb = new Bitmap[MAXIMAGES];
  		mHandler = new Handler();
  		// A single Toast is kept; callers set its text before each show.
  		mToast = Toast.makeText(FWGallery.this, "", Toast.LENGTH_SHORT);
        
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setFadingEdgeLength(0);
        mGallery.setSpacing(4);
        mGallery.setPadding(0, 2, 0, 2);        
        mPreview = (ImageView) findViewById(R.id.preview_img);
        mSendBtn = (ImageView) findViewById(R.id.sendbtn);
        mDeletebtn = (ImageView) findViewById(R.id.deletebtn);
   
        GestureDetector.SimpleOnGestureListener scrollHandler = new GestureDetector.SimpleOnGestureListener(){
	        // Scroll distances are previous minus current position, so a finger moving left gives
	        // positive distanceX and slides to the next picture. A slide needs a move event, 500
	        // ms since the last slide and horizontal motion over three times vertical: distanceX
	        // 30 and distanceY 5 give 6 and slide; 10 and 5 give 2 and are ignored. Zero distanceY
	        // with nonzero distanceX gives infinity and passes; both zero gives NaN and fails.
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        	if (e2.getAction()==MotionEvent.ACTION_MOVE) {
	        		if (System.currentTimeMillis()-mSlideMinTime>500) {
	        			if (Math.abs(distanceX) / Math.abs(distanceY)>3) {
	        				mSlideMinTime = System.currentTimeMillis();
	        				slideImageGallery(distanceX>0);
	        			}
	        		}
	        	}
	        	// Returning true consumes every touch on the preview.
	        	return true;
	        }
        };
        
        mGestureDetector = new GestureDetector(scrollHandler);
        mPreview.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}        	
        });              
              
        mGallery.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		// empty slots have no file behind them
        		if (mFileList == null || position >= mFileList.size())
        			return;
        		// show preview image...
        		mCurPosSelected = position;
        		mCurImgPreview = mFileList.get(position);
        		Bitmap bm = BitmapFactory.decodeFile(mCurImgPreview);
        		WindowManager  win = getWindowManager();
        		// Example on an 800x480 display: a 1600x1200 picture is cropped to fill the
        		// screen, a 1600x400 one is centred uncropped. The file is decoded at full size on
        		// the UI thread, unlike the thumbnails.
        		Display disp = win.getDefaultDisplay();
        		// Crops only when the picture is larger than the screen in both directions;
        		// otherwise it is shown centred at its own size. A file that decodes to nothing
        		// shows an empty preview, from which it can be deleted.
        		if (bm != null && bm.getWidth()>disp.getWidth() && bm.getHeight()>disp.getHeight())
        			mPreview.setScaleType(ScaleType.CENTER_CROP);        			
        		else
        			mPreview.setScaleType(ScaleType.CENTER);
        		mPreview.setImageBitmap(bm);
        		// The strip and both launch buttons are hidden while the preview and its two
        		// buttons are shown.
        		mGallery.setVisibility(View.GONE);
        		mBtnCam.setVisibility(View.GONE);
        		mBtnGall.setVisibility(View.GONE);
        		mPreview.setVisibility(View.VISIBLE);
        		mSendBtn.setVisibility(View.VISIBLE);
        		mDeletebtn.setVisibility(View.VISIBLE);
        		mPreviewMode = true;
        	}
		});
        
        // deal with touch
        mSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			mSendBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_button));
			// Copying and starting the share run on a new thread, so the file copy stays off the
			// UI thread.
			Thread t = new Thread() {
      			public void run() {
      				File tmp;
      				File f = new File(mCurImgPreview);
      				// A fixed name, overwritten on every send and removed by onStop when the
      				// activity finishes.
      				tmp = new File(Environment.getExternalStorageDirectory().toString()+
      						"/Pictures/"+"FunnyWarp.jpg");
      				try {
      					copyFile(f,tmp);
      				} catch (Exception e) {
      					// If copying fails, the original file is shared instead.
      					tmp = new File(mCurImgPreview);
      				}
    				try {
	    				Intent intent = new Intent(Intent.ACTION_SEND);
	    				intent.setType("image/*");
	    				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp));
	    				// The chooser lets the user pick the receiving app; if starting it throws,
	    				// a toast is posted back to the main thread.
	    				startActivity(Intent.createChooser(intent, 
	    						getResources().getText(R.string.send_image).toString()));
    				} catch (Exception e) {
    					mHandler.post(new Runnable() {
							public void run() {
								mToast.setText(R.string.send_impossible);
								mToast.show();
							}        						
        				});
    				}
      			}
			};
			t.start();
			}
        });
        
        mDeletebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The return value of delete is ignored; the rescan below shows whatever files
				// remain.
				mDeletebtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_button));
				try {
					File f = new File(mCurImgPreview);
					f.delete();
					// The posted steps hide the strip, leave preview mode, restore the launch
					// buttons without the strip (update is false), free the thumbnails and rescan;
					// the new loader shows the strip again if any file is left.
					mHandler.post(new Runnable() {
						public void run() {
							mGallery.setVisibility(View.GONE);
			 				mPreviewMode = false;
			 				removePreviewImage(false);
			 				cleanImageGallery();
			 				ReadSDCard();
						}        						
					});
				} catch (Exception e) {};				
			}
        });
                       
		// Preview Camera Button
        mBtnCam = (ImageButton) findViewById(R.id.ButtonCam);        
	    mBtnCam.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts FunnyWarp with a "preview" extra; the camera key sends the same extra.
				Intent in = new Intent(getApplicationContext(), FunnyWarp.class);
				in.putExtra("preview", "preview");
				startActivity(in);				
			}
	    });
	    
	    // Preview gallery Button
	    mBtnGall = (ImageButton) findViewById(R.id.ButtonGall);
	    mBtnGall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same target as the camera button but with a "gallery" extra.
				Intent in = new Intent(getApplicationContext(), FunnyWarp.class);
				in.putExtra("gallery","gallery");				
				startActivity(in);
			}
	    });	    
    }
  
	// Slide next/prev thumb
	private synchronized void slideImageGallery(boolean left) {
		// left true moves to the next picture, false to the previous. Past either end the index is
		// pulled back and nothing animates: with 5 files at index 4, a left slide gives 5, reset
		// to 4, then return.
		try {
			if (left)
				mCurPosSelected++;
			if (!left)
				mCurPosSelected--;
			if (mCurPosSelected<0) {
				mCurPosSelected = 0;
				return;
			}
			if (mCurPosSelected >= mFileList.size()) {
				mCurPosSelected = mFileList.size()-1;
				return;
			}
			
			// The new bitmap is decoded now but set only when the slide-out animation ends, so the
			// old picture slides away, the new one fades in and the strip's selection follows.
			mCurImgPreview = mFileList.get(mCurPosSelected);
	   		final Bitmap bm = BitmapFactory.decodeFile(mCurImgPreview);
	   		WindowManager  win = getWindowManager();
    		Display disp = win.getDefaultDisplay();
    		if (bm != null && bm.getWidth()>disp.getWidth() && bm.getHeight()>disp.getHeight())
    			mPreview.setScaleType(ScaleType.CENTER_CROP);        			
    		else
    			mPreview.setScaleType(ScaleType.CENTER);
			final Animation anim = AnimationUtils.loadAnimation(this, (left) ? R.anim.slide_right :  R.anim.slide_left);
			final Animation animfade = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			anim.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					mPreview.setImageBitmap(bm);
					mPreview.startAnimation(animfade);
					mGallery.setSelection(mCurPosSelected);
				}
			});
			mPreview.startAnimation(anim);
		} catch (Exception e) {}
	}
	
    /**
     * Copies the whole source through file channels, from byte 0 for its full size, replacing dst.
     * The input channel is opened before the try, so if opening the output throws, the finally
     * block still closes the input.
     */
    void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
        
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the menu is cleared and rebuilt with the help,
		// about and "+++" items every time.
		menu.clear();
		menu.add(0, MENU_HELP, 0, R.string.help).setIcon(R.drawable.menu_help);		
		menu.add(0, MENU_ABOUT, 0, R.string.bt_about).setIcon(R.drawable.menu_about);
    	menu.add(0, MENU_MORE, 0, "+++").setIcon(R.drawable.menu_more);
		return true;
	}
	
	/**
	 * Returns true for handled ids and false otherwise, leaving other items to default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
			case MENU_MORE:
			{
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
	    		// Opens a market search through whatever app handles the link, then finishes this
	    		// activity.
	    		i.setData(Uri.parse("market://search?q=pub:\"Sample Studio\""));
	    		startActivity(i);
	    		finish();
			} return true;
			
			case MENU_HELP:
	 		{ 				
	 			// The positive button only closes the dialog; the neutral button posts the same
	 			// kind of market search and finishes.
	 			AlertDialog dialoghelp = (new AlertDialog.Builder(this))
	 			.setIcon(R.drawable.icon)
	 	        .setTitle(R.string.title_tips)
	 	        .setMessage(R.string.welcome)
	 	        .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
	 	            public void onClick(DialogInterface dialog, int id) {}
	 	        })
	 	        .setNeutralButton("Full version", new DialogInterface.OnClickListener() {
	 	        	public void onClick(DialogInterface dialog, int id) {
	 	        		mHandler.post(new Runnable() {
	 	        			public void run() {
	 	        				// Send to market...
	 	    	        		Intent i = new Intent();
	 	    	        		i.setAction(Intent.ACTION_VIEW);
	 	    	        		i.addCategory(Intent.CATEGORY_BROWSABLE);
	 	    	        		i.setData(Uri.parse("market://search?q=Funny pub:\"Sample Studio\""));
	 	    	        		startActivity(i);
	 	    	        		finish();
	 	        			}        						
	 	        		});
	 	        	}
	 	        })
	 	        .create();
	 	        dialoghelp.show();
	 		}
	 		return true;
				
	 		case MENU_ABOUT:
	 			// Linkify.ALL makes any web, mail or phone text in the about string tappable.
	 			TextView tv = new TextView(this);
	 			tv.setAutoLinkMask(Linkify.ALL);
	 			tv.setText(R.string.txt_about);
	 			tv.setCursorVisible(false);
	 			tv.setGravity(Gravity.CENTER);
	 			AlertDialog dialog = (new AlertDialog.Builder(this))
	 			.setIcon(R.drawable.icon)
	 	        .setTitle(R.string.app_name)
	 	        .setView(tv)
	 	        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	 	            public void onClick(DialogInterface dialog, int id) {
	 	            }
	 	        })
	 	        .setNeutralButton("Full version", new DialogInterface.OnClickListener() {
	 	        	public void onClick(DialogInterface dialog, int id) {
	 	        		mHandler.post(new Runnable() {
	 	        			public void run() {
	 	        				// Send to market...
	 	    	        		Intent i = new Intent();
	 	    	        		i.setAction(Intent.ACTION_VIEW);
	 	    	        		i.addCategory(Intent.CATEGORY_BROWSABLE);
	 	    	        		i.setData(Uri.parse("market://search?q=Funny pub:\"Sample Studio\""));
	 	    	        		startActivity(i);
	 	    	        		finish();
	 	        			}        						
	 	        		});
	 	        	}
	 	        })
	 	        .create();
	 	        dialog.show();
				return true;					
	 		// Both the back and exit ids just finish the activity.
	 		case MENU_BACK:			
	 			finish();
	 			return true;		 		
	 		case MENU_EXIT:			
	 			finish();
	 			return true;    		
		}
		return false;
	}
	
	@Override 
	public void onStart() {
		super.onStart();       
		// A rescan on every start lets pictures saved by FunnyWarp appear on return.
		ReadSDCard();
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		// The strip is hidden and the thumbnails freed on each stop; onStart rebuilds them. The
		// shared copy is deleted only when finishing, so while the activity is merely stopped, for
		// example with the share chooser in front, the receiving app can still read it.
		mGallery.setVisibility(View.GONE);
		if (mThreadImgLoader!=null)
			mThreadImgLoader.interrupt();
		cleanImageGallery();
		if (this.isFinishing()) {
			try {
				File tmp = new File(Environment.getExternalStorageDirectory().toString()+
				"/Pictures/"+"FunnyWarp.jpg");
				if (tmp.exists())
					tmp.delete();
			} catch (Exception e) {}
 		}
	}				  
  
    /**
     * The change is posted to mHandler, so any thread may call this.
     */
    private void removePreviewImage(final boolean update) {
    	mHandler.post(new Runnable() {
			public void run() {
				mPreview.setVisibility(View.GONE);
		 		mSendBtn.setVisibility(View.GONE);
		 		mDeletebtn.setVisibility(View.GONE);
		 		mBtnCam.setVisibility(View.VISIBLE);
		 		mBtnGall.setVisibility(View.VISIBLE);
		 		// With update false, as on the delete path, the strip stays hidden until the
		 		// rescan's loader shows it.
		 		if (update && mFileList.size()>0)
		 			mGallery.setVisibility(View.VISIBLE);
			}        						
		});    	
    }
    
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {        
 		// Back in preview mode closes the preview instead of the activity; returning true marks
 		// the key handled.
 		if (mPreviewMode && keyCode == KeyEvent.KEYCODE_BACK) {
 			// Remove the preview image panel....
 			mPreviewMode = false;
 			removePreviewImage(true);
 		} else if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CAMERA) {
 			//go to funwarp...
        	Intent in = new Intent(getApplicationContext(), FunnyWarp.class);
        	// The camera key on key-down opens FunnyWarp in the same mode as the camera button.
        	in.putExtra("preview", "preview");
        	startActivity(in);
        }
 		else {
 			return super.onKeyDown(keyCode, event);
 		}
 		return true;
 	}
 	
  	/**
  	 * Recycles each loaded thumbnail and nulls its slot; since slots are nulled, a second call
  	 * does nothing.
  	 */
  	public void cleanImageGallery() {
  		if (mThumb==null)
  			return;
    	for (int i=0;i<mThumb.length;i++) {
    		if (mThumb[i]!=null) {
    			mThumb[i].recycle();
    			mThumb[i] = null;
    		}
    	}
    }
    
  	/**
  	 * getCount always reports 20, so the strip has 20 frames even with fewer files; getItem and
  	 * getItemId return the position itself.
  	 */
  	public class ImageAdapter extends BaseAdapter {
  	    private Context mContext;

  	    public ImageAdapter(Context c) {
  	        mContext = c;	        
  	    }

  	    public int getCount() {
  	        return MAXIMAGES;
  	    }

  	    public Object getItem(int position) {
  	        return position;
  	    }

  	    public long getItemId(int position) {
  	        return position;
  	    }

  	    public View getView(int position, View convertView, ViewGroup parent) {
  	        // A new view is built on each call; convertView is not reused. The thumbnail is
  	        // centred inside a coloured RelativeLayout frame.
  	        ImageView i = new ImageView(mContext);
  	        if (mThumb[position]!=null) 	        	
  	        	i.setImageBitmap(mThumb[position]);

  	        i.setScaleType(ImageView.ScaleType.CENTER);
  	        i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  	        RelativeLayout borderImg = new RelativeLayout(mContext);
  	        borderImg.setBackgroundColor(0xFF1F0414);
  	        borderImg.addView(i);
  	        borderImg.setGravity(Gravity.CENTER_HORIZONTAL);
  	        return borderImg;  	       
  	    }
  	}

    /**
     * Synchronized on the activity, as slideImageGallery is, so a rescan and a slide do not run at
     * once.
     */
    private synchronized void ReadSDCard() {
  		List<String> tFileList = new ArrayList<String>();
    	// A new list, since a loader still running reads the old one.
    	if (mFileList!=null)
    		mFileList = new ArrayList<String>();
  		try {
		File f = new File(Environment.getExternalStorageDirectory().toString()+
				"/Pictures/FunnyWarp");
    	// listFiles returns null when the folder is missing, so files.length throws and the catch
    	// leaves the new list empty.
    	File[] files = f.listFiles();    	
    	for (int i = 0; i < files.length; i++) {
    		// Takes the first 20 entries in listing order, which File.listFiles does not guarantee
    		// to be sorted.
    		if (i==MAXIMAGES)
    			break;
    		File file = files[i];
    		tFileList.add(file.getPath());
    	}
    	// If listing throws, mFileList stays an empty list (or null on the first run) and
    	// tFileList stays empty.
    	mFileList = tFileList;
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		final BitmapFactory.Options options = new BitmapFactory.Options();
  	    // A sample size of 4 decodes a quarter of the width and height: a 2048x1536 picture
  	    // becomes 512x384, one sixteenth of the pixels.
  	    options.inSampleSize = 4;
  	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
  	    mThreadImgLoader = new Thread() {
			public void run() {
				try {
		    		// The loader reads its own list, tFileList, not the field, which a later scan
		    		// may replace.
		    		for (int i=0;i<tFileList.size();i++) {
		    			// A stop interrupts the loader, which then leaves the slots to cleanImageGallery.
		    			if (i==MAXIMAGES || isInterrupted())
		    				break;
		    			mThumb[i] = BitmapFactory.decodeFile(tFileList.get(i), options);    			   
		    		}		
		    		if (isInterrupted())
		    			return;
		    		// The adapter swap is posted because views must change on the main thread.
		    		mHandler.post(new Runnable() {
		    			public void run() {
		    				// The strip is shown only when files exist, and not over a preview. A new
		    				// adapter makes the views pick up the refilled slots.
		    				if (mFileList!=null && mFileList.size()>0) {
		    					mGallery.setAdapter(new ImageAdapter(FWGallery.this));
		    					mGallery.setVisibility(mPreviewMode ? View.GONE : View.VISIBLE);  
		    				}
		    			}        						
		    		});
				} catch (Exception e) {
				} finally {
					mThreadImgLoader = null;
				}
			}
  	    };
	    mThreadImgLoader.start();
    }

    public TypedArray obtainStyledAttributes(int theme) {
    	return null;
    }
}
