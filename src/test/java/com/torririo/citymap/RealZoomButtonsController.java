package com.torririo.citymap;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric's own shadow leaves the zoom controller empty, so that any call to it fails; on a
 * device the controller is whole. This one builds it for real (the map view always makes one).
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController extends ShadowZoomButtonsController {
	/**
	 * Robolectric puts the ZoomButtonsController being built here, so the framework constructor
	 * below runs on that same object.
	 */
	@RealObject
	ZoomButtonsController real;

	@Implementation
	protected void __constructor__(View ownerView) {
		// Picks the framework's View-only constructor; its signature must match the one this
		// shadow replaces.
		Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, ownerView));
	}
}
