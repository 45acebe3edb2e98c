/*
 * A Surface subclass stands in for the display so a wallpaper engine can draw off-screen. Callers
 * build it at a size and call attachTo before the engine's own callbacks run. After that, each
 * lockCanvas from drawFrame paints into the one shared bitmap. Each unlockCanvasAndPost counts the
 * frame and passes that bitmap to onFrame, which subclasses override to inspect or save it.
 */
package com.calvalio.livenature;

import java.lang.reflect.Field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

/**
 * Display stand-in: the surface that the system's wallpaper host would hand the engine. It is put
 * into the engine's own holder (the one drawFrame locks), gives a Canvas over a Bitmap of the
 * surface's size, and counts each frame posted to it. Real pixels need Robolectric's native
 * graphics mode.
 */
public class FrameSurface extends Surface {
	/**
	 * Every canvas draws into this same bitmap, so any pixel a frame does not paint keeps its
	 * colour from the frame before.
	 */
	final Bitmap mBitmap;
	/**
	 * Counted before onFrame runs, so onFrame sees the number of the frame being posted, 1 for the
	 * first.
	 */
	int mPosted;

	FrameSurface(int width, int height) {
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Does the host's part once the surface exists: the engine's holder gets this surface and the
	 * engine is allowed to draw.
	 */
	FrameSurface attachTo(WallpaperService.Engine engine) throws ReflectiveOperationException {
		((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = this;
		allowDrawing(engine, true);
		return this;
	}

	/** The host's mDrawingAllowed, which decides whether the holder hands out a canvas. */
	static void allowDrawing(WallpaperService.Engine engine, boolean allowed)
			throws ReflectiveOperationException {
		// Found by name in the platform's class; if that field is absent, NoSuchFieldException
		// reaches the caller of attachTo or allowDrawing.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, allowed);
	}

	/** Called with each posted frame, as the display would show it. */
	void onFrame(Bitmap frame) {
	}

	@Override
	public Canvas lockCanvas(Rect inOutDirty) {
		// inOutDirty is ignored, so every canvas covers the whole bitmap.
		return new Canvas(mBitmap);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		mPosted++;
		onFrame(mBitmap);
	}
}
