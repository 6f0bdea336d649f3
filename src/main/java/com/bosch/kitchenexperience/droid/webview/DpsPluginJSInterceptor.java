/*
 * Maps requested URLs to Cordova script assets under www/. The first lookup builds a static list
 * with cordova.js, cordova_plugins.js and every path named in a "file": entry of
 * www/cordova_plugins.js; each lookup then matches the URL's ending against that list.
 */
package com.bosch.kitchenexperience.droid.webview;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsPluginJSInterceptor
{
	private final static Pattern _p = Pattern.compile("\"file\": ");
	private final static Matcher _m = _p.matcher("");

	/**
	 * Static, so the list is built once per process whatever the number of instances.
	 */
	private static final AtomicBoolean _initialized = new AtomicBoolean(false);
	private static List<String> _pluginJSList = new ArrayList<String>();

	@Inject
	public DpsPluginJSInterceptor()
	{
		super();
	}

	public String getPluginJSAssetPath(String url)
	{
		initialize();
		
		for (String pluginJS : _pluginJSList)
		{
			// Example: a URL ending in plugins/a/b.js matches that entry and yields
			// www/plugins/a/b.js. The first match in list order wins; no match returns null.
			if (url.endsWith(pluginJS))
			{
				return "www/" + pluginJS;
			}
		}
		return null;
	}

	private synchronized void initialize()
	{
		// The flag is set before reading, so if reading fails the list keeps only the two fixed
		// entries and is not rebuilt.
		if (!_initialized.getAndSet(true))
		{
			InputStream is = null;
			try
			{
				_pluginJSList.add("cordova.js");
				_pluginJSList.add("cordova_plugins.js");

				is = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
				if (is != null)
				{
					String line;
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, StandardCharsets.UTF_8));
					while ((line = br.readLine()) != null)
					{
						_m.reset(line);
						if (_m.find())
						{
							// Strip the opening quote and the trailing quote and comma
							String pluginJS = line.substring(_m.end() + 1,
									line.length() - 2);
							_pluginJSList.add(pluginJS);
						}
					}
				}
			} catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
					}
				}
			}
		}
	}
}
