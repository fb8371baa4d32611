/*
 * Passes every preview frame and the camera's current preview size to QrCodeManager, which queues
 * it for decoding.
 */
package com.torririo.citymap.qrcode;

import android.hardware.Camera;

public class MyCameraCallback implements Camera.PreviewCallback {

  public MyCameraCallback () { }
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		Camera.Size size = camera.getParameters().getPreviewSize();
		
		QrCodeManager.getInstance().getPreviewFrame(data, size);
	}

}
