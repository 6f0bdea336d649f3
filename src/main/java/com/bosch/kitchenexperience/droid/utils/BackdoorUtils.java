/*
 * Loads key=value settings from a text file on external storage into an in-memory map, once per
 * instance. loadBackdoorFile reads the file line by line and splits each line at its first '='
 * through the two helper methods. Keys are stored lower-cased, and a missing file leaves the map
 * empty.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.os.Environment;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads settings from the Backdoor file located in the SDCard folder
 *
 */
@Singleton
public class BackdoorUtils {

	/**
	 * Resolved once, when the class loads, from the external storage root at that moment.
	 */
	private static final String BACKDOOR_FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separatorChar + "jupiterBackdoor.txt";

	private Map<String, String> _settings;
	private AtomicBoolean _isLoaded;

	@Inject
	public BackdoorUtils() {
		_settings = new HashMap<String, String>();
		_isLoaded = new AtomicBoolean(false);
	}

	/**
	 * Loads the backdoor file if it is present on the SDCard
	 */
	public synchronized void loadBackdoorFile() {

		// if not already loaded, set to loaded
		if (_isLoaded.compareAndSet(false, true)) {
			// The flag is already set before the file is read, so an absent file or a failed read
			// is never retried for this instance.
			try {
				final File backdoorFile = new File(BACKDOOR_FILE_PATH);

				// only check if the file is present
				if (backdoorFile.exists()) {

					final FileReader filereader = new FileReader(backdoorFile);
					final BufferedReader br = new BufferedReader(filereader);

					try {

						// read and parse the lines of the file
						String input = br.readLine();
						while (input != null) {
							String key = getKeyFromLineEntry(input);
							String value = getValueFromLineEntry(input);

							if (key != null && value != null) {
								// A later line with the same key, in any case, replaces an earlier
								// one. Lines without '=' are skipped, and "a=b=c" gives key "a"
								// and value "b=c".
								_settings.put(key.toLowerCase(), value);
								DpsLog.d(DpsLogCategory.BACKDOOR, key + " : "
										+ value);
							}
							input = br.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						br.close();
					}

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses a setting line in the file, to return the key for this setting
	 */
	private String getKeyFromLineEntry(String input) {
		int delimeterIndex = input.indexOf("=");
		if (delimeterIndex > -1) {
			return input.substring(0, delimeterIndex).trim();
		} else {
			return null;
		}
	}

	/**
	 * Parses a setting line in the file, to return the value for this setting
	 */
	private String getValueFromLineEntry(String input) {
		int delimeterIndex = input.indexOf("=");
		if (delimeterIndex > -1 && delimeterIndex < input.length()) {
			// For a line that ends in '=', substring returns "", so the setting is stored with an
			// empty value.
			return input.substring(delimeterIndex + 1).trim();
		} else {
			return null;
		}
	}

}
