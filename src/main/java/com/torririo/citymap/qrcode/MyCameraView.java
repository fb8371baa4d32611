/*
 * Hosts the camera preview for QR scanning. onCreate registers this activity with TaskManager and
 * QrCodeManager, creates the BeepManager they use and hooks the preview surface. When the surface
 * changes, the preview size and orientation are set and previewCamera attaches MyCameraCallback,
 * which streams frames to the decoder. onPause saves the camera parameters in QrCodeManager,
 * releases the camera and stops TaskManager; onResume reopens the camera and, only after such a
 * pause, restores those parameters and restarts the preview itself. Touches and the camera, focus
 * or search keys run autofocus.
 */
package com.torririo.citymap.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.torririo.citymap.R;

import java.io.IOException;
import java.util.List;

/**
 * Use surface view for camera preview
 *
 */
public class MyCameraView extends Activity{

	private SurfaceView preview = null;

    /**
     * Camera object
     */

    public Camera camera = null;
    

	private SurfaceHolder previewHolder = null;

	/**
	 * State of preview
	 */
	public boolean inPreview = false;
	/**
	 * Set by sendToPause and cleared by toResume; it tells toResume whether this is a return from
	 * a pause (restore saved parameters and restart the preview) or a first start (preview left to
	 * surfaceChanged).
	 */
	private boolean inPause ;
	
	/**
	 * When true, toResume stops the preview right after starting it and leaves inPreview false.
	 */
	public boolean isPopupShown = false;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		TaskManager.getInstance().runTaskAgain();
		TaskManager.getInstance().setActivity(this);
		QrCodeManager.getInstance().setContext(this);
		
		setContentView(R.layout.preview);

		//initialize beep manager
		beep = new BeepManager(this);
		QrCodeManager.getInstance().setBeep(beep);

		preview=(SurfaceView) findViewById(R.id.surfaceView1);
		preview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// After focusing finishes, the torch flash mode is set again when
				// QrCodeManager.isLedOn is true.
				camera.autoFocus(new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// if LED is on
						if(QrCodeManager.getInstance().isLedOn)
						{
							Camera.Parameters newParams = MyCameraView.this.camera.getParameters();
							newParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							MyCameraView.this.camera.setParameters(newParams);
						}
					}
				});
				
				return true;
			}
		});
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewHolder.setSizeFromLayout();
	}

	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {

		/**
		 * On surface created
		 */
		public void surfaceCreated(SurfaceHolder holder) {
		}

		/**
		 * On surface changed
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
			//if camera is opened
			if (camera != null) {				
				// The preview is stopped before its size changes; previewCamera restarts it after
				// setParameters.
				if (inPreview)
				{
					camera.stopPreview();
				}
				
				// get camera params
				Camera.Parameters parameters = camera.getParameters();
				// get support preview sizes
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				// null means no supported size fits the surface, so 320x240 is used instead.
				if (size != null)
					parameters.setPreviewSize(size.width, size.height);
				else
					parameters.setPreviewSize(320, 240);
				
				// Before Froyo there is no setDisplayOrientation, so portrait is requested through
				// raw parameter keys.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					parameters.set("orientation", "portrait");
					parameters.set("rotation", 90);
				} else {
					setRotationByDisplay();
				}
				
				camera.setParameters(parameters);
				
				previewCamera();
			}
		}

		/**
		 * On surface destroyed
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	};

	/**
	 * Initial menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Select menu item
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return(true);
	}



	BroadcastReceiver logoutReceiver;

	BeepManager beep;


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS
				|| keyCode == KeyEvent.KEYCODE_SEARCH) {

			if (camera != null) {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if(QrCodeManager.getInstance().isLedOn)
						{
							Camera.Parameters newParams = MyCameraView.this.camera.getParameters();
							newParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							MyCameraView.this.camera.setParameters(newParams);
						}
					}
				});

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resume preview camera
	 * State = in preview
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		toResume();
	}

	public void toResume() {
		
		// Opened on every resume; the matching release happens in sendToPause.
		camera = Camera.open();
		
		// On a first start inPause is still false, so only the camera is opened here and
		// surfaceChanged configures and starts the preview.
		if(inPause) {	
	        Camera.Parameters params = QrCodeManager.getInstance().params;
	        
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				setRotationByDisplay();
	        }
	        
	        if(QrCodeManager.getInstance().isLedOn)
	        	params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        
	        try {
				camera.setPreviewDisplay(previewHolder);
			} catch (IOException e) { }

	        camera.setParameters(params);
	        camera.setPreviewCallback(new MyCameraCallback());
			camera.startPreview();
	        
			if (!isPopupShown) {
		        inPreview = true;
			} else {
				camera.stopPreview();
			}
			
			inPause = false;

			// Re-enables the frame decoding that sendToPause stopped and points TaskManager at
			// this activity again.
			TaskManager.getInstance().runTaskAgain();
			TaskManager.getInstance().setActivity(this);
		}
	}

	/**
	 * Pause preview camera
	 * State = not in preview
	 */
	@Override
	public void onPause() {
		sendToPause();
		super.onPause();
	}

	public void sendToPause() {
		inPause = true;
		/**If camera is opened
		 * - if camera is in preview, paused it
		 * - release camera in preview
		 */
		if (camera != null) {
	        // Parameters are saved only while previewing; toResume reuses them after the pause.
	        if(inPreview) {
	        	
	        	//save params of this camera
		        QrCodeManager.getInstance().params = camera.getParameters();
		        
	            camera.stopPreview();
	        }
	        // The callback is cleared before release so MyCameraCallback receives no more frames.
	        camera.setPreviewCallback(null);
	        camera.release();
	        camera = null;
	        inPreview = false;

			// Cancels every tracked decode task and blocks new ones until runTaskAgain.
			TaskManager.getInstance().pause();
	    }
	}
	
	/**
	 * Set camera display orientation by display rotation
	 */
	private void setRotationByDisplay() {
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// In the natural rotation the preview is turned 90 degrees, and at 270 it is turned 180;
		// rotations 90 and 180 leave the camera orientation as it was.
		if (display.getRotation() == Surface.ROTATION_0) {
			camera.setDisplayOrientation(90);
		}
		
		if (display.getRotation() == Surface.ROTATION_270) {
			camera.setDisplayOrientation(180);
		}
	}
	
	/**
	 * Choose best preview size
	 * @param width 
	 * @param height
	 * @param parameters
	 * @return
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		
		Camera.Size result = null;
		List<Camera.Size> sizes  = parameters.getSupportedPreviewSizes();
		
		// Keeps the largest-area supported size that fits within both width and height. For an
		// 800x480 surface with 1280x720, 800x480 and 640x480 on offer, 1280x720 is too wide and
		// 800x480 (area 384000) beats 640x480 (307200). Returns null when none fit.
		for (Camera.Size size : sizes) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea)
						result = size;
				}
			}
		}
		return result;
	}
	
	/**
	 * Preview camera with settings
	 */
	public void previewCamera()
	{
		
		try {
			camera.setPreviewDisplay(previewHolder);
			// An IOException from setPreviewDisplay is swallowed, and then the preview is not
			// started.
			inPreview = true;
	        camera.startPreview();
	        camera.setPreviewCallback(new MyCameraCallback());
		} catch (IOException e) { }
	}
	
}
