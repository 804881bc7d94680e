package com.brineria.wallpaper.easternglownight.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened by the wallpaper picker or a double tap. It keeps its values in
 * "wallpapersettings", the file that the engine reads and listens to.
 */
public class WallpaperSettings extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		addPreferencesFromResource(R.xml.settings);
	}
}
