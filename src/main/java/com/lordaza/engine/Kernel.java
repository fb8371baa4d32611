/*
 * Holds global state: screen size, the current Activity and a location. It maps virtual paths onto
 * streams: "%ASSET%/" paths open app assets and "%LOCAL%/" paths open files under the external
 * storage root. Streams are returned as plain Object handles, which callers pass back to
 * readFileBuffer, writeFileBuffer and closeFile. The context field must be set before any asset
 * path is used.
 */
package com.lordaza.engine;

import android.app.Activity;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Kernel
{
	/**
	 * The value -1 means the size has not been assigned yet.
	 */
	public static int width = -1;
	public static int height = -1;
	
	public static int getWidth()
	{
		return width;
	}
	
	public static int getHeight()
	{
		return height;
	}
	
	/**
	 * Other classes use this Activity to create views, dialogs and asset streams, so it must be
	 * assigned before any of them run.
	 */
	public static Activity context = null;
	public static Location location;
	
	public static Object openFileRead(String path)
	{
		if (path.startsWith("%ASSET%/"))
		{
			// substring(8) strips the 8-character "%ASSET%/" prefix, so "%ASSET%/img/a.png" opens
			// the asset "img/a.png".
			try {return context.getResources().getAssets().open(path.substring(8));}
			catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", "Path:" + path + "\n" + e.toString()); e.printStackTrace();}
		}
		
		if (path.startsWith("%LOCAL%/"))
		{
			// replace swaps every "%LOCAL%" token for the storage root, so "%LOCAL%/CityMap/x"
			// becomes "<root>/CityMap/x".
			try {return new FileInputStream(new File(path.replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath())));}
			catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", "Path:" + path + "\n" + e.toString()); e.printStackTrace();}
		}
		
		// Execution reaches this point for unknown prefixes and also when opening failed, so null
		// covers both cases.
		Log.e("LORDAZA-J", "Invalid path:" + path);
		return null;
	}
	
	public static Object openFileWrite(String path)
	{
		// Assets are read-only, so only "%LOCAL%/" paths can be opened for writing.
		if (path.startsWith("%LOCAL%/"))
		{
			try {return new FileOutputStream(new File(path.replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath())));}
			catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", "Path:" + path + "\n" + e.toString()); e.printStackTrace();}
		}
		
		Log.e("LORDAZA-J", "public static Object openFileWrite(" + path + ") {");
		return null;
	}
	
	public static void closeFile(Object obj)
	{
		try
		{
			if (obj instanceof InputStream) ((InputStream)obj).close();
			// On the output side only FileOutputStream is closed; any other object type is
			// ignored.
			if (obj instanceof FileOutputStream) ((FileOutputStream)obj).close();
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
	}
	
	public static int getFileSize(String path)
	{
		if (path.startsWith("%ASSET%/"))
		{
			// The size is taken from available() on a freshly opened stream, which is then closed.
			try{InputStream in = context.getResources().getAssets().open(path.substring(8)); int size = in.available(); in.close(); return size;}
			catch(Exception e) {Log.e("LORDAZA-JEXCEPTION", "Path:" + path + "\n" + e.toString()); e.printStackTrace();}
		}
		
		if (path.startsWith("%LOCAL%/"))
		{
			try{InputStream in = new FileInputStream(new File(path.replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath()))); int size = in.available(); in.close(); return size;}
			catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", "Path:" + path + "\n" + e.toString()); e.printStackTrace();}
		}
		
		Log.e("LORDAZA-J", "Invalid path:" + path);
		// A return of 0 also covers bad paths and open failures, so callers cannot tell these from
		// an empty file.
		return 0;
	}
	
	public static int readFileBuffer(Object objStream, byte[] buff, int count)
	{
		int read = 0;
		// Up to count bytes go into buff starting at index 0, so count must not exceed
		// buff.length. The result is -1 at end of stream, and 0 if an exception was logged.
		try {read = ((InputStream)objStream).read(buff, 0, count);}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", buff.length + " " + e.toString()); e.printStackTrace();}
		return read;
	}
	
	public static void renameFile(String oldPath, String newPath)
	{
		// Paths without "%LOCAL%" are used exactly as given.
		String n = newPath.replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath());
		String o = oldPath.replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath());
		File fn = new File(n);
		File fo = new File(o);
		fo.renameTo(fn);
	}
	
	public static void writeFileBuffer(Object objStream, byte[] buff, int count)
	{
		// Writes the first count bytes of buff.
		try {((FileOutputStream)objStream).write(buff, 0, count);}
		catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", buff.length + " " + e.toString()); e.printStackTrace();}
	}
}
