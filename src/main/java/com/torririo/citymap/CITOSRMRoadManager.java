package com.torririo.citymap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CITOSRMRoadManager extends Overlay {

	private GeoPoint start;
	private GeoPoint end;
	private Bitmap bitmap;
	private Context ctx;

	public CITOSRMRoadManager(Context context) {
		super(context);

		ctx = context;
		bitmap = decodeMutableBitmapFromResourceId(context,
				R.drawable.point_to_point_arrow_tile);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point start_img = new Point();
		Point end_img = new Point();

		Projection pj = mapView.getProjection();
		// start and end must be set before the first draw; they are never assigned in the
		// constructor.
		pj.toPixels(start, start_img);
		pj.toPixels(end, end_img);

		Path path = new Path();
		path.moveTo(start_img.x, start_img.y);
		path.lineTo(end_img.x, end_img.y);

		drawBitmapAlongPath(path, bitmap, canvas);
	}

	private void drawBitmapAlongPath(Path path, Bitmap bitmap, Canvas canvas) {
		Matrix matrix = new Matrix();
		PathMeasure pathMeasure = new PathMeasure(path, false);
		float pathLength = pathMeasure.getLength();
		float bitmapWidth = bitmap.getWidth();

		// Stamps one copy of the tile every bitmapWidth pixels from the path start, so a 100 px
		// line with a 30 px tile gets copies at 0, 30, 60 and 90. A zero-width bitmap would never
		// advance.
		for (float i = 0; i < pathLength; i += bitmapWidth) {
			// The position and tangent flags translate and rotate each copy so it points along the
			// line direction.
			pathMeasure.getMatrix(i, matrix, PathMeasure.POSITION_MATRIX_FLAG
					| PathMeasure.TANGENT_MATRIX_FLAG);
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	private static Bitmap decodeMutableBitmapFromResourceId(Context ctx,
			int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), resourceId,
				options);
		// Some decoders ignore inMutable, so the mutability is checked and the pixels copied over
		// when needed.
		if (!b.isMutable()) {
			b = convertToMutable(ctx, b);
		}
		return b;
	}

	private static Bitmap convertToMutable(Context context, Bitmap imgIn) {
		// this is the file going to use temporally to save the bytes.
		// This file will not be a image, it will store the raw image data.
		File file = null;
		RandomAccessFile randomAccessFile = null;
		try {
			// Create a temporary file in the cache directory to work on
			file = File.createTempFile(Long.toString(System.currentTimeMillis()), null,
					context.getCacheDir());

			// Mark deletion on exit.
			file.deleteOnExit();

			// Open an RandomAccessFile
			randomAccessFile = new RandomAccessFile(file,
					"rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// Maps exactly rowBytes times height bytes, the full pixel buffer of the source, so
			// the copy back fills the new bitmap of the same size and config.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0,
					imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			// recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			// Create a new bitmap to load the bitmap again. Probably the memory
			// will be available.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer advanced the position, so it is rewound before reading back.
			map.position(0);
			// load it back from temporary
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temp file
			file.delete();

		} catch (Exception e) {
			// On failure the bitmap in hand is kept: the decoded one, or the copy once it is made.
			return imgIn;
		} finally {
			try {
				if (randomAccessFile != null)
					randomAccessFile.close();
			} catch (Exception e) { }
			if (file != null)
				file.delete();
		}
		return imgIn;
	}

	public GeoPoint getStart() {
		return start;
	}

	public void setStart(GeoPoint start) {
		this.start = start;
	}

	public GeoPoint getEnd() {
		return end;
	}

	public void setEnd(GeoPoint end) {
		this.end = end;
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

}
