/*
 * These tests drive LiveNature's engine through Robolectric without a wallpaper host. setUp does
 * the host's part: it creates the service and an engine, attaches a 480 x 800 FrameSurface with
 * drawing allowed, then calls onCreate and onSurfaceCreated. Each test then calls
 * onSurfaceChanged, which posts the first frame. Later frames come only from advancing the paused
 * main looper's clock, so frame numbers follow from mPosted: post n shows animation frame n - 1.
 * Pixels read back from the surface bitmap are compared with color() of the drawable expected
 * there.
 */
package com.calvalio.livenature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the wallpaper does, through LiveNature's engine as the host joins it, on a 480 x 800
 * surface. Each layer is checked at the middle of where drawFrame's translations put it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveNatureTest {
	/** Animated layers: drawable prefix, then a point in the middle of the layer. */
	private static final Object[][] ANIMATED = {
		{ "treeright", 339, 639 },
		{ "fleft", 110, 715 },
		{ "fright", 310, 735 },
		{ "frightsmall", 289, 637 },
		{ "frightmedium", 351, 705 },
		{ "treeleft", 40, 720 },
	};
	/** Rows that only the big clouds (y 51 to 171) and the small clouds (y 70 to 190) reach. */
	private static final int BIG_CLOUDS_Y = 60;
	/**
	 * Only the row matters here: the x checked follows from where the small clouds are on a given
	 * frame.
	 */
	private static final int SMALL_CLOUDS_Y = 180;

	private final Context mContext = RuntimeEnvironment.getApplication();
	private WallpaperService.Engine mEngine;
	private SurfaceHolder mHolder;
	private FrameSurface mSurface;

	@Before
	public void setUp() throws Exception {
		mEngine = Robolectric.setupService(LiveNature.class).onCreateEngine();
		mHolder = mEngine.getSurfaceHolder();
		// The surface is in the holder and drawing is allowed before any engine callback, so the
		// first draw gets a canvas.
		mSurface = new FrameSurface(480, 800).attachTo(mEngine);
		mEngine.onCreate(mHolder);
		mEngine.onSurfaceCreated(mHolder);
	}

	@Test
	public void pickerListsTheWallpaper() throws Exception {
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service in the package must answer the wallpaper intent, and only if the
		// system's bind permission guards it.
		assertEquals(1, found.size());
		assertEquals(LiveNature.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

		// WallpaperInfo reads the wallpaper meta-data that GET_META_DATA brought back, so the
		// label, description and thumbnail below come from that XML.
		WallpaperInfo info = new WallpaperInfo(mContext, found.get(0));
		assertEquals(mContext.getString(R.string.wallpaper), info.loadLabel(pm).toString());
		assertEquals(mContext.getString(R.string.description), info.loadDescription(pm).toString());
		assertNotNull(info.loadThumbnail(pm));
		assertEquals(mContext.getString(R.string.app_name),
				mContext.getApplicationInfo().loadLabel(pm).toString());
		assertEquals(R.drawable.icon, mContext.getApplicationInfo().icon);
	}

	@Test
	public void drawsTheSceneWhereTheTranslationsPutIt() {
		// This is post 1, showing frame 0 of every animation.
		mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, 480, 800);
		assertEquals(1, mSurface.mPosted);

		// The background fills the surface, down to its far corner
		assertEquals(color("background"), pixel(240, 300));
		assertEquals(color("background"), pixel(479, 799));
		assertAnimatedLayersAt(0);
		assertEquals(color("bushleft"), pixel(60, 646));
		assertEquals(color("bushright"), pixel(373, 601));
		// The right tree is 179 px wide from x 250
		assertEquals(color("background"), pixel(433, 639));
		// The tree ends at 250 + 179 = 429, so x 420 is inside it and x 433 is past it.
		assertEquals(color("treeright0"), pixel(420, 639));
		// The big clouds start at x 323 - 2000 and y 51, so they end before x 243
		assertEquals(color("bigclouds"), pixel(242, 51));
		assertEquals(color("background"), pixel(242, 50));
		assertEquals(color("background"), pixel(243, BIG_CLOUDS_Y));
		// The small clouds start at x -2000, out of sight
		assertEquals(color("background"), pixel(0, SMALL_CLOUDS_Y));
	}

	@Test
	public void animatesWhileVisible() {
		mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, 480, 800);
		mEngine.onVisibilityChanged(true);
		// Becoming visible draws at once (post 2). The next post is due 66 ms later, so nothing
		// arrives at 65 ms and post 3 arrives at 66 ms.
		assertEquals(2, mSurface.mPosted);
		idle(Duration.ofMillis(65));
		assertEquals(2, mSurface.mPosted);
		idle(Duration.ofMillis(1));
		assertEquals(3, mSurface.mPosted);

		// Frame 2 of each 12-frame cycle, then the cycle back at frame 0 and on to frame 2
		assertAnimatedLayersAt(2);
		frames(10);
		assertAnimatedLayersAt(0);
		frames(2);
		assertAnimatedLayersAt(2);
		// 3 posts, then 10, then 2.
		assertEquals(15, mSurface.mPosted);

		// Frame 14: the big clouds have moved 1 px a frame
		assertEquals(color("bigclouds"), pixel(242 + 14, BIG_CLOUDS_Y));
		// Post 15 is frame 14: the right end moves from before 243 to before 257.
		assertEquals(color("background"), pixel(243 + 14, BIG_CLOUDS_Y));
		// Frame 1199: the small clouds, 2 px a frame from -2000, reach 398, then wrap out of sight
		frames(1199 - 14);
		// -2000 + 2 * 1199 = 398.
		assertEquals(color("background"), pixel(397, SMALL_CLOUDS_Y));
		assertEquals(color("smallclouds"), pixel(398, SMALL_CLOUDS_Y));
		frames(1);
		assertEquals(color("background"), pixel(398, SMALL_CLOUDS_Y));
		// Frame 2099: the big clouds reach 323 + 99, then wrap to 323 - 2100 and end before 143
		frames(2099 - 1200);
		assertEquals(color("background"), pixel(421, BIG_CLOUDS_Y));
		// -1677 + 2099 = 422; one more frame wraps them to -1777, which ends at -1777 + 1920 =
		// 143.
		assertEquals(color("bigclouds"), pixel(422, BIG_CLOUDS_Y));
		frames(1);
		assertEquals(color("bigclouds"), pixel(142, BIG_CLOUDS_Y));
		assertEquals(color("background"), pixel(143, BIG_CLOUDS_Y));
	}

	@Test
	public void stopsWhenHiddenOrGone() {
		mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, 480, 800);
		Runnable[] stops = {
			() -> mEngine.onVisibilityChanged(false),
			() -> mEngine.onSurfaceDestroyed(mHolder),
			() -> mEngine.onDestroy(),
		};
		// Each stop follows a fresh show and one frame, so the loop is running when it stops; a
		// full second with no new post shows no callback is left scheduled.
		for (Runnable stop : stops) {
			mEngine.onVisibilityChanged(true);
			frames(1);
			stop.run();
			int posted = mSurface.mPosted;
			idle(Duration.ofSeconds(1));
			assertEquals(posted, mSurface.mPosted);
		}
	}

	@Test
	public void skipsFramesUntilDrawingIsAllowed() throws Exception {
		FrameSurface.allowDrawing(mEngine, false);
		mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, 480, 800);
		mEngine.onVisibilityChanged(true);
		idle(Duration.ofMillis(66));
		// Drawing disallowed: the scheduled frame comes due but nothing is posted.
		assertEquals(0, mSurface.mPosted);

		// Still posted, and a skipped frame does not step the animation
		FrameSurface.allowDrawing(mEngine, true);
		idle(Duration.ofMillis(66));
		// The loop went on scheduling while drawing was off, and frame 0 is still shown, so
		// skipped frames did not advance the animation.
		assertEquals(1, mSurface.mPosted);
		assertAnimatedLayersAt(0);
	}

	@Test
	public void redrawsWhileScrolling() {
		mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, 480, 800);
		mEngine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		// Scrolling draws once at once, which is post 2 and frame 1.
		assertEquals(2, mSurface.mPosted);
		assertAnimatedLayersAt(1);
		// The clouds' right end moved from before 243 to before 244: the one frame's 1 px, with no
		// shift from the -240 pixel offset.
		assertEquals(color("bigclouds"), pixel(243, BIG_CLOUDS_Y));
	}

	private void assertAnimatedLayersAt(int frame) {
		// The message names the drawable checked, for example fleft2.
		for (Object[] layer : ANIMATED)
			assertEquals(layer[0] + "" + frame, color(layer[0] + "" + frame),
					pixel((Integer) layer[1], (Integer) layer[2]));
	}

	/** The colour in the middle of a drawable's shape, on its middle row, as the engine loads it. */
	private int color(String name) {
		// The drawable is looked up by name at run time, so prefix plus frame number such as
		// treeright0 must match a resource.
		int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
		int y = bitmap.getHeight() / 2, left = 0, right = bitmap.getWidth() - 1;
		// Transparent edges are skipped from both sides along the middle row. That row must hold
		// an opaque pixel, or the left scan runs past the width and getPixel throws.
		while (Color.alpha(bitmap.getPixel(left, y)) < 255)
			left++;
		while (Color.alpha(bitmap.getPixel(right, y)) < 255)
			right--;
		return bitmap.getPixel((left + right) / 2, y);
	}

	private int pixel(int x, int y) {
		return mSurface.mBitmap.getPixel(x, y);
	}

	private void frames(int count) {
		// 1000 / 15 is 66 in integer maths, so 12 frames advance 792 ms, in step with the engine's
		// 66 ms period.
		idle(Duration.ofMillis(1000 / 15 * count));
	}

	private static void idle(Duration duration) {
		// idleFor moves the paused main looper's clock forward and runs every callback that falls
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
