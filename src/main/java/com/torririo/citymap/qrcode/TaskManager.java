/*
 * Runs QR decoding of camera preview frames in background AsyncTasks, through one lazily created
 * TaskManager shared with the camera activity. putData starts a ProgressTask for a frame only
 * while decoding is enabled and fewer than TASKLIMIT tasks are tracked; any other frame is
 * dropped. Each task converts the YUV frame to an ARGB bitmap, rotates it 90 degrees and decodes
 * it with ZXing. A non-empty text beeps, is returned as SCAN_RESULT and finishes the activity.
 * pause cancels and forgets all tasks and blocks new ones until runTaskAgain.
 */
package com.torririo.citymap.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.LinkedList;
import java.util.List;

public class TaskManager {

	private static TaskManager INSTANCE = null;
	private MyCameraView act;
	static final int TASKLIMIT = 10;
	/**
	 * canRun gates putData and removeTask; getInstance sets it to true when it creates the
	 * instance.
	 */
	boolean showedPopUp = false, canRun;
	
	static synchronized MyCameraView getActivity() {
		
		return TaskManager.getInstance().act;
	}
	
    private List<ProgressTask> tasks = new LinkedList<ProgressTask>();
    
    private TaskManager() { }
	
	public static TaskManager getInstance()
	{

		if(INSTANCE == null) {

			INSTANCE = new TaskManager();
			
			INSTANCE.runTaskAgain();
		}
		return INSTANCE;
	}
	
	public void pause() {
		
		canRun = false;
		
		for(ProgressTask task: tasks)
			task.cancel(true);
		
		tasks.clear();
	}
	
	public void setActivity(MyCameraView activity) {
		this.act = activity;
	}
	
	public void runTaskAgain() {
		canRun = true;
	}
	
	public void putData(Camera.Size size, byte[] data) {
		
		if(!canRun) {
			Log.d("ProgressTask","can't run task");
			return;
		}
		
		// Tasks leave the list only through removeTask or pause, so the count includes tasks that
		// are still decoding.
		if(tasks.size() < TASKLIMIT) {

			ProgressTask task = new ProgressTask(size, data, act);
			
			tasks.add(task);
			
			// Decoded in the background; onPostExecute hands the result back on the main thread.
			task.execute();
        }
	}
	
	public void removeTask(ProgressTask task) {
		// After pause the list is already cleared, so a task finishing late is not looked up
		// again.
		if(canRun)
			tasks.remove(task);
	}
	
	/**
	 * Use progress bar task for decoding qrcode
	 *
	 */
	private class ProgressTask extends AsyncTask<Void, Void, String> {
	
		byte[] data;
		Camera.Size size;
		MyCameraView act;
		
		public ProgressTask(Camera.Size size, byte[] data, MyCameraView act) {
			Log.d("ProgressTask","created");
			
			this.data = data;
			this.size = size;
			this.act = act;
		}
		
		@Override
		protected String doInBackground(Void... params) {
	
			Log.d("do in background","started");
			
			//if task on, get value of size and data
			String noResult = "";
			//initial pixel value corresponding byte value
			int pixels[] = new int[size.width * size.height];
			// Each stage checks isCancelled, so a task cancelled by pause returns the empty string
			// early.
			if(!isCancelled()) {	
				//decode with byte and put value of pixel to pixel
				decodeYUV(pixels, data, size.width, size.height);
			} else {
				Log.d("ProgressTask","isCancelled");
				return noResult;
			}
			//get image from pixel 
			Bitmap bm;
			if(!isCancelled()) {
				bm = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
			} else {
				Log.d("ProgressTask","isCancelled");
				return noResult;
			}
			//rotation image
			//use Matrix to perform
			Matrix matrix = new Matrix();
			// Rotating by 90 degrees makes the result size.height wide and size.width tall.
			matrix.postRotate(90);
	
			if(!isCancelled()) {	
				//rotation image
				bm = Bitmap.createBitmap(bm, 0, 0, size.width, size.height, matrix,
				        true);
			} else {
				Log.d("ProgressTask","isCancelled");
				return noResult;
			}
			
			//take RGB image
			RGBLuminanceSource source;
			if(!isCancelled()) {		
				source = new RGBLuminanceSource(bm);
			} else {
				Log.d("ProgressTask","isCancelled");
				return noResult;
			}
			//change to binary bitmap to zxing
			BinaryBitmap bitmap;
			if(!isCancelled()) {	
				bitmap = new BinaryBitmap(new HybridBinarizer(source));
			} else {
				Log.d("ProgressTask","isCancelled");
				return noResult;
			}
	
			//decode image
			MultiFormatReader multiFormatReader = new MultiFormatReader();
			Result result = null;
			
			if(!isCancelled()) {
				try {		
					// A frame without a readable code throws here; the exception is printed and
					// result stays null.
					result = multiFormatReader.decode(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("ProgressTask","isCancelled");
				return noResult;
			}
			if(result != null) {
				Log.d("result: ",result.getText());
				return result.getText();
			}
			
			Log.d("result: ","return ''");
			return noResult;
		}
	
	    @Override
		protected void onPostExecute(String result) {
			
			Log.d("Scan result: ", result);
			// The empty string means no code was decoded. The beep needs QrCodeManager.setBeep,
			// which MyCameraView.onCreate calls.
			if(!result.equals("")) {
				
				//Play beep sound
				QrCodeManager.getInstance().beep.
			      playBeepSoundAndVibrate(BeepManager.eBeepType.SUCCESS);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("SCAN_RESULT", result);
                act.setResult(Activity.RESULT_OK, resultIntent);
                
				//task done then remove this
				TaskManager.getInstance().removeTask(this);
				act.finish();
			} else {
				
				//task done then remove this
				TaskManager.getInstance().removeTask(this);
			}
			
	        super.onPostExecute(result);
	    }
	
		/**
		 * Decode YUV
		 * @param rgb
		 * @param yuv420sp
		 * @param width
		 * @param height
		 * @throws NullPointerException
		 * @throws IllegalArgumentException
		 */
		public void decodeYUV(int[] rgb, byte[] yuv420sp, int width, int height)
				throws NullPointerException, IllegalArgumentException {
			// Expects yuv420sp to be a width*height luma plane followed by interleaved chroma
			// pairs, V before U, with one pair for each 2x2 pixel block.
			final int frameSize = width * height;
	
			if (rgb == null)
				throw new NullPointerException("buffer out is null");
			if (rgb.length < frameSize)
				throw new IllegalArgumentException("buffer out size " + rgb.length
						+ " < minimum " + frameSize);
			if (yuv420sp == null)
				throw new NullPointerException("buffer 'fg' is null");
			if (yuv420sp.length < frameSize)
				throw new IllegalArgumentException("buffer fg size " + yuv420sp.length
						+ " < minimum " + frameSize * 3 / 2);
			int y, u, v;
	
			int uvp, yp;
			int nR, nG, nB;
	
			u = v = 0;
			for (int j = 0; j < height; j++) {
				yp = j * width;
	
				for (int i = 0; i < width; i++, yp++) {
	
					y = yuv420sp[yp];
					// Maps signed bytes to 0..255, e.g. -1 becomes 255.
					if (y < 0)
						y += 256;
	
					// chroma pair is shared by two neighbouring pixels
					if ((i & 1) != 1) {
						// Rows j and j+1 and columns i and i+1 share one pair. With width 4 and
						// height 2 (frameSize 8), pixel i=2, j=1 reads V at 8 + 0*4 + 1*2 = 10 and
						// U at 11.
						uvp = frameSize + (j >> 1) * width + (i >> 1) * 2;
						v = yuv420sp[uvp++];
						// Centres chroma around zero: byte 0 (unsigned 0) becomes -128, and byte
						// -1 (unsigned 255) becomes 127.
						if (v < 0)
							v += 128;
						else
							v -= 128;
						u = yuv420sp[uvp];
						if (u < 0)
							u += 128;
						else
							u -= 128;
					}
	
					// The shift sums give roughly R = Y + 1.406V, G = Y - 0.344U - 0.719V and B =
					// Y + 1.766U; with U = V = 0 all three equal Y, a grey pixel.
					nR = y + v + (v >> 2) + (v >> 3) + (v >> 5);
					nG = y - (u >> 2) - (u >> 4) - (u >> 5) - (v >> 1)
							- (v >> 3) - (v >> 4) - (v >> 5);
					nB = y + u + (u >> 1) + (u >> 2) + (u >> 6);
	
					// Clamps each channel to 0..255, e.g. Y = 250 with V = 100 gives R = 250 + 140
					// = 390, stored as 255.
					nR = (nR < 0) ? 0 : ((nR > 255) ? 255 : nR);
					nG = (nG < 0) ? 0 : ((nG > 255) ? 255 : nG);
					nB = (nB < 0) ? 0 : ((nB > 255) ? 255 : nB);
	
					// Opaque alpha in the top byte, blue in bits 16-23, green in bits 8-15 and red
					// in bits 0-7.
					rgb[yp] = 0xff000000 | (nB << 16) | (nG << 8) | nR;
				}
			}
		}
	}
}
