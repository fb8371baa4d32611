/*
 * Exposes a progress dialog through Object handles: create it, set its label, show it with
 * startAnimation and dismiss it with stopAnimation. The dialog is not cancelable, so only
 * stopAnimation removes it.
 */
package com.lordaza.engine;

class LordazaIActivityIndicator
{
	public static Object createProgressDialog(int ptr)
	{
		LordazaProgressDialog progressDialog = new LordazaProgressDialog(ptr, Kernel.context);
		progressDialog.getDialog().setCancelable(false);
		return progressDialog;
	}
	
	/**
	 * Each "%NL%" becomes the system line separator.
	 */
	public static void setLabel(Object obj, String label)
	{
		((LordazaProgressDialog)obj).getDialog().setMessage(label.replace("%NL%", System.getProperty("line.separator")));
	}
	
	public static void startAnimation(Object obj)
	{
		((LordazaProgressDialog)obj).getDialog().show();
	}
	
	public static void stopAnimation(Object obj)
	{
		((LordazaProgressDialog)obj).getDialog().dismiss();
	}
}
