/*
 * Creates and configures Button views for callers that hold them as Object handles. Each button
 * stores an int pointer id from its creator, and a click passes that id back through the native
 * buttonCallback. Each setter casts its handle and logs any failure rather than throwing.
 * setButtonImage must come before setButtonImageOver, because the stored image path is read back
 * from the view tag when the state drawable is built.
 */
package com.lordaza.engine;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URLDecoder;

public class LordazaButtonUtils
{
	/**
	 * The method is implemented natively. The click listener ignores its return value.
	 */
	public native static boolean buttonCallback(int ptr);
	
	static public class NMImageButton extends Button
	{
		/**
		 * This opaque value is only stored and handed back unchanged on click.
		 */
		private int ptr;
		
		NMImageButton(Activity context)
		{
			super(context);
		}
		
		public void setPointerId(int ptr)
		{
			this.ptr = ptr;
		}
		
		public int getPointerId()
		{
			return this.ptr;
		}
	}
	
	/**
	 * Returns null if construction fails. RelativeLayout params extend MarginLayoutParams, which
	 * is why the margin setters' casts succeed.
	 */
	public static Object createButton(int ptr)
	{
		NMImageButton b = null;
		Log.e("LORDAZA-J", "public static Object createButton(int ptr) {");
		try
		{
			b = new NMImageButton(Kernel.context);
			b.setPointerId(ptr);
			b.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			b.setLayoutParams(params);
			Log.e("LORDAZA-J", "public static Object createButton(int ptr) { - return");
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace(); b = null;}
		return b;
	}
	
	public static void setButtonWidth(Object obj, float value)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			ViewGroup.LayoutParams params = b.getLayoutParams();
			// The same params object is changed and then reapplied, so the view requests a new
			// layout. The float is truncated, so 12.9 becomes 12.
			b.getLayoutParams().width = (int)value;
			b.setLayoutParams(params);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonAction(Object obj)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			b.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The id is read from the clicked view, not from a captured variable.
					buttonCallback(((NMImageButton)v).getPointerId());
				}
			});
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonImageOver(Object obj, String ovr)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			InputStream ovrStream = Kernel.context.getAssets().open(ovr);
			// The tag holds the normal image path from setButtonImage. Without it, opening fails,
			// the error is logged and the background stays unchanged.
			InputStream tagStream = Kernel.context.getAssets().open((String)b.getTag());
			Drawable drOvr = Drawable.createFromStream(ovrStream, null /* name */);
			Drawable drtag = Drawable.createFromStream(tagStream, null /* name */);
			ovrStream.close();
			tagStream.close();
			
			// StateListDrawable uses the first entry whose states all match, in the order added.
			// For example, a pressed, unchecked button in a focused window skips entries 1–3 and
			// matches entry 4, so it shows the over image. Without window focus, the normal image
			// always shows.
			StateListDrawable st = new StateListDrawable();
			st.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_window_focused}, drtag);
			st.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_window_focused}, drtag);
			st.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, drOvr);
			st.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, drOvr);
			st.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, drOvr);
			st.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused}, drtag);
			st.addState(new int[]{android.R.attr.state_checked}, drOvr);
			st.addState(new int[]{-android.R.attr.state_checked}, drtag);
			st.addState(new int[]{}, drtag);
			
			b.setBackgroundDrawable(st);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonImage(Object obj, String img)
	{
		// Only the path is stored; nothing is drawn until setButtonImageOver.
		try {((NMImageButton)obj).setTag(img);}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonMarginLeft(Object obj, float value)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			// This cast relies on the margin-capable params set in createButton.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)b.getLayoutParams();
			mlp.leftMargin = (int)value;
			b.setLayoutParams(mlp);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonMarginTop(Object obj, float value)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)b.getLayoutParams();
			mlp.topMargin = (int)value;
			b.setLayoutParams(mlp);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonHeight(Object obj, float value)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			ViewGroup.LayoutParams params = b.getLayoutParams();
			b.getLayoutParams().height = (int)value;
			b.setLayoutParams(params);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonBackgroundColor(Object obj, float r, float g, float b)
	{
		// Each channel is truncated to int and is expected to be 0–255, so 127.9 becomes 127.
		try {((NMImageButton)obj).setBackgroundColor(Color.rgb((int)r, (int)g, (int)b));}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonText(Object obj, String text)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			// The text is decoded as UTF-8, so "Hello%20World" or "Hello+World" becomes "Hello
			// World". setButtonTextWithPosition does not decode its text.
			text = URLDecoder.decode(text, "UTF-8");
			b.setText(text);
		}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonTextWithPosition(Object obj, String text, float posx, float posy)
	{
		try
		{
			NMImageButton b = (NMImageButton)obj;
			b.setText(text);
			// posx and posy become the left and top padding, while the right and bottom padding
			// are kept.
			b.setPadding((int)posx, (int)posy, b.getPaddingRight(), b.getPaddingBottom());
			b.setGravity(Gravity.LEFT);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonFontSize(Object obj, int size)
	{
		// Size is given in density-independent pixels.
		try {((NMImageButton)obj).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void setButtonFontColor(Object obj, float r, float g, float b)
	{
		try {((NMImageButton)obj).setTextColor(Color.rgb((int)r, (int)g, (int)b));}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static void alwaysOnTop(Object obj)
	{
	}
	
	public static void setVisible(Object obj, String type)
	{
		// Any string other than exactly "true" hides the button with GONE, so it takes up no
		// layout space.
		try
		{
			((NMImageButton)obj).setVisibility(type.equals("true") ? View.VISIBLE : View.GONE);
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
}
