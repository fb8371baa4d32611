/*
 * Callback for pan events and for zoom events that carry a scale factor.
 */
package com.torririo.citymap;

public interface OnPanAndZoomListener {  
  void onPan();  
  void onZoom(float scale);
}
