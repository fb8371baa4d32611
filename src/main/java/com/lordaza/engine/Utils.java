/*
 * Static bridge that builds Android UI objects (alert dialogs, WebViews and RelativeLayout
 * containers), hands them out as plain Object handles, and later takes those handles back to
 * change or show them. Every other method casts its Object argument back to the type its factory
 * made, so a handle must only go to methods expecting that type. Several methods catch and log
 * exceptions such as a failed cast, while the others let them propagate. Inside a WebView,
 * navigation goes through NMSWebView: mail, phone, web and maps links open external activities,
 * and the final decision is delegated to the native webViewCallback together with the int ptr
 * given at creation.
 */
package com.lordaza.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class Utils {

    public static Object createAlterDialog(int ptr) {
        return new LordazaAlterDialog(ptr, Kernel.context);
    }

    /**
     * Wraps an AlertDialog.Builder, so title and message changes are stored on the builder and
     * only take effect on the next showDialog call.
     */
    static class LordazaAlterDialog extends View {

        AlertDialog.Builder alertDialogBuilder;
        public int ptr;

        public LordazaAlterDialog(int ptr, Activity activity) {
            super(activity);

            alertDialogBuilder = new AlertDialog.Builder(activity);

            // Not cancelable, so the back key and outside touches do not dismiss it and only the
            // Ok button closes it.
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setTitle("te");

            alertDialogBuilder.setMessage("te");

            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });


            // Stored but never read inside this class.
            this.ptr = ptr;
        }

        /**
         * Builds a fresh AlertDialog from the builder on every call, so calling it twice shows two
         * dialogs, and changes made after showing do not alter a dialog already on screen.
         */
        public void showDialog() {
            alertDialogBuilder.create().show();
        }

        public void setMessage(String message) {
            alertDialogBuilder.setMessage(message);
        }

        public void setTitle(String title) {
            alertDialogBuilder.setTitle(title);
        }

    }

    public static void setAlterBoxTitle(Object o, String text) {
        ((LordazaAlterDialog) o).setTitle(text);
    }
    public static void setAlterBoxMessage(Object o, String text) {
        LordazaAlterDialog dialog = ((LordazaAlterDialog) o);
        if( dialog == null){
            Log.e("xxxxxxxxxxxxxxxxxxxxxx", "ERROR DIALOG IS NULL");
        }
        dialog.setMessage(text);
    }

    public static void showAlterBox(Object o) {
        ((LordazaAlterDialog) o).showDialog();
    }

    /**
     * Returns the configured WebView as an Object, or null if any step threw, so callers must
     * check for null before passing the handle on.
     */
    public static Object createWebView(int ptr) {

        WebView webView = null;
        try {
            webView = new WebView(Kernel.context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            // The ptr is kept by the client and passed back unchanged to webViewCallback for every
            // URL it does not fully handle itself.
            NMSWebView nmsWebView = new NMSWebView(ptr);
            webView.setWebViewClient(nmsWebView);

            webView.setLongClickable(false);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDatabasePath("/data/data/" + Kernel.context.getPackageName() + "/databases/");
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            WebChromeClient wcc = new LordazaWebChromeClient(Kernel.context);
            webView.setWebChromeClient(wcc);

            // Swallow long clicks so no context menu appears
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            // The initial size is 100 by 100 pixels, and setBrowserWidth and setBrowserHeight
            // later change these same params in place; RelativeLayout params also satisfy the
            // MarginLayoutParams cast in setBrowserPositionY.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
            webView.setLayoutParams(layoutParams);


            // Only on API 15 and below, each touch release runs the page's logEvent() and each
            // move runs logScrollEvent(), so the loaded page must define both functions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();
                        if (action == MotionEvent.ACTION_UP && view != null) {
                            ((WebView) view).loadUrl("javascript:logEvent()");

                        }
                        if (action == MotionEvent.ACTION_MOVE && view != null) {
                            ((WebView) view).loadUrl("javascript:logScrollEvent()");

                        }
                        // Returning false leaves the touch unconsumed, so the WebView still
                        // scrolls and clicks normally.
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
            webView = null;
        }
        return webView;
    }

    /**
     * Implemented in native code and called with the ptr given to createWebView; its boolean
     * becomes the shouldOverrideUrlLoading result.
     */
    public static native boolean webViewCallback(int ptr, Object view, String url);

    public static class NMSWebView extends WebViewClient {
        public int ptr;

        NMSWebView(int ptr) {
            this.ptr = ptr;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto:, tel:, http: and https: links open in an external activity when one
            // resolves, but there is no return here, so the same URL still reaches webViewCallback
            // below.
            if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("http://") || url.startsWith("https://")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (i.resolveActivity(Kernel.context.getPackageManager()) != null)
                    Kernel.context.startActivity(i);
            }
            if (url.startsWith("maps://")) {
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + url.replace("maps://", ""));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(Kernel.context.getPackageManager()) != null) {
                    Kernel.context.startActivity(mapIntent);
                } else {
                    String message = "alert('Google Maps Not Found');";
                    executeJavascript(view, message);
                }
                // Returning false skips webViewCallback for maps links and lets the WebView handle
                // the URL itself.
                return false;
            }

            return webViewCallback(ptr, view, url);
        }

    }

    /**
     * Runs script by loading a javascript: URL in the page, for example "alert('x')" is loaded as
     * "javascript:alert('x')".
     */
    public static void executeJavascript(Object o, String javascript) {
        ((WebView) o).loadUrl("javascript:" + javascript);
    }

    /**
     * The float is truncated to whole pixels, so 320.7 becomes 320; the params object is changed
     * in place, and setLayoutParams is needed to trigger a new layout pass.
     */
    public static void setBrowserWidth(Object o, float width) {
        try {
            WebView webView = ((WebView) o);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            webView.getLayoutParams().width = (int) width;
            webView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    public static void setBrowserDisableBouncing(Object o) {
        try {
            WebView webView = ((WebView) o);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    public static void setBrowserHeight(Object o, float height) {
        try {
            WebView webView = ((WebView) o);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            webView.getLayoutParams().height = (int) height;
            webView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sets only the top margin and resets the left, right and bottom margins to 0, so any
     * horizontal margin set earlier is lost.
     */
    public static void setBrowserPositionY(Object o, float positionY) {
        try {
            WebView webView = ((WebView) o);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.setMargins(0, (int) positionY, 0, 0);
            webView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Works on RelativeLayout containers from createView; a container not yet added to a parent
     * has no params, so MATCH_PARENT params are created before the top margin is applied.
     */
    public static void setViewPositionY(Object o, float positionY) {
        try {
            RelativeLayout view = ((RelativeLayout) o);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();


            if (layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
            }
            layoutParams.setMargins(0, (int) positionY, 0, 0);
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    public static void setBrowserPositionX(Object o, float positionX) {
        try {
            WebView webView = ((WebView) o);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();

            webView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Each channel is truncated to int before Color.rgb, so callers should pass values from 0 to
     * 255, for example 255.9 becomes 255.
     */
    public static void setBrowserBackgroundColor(Object o, float r, float g, float b) {
        WebView webView = ((WebView) o);
        webView.setBackgroundColor(Color.rgb((int) r, (int) g, (int) b));
    }

    public static void setBrowserBackgroundColorToTansparent(Object o) {
        WebView webView = ((WebView) o);
        // Alpha 0 with white channels, which makes the background fully transparent.
        webView.setBackgroundColor(0X00FFFFFF);
    }

    public static Object createView() {
        return new RelativeLayout(Kernel.context);
    }

    /**
     * The %ASSET% marker is searched for before the replacements below remove it, because it
     * decides which base URL is used.
     */
    public static void setWebViewContent(Object o, String content) {
        String replaceAsset = "%ASSET%";
        int hasAsset = content.indexOf(replaceAsset);
        content = content.replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath()).replace("file://%ASSET%/", "");
        Log.i("LORDAZA-J", content);
        if (hasAsset != -1) {
            Log.i("LORDAZA-J", "content has Asset");
            String mime_type = "text/html";
            String encoding = "utf-8";
            ((WebView) o).loadDataWithBaseURL("file:///android_asset/", content, mime_type, encoding, "");
        } else {
            Log.i("LORDAZA-J", "content has not Asset");
            String mime_type = "text/html";
            String encoding = "utf-8";
            ((WebView) o).loadDataWithBaseURL("", content, mime_type, encoding, "");
        }
    }

    /**
     * Slides the view right by Kernel.getWidth() pixels over 300 ms with acceleration; fillAfter
     * keeps it drawn at the end position even though its layout position does not change.
     */
    public static void animationLeft(Object o, Object lastView) {
        TranslateAnimation transAnimation = new
                TranslateAnimation(0.0f, Kernel.getWidth(), 0.0f, 0.0f);

        transAnimation.setInterpolator(new AccelerateInterpolator());
        transAnimation.setFillAfter(true);
        transAnimation.setDuration(300);

        // A hardware layer lets the view be redrawn during the slide without re-rendering its
        // content each frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((View) o).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        ((View) o).startAnimation(transAnimation);


    }

    /**
     * Mirror of animationLeft that slides the view left by the full width using a negative delta.
     */
    public static void animationRight(Object o, Object lastView) {
        TranslateAnimation transAnimation = new
                TranslateAnimation(0.0f, Kernel.getWidth() * -1, 0.0f, 0.0f);


        transAnimation.setFillAfter(true);
        transAnimation.setInterpolator(new AccelerateInterpolator());
        transAnimation.setDuration(300);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((View) o).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        ((View) o).startAnimation(transAnimation);
    }

    /**
     * Exceptions are logged rather than thrown, for example the IllegalStateException raised when
     * subView already has a parent.
     */
    public static void addView(Object mainView, Object subView) {
        try {
            ((ViewGroup) mainView).addView((View) subView);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A failed cast is logged and ignored, so a wrong handle leaves the view tree unchanged.
     */
    public static void removeView(Object mainView, Object subView) {
        Log.e("LORDAZA-J", "public static void removeView(Object mainView, Object subView) {");
        try {
            ((ViewGroup) mainView).removeView((View) subView);
        } catch (Exception e) {
            Log.e("LORDAZA-JEXCEPTION", e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Same channel truncation as setBrowserBackgroundColor, but works on any View handle, such as
     * containers from createView.
     */
    public static void setBackgroundColor(Object o, float r, float g, float b) {

        ((View) o).setBackgroundColor(Color.rgb((int) r, (int) g, (int) b));
    }
}
