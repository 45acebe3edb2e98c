/*
 * Runs an animated nature scene as an Android live wallpaper. The service creates a LiveEngine for
 * each wallpaper instance, and the engine decodes its drawables in its constructor. It rebuilds
 * one scale matrix per layer whenever the surface size changes, then paints frames through
 * drawFrame. Each frame draws the layers in a fixed order on one canvas whose translation builds
 * up from layer to layer, and it advances the animation counters. While the wallpaper is visible,
 * drawFrame reposts itself on the shared Handler about every 66 ms, and the visibility, surface
 * and destroy callbacks cancel that pending redraw.
 */
package com.calvalio.livenature;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

public class LiveNature extends WallpaperService {
	/**
	 * Created on the thread that builds the service, so posted redraws run on that thread's
	 * looper; engines share it, but each removeCallbacks call names its own engine's Runnable.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new LiveEngine();
	}

	protected class LiveEngine extends Engine {
		
		//General Things
		private final Paint mPaint = new Paint();
		
		private final Paint mPaintFlowerLeft = new Paint();
		private final Paint mPaintFlowerRight = new Paint();
		private final Paint mPaintFlowerRightSmall = new Paint();
		private final Paint mPaintFlowerRightMedium = new Paint();
		private final Paint mPaintTreeRight = new Paint();
		private final Paint mPaintTreeLeft = new Paint();
		private final Paint mPaintBushLeft = new Paint();
		private final Paint mPaintBushRight = new Paint();
		private final Paint mPaintS = new Paint();
		
		private Paint mPaintA = new Paint();
		private Paint mPaintF = new Paint();
		private Paint mPaintD = new Paint();
		
		private Rect mRectA;
		
		private Matrix mMatrix = new Matrix();
		private Matrix mMatrixBigClouds = new Matrix();
		private Matrix mMatrixSmallClouds = new Matrix();
		private Matrix mMatrixFlowerLeft = new Matrix();
		private Matrix mMatrixFlowerRight = new Matrix();
		private Matrix mMatrixFlowerRightSmall = new Matrix();
		private Matrix mMatrixFlowerRightMedium = new Matrix();
		private Matrix mMatrixTreeRight = new Matrix();
		private Matrix mMatrixTreeLeft = new Matrix();
		private Matrix mMatrixBushLeft = new Matrix();
		private Matrix mMatrixBushRight = new Matrix();
		
		private boolean mVisible;
		/**
		 * Drives the animation loop: drawFrame posts this Runnable again, so each run schedules
		 * the next.
		 */
		private final Runnable mDrawWallpaper = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Applied first in drawWallpaper, so every later layer offset in a frame builds on it,
		 * except the small clouds.
		 */
		private float mPosY;

		private static final int NUM_RES = 7;
		/**
		 * Each count must match the number of numbered drawables loaded in the constructor (for
		 * example fleft0 to fleft11), because the frame counters wrap at these values.
		 */
		private static final int NUM_RES_FLOWER_LEFT = 12;
		private static final int NUM_RES_FLOWER_RIGHT = 12;
		private static final int NUM_RES_FLOWER_RIGHT_SMALL = 12;
		private static final int NUM_RES_FLOWER_RIGHT_MEDIUM = 12;
		private static final int NUM_RES_TREE_RIGHT = 12;
		private static final int NUM_RES_TREE_LEFT = 12;
		
		private final Bitmap[] mPics = new Bitmap[NUM_RES];
		private final Bitmap[] mPicsBigClouds = new Bitmap[NUM_RES];
		private final Bitmap[] mPicsSmallClouds = new Bitmap[NUM_RES];
		private final Bitmap[] mPicsFlowerLeft = new Bitmap[NUM_RES_FLOWER_LEFT];
		private final Bitmap[] mPicsFlowerRight = new Bitmap[NUM_RES_FLOWER_RIGHT];
		private final Bitmap[] mPicsFlowerRightSmall = new Bitmap[NUM_RES_FLOWER_RIGHT_SMALL];
		private final Bitmap[] mPicsFlowerRightMedium = new Bitmap[NUM_RES_FLOWER_RIGHT_MEDIUM];
		private final Bitmap[] mPicsTreeRight = new Bitmap[NUM_RES_TREE_RIGHT];
		private final Bitmap[] mPicsTreeLeft = new Bitmap[NUM_RES_TREE_LEFT];
		private final Bitmap[] mPicsBushLeft = new Bitmap[NUM_RES];
		private final Bitmap[] mPicsBushRight = new Bitmap[NUM_RES];
		
		//Counter
		private int idx =0;
		private int idxFLeft = 0;
		private int idxTRight = 0;
		private int idxTLeft = 0;
		private int idxFRight = 0;
		private int idxFRightSmall = 0;
		private int idxFRightMedium = 0;
		private int idxBRight = 0;
		private int idxBLeft = 0;
		
		/**
		 * Horizontal cloud offsets in pixels, starting far to the left of the surface origin and
		 * advanced every frame.
		 */
		private int idxBigClouds = -2000;
		private int idxSmallClouds = -2000;

		public LiveEngine() {
			
			mPaint.setColor(Color.WHITE);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(2);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			
			//preload View-Components
			Resources r = getResources();
			// getIdentifier looks drawables up by name at runtime and returns 0 when no drawable
			// has that name.
			int resId = r.getIdentifier("background", "drawable", "com.calvalio.livenature");
			mPics[0] = BitmapFactory.decodeResource(r, resId);
			resId = r.getIdentifier("bigclouds", "drawable", "com.calvalio.livenature");
			mPicsBigClouds[0] = BitmapFactory.decodeResource(r, resId);
			resId = r.getIdentifier("smallclouds", "drawable", "com.calvalio.livenature");
			mPicsSmallClouds[0] = BitmapFactory.decodeResource(r, resId);
			resId = r.getIdentifier("bushleft", "drawable", "com.calvalio.livenature");
			mPicsBushLeft[0] = BitmapFactory.decodeResource(r, resId);
			resId = r.getIdentifier("bushright", "drawable", "com.calvalio.livenature");
			mPicsBushRight[0] = BitmapFactory.decodeResource(r, resId);

			
			// Index i loads the drawable named fleft plus i, so array order is animation order.
			for (int i=0; i < NUM_RES_FLOWER_LEFT; i++){
				resId = r.getIdentifier("fleft" + i, "drawable", "com.calvalio.livenature");
				mPicsFlowerLeft[i] = BitmapFactory.decodeResource(r, resId);
			}
			
			for (int i=0; i < NUM_RES_TREE_RIGHT; i++){
				resId = r.getIdentifier("treeright" + i, "drawable", "com.calvalio.livenature");
				mPicsTreeRight[i] = BitmapFactory.decodeResource(r, resId);
			}
			
			for (int i=0; i < NUM_RES_FLOWER_RIGHT; i++){
				resId = r.getIdentifier("fright" + i, "drawable", "com.calvalio.livenature");
				mPicsFlowerRight[i] = BitmapFactory.decodeResource(r, resId);
			}
			
			for (int i=0; i < NUM_RES_FLOWER_RIGHT_SMALL; i++){
				resId = r.getIdentifier("frightsmall" + i, "drawable", "com.calvalio.livenature");
				mPicsFlowerRightSmall[i] = BitmapFactory.decodeResource(r, resId);
			}
			
			for (int i=0; i < NUM_RES_FLOWER_RIGHT_MEDIUM; i++){
				resId = r.getIdentifier("frightmedium" + i, "drawable", "com.calvalio.livenature");
				mPicsFlowerRightMedium[i] = BitmapFactory.decodeResource(r, resId);
			}
			
			for (int i=0; i < NUM_RES_TREE_LEFT; i++){
				resId = r.getIdentifier("treeleft" + i, "drawable", "com.calvalio.livenature");
				mPicsTreeLeft[i] = BitmapFactory.decodeResource(r, resId);
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.w("WALLPAPER","Enter on create");
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawWallpaper);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawWallpaper);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			// Scales the background to the surface width with the same factor on both axes; for
			// example a 720 pixel wide bitmap on a 1080 pixel surface gives s = 1.5.
			float w = mPics[0].getWidth();
			
			float s = width/w;
			
			
            mMatrix.reset();
            mMatrix.setScale(s, s);
            
            //////BigClouds
			w = mPicsBigClouds[0].getWidth();
			
			// w is a float, so this is float division; the clouds are scaled to 1920 pixels wide
			// whatever the surface width, so a 960 pixel bitmap gives s = 2.
			s = 1920/w;
			
			
            mMatrixBigClouds.reset();
            mMatrixBigClouds.setScale(s, s);
            
            //////SmallClouds
			w = mPicsSmallClouds[0].getWidth();
			
			s = 1920/w;
			
			
            mMatrixSmallClouds.reset();
            mMatrixSmallClouds.setScale(s, s);
            
            ////Flowers Left
			w = mPicsFlowerLeft[0].getWidth();
			
			// From here on each layer gets a fixed target width in pixels, independent of the
			// surface size.
			s = 50/w;
			
			
            mMatrixFlowerLeft.reset();
            mMatrixFlowerLeft.setScale(s, s);
            
          //////TreeRight
			w = mPicsTreeRight[0].getWidth();
			s = 179/w;
	        mMatrixTreeRight.reset();
	        mMatrixTreeRight.setScale(s, s);
            
            //////Flower Right
			w = mPicsFlowerRight[0].getWidth();
			s = 50/w;
            mMatrixFlowerRight.reset();
            mMatrixFlowerRight.setScale(s, s);
            
            //////Flower Right Small
			w = mPicsFlowerRightSmall[0].getWidth();
			s = 29/w;
            mMatrixFlowerRightSmall.reset();
            mMatrixFlowerRightSmall.setScale(s, s);
            
          //////Flower Right Medium
			w = mPicsFlowerRightMedium[0].getWidth();
			s = 53/w;
            mMatrixFlowerRightMedium.reset();
            mMatrixFlowerRightMedium.setScale(s, s);
            
          
          //////Tree Left
			w = mPicsTreeLeft[0].getWidth();
			s = 232/w;
	        mMatrixTreeLeft.reset();
	        mMatrixTreeLeft.setScale(s, s);
           
         //////Bush Left
			w = mPicsBushLeft[0].getWidth();
			s = 130/w;
	        mMatrixBushLeft.reset();
	        mMatrixBushLeft.setScale(s, s);
            
          //////Bush Right
			w = mPicsBushRight[0].getWidth();
			s = 100/w;
	        mMatrixBushRight.reset();
	        mMatrixBushRight.setScale(s, s);  
	        
	        // Draws at once with the new matrices; drawFrame removes any pending redraw before
	        // posting, so this call leaves a single scheduled redraw.
	        drawFrame();
			
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With mVisible false, a later drawFrame call draws nothing new onto the loop and does
			// not repost itself.
			mVisible = false;
			mHandler.removeCallbacks(mDrawWallpaper);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Each scroll of the home screen adds an extra frame, which also advances every
			// animation counter by one.
			drawFrame();
		}

		/*
		 * Draw one frame of the animation. This method gets called repeatedly
		 * by posting a delayed Runnable.
		 */

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			
			Canvas c = null;
			try {
				// lockCanvas can return null when no surface is ready; then nothing is drawn, but
				// the rescheduling below still runs.
				c = holder.lockCanvas();
				if (c != null) {
					
					// Pairs with the restore below; drawSmallClouds restores and saves again in
					// between, so the save depth stays balanced.
					c.save();
					// Order matters: no draw method resets the canvas, so each layer's position is
					// the sum of every earlier translation, and moving or removing one call shifts
					// all the layers after it.
					drawWallpaper(c);
					drawTreeRight(c);
					drawFlowerLeft(c);
					drawFlowerRight(c);
					drawFlowerRightSmall(c);
					drawFlowerRightMedium(c);
					drawTreeLeft(c);
					drawBushLeft(c);
					drawBushRight(c);
					drawBigClouds(c);
					drawSmallClouds(c);
					c.restore();
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawWallpaper);
			if (mVisible) {
				// 1000 / 15 is integer division, giving a delay of 66 ms.
				mHandler.postDelayed(mDrawWallpaper, 1000 / 15); // ~15 fps
			}
		}

		
		
		void drawWallpaper(Canvas c) {
			// Starts the running offset at (0, mPosY); the coordinates in the comments below are
			// relative to it.
			c.translate(0, mPosY);
			c.drawBitmap(mPics[0], mMatrix, mPaint);
		}
		
		
		void drawTreeRight(Canvas c) {
			// Puts the right tree at (250, 490).
			c.translate( 250, 490);
			c.drawBitmap(mPicsTreeRight[idxTRight], mMatrixTreeRight, mPaintTreeRight);
			
			// Advances one bitmap per frame, so the 12 frames loop about every 0.8 s at 66 ms
			// each.
			idxTRight++;
			if (idxTRight == NUM_RES_TREE_RIGHT)
				idxTRight = 0;
		}
		
		void drawFlowerLeft(Canvas c) {
			// Running total (85, 675).
			c.translate( -165, 185);
			c.drawBitmap(mPicsFlowerLeft[idxFLeft], mMatrixFlowerLeft, mPaintFlowerLeft);
			
			idxFLeft++;
			if (idxFLeft == NUM_RES_FLOWER_LEFT)
				idxFLeft = 0;
		}
		
		void drawFlowerRight(Canvas c) {
			// Running total (285, 695).
			c.translate( 200, 20);
			c.drawBitmap(mPicsFlowerRight[idxFRight], mMatrixFlowerRight, mPaintFlowerRight);
			
			idxFRight++;
			if (idxFRight == NUM_RES_FLOWER_RIGHT)
				idxFRight = 0;
		}
		
		void drawFlowerRightSmall(Canvas c) {
			// Running total (275, 615).
			c.translate( -10, -80);
			c.drawBitmap(mPicsFlowerRightSmall[idxFRightSmall], mMatrixFlowerRightSmall, mPaintFlowerRightSmall);
			
			idxFRightSmall++;
			if (idxFRightSmall == NUM_RES_FLOWER_RIGHT_SMALL)
				idxFRightSmall = 0;
		}
		
		void drawFlowerRightMedium(Canvas c) {
			// Running total (325, 665).
			c.translate( 50, 50);
			c.drawBitmap(mPicsFlowerRightMedium[idxFRightMedium], mMatrixFlowerRightMedium, mPaintFlowerRightMedium);
			
			idxFRightMedium++;
			if (idxFRightMedium == NUM_RES_FLOWER_RIGHT_MEDIUM)
				idxFRightMedium = 0;
		}
		
		void drawTreeLeft(Canvas c) {
			// Brings x back to 0: running total (0, 480).
			c.translate( -325, -185);
			c.drawBitmap(mPicsTreeLeft[idxTLeft], mMatrixTreeLeft, mPaintTreeLeft);
			
			idxTLeft++;
			if (idxTLeft == NUM_RES_TREE_LEFT)
				idxTLeft = 0;
		}
		
		void drawBushLeft(Canvas c) {
			// Running total (-5, 616); a single bitmap with no frame counter.
			c.translate( -5, 136);
			c.drawBitmap(mPicsBushLeft[0], mMatrixBushLeft, mPaintBushLeft);
		}
		
		void drawBushRight(Canvas c) {
			// Running total (323, 571).
			c.translate( 328, -45);
			c.drawBitmap(mPicsBushRight[0], mMatrixBushRight, mPaintBushRight);
		}
		
		void drawBigClouds(Canvas c) {
			// Lands at x = 323 + idxBigClouds and y = 51, so the big clouds drift with the earlier
			// layer offsets.
			c.translate( idxBigClouds, -520);
			c.drawBitmap(mPicsBigClouds[0], mMatrixBigClouds, mPaint);
			idxBigClouds ++;
			// Moves 1 pixel per frame. The first pass from -2000 to 100 takes 2100 frames; later
			// passes from -2100 take 2200 frames, about 145 s.
			if (idxBigClouds == 100)
				idxBigClouds = -2100;
		}
		
		void drawSmallClouds(Canvas c) {
			// Drops every translation made so far back to the state saved in drawFrame, so the
			// small clouds are placed from the surface origin, independent of mPosY and the other
			// layers.
			c.restore();
			// keep the caller's final restore() balanced
			c.save();
			c.translate( idxSmallClouds, 70);
			c.drawBitmap(mPicsSmallClouds[0], mMatrixSmallClouds, mPaint);
			// A step of 2 from an even start keeps the value even, so it reaches exactly 400; each
			// pass of 2400 pixels takes 1200 frames, about 79 s.
			idxSmallClouds += 2;
			if (idxSmallClouds == 400)
				idxSmallClouds = -2000;
		}

	}


}
