/*
 * Robolectric tests that drive the wallpaper engine the way the wallpaper host does: start the
 * service, create an engine, give it a surface size, then draw frames into bitmaps while the
 * shadow clock moves forward in 20 ms steps. Reading pixel colours at fixed points shows where the
 * background, bridge and lamp are drawn. The engine's fireflies and lampGlowAlpha fields show how
 * the animation changes over time. Other tests change preferences through a real WallpaperSettings
 * activity and check the engine's fields or started activities. The last test checks that requests
 * from postAddBlackListData and postRemoveBlackListData reach a local AdNetworkStub.
 */
package com.brineria.wallpaper.easternglownight.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdNetworkStub;

/**
 * NATIVE graphics mode makes Canvas drawing write real pixels, which every getPixel check below
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	// The placeholder colours of res/drawable.
	static final int BACKGROUND = 0xFF102052;
	static final int BRIDGE = 0xFF7A4A21;
	static final int LAMP = 0xFF9E9E9E;

	/** Starts the service and an engine on a surface, as the wallpaper host does. */
	static Wallpaper.WallpaperEngine startEngine(Wallpaper service, int width, int height) {
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		// The engine is given its surface size before any frame is drawn, because drawFrame sizes
		// its bitmap from screen_width and screen_height.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
		return engine;
	}

	static Wallpaper.WallpaperEngine startEngine(int width, int height) {
		return startEngine(Robolectric.setupService(Wallpaper.class), width, height);
	}

	static Bitmap drawFrame(Wallpaper.WallpaperEngine engine) {
		// Only drawBackground runs, into an offscreen bitmap rather than the surface, so the
		// pixels can be read back.
		Bitmap frame = Bitmap.createBitmap(engine.screen_width, engine.screen_height, Bitmap.Config.ARGB_8888);
		engine.drawBackground(new Canvas(frame));
		return frame;
	}

	/** Draws a frame every 20 ms of clock time for the given time. */
	static void drawFor(Wallpaper.WallpaperEngine engine, int milliseconds) {
		// For example, 200 ms gives 10 frames, and 30 ms gives 2 frames with 40 ms of clock time,
		// because the loop rounds up to whole 20 ms steps.
		for (int time = 0; time < milliseconds; time += 20) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			drawFrame(engine);
		}
	}

	/** The first column of row 600 in the bridge's colour: the bridge's left edge. */
	static int bridgeEdge(Bitmap frame) {
		// Scans row 600 from left to right; -1 means no pixel in that row has the bridge's exact
		// colour.
		for (int x = 0; x < frame.getWidth(); x++)
			if (frame.getPixel(x, 600) == BRIDGE)
				return x;
		return -1;
	}

	static void tap(Wallpaper.WallpaperEngine engine) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void startDrawsBackgroundBridgeAndLamp() {
		Wallpaper.WallpaperEngine engine = startEngine(720, 1280);
		// For a 720x1280 screen the background is 1280 square, wider than the screen, which leaves
		// room for the portrait scrolling tested below.
		assertEquals(1280, engine.background.getWidth());
		assertEquals(1280, engine.background.getHeight());

		Bitmap frame = drawFrame(engine);
		// The background is kept as RGB_565, whose dithering may move a channel by one step.
		int pixel = frame.getPixel(360, 100);
		// Checks only the blue, green and red bytes (shifts 0, 8 and 16) with a tolerance of 8, so
		// blue 0x52 (82) passes anywhere from 74 to 90.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals((BACKGROUND >> shift) & 0xFF, (pixel >> shift) & 0xFF, 8);
		assertEquals(BRIDGE, frame.getPixel(600, 1200));
		assertEquals(LAMP, frame.getPixel(100, 1200));

		// In landscape the bridge and lamp stand on the screen's bottom edge, not below it.
		frame = drawFrame(startEngine(1280, 720));
		assertEquals(BRIDGE, frame.getPixel(1000, 100));
		assertEquals(LAMP, frame.getPixel(480, 100));
	}

	@Test
	public void firefliesDriftRightAndLampGlowFlickers() {
		Wallpaper.WallpaperEngine engine = startEngine(720, 1280);
		drawFrame(engine);
		// Keeps each firefly's starting x so that after 10 frames every one of them must have
		// moved right.
		float[] start = new float[engine.fireflies.size()];
		for (int i = 0; i < start.length; i++)
			start[i] = engine.fireflies.get(i).x;
		drawFor(engine, 200);
		for (int i = 0; i < start.length; i++)
			assertTrue(engine.fireflies.get(i).x > start[i]);

		Wallpaper.WallpaperEngine.Sprite gone = engine.fireflies.get(0);
		// Moving a firefly to x = 720, the screen width, pushes it off the right edge; one frame
		// later it must reappear between -30 and 0 on the left.
		gone.x = 720;
		drawFor(engine, 20);
		assertTrue(gone.x <= 0 && gone.x >= -30);

		boolean rose = false, fell = false;
		int alpha = engine.lampGlowAlpha.alpha;
		// 500 frames cover 10 seconds of clock time; the glow alpha must stay within 75..225 and
		// must both rise and fall at least once.
		for (int frame = 0; frame < 500; frame++) {
			drawFor(engine, 20);
			int next = engine.lampGlowAlpha.alpha;
			assertTrue(next >= 75 && next <= 225);
			rose |= next > alpha;
			fell |= next < alpha;
			alpha = next;
		}
		assertTrue(rose && fell);
	}

	@Test
	public void scrollingShiftsBackgroundInPortraitOnly() {
		Wallpaper.WallpaperEngine portrait = startEngine(720, 1280);
		int edge = bridgeEdge(drawFrame(portrait));
		// With xPixels = -480 the portrait bridge must move 192 px left, while the same call in
		// landscape must leave it in place.
		portrait.onOffsetsChanged(0.5f, 0, 0.25f, 0, -480, 0);
		assertEquals(edge - 192, bridgeEdge(drawFrame(portrait)));

		Wallpaper.WallpaperEngine landscape = startEngine(1280, 720);
		edge = bridgeEdge(drawFrame(landscape));
		landscape.onOffsetsChanged(0.5f, 0, 0.25f, 0, -480, 0);
		assertEquals(edge, bridgeEdge(drawFrame(landscape)));
	}

	@Test
	public void animationFramesAdvanceWhenTheirTimeIsUpAndLoop() {
		Wallpaper.WallpaperEngine engine = startEngine(720, 1280);
		// Animation and AnimationFrame are inner classes, so each one is created through an engine
		// instance.
		Wallpaper.WallpaperEngine.Animation animation = engine.new Animation();
		Wallpaper.WallpaperEngine.AnimationFrame[] frames = addFrames(engine, animation, 3);

		// Each frame lasts 100 ms here: 99 still gives frame 0, 100 and 199 give frame 1, 200
		// gives frame 2, and 300 loops back to frame 0.
		assertSame(frames[0], animation.getNextFrame(99));
		assertSame(frames[1], animation.getNextFrame(100));
		assertSame(frames[1], animation.getNextFrame(199));
		assertSame(frames[2], animation.getNextFrame(200));
		assertSame(frames[0], animation.getNextFrame(300));

		// reverse renumbers the frames so the last becomes number 0, and playback then steps from
		// frames[2] down through frames[1].
		animation.reverse();
		assertEquals(0, frames[2].getFrameNumber());
		assertEquals(2, frames[0].getFrameNumber());
		assertSame(frames[2], animation.getNextFrame(299));
		assertSame(frames[1], animation.getNextFrame(300));
	}

	@Test
	public void animationAutoReversesOrCompletesIntoItsFollowUp() {
		Wallpaper.WallpaperEngine engine = startEngine(720, 1280);
		Wallpaper.WallpaperEngine.Animation next = engine.new Animation();

		Wallpaper.WallpaperEngine.Animation bouncing = engine.new Animation();
		Wallpaper.WallpaperEngine.AnimationFrame[] frames = addFrames(engine, bouncing, 3);
		bouncing.setAutoReverse(true);
		bouncing.atCompletionGoTo(next);
		// With auto-reverse the sequence 0,1,2 holds frames[2] for a second step at 300 and then
		// runs back to frames[0]; it never reports completion, even though a follow-up is set.
		assertSame(frames[1], bouncing.getNextFrame(100));
		assertSame(frames[2], bouncing.getNextFrame(200));
		assertSame(frames[2], bouncing.getNextFrame(300));
		assertSame(frames[1], bouncing.getNextFrame(400));
		assertSame(frames[0], bouncing.getNextFrame(500));
		assertFalse(bouncing.getIsAnimationComplete());

		Wallpaper.WallpaperEngine.Animation opening = engine.new Animation();
		frames = addFrames(engine, opening, 2);
		opening.atCompletionGoTo(next);
		// Without auto-reverse, at 200 the animation stays on its last frame, is marked complete
		// and hands over to the follow-up animation.
		assertSame(frames[1], opening.getNextFrame(100));
		assertFalse(opening.getIsAnimationComplete());
		assertSame(frames[1], opening.getNextFrame(200));
		assertTrue(opening.getIsAnimationComplete());
		assertSame(next, opening.getNextAnimation());
	}

	static Wallpaper.WallpaperEngine.AnimationFrame[] addFrames(Wallpaper.WallpaperEngine engine,
			Wallpaper.WallpaperEngine.Animation animation, int count) {
		Wallpaper.WallpaperEngine.AnimationFrame[] frames = new Wallpaper.WallpaperEngine.AnimationFrame[count];
		for (int i = 0; i < count; i++) {
			frames[i] = engine.new AnimationFrame();
			animation.addFrame(frames[i]);
		}
		return frames;
	}

	@Test
	public void settingsScreenSetsTheFireflyCount() {
		Wallpaper.WallpaperEngine engine = startEngine(720, 1280);
		// setup() takes the activity through create, start and resume, so its preferences exist
		// before findPreference is called.
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		ListPreference count = (ListPreference) settings.findPreference("prefFireflyCount");
		assertNotNull(settings.findPreference("prefTap"));

		// No frame is drawn between setValue and the asserts, so the engine resizes fireflies as
		// soon as the preference changes.
		count.setValue(count.getEntryValues()[1].toString());
		assertEquals(60, engine.fireflyMax);
		assertEquals(60, engine.fireflies.size());
		count.setValue(count.getEntryValues()[2].toString());
		assertEquals(100, engine.fireflyMax);
		assertEquals(100, engine.fireflies.size());
	}

	/** Answers with this package's own wallpaper, as the host does once it is chosen. */
	@Implements(WallpaperManager.class)
	public static class ShadowChosenWallpaperManager {
		@Implementation
		protected WallpaperInfo getWallpaperInfo() throws Exception {
			// GET_META_DATA is needed because the WallpaperInfo constructor reads the wallpaper's
			// XML description from the service's meta-data.
			Context context = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
			ResolveInfo service = context.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA);
			return new WallpaperInfo(context, service);
		}
	}

	@Test
	@Config(shadows = ShadowChosenWallpaperManager.class)
	public void doubleTapOpensSettingsUnlessTurnedOff() {
		Wallpaper.WallpaperEngine engine = startEngine(720, 1280);
		// A single tap after 400 ms starts nothing; a second tap 100 ms later counts as a double
		// tap and opens the settings.
		drawFor(engine, 400);
		tap(engine);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		drawFor(engine, 100);
		tap(engine);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), WallpaperSettings.class), started.getComponent());
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
		// not an activity, such as this service.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A tap 320 ms after the last one does not pair with it, so nothing starts.
		drawFor(engine, 320);
		tap(engine);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		((CheckBoxPreference) settings.findPreference("prefTap")).setChecked(false);
		// After prefTap is cleared, the same 400/100 ms tap pattern must start nothing.
		drawFor(engine, 400);
		tap(engine);
		drawFor(engine, 100);
		tap(engine);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void blacklistCallsReachTheAdNetwork() throws Exception {
		// The stub listens on loopback port 80, so the test passes only if the engine's blacklist
		// requests go to that address.
		AdNetworkStub adNetwork = new AdNetworkStub(80);
		try {
			Wallpaper service = Robolectric.setupService(Wallpaper.class);
			// deviceID is set before the engine starts, and the asserts expect this value in the
			// stub's blacklist.
			service.deviceID = "356938035643809";
			Wallpaper.WallpaperEngine engine = startEngine(service, 720, 1280);

			// The stub's set is polled because the posted requests reach it only after some delay.
			engine.postAddBlackListData();
			assertTrue(waitFor(() -> adNetwork.blacklist("YOUR_APP_ID").contains("356938035643809")));
			engine.postRemoveBlackListData();
			assertTrue(waitFor(() -> !adNetwork.blacklist("YOUR_APP_ID").contains("356938035643809")));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			adNetwork.stop();
		}
	}

	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart (about 5 s), then reports a final check.
		for (int wait = 0; wait < 100 && !condition.getAsBoolean(); wait++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}
}
