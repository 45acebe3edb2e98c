/*
 * Runs the engine the way a wallpaper host would and saves what it shows. It prints the picker's
 * label and description, then builds and binds the service with the wallpaper intent and takes an
 * engine. Next it attaches a FrameSurface whose onFrame writes each posted bitmap to target/frames
 * as a numbered PNG. The engine then goes through the host's order: create, surface created and
 * sized, shown, a run of 66 ms frame periods, one scroll, then hidden, surface destroyed and
 * engine destroyed.
 */
package com.calvalio.livenature;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the wallpaper host's part, which Robolectric does not run, and saves every frame
 * that the engine posts as a PNG under target/frames. The number of frame periods to run is given
 * by -Dframes (30 by default). Not a test: its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	@Test
	public void run() throws Exception {
		// The picker's listing
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
		List<ResolveInfo> found = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
		// found.get(0) throws if no service answers the intent, ending the run before any engine
		// exists.
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		System.out.println("Wallpaper: " + info.loadLabel(pm));
		System.out.println("Description: " + info.loadDescription(pm));

		LiveNature service = Robolectric.buildService(LiveNature.class, intent).create().bind().get();
		WallpaperService.Engine engine = service.onCreateEngine();

		final File dir = new File("target/frames");
		// The result of mkdirs is not checked; if the folder is missing, the first
		// FileOutputStream fails and onFrame rethrows that unchecked, ending the run.
		dir.mkdirs();
		new FrameSurface(480, 800) {
			@Override
			void onFrame(Bitmap frame) {
				// mPosted is already counted, so files start at frame-0001.png, and four digits
				// keep names in order up to 9999.
				File file = new File(dir, String.format("frame-%04d.png", mPosted));
				try (FileOutputStream out = new FileOutputStream(file)) {
					frame.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				System.out.println("frame " + mPosted + ": " + file);
			}
		}.attachTo(engine);

		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// Format 0 is passed on to the engine; the bitmap stays ARGB_8888 whatever it says.
		engine.onSurfaceChanged(holder, 0, 480, 800);
		engine.onVisibilityChanged(true);
		// Integer.getInteger gives 30 when the frames property is unset or not a number.
		for (int i = Integer.getInteger("frames", 30); i > 0; i--)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 15));
		// The scroll comes after the timed frames, so the last file saved is the redraw it causes.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}
}
