/*
 * Runs an animated live wallpaper: the service hands out WallpaperEngine instances that draw a
 * night scene made of a background, a bridge, a lamp with a pulsing glow, and drifting fireflies.
 * On each frame, drawFrame locks the surface and drawBackground advances the Sprite list and the
 * GlowSprite by the milliseconds since the previous frame, then paints the layers back to front.
 * drawFrame then reposts itself on the shared Handler every 20 ms while the wallpaper is visible.
 * onSurfaceChanged must run before real drawing, because it loads and scales the bitmaps to the
 * surface and rebuilds the fireflies. Preferences set the firefly count and the double-tap
 * behavior, and telephony, battery, date and HTTP helpers sit beside the render loop.
 */
package com.brineria.wallpaper.easternglownight.free;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Wallpaper extends WallpaperService {	
	/**
	 * Created when the service is constructed, so it is bound to that thread's looper. Every
	 * engine posts and removes drawRunnable on this one Handler.
	 */
	private final Handler mHandler = new Handler();
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Replaced by the listener on each service-state change; isEvdo only checks that it is
	 * non-null.
	 */
	ServiceState serviceState = new ServiceState(); // used to check evdo service
	public SignalStrength signal;
	
	TelephonyManager manager;
	int networkType;

	/**
	 * Both flags start false, so onCreate skips the telephony setup and the engine's onCreate
	 * skips registering the battery receiver.
	 */
	boolean checksBattery = false; //background does not call for battery
	boolean checksSignal = false;  //background does not require signal info
	boolean usesTouch = true;
	boolean doubleTap = true;
	/**
	 * Milliseconds added by drawBackground since the last ACTION_UP. onTouchEvent compares it with
	 * 300 to detect a double tap, so it only advances while frames are being drawn.
	 */
	long timeSinceLastTap = 0;
	Display display;
	String deviceID = "";
	
	/**
	 * Screen density from the display metrics. Sprite caps it at 1 for speed and uses it to scale
	 * the fallback y position when no surface height is known yet.
	 */
	float density = 1.0f;
	
	boolean isPremium = false;
	
	/**
	 * Only stores the latest readings for updateSignalStrength to use. It is registered only when
	 * checksSignal is true.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			signal = signalStrength;
		}	 
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			Wallpaper.this.serviceState = serviceState;
		}	
	};

	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		if (checksSignal)
		{
			manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);//listen to phone state.

			// Read once at service creation; isEvdo works from this snapshot and never refreshes
			// it.
			networkType = manager.getNetworkType();
		}

	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    display = wm.getDefaultDisplay();
	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Density must be set here, before any engine creates Sprites that read it.
		density = metrics.density;
		
		if (metrics.widthPixels > 720) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call builds a fresh engine with its own bitmaps and fireflies, while mHandler and
		// the service-level fields are shared across engines.
		return new WallpaperEngine();
	}

	/**
	 * Owns the render loop for one wallpaper surface and reloads its settings whenever the
	 * "wallpapersettings" preferences change.
	 */
	public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Paint mPaint = new Paint();
		private float mTouchX = -1;
		private float mTouchY = -1;
		/**
		 * RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for the
		 * opaque background it is used for.
		 */
		public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
		
		/**
		 * drawBackground indexes this list from 0 to fireflyMax - 1, so its size must equal
		 * fireflyMax. Both places that rebuild it clear it and refill it to exactly that count.
		 */
		ArrayList<Sprite> fireflies = new ArrayList<Sprite>();
		int signalPercentage = -1;
		int batteryScale = -1;
		int batteryLevel = -1;
		
		private long mStartTime;
		private boolean mVisible;

		private float mOffset;
		private float mCenterX;
		private float mCenterY;
		boolean isLandscape = false;
		int screen_width;
		int screen_height;
		float textWidth = 0;
		float textHeight = 0;
		Typeface typeFace;
		boolean isDay = true;
		/**
		 * elapsedRealtime of the previous frame; 0 means no frame has been drawn yet.
		 */
		long last = 0;
		
		Resources res;
		
		Bitmap background;
		Bitmap fireflyBig;
		Bitmap fireflySmall;
		Bitmap bridge;
		Bitmap lamp;
		Bitmap lampGlow;
		
		SharedPreferences preferences;
		int fireflyMax = 25;
		
		Random random = new Random();

		/**
		 * Field initializers run in declaration order, and GlowSprite's own initializers call
		 * random, so random has to be declared above this line.
		 */
		GlowSprite lampGlowAlpha = new GlowSprite();
		
		/**
		 * Fireflies built during construction get null images because no bitmaps are loaded yet.
		 * onSurfaceChanged rebuilds them once the bitmaps exist.
		 */
		WallpaperEngine() {
			// Create a Paint to draw with            
			mPaint.setAntiAlias(true);            
			mPaint.setStrokeCap(Paint.Cap.ROUND);            
			mPaint.setStyle(Paint.Style.STROKE);            
			res = getResources();
						
			mStartTime = SystemClock.elapsedRealtime();            

			try {
				// If the font asset cannot be loaded, the exception is swallowed and the paint
				// keeps its default typeface.
				typeFace = Typeface.createFromAsset(getAssets(), 
			           "fonts/ARIAL.TTF"); 
				mPaint.setTypeface(typeFace);
			} catch (Exception e) {}
			
			preferences = getSharedPreferences("wallpapersettings", MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);

			// Passing a null key loads every setting once at startup, exactly as a real change
			// would.
			onSharedPreferenceChanged(preferences, null);
			
			
	        mPaint.setFakeBoldText(false);
	        mPaint.setStrokeWidth(0);
			mPaint.setTextSize(16);

		}

		
	    /**
	     * Rasterizes a drawable at its intrinsic size into a new bitmap of the given config. A
	     * drawable with no intrinsic size reports -1, and createBitmap rejects that.
	     */
	    public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {
	        int width = sprite.getIntrinsicWidth();
	        int height = sprite.getIntrinsicHeight();
	 
	        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
	        Canvas canvas = new Canvas(bitmap);
	        sprite.setBounds(0, 0, width, height);
	        sprite.draw(canvas);
	 
	        return bitmap;
	    }		
	    
	    /**
	     * Reads the resource's bounds first, then decodes it with inSampleSize 1, which gives the
	     * full resolution. Callers rescale the result with createScaledBitmap.
	     */
	    private Bitmap decodeBitmap(int resource)
	    {
	    	// Decode image size
	    	int height;
			int scale = 1;
			
	    	BitmapFactory.Options o = new BitmapFactory.Options();
		    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
		    // are allocated.
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeResource(res, resource, o);
		    
		    if (isLandscape)
		    	height = screen_width;
			else
				height = screen_height;
		    
		    if (o.outHeight <= height)
		    {
		        int outWidth = o.outWidth;
		    }	    	

			BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
	        // inPurgeable lets the system reclaim the pixel memory of the decoded bitmap on
	        // platforms that honor this deprecated option.
	        o2.inPurgeable = true;
	        
		    return BitmapFactory.decodeResource(res, resource, o2);
	    }	    
		
		
		@SuppressWarnings("deprecation")
		@Override
		public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
          
          // When the key is missing, the default is the first entry of fireflyCountArray, which
          // maps to 25 fireflies below.
          String prefEffect = sharedPreferences.getString("prefFireflyCount", res.getStringArray(R.array.fireflyCountArray)[0]);
          doubleTap = sharedPreferences.getBoolean("prefTap", true);
		  // Entry 0 gives 25 fireflies and entry 1 gives 60; any other stored string, including an
		  // unknown one, gives 100.
		  if (prefEffect.equalsIgnoreCase(res.getStringArray(R.array.fireflyCountArray)[0]))
		  {
			  fireflyMax = 25;
		  } else
		  if (prefEffect.equalsIgnoreCase(res.getStringArray(R.array.fireflyCountArray)[1]))
		  {
			  fireflyMax = 60;
		  } else
		  {
			  fireflyMax = 100;
		  }
		  
		    // The list is rebuilt on every preference change, for any key, so it always matches
		    // the new fireflyMax.
		    fireflies.clear();    	
		    for (int x = 0; x < fireflyMax; x++)
		    {
		    	Sprite firefly = new Sprite();
		    	firefly.createNew();
		    	fireflies.add(firefly);
		    }

		  
		  if (sharedPreferences.contains("showNotifications"))
		  {
			  sharedPreferences.getBoolean("showNotifications", true);
		  }
		  
		  // The premium flag lives in the app's default preferences, not in the
		  // "wallpapersettings" file this engine listens to, so a change to it does not trigger
		  // this method.
		  SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  
		  isPremium = defaultPrefs.getBoolean("lwpPremium", false);
		}

		
		/**
		 * Builds a URL-encoded form carrying the device ID and the add action, then sends it on a
		 * PostThread so the caller's thread does not block on the network.
		 */
		public void postAddBlackListData() {
	        // Create a new Post Header
	        HttpPost httppost = new HttpPost("http://api.airpush.com/api.php");
	 
	        try {
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("model", "app"));
	            nameValuePairs.add(new BasicNameValuePair("action", "add_imei_black"));
	            nameValuePairs.add(new BasicNameValuePair("APIKEY", "YOUR_API_KEY"));
	            nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
	            nameValuePairs.add(new BasicNameValuePair("imei", deviceID));
	 
	            // UrlEncodedFormEntity can throw UnsupportedEncodingException, a subclass of
	            // IOException, which the catch below swallows.
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	 
	            // Execute HTTP Post Request
	            PostThread thread = new PostThread();
	            // run reads post, so post has to be assigned before start.
	            thread.post = httppost;
	            thread.start();
	            
	        } catch (IOException e) {
	        }
		}
		
		/**
		 * Identical to postAddBlackListData except for the action value in the form.
		 */
		public void postRemoveBlackListData() {
	        // Create a new Post Header
	        HttpPost httppost = new HttpPost("http://api.airpush.com/api.php");
	 
	        try {
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("model", "app"));
	            nameValuePairs.add(new BasicNameValuePair("action", "remove_imei_black"));
	            nameValuePairs.add(new BasicNameValuePair("APIKEY", "YOUR_API_KEY"));
	            nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
	            nameValuePairs.add(new BasicNameValuePair("imei", deviceID));
	 
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	 
	            // Execute HTTP Post Request
	            PostThread thread = new PostThread();
	            thread.post = httppost;
	            thread.start();
	            
	        } catch (IOException e) {
	        }
		}		
	
		
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if (usesTouch)		
				setTouchEventsEnabled(true);
			if (checksBattery)
				registerReceiver(batteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); //register battery

		}

		@Override
		public void onDestroy() {
			super.onDestroy();			
			// Removing the pending frame first stops a queued drawRunnable from drawing into a
			// destroyed engine.
			mHandler.removeCallbacks(drawRunnable);
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Becoming visible draws at once, and drawFrame then keeps rescheduling itself;
			// becoming hidden removes the pending frame, which ends the loop.
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			super.onSurfaceChanged(holder, format, width, height);			
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			
			
			screen_width = width;
			screen_height = height;
		
			// A square surface counts as portrait.
			if (screen_width > screen_height)
				isLandscape = true;
			else
				isLandscape = false;

			background = loadBitmap(res.getDrawable(R.drawable.background), FAST_BITMAP_CONFIG);
			// The background is as wide as the longer screen dimension and as tall as the screen,
			// so the bridge and lamp, aligned to its bottom, stand on the screen's bottom edge. A
			// 720x1280 portrait screen gets 1280x1280, which leaves room to scroll horizontally.
			background = Bitmap.createScaledBitmap(background, isLandscape ? screen_width : screen_height, screen_height, true);
			
			// Asks for a collection between the large bitmap allocations so the unscaled decodes
			// can be freed before the next one is made.
			System.gc();
			
			bridge = decodeBitmap(R.drawable.bridge);
			// Sizes follow the longer screen side. On a 720x1280 portrait screen the bridge
			// becomes 1057x724, since 1280*.8265 = 1057.9 and 1280*.5664 = 724.99, both truncated
			// by the int cast.
			bridge = Bitmap.createScaledBitmap(bridge, isLandscape ? (int)(screen_width * .8265f) : (int)(screen_height * .8265f), isLandscape ? (int)(screen_width * .5664f) : (int)(screen_height * .5664f), true);
			System.gc();
			
			lamp = decodeBitmap(R.drawable.lamp);
			// Same 1280 base: the lamp becomes 512x652, and on the next lines the glow becomes
			// 437x481.
			lamp = Bitmap.createScaledBitmap(lamp, isLandscape ? (int)(screen_width * .4000f) : (int)(screen_height * .4000f), isLandscape ? (int)(screen_width * .5101f) : (int)(screen_height * .5101f), true);
			System.gc();
			
			lampGlow = decodeBitmap(R.drawable.lampglow);
			lampGlow = Bitmap.createScaledBitmap(lampGlow, isLandscape ? (int)(screen_width * .3414f) : (int)(screen_height * .3414f), isLandscape ? (int)(screen_width * .3760f) : (int)(screen_height * .3760f), true);
			System.gc();
			
			fireflyBig = decodeBitmap(R.drawable.firefly_large);
			// Fireflies are square; with a 1280 base, the big one is 24 px (24.32 truncated) and
			// the small one 8 px (8.96 truncated).
			fireflyBig = Bitmap.createScaledBitmap(fireflyBig, isLandscape ? (int)(screen_width * .019f) : (int)(screen_height * .019f), isLandscape ? (int)(screen_width * .019f) : (int)(screen_height * .019f), true);
			System.gc();
			
			fireflySmall = decodeBitmap(R.drawable.firefly_small);
			fireflySmall = Bitmap.createScaledBitmap(fireflySmall, isLandscape ? (int)(screen_width * .007f) : (int)(screen_height * .007f), isLandscape ? (int)(screen_width * .007f) : (int)(screen_height * .007f), true);
			System.gc();
			
		    // Rebuilt here so each sprite picks up the newly scaled images and a y position based
		    // on the new screen height.
		    fireflies.clear();    	
		    for (int x = 0; x < fireflyMax; x++)
		    {
		    	Sprite firefly = new Sprite();
		    	firefly.createNew();
		    	fireflies.add(firefly);
		    }

		    try {
				// Draws the first frame at the new size. Any exception is swallowed so a failed
				// frame does not crash the engine.
				drawFrame();
			} catch (Exception e) {}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			// The surface is gone, so the loop is stopped and mVisible is cleared to keep
			// drawFrame from rescheduling.
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Parallax: the background moves at 0.4 of the launcher's pixel offset. For example,
			// an xPixelOffset of -560 gives mOffset -224, and the lamp later moves 1.6 times that,
			// to -358.4.
			mOffset = xPixelOffset * 0.4f;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (doubleTap)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// A second ACTION_UP within 300 ms of frame time after the previous one opens
					// the wallpaper's settings activity, if it declares one.
					if (timeSinceLastTap < 300) // double tap registered
					{
						WallpaperManager wpman = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
					    WallpaperInfo info = wpman.getWallpaperInfo();
					    if (info != null) 
					    { 
					        String sa = info.getSettingsActivity();
					        if (sa != null)
					        {
					            String pname = info.getPackageName();
					            Intent mintent = new Intent();
					            ComponentName componentName = new ComponentName(pname, sa);
					            mintent.setComponent(componentName);
					            mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
					            startActivity(mintent);
					        }
					    }
						
					}
					// Every ACTION_UP restarts the count, whether or not it completed a double
					// tap.
					timeSinceLastTap = 0;
				}
			}

			// A move marks the touch point as absent with -1; any other action records the event
			// coordinates.
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
					mTouchX = -1;
					mTouchY = -1;
			}
			else
			{
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			
			super.onTouchEvent(event);            
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas returns null when the surface is not available, and in that case
				// drawing is skipped.
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
				}
			} catch (Exception e) {
			} finally {
				// Unlocking in finally posts the canvas even when drawing threw, so the surface is
				// never left locked.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			try {
		        // Removing first keeps exactly one pending frame, even when onVisibilityChanged
		        // and onSurfaceChanged both call drawFrame. The 20 ms delay caps the loop at about
		        // 50 frames per second.
		        mHandler.removeCallbacks(drawRunnable);
		        if (mVisible) {
			            mHandler.postDelayed(drawRunnable, 20);
			    }			
			} catch (Exception e) {}
			
		}

		private final Runnable drawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		

		void drawBackground(Canvas c)
		{
			long now = SystemClock.elapsedRealtime();
			long elapsed = (now - last);
			// Accumulates the raw gap before the first-frame and long-gap checks below change
			// elapsed.
			timeSinceLastTap += elapsed;

			if (isLandscape)
			{
				// The background already fills a landscape screen, so scrolling is disabled there.
				mOffset = 0;
			}
			
			// On the first frame, now - last is the whole uptime, so nothing is advanced.
			if (last == 0)
				elapsed = 0;

			// ignore long gaps between frames so the animations do not jump ahead
			if (elapsed > 4000)
				elapsed = 0;						

			// Fireflies move by elapsed milliseconds, so their speed does not depend on the frame
			// rate.
			for (int x = 0; x < fireflyMax; x++)
		    {
		    	fireflies.get(x).update(elapsed);
		    }
			
			int color = mPaint.getColor();
			// REPLACE resets any clip left on the canvas to the full screen before clearing it to
			// black.
			c.clipRect(0,0,screen_width,screen_height, Region.Op.REPLACE); //ensure background is clean black
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawRect(0, 0, screen_width, screen_height, mPaint); // Fill the clipRect with black to clear screen.
			mPaint.setColor(color);

			c.drawBitmap(background, mOffset, 0, mPaint);

			
			for (int x = 0; x < fireflyMax; x++)
			{
				// Back-layer fireflies are drawn before the bridge so the bridge covers them.
				if (fireflies.get(x).backgroundLayer)
				{
					c.drawBitmap(fireflies.get(x).image, fireflies.get(x).x, fireflies.get(x).y, mPaint);
					
					// A sprite is respawned only after its final draw, once it has passed the
					// right edge.
					if (!fireflies.get(x).isVisible()) // Firefly is outside of the screen, so create a new one and send it off!
					{
						fireflies.get(x).createNew();
					}
				}
			}

			
			// The bridge sits at the bottom-right of the scrolled background. With the 1280
			// example, x = mOffset + 223 and y = 556.
			c.drawBitmap(bridge, (mOffset + background.getWidth() - bridge.getWidth()), background.getHeight() - bridge.getHeight(), mPaint);

			// Front-layer fireflies are drawn after the bridge so they appear in front of it.
			for (int x = 0; x < fireflyMax; x++)
			{
				if (fireflies.get(x).backgroundLayer == false)
				{
					c.drawBitmap(fireflies.get(x).image, fireflies.get(x).x, fireflies.get(x).y, mPaint);
					if (!fireflies.get(x).isVisible()) // Firefly is outside of the screen, so create a new one and send it off!
					{
						fireflies.get(x).createNew();
					}
				}
			}
			
			// The lamp scrolls 1.6 times faster than the background, so it looks closer to the
			// viewer.
			c.drawBitmap(lamp, mOffset * 1.6f, background.getHeight() - lamp.getHeight(), mPaint);
			lampGlowAlpha.update(elapsed);
			mPaint.setAlpha(lampGlowAlpha.alpha);
			// The glow uses the lamp's top-left position and the paint alpha from GlowSprite, and
			// alpha is set back to 255 so later frames draw opaque.
			c.drawBitmap(lampGlow, mOffset * 1.6f, background.getHeight() - lamp.getHeight(), mPaint);
			mPaint.setAlpha(255);
			last = now;
		}
		

		
		void drawTouchPoint(Canvas c) {
			if (mTouchX >= 0) {
			}
		}

		/**
		 * Turns the stored SignalStrength into a 0–100 value in signalPercentage. It expects the
		 * listener to have delivered a signal first.
		 */
		void updateSignalStrength()
		{
			  if (isCdma() == false)
			   {
			    // GSM asu is scaled against 15, so an asu of 9 gives (9/15)*100 = 60. Any asu of
			    // 15 or more, including 99, reads as 100.
			    int asu = signal.getGsmSignalStrength();
			    if (asu >= 15)
			    	signalPercentage = 100;
			    else
			    	signalPercentage = (int)((asu / 15f) * 100f);
			   } else {
			    if (isEvdo() == false){
			     // The level runs from 0 to 4, and each step is worth 25 percent.
			     signalPercentage = getCdmaLevel() * 25; //cdma
			    } else {
			     signalPercentage = getEvdoLevel() * 25; //evdo
			    } 
			   }

		}
		   
		   private boolean isCdma() {
		       // A null signal counts as not CDMA.
		       return (signal != null) && !signal.isGsm();
		   }

		   private boolean isEvdo() {
		       if ( serviceState == null )
		           return false;
		       return ((networkType == TelephonyManager.NETWORK_TYPE_EVDO_0)
		               || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A));
		   }

		   /**
		    * dBm and Ec/Io are each mapped to a level from 0 to 4, and the weaker one wins. For
		    * example, -80 dBm gives 3 and an Ec/Io of -120 gives 2, so the result is 2, which is
		    * 50 percent.
		    */
		   private int getCdmaLevel() {
		           final int cdmaDbm = signal.getCdmaDbm();
		           final int cdmaEcio = signal.getCdmaEcio();
		           int levelDbm;
		           int levelEcio;
		           
		           if (cdmaDbm >= -75) levelDbm = 4;
		             else if (cdmaDbm >= -85) levelDbm = 3;
		             else if (cdmaDbm >= -95) levelDbm = 2;
		             else if (cdmaDbm >= -100) levelDbm = 1;
		             else levelDbm = 0;
		           
		           // Ec/Io are in dB*10
		           if (cdmaEcio >= -90) levelEcio = 4;
		             else if (cdmaEcio >= -110) levelEcio = 3;
		             else if (cdmaEcio >= -130) levelEcio = 2;
		             else if (cdmaEcio >= -150) levelEcio = 1;
		             else levelEcio = 0;
		           
		           return (levelDbm < levelEcio) ? levelDbm : levelEcio;

		   }

		   /**
		    * Same scheme, using EVDO dBm and SNR. For example, -70 dBm gives 3 and an SNR of 8
		    * gives 4, so the result is 3, which is 75 percent.
		    */
		   private int getEvdoLevel() {
		           int evdoDbm = signal.getEvdoDbm();
		           int evdoSnr = signal.getEvdoSnr();
		           int levelEvdoDbm;
		           int levelEvdoSnr;
		           
		           if (evdoDbm >= -65) levelEvdoDbm = 4;
		             else if (evdoDbm >= -75) levelEvdoDbm = 3;
		             else if (evdoDbm >= -90) levelEvdoDbm = 2;
		             else if (evdoDbm >= -105) levelEvdoDbm = 1;
		             else levelEvdoDbm = 0;
		           
		           if (evdoSnr >= 7) levelEvdoSnr = 4;
		             else if (evdoSnr >= 5) levelEvdoSnr = 3;
		             else if (evdoSnr >= 3) levelEvdoSnr = 2;
		             else if (evdoSnr >= 1) levelEvdoSnr = 1;
		             else levelEvdoSnr = 0;
		           
		           return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
		   }		
		   
		/**
		 * Shared by both formatters, each of which replaces it with a fresh Calendar.getInstance()
		 * on every call.
		 */
		Calendar cal;
		   
	   /**
	    * Returns day.month.year, with day and month padded to two digits. For example, day 5 and
	    * month 3 give "05.03." followed by the year. The time string it also builds is discarded.
	    */
	   private String getDateFormatted()
	   {
			cal = Calendar.getInstance();
			String hourString, dayString, monYearString, minString;
			
			int minute = cal.get(Calendar.MINUTE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);

			hourString = "";
			dayString = "";
			monYearString = "";
			minString = "";
			if (minute < 10)
				minString = "0";

			if (month < 10)
				monYearString = "0";

			if (day < 10)
				dayString = "0";

			hourString = hourString + hour + ":" + minString + minute;
			String dateString = dayString + day + "." + monYearString + month + "." + year;  
			
			return dateString;
	   }
	      
	   /**
	    * Returns hour:minute on a 24-hour clock, with only the minute padded. For example, hour 9
	    * and minute 7 give "9:07".
	    */
	   private String getTimeFormatted()
	   {
			cal = Calendar.getInstance();
			String hourString, dayString, monYearString, minString;
			
			int minute = cal.get(Calendar.MINUTE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);

			hourString = "";
			dayString = "";
			monYearString = "";
			minString = "";
			if (minute < 10)
				minString = "0";

			if (month < 10)
				monYearString = "0";

			if (day < 10)
				dayString = "0";

			hourString = hourString + hour + ":" + minString + minute;
			String dateString = dayString + day + "." + monYearString + month + "." + year;  
			
			return hourString;
	   }	   
		
		/**
		 * Registered by the engine's onCreate only when checksBattery is set; it stores the raw
		 * level and scale from ACTION_BATTERY_CHANGED.
		 */
		private BroadcastReceiver batteryInfo = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) 
				{
					// The scale defaults to 100. The level's ratio to it gives the charge, for
					// example 45 of 100.
					batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				}
			}
		};
		
		
		/**
		 * Drives the lamp glow's opacity. Alpha climbs with elapsed time and drops by a random
		 * step each time it reaches its ceiling or a random time limit passes.
		 */
		public class GlowSprite
		{
			int alphaMax = 225;
			int alphaMin = 75;
			/**
			 * The starting alpha is drawn from 75 to 224, because nextInt(150) yields 0 to 149.
			 */
			int alpha = random.nextInt(alphaMax - alphaMin) + alphaMin;
			float speed = .1f;
			int direction = 1;
			int elapsedSinceLastReset = 0;
			int maxElapsedSinceLastReset = 1000;
			int minElapsedSinceLastReset = 300;
			/**
			 * The first reset fires after 300 to 1299 ms.
			 */
			int timeToElapseBeforeReset = random.nextInt(maxElapsedSinceLastReset) + minElapsedSinceLastReset;
			int maxAlphaReset = 45;
			int minAlphaReset = 10;
			
			
			public void update(long elapsed)
			{
				float amount = elapsed * speed;
				// This compound assignment truncates back to an int. At a speed of .1, a 20 ms
				// frame adds 2, but a frame under 10 ms adds less than 1 and leaves alpha
				// unchanged.
				alpha += direction * amount;
				
				if (alpha >= alphaMax)
					resetAlpha();
				
				elapsedSinceLastReset += elapsed;
				if (elapsedSinceLastReset >= timeToElapseBeforeReset) // reset alpha either when it hits it max or it has reached elapsed time limit
				{
					resetAlpha();
				}
			}
			
			public void resetAlpha()
			{
				// Each reset drops alpha by 10 to 54, never below 75, and picks a new time limit
				// of 300 to 1299 ms.
				alpha -= (random.nextInt(maxAlphaReset) + minAlphaReset);
				if (alpha < alphaMin)
					alpha = alphaMin;
				
				timeToElapseBeforeReset = random.nextInt(maxElapsedSinceLastReset) + minElapsedSinceLastReset;
				elapsedSinceLastReset = 0;
			}
		}

		/**
		 * currentFrame indexes the animation list and is only ever advanced by updateCurrentFrame
		 * or zeroed by reverse.
		 */
		public class Animation
		{
			// Animation allows the user to set multiple frames, how long the frame should remain visible, and which animation to go to when this animation is complete
			// e.g., iris opening, sitting open, iris closing.  This will allow you to play the open animation, then the sitting open animation that will play
			// an undetermined amount of time, then the close animation, and switch back to the closed state.
			ArrayList<AnimationFrame> animation;
			Animation nextAnimation;
			Animation previousAnimation;
			int currentFrame = 0;
			Random rand = new Random();
			
			boolean hasNextAnimation = false;
			boolean animationComplete = false;
			boolean hasPreviousAnimation = false;
			boolean reverseWhenCompleted = false;
			boolean autoReverse = false;
			
			public Animation()
			{
				animation = new ArrayList<AnimationFrame>();
			}
			
		    public void setDefaultTimeToNextFrame(int defaultValue)
		    {
		    	for (AnimationFrame af : animation)
		    	{
		    		af.setTimeToNextFrame(defaultValue);
		    	}
		    }
			
			public boolean getIsAnimationComplete()
			{
				return animationComplete;
			}

			public void setIsAnimationComplete(boolean value)
			{
				animationComplete = value;
			}
			
			public boolean getHasNextAnimation()
			{
				return hasNextAnimation;
			}
			
			public void setHasNextAnimation(boolean value)
			{
				hasNextAnimation = value;
			}

			public boolean getHasPreviousAnimation()
			{
				return hasPreviousAnimation;
			}
			
			public void setHasPreviousAnimation(boolean value)
			{
				hasPreviousAnimation = value;
			}

			public boolean getReverseWhenCompleted()
			{
				return reverseWhenCompleted;
			}
			
			public void setReverseWhenCompleted(boolean value)
			{
				reverseWhenCompleted = value;
			}
			
			public boolean getAutoReverse()
			{
				return autoReverse;
			}
			
			public void setAutoReverse(boolean value)
			{
				autoReverse = value;
			}
			
			public Animation getNextAnimation()
			{
				return nextAnimation;
			}
			
			public Animation getPreviousAnimation()
			{
				return previousAnimation;
			}
			
			// Set the Animation that this animation will go to one complete.  
			public void atCompletionGoTo(Animation nextAnimation)
			{
				this.nextAnimation = nextAnimation;
				hasNextAnimation = true;
			}
			
			// Set the Animation that this animation will go to on being reversed.  Really useful is you have "loading => sitting => unloading" animations
			public void atReverseGoTo(Animation previousAnimation)
			{
				this.previousAnimation = previousAnimation;
				hasPreviousAnimation = true;
			}
			
			
			/** Add an AnimationFrame to this Animation **/
			public void addFrame(AnimationFrame frame)
			{
				animation.add(frame);
				// indexOf finds the first match, so a frame added twice gets the number of its
				// first position.
				frame.setFrameNumber(animation.indexOf(frame));
			}
			
			/** Reverse the order of the frame **/
			public void reverse()
			{
				// Builds a reversed copy and renumbers each frame to its new position. For
				// example, frames 0,1,2 become the old 2,1,0, renumbered 0,1,2, and playback
				// restarts at frame 0.
				ArrayList<AnimationFrame> newAnimation = new ArrayList<AnimationFrame>();

				for (int x = animation.size() - 1; x >= 0; x--)
				{
					AnimationFrame f = animation.get(x);
					newAnimation.add(f);
					f.setFrameNumber(newAnimation.indexOf(f));
				}
				
				animation = newAnimation;
				currentFrame = 0;
			}
			
			/** Sets the NextAnimation to be the current previousAnimation and the previousAnimation to be the current nextAnimation; **/
			public void reverseDestinations()
			{
				Animation currentNextAnimation = getNextAnimation();
				Animation currentPreviousAnimation = getPreviousAnimation();
				
				// Swaps the two targets and sets both has-flags to true, even when a target is
				// null.
				atCompletionGoTo(currentPreviousAnimation);
				atReverseGoTo(currentNextAnimation);
			}
			
			/** Updates the current frame **/
			public void updateCurrentFrame()
			{
				// With 3 frames, frame 2 is the last one. If autoReverse is set, the list is
				// reversed and playback loops. If not, and a next animation exists, the animation
				// is marked complete and stays on its last frame unless reverseWhenCompleted has
				// reversed it. Otherwise it wraps to frame 0.
				if (currentFrame < animation.size() - 1)
				{
					currentFrame++;
				}
				else
				{
					if (autoReverse || reverseWhenCompleted) 
					{
						this.reverse();
					}
					
					if (autoReverse == false && getHasNextAnimation())
					{
						setIsAnimationComplete(true);
					}
					else
					{
						currentFrame = 0; // reset frame to start
					}
				}
			}
			
			/** Returns the next frame (animationFrame) in the animation
			 * @param currentTime **/
			public AnimationFrame getNextFrame(long currentTime)
			{
				// The list must hold at least one frame, or get throws. Time is measured from the
				// lastTime of the current frame.
				AnimationFrame currentAnimationFrame = animation.get(currentFrame);
				long elapsedTime = currentTime - currentAnimationFrame.getLastTime();
				
				if (elapsedTime >= currentAnimationFrame.getTimeToNextFrame())
				{
					// Get a new randomized time if randomization is set to true
					if (currentAnimationFrame.getRandomizeTimeToNextFrame())
					{
						// nextInt(high - low) + low gives a value from low up to high - 1, 50 to
						// 149 by default. The high bound must be greater than the low bound, or
						// nextInt throws.
						currentAnimationFrame.setTimeToNextFrame(rand.nextInt(currentAnimationFrame.timeToNextFrameHighBounds - currentAnimationFrame.timeToNextFrameLowBounds) + currentAnimationFrame.timeToNextFrameLowBounds);
					}

					updateCurrentFrame();
					currentAnimationFrame = animation.get(currentFrame);
					// Stamping the new frame's start time makes its delay count from this call.
					currentAnimationFrame.setLastTime(currentTime);
				}
				
				return currentAnimationFrame;
			}
			
			/** Recycle all frames and clear out animation **/
			public void reset()
			{
				// Every frame must hold a bitmap, since a null bitmap would throw on recycle.
				for (AnimationFrame f : animation)
				{
					f.getBitmap().recycle();
					f.setBitmap(null);
				}
				
				animation.clear();
			}
		}	

		public class AnimationFrame // A single frame of an Animation
		{
			int frame = 0; // 0 base frame number (must be aligned to the position of the animation in the ArrayList)
			int resourceID = 0;
			Bitmap bitmap;
			int timeToNextFrame = 100;
			long lastTime = 0;
			boolean randomizeTimeToNextFrame = false;
			int timeToNextFrameLowBounds = 50;
			int timeToNextFrameHighBounds = 150;
			
			public int getFrameNumber() { return frame; }
			public void setFrameNumber(int frameNumber) { this.frame = frameNumber; }
			public int getResourceID() { return resourceID; }
			public void setResourceID(int resourceID) { this.resourceID = resourceID; }
			public int getTimeToNextFrame() { return timeToNextFrame; }
			public void setTimeToNextFrame(int timeToNextFrame) { this.timeToNextFrame = timeToNextFrame; }
			public long getLastTime() { return lastTime; }
			public void setLastTime(long time) { this.lastTime = time; }
			public Bitmap getBitmap() { return bitmap; }
			public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
			public boolean getRandomizeTimeToNextFrame() { return randomizeTimeToNextFrame; }
			public void setRandomizeTimeToNextFrame(boolean randomizeNext) { this.randomizeTimeToNextFrame = randomizeNext; }
			public void setBoundsForTimeToNextFrame(int lowBound, int highBound)
			{
				this.timeToNextFrameLowBounds = lowBound;
				this.timeToNextFrameHighBounds = highBound;
			}
		}
		
		
		/**
		 * A firefly that drifts right at a constant speed while bobbing up and down within a
		 * random height band.
		 */
		public class Sprite
		{
			Bitmap image; // Firefly bitmap
			float x; // X coordinate on the screen
			float y; // Y coordinate on the screen
			float speed; // Pixels moved per millisecond
			float travelled; // The distance travelled up or down with reference to y
			double fullTravelled; // The complete total of y movement
			float maxY = 50; // The total allowed fly height
			float amount;
			boolean backgroundLayer; // Background layer sprites are shown behind the bridge
			int direction = 1; // 1 = y, -1 = -y			

			/** Create a new sprite **/
			public void createNew()
			{
				// maxY is chosen from 20 to 94, and x starts from 0 to just under 30 px off the
				// left edge.
				image = random.nextBoolean() ? fireflyBig : fireflySmall;
				maxY = 20 + random.nextInt(75);
				travelled = 0;
	   			x =   random.nextFloat() * -30f;
				
				
				// With a known height, y is in the lower 55 percent of the screen. For a height of
				// 1280, that is nextInt(704) + 576, so 576 to 1279. Before any surface exists, y
				// is 200 to 699 times the density.
				y =  screen_height != 0 ? random.nextInt((screen_height - (int)(screen_height * .45f))) + (int)(screen_height * .45f) : ((random.nextInt(500) + 200) * density);

				float speedFactor =  .3f + random.nextFloat();
				// Density is capped at 1, so on a density-2 screen speed ranges from .024 to .104
				// px per ms, about 0.5 to 2 px per 20 ms frame.
				speed = .08f * (density > 1 ? 1 : density) * speedFactor;
				backgroundLayer = random.nextBoolean();
			}

			/** Update the sprites position
			 * @param elapsedMilliseconds the number of milliseconds that have elapsed since the last update. Usually obtained from the current time - last update time **/
			public void update(double elapsedMilliseconds)
			{
				// Vertical motion eases: near the ends of the band, 10 percent from either side,
				// it moves at 20 percent speed, and in the next 15 percent band at 50 percent. For
				// example, with a maxY of 50, a travelled of 3 is under 5, so the step shrinks to
				// one fifth.
				amount = (float) (speed * elapsedMilliseconds) * direction;
				fullTravelled = Math.abs(travelled);
				if ((fullTravelled) > (maxY * .9f) || (fullTravelled) < (maxY * .1f))
				{
					amount = amount * .2f;
				}
				else if ((fullTravelled) > (maxY * .75f) || (fullTravelled) < (maxY * .25f))
				{
					amount = amount * .5f;
				}

				travelled += amount;
				y += amount;
				x += speed * elapsedMilliseconds; // X gets incremented straight up
			
				// After crossing maxY, the sprite turns around and travelled is reset to 0, so it
				// starts the return slowly from the eased low end.
				if (travelled > maxY || travelled < -maxY)
				{
					direction = -direction;
					travelled = 0;
				}
			}	
			
			/**
			 * Only the right edge matters, because sprites only ever move right.
			 */
			public boolean isVisible()
			{
				if (x < screen_width)
					return true;
				else
					return false;
			}
			
}
		
		/**
		 * Sends one prepared HttpPost on its own thread, using a new DefaultHttpClient, and
		 * ignores any protocol or IO failure.
		 */
		public class PostThread extends Thread {
			public HttpPost post;
			HttpClient httpclient = new DefaultHttpClient();
			public void run() {

		        // Execute HTTP Post Request
		        try {
					HttpResponse response = httpclient.execute(post);
			        // The response body is read in full and then discarded.
			        EntityUtils.toString(response.getEntity());
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		}
		
	}
}
