package com.rm.android.facewarp;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Method;
import java.util.List;

/**
 * SurfaceView that owns the camera. It opens the camera when the surface appears, configures it
 * and starts the preview once the size is known, and releases it when the surface goes.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	
    SurfaceHolder mHolder;
    Camera mCamera;   
    /**
     * Static, so it is shared by all instances and read when the surface is created. 0 means
     * portrait and 1 means landscape.
     */
    private static int mRotation = 0;
    
    public static void setRotation(int rot) {
    	mRotation = rot;
    }    
    
    public static int getCurRotation() {
    	return mRotation;
    }
    
    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(); 
    }   
    
    Preview(Context context) {
        super(context);
        init();
    }
    
    private void init() {
    	 // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try {
        	mCamera = Camera.open();
        	Parameters param = mCamera.getParameters();
        	// A null list leaves the flash mode unchanged, as does a list without auto.
        	List<String> supportedFlash = Reflect.getSupportedFlashModes(param);
        	if(supportedFlash != null) {
        		if(supportedFlash.contains(Camera.Parameters.FLASH_MODE_AUTO)) {        			
        			// Set the flash mode to auto
        			Reflect.setFlashMode(param, Camera.Parameters.FLASH_MODE_AUTO);
        		}
        	}

        	List<String> focusModes = Reflect.getSupportedFocusModes(param);
        	if(focusModes != null) {
        		if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        			// Set the focus mode to auto
        			Reflect.setFocusMode(param, Camera.Parameters.FOCUS_MODE_AUTO);        			
        		}
        	}
        	   	
        	// Any other rotation value sets no orientation hint.
        	if (mRotation==0)
        		param.set("orientation","portrait");
	        if (mRotation==1)
	        	param.set("orientation","landscape");	      
	        	        
        	mCamera.setParameters(param);
        	
        } catch (Exception exception) {
        	// Setup failures are only logged; attaching the preview display is still attempted
        	// below.
        	exception.printStackTrace();
        }     
        try {
        	// If this throws, the camera is released and left null, which every other method
        	// checks before use.
        	mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            if (mCamera != null)
            	mCamera.release();
            mCamera = null;
        }            
    }
    
    /**
     * false when the camera is not open or refuses, so that no picture will come.
     */
    public boolean takePicture(PictureCallback rawcallback, PictureCallback jpegcallback) {
    	if(mCamera != null) {
    		try {
    			// Only the JPEG callback is passed on; rawcallback is not used.
    			mCamera.takePicture(null, null, jpegcallback);
    			return true;
    		} catch(Exception e){}
    	}
    	return false;
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        if (mCamera != null) {
        	mCamera.stopPreview();
        	mCamera.release();
        }
        mCamera = null;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.     	
    	if (mCamera != null) {			    		
	    	Camera.Parameters parameters = mCamera.getParameters();
	    	int xres = this.getContext().getResources().getDisplayMetrics().widthPixels;
			int yres = this.getContext().getResources().getDisplayMetrics().heightPixels; 			   
			// The picture size comes from FunnyWarp, chosen from the screen size and this camera.
			FunnyWarp.setMaxPicSize(xres, yres, mCamera);
			parameters.setPictureSize(FunnyWarp.getMaxPicSizeWidth(), FunnyWarp.getMaxPicSizeHeight());
	    	try {
	    		mCamera.setParameters(parameters);	    		
	    		try {
	    			// Looked up by reflection, so a missing method lands in the empty catch;
	    			// portrait rotates the display by 90 degrees.
	    			Method setDisplayOrientationMethod = mCamera.getClass().getMethod("setDisplayOrientation", int.class);
					if (setDisplayOrientationMethod != null){
						setDisplayOrientationMethod.invoke(mCamera, (mRotation==0) ? 90 : 0);						
					}
				} catch (Exception e) {}				
				// If setParameters throws, the preview is not started.
				mCamera.startPreview();	        	
	        } catch (Exception e) {}
    	}
    }    
}
