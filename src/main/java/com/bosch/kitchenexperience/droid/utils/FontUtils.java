/*
 * Maps font face names to Typeface objects loaded from the app's assets. On the first lookup with
 * a non-null name, each instance reads a JSON manifest whose "fonts" object maps names to file
 * names, and stores them under lowercased keys. Null or unknown names give the sans-serif default.
 * Loaded typefaces go into a static cache that all instances share.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtils {
	
	private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
	private static String FONT_FOLDER = "fonts/";
	private static String FILE_NAME_KEY = "fileName";
	private static String FONTS_KEY = "fonts";
	private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;
	/**
	 * Keyed by asset path, such as "fonts/a.ttf", and shared by every instance.
	 */
	private static Hashtable<String, Typeface> _fontCache = new Hashtable<>();

	private Map<String, String> _fontMapping;
	private boolean _initialized = false;

	@Inject
	public FontUtils() {
		// Invoked by Dagger.
		_initialized = false;
		_fontMapping = new HashMap<>();
	}

	public static Typeface getTypefaceFromCache(String fontname, Context context) {
		Typeface t = _fontCache.get(fontname);
		if (t == null) {
			// On a cache miss, the font is loaded from assets. If creation throws, null is
			// returned and nothing is cached, so a later call tries again.
			try {
				t = Typeface.createFromAsset(context.getAssets(), fontname);

				_fontCache.put(fontname, t);
			} catch (Exception e) {
				// If the font cannot be created, null is returned.
			}
		}
		
		return t;
	}

    public Typeface getFontFace(String fontFaceName) {
		if (fontFaceName == null) {
			return DEFAULT_TYPEFACE;
		}

		// The flag is set even when reading the manifest fails, so a failed read leaves the map
		// empty and every name falls back to the default.
		if (!_initialized) {
			buildFontMap();
			_initialized = true;
		}

		// Keys are lowercased when stored and when looked up, so "Roboto" and "ROBOTO" both match
		// the manifest key "roboto".
		String fileName = _fontMapping.get(fontFaceName.toLowerCase());
		if (fileName == null) {
			return DEFAULT_TYPEFACE;
		}

		return FontUtils.getTypefaceFromCache(fileName, MainApplication.getAppContext());
	}
	
    private void buildFontMap() {
		try {
			InputStream fontManifestStream = MainApplication.getAppContext().getAssets().open(FONT_MANIFEST_PATH);
			ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = mapper.readTree(fontManifestStream);
			JsonNode fonts = rootNode.get(FONTS_KEY);

			Iterator<Map.Entry<String, JsonNode>> fields = fonts.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> fontEntry = fields.next();
				String fontKey = fontEntry.getKey();
				JsonNode fontNode = fontEntry.getValue();
				// An entry {"fileName":"a.ttf"} maps to "fonts/a.ttf".
				String fontFileName = FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();

				_fontMapping.put(fontKey.toLowerCase(), fontFileName);
			}
		} catch (IOException e) {
			DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", (Object[]) e.getStackTrace());
		}
	}
}
