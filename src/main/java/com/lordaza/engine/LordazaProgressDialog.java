/*
 * A View that carries a pointer id and owns a ProgressDialog built on the given Activity.
 */
package com.lordaza.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

class LordazaProgressDialog extends View
{
	public int ptr;
	ProgressDialog dialog;
	
	public LordazaProgressDialog(int ptr, Activity activity)
	{
		super(activity);
		dialog = new ProgressDialog(activity);
		this.ptr = ptr;
	}
	
	public ProgressDialog getDialog()
	{
		return dialog;
	}
	
}
