/*
 * Keeps the app's list of storage locations and the user's selected storage volume, and persists
 * the selection in the "StoragePrefs" shared preferences. It subscribes to activity resume and
 * pause signals. On resume it registers a receiver for media mount and removal broadcasts and
 * rebuilds the list; on pause it unregisters the receiver. refreshLocations collects the external
 * files directory, writable secondary storages and, when needed, a placeholder for the selected
 * volume, then fires the storage-changed signal. That signal also fires when the selected id
 * changes in preferences. Candidate image cache directories across internal and external storage
 * are listed as well.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set by field injection after construction, so these three fields are null until then and
     * code reached from the constructor must not use them.
     */
    @Inject
    DeviceUtils          _deviceUtils;
    @Inject
    FileUtils            _fileUtils;
    @Inject
    StorageLocationFactory _storageLocationFactory;

    /**
     * Built lazily by getLocations or by any refresh. The same list object is cleared and refilled
     * on each refresh, so callers holding the returned list see it change.
     */
    private List<StorageLocation> _locations = null;

    /**
     * In-memory caches of the persisted selection; null means not yet read, and the getters load
     * them from preferences on first use.
     */
    private String              _selectedId              = null;
    private Long                _selectedCapacity        = null;

    private SharedPreferences   _sharedPreferences       = null;

    /**
     * Rebuilds the location list on every matching media broadcast; it is registered only while an
     * activity is resumed.
     */
    private BroadcastReceiver   _storageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            refreshLocations();
        }
    };

    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity data)
        {
            monitorStorage(data);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity data)
        {
            stopMonitoringStorage(data);
        }
    };

    /**
     * Each resumed activity registers the storage receiver through monitorStorage, and each paused
     * one unregisters it. The injected fields are not available yet here.
     */
    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor, SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService)
    {
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        this._sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        this._sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only changes to the selected volume id fire the signal, not capacity changes. The signal
        // carries no payload, so listeners must re-read state.
        if(key.equals("selectedStorageId"))
            _storageChangedSignal.dispatch(null);
    }

    public Signal<Void> getStorageChangedSignal()
    {
        return _storageChangedSignal;
    }

    /**
     * Writes only when the value differs from the cached one, and always writes when nothing is
     * cached. A null value removes the key, so the next getter call falls back to "internal".
     * apply updates the in-memory preferences at once and saves to disk in the background.
     */
    public void setSelectedLocationVolumeId(String value)
    {
        if(_selectedId == null || !_selectedId.equals(value))
        {
            _selectedId = value;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (value != null)
                editor.putString("selectedStorageId", value);
            else
                editor.remove("selectedStorageId");
            editor.apply();
        }
    }

    /**
     * Loads lazily and returns "internal" when nothing has been stored.
     */
    public String getSelectedLocationVolumeId()
    {
        if(_selectedId == null)
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long newValue)
    {
        if(_selectedCapacity == null || !_selectedCapacity.equals(newValue))
        {
            _selectedCapacity = newValue;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (newValue != null)
                editor.putLong("selectedStorageCapacity", newValue);
            else
                editor.remove("selectedStorageCapacity");
            editor.apply();
        }
    }

    /**
     * Returns 0 when no capacity has been stored; the cached Long is unboxed on return.
     */
    public long getSelectedLocationCapacity()
    {
        if(_selectedCapacity == null)
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
        return _selectedCapacity;
    }

    /**
     * The first call builds the list; later calls return the same list object, which refreshes
     * rebuild in place.
     */
    public synchronized List<StorageLocation> getLocations()
    {
        if(_locations == null)
            refreshLocations();
        return _locations;
    }

    /**
     * Linear search by volume id. Objects.equal treats two nulls as equal, and null is returned
     * when nothing matches. Going through getLocations may trigger a refresh.
     */
    public synchronized StorageLocation getLocation(String volumeId)
    {
        for(StorageLocation location : getLocations())
        {
            if(Objects.equal(location.getVolumeId(), volumeId))
                return location;
        }
        return null;
    }

    /**
     * Returns one entry per root named in SECONDARY_STORAGE (split on File.pathSeparator) and then
     * EXTERNAL_STORAGE2. Each entry points at <root>/Android/data/<applicationId>/<folderName>,
     * and a null folderName means "files". For example, SECONDARY_STORAGE "/a:/b" with
     * EXTERNAL_STORAGE2 unset gives two entries.
     */
    public List<File> getExternalStorageDirs(String folderName)
    {
        final String filesFolderName = (folderName != null) ? folderName : "files";

        final List<String> storageStrs = new ArrayList<String>();
        final List<File> dirs = new ArrayList<File>();
        
        String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if ( !(Strings.isNullOrEmpty(secondaryStoragesStr)) )
        {
             storageStrs.addAll( Arrays.asList( secondaryStoragesStr.split(File.pathSeparator) ) );
        }
        
        final String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if ( !(Strings.isNullOrEmpty(externalStorage2Str)) )
        {
             storageStrs.add(externalStorage2Str);
        }

        // For a non-primary user every root yields null, whether or not it is writable.
        for(final String storageStr: storageStrs)
        {
            File dir = _fileUtils.buildPath(_fileUtils.createFile(storageStr), "Android", "data", _deviceUtils.getApplicationId(), filesFolderName);
            dir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);
            
            // unusable storages are kept as null entries
            if ((_deviceUtils.isPrimaryUser()) && (_fileUtils.canWriteCompat(dir)))
            {
            	dirs.add(dir);
            }
            else
            {
            	dirs.add(null);
            }
        }
        
        return dirs;
    }

    /**
     * Builds candidates in a fixed order, each with a "uil-images" child: the app cache dir, the
     * external cache dir, each secondary-storage cache dir that exists, then
     * /data/data/<applicationId>/cache/ if it exists. The "uil-images" folders themselves are
     * neither created nor checked here.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories()
    {
        List<File> dirs = new ArrayList<File>();

        // cached directory within app internal memory
        File appCacheDir = MainApplication.getAppContext().getCacheDir();
        if (appCacheDir != null)
        {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir,"uil-images"));
        }

        // cached directory within app external files area
        appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if (appCacheDir != null)
        {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir,"uil-images"));
        }
        
        // cached directory within .../Android/data/app/cache folder of secondary storages
        List<File> externalCacheDirectories = getExternalStorageDirs("cache");
        for (File extCacheDir : externalCacheDirectories)
        {
            if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory())
            {
                DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
                dirs.add(new File(extCacheDir,"uil-images"));
            }
        }
        
        // worst-case fallback cache directory
        File worstCaseCacheDir = new File("/data/data/" + _deviceUtils.getApplicationId() +"/cache/");
        if (worstCaseCacheDir != null && worstCaseCacheDir.exists() && worstCaseCacheDir.isDirectory())
        {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", worstCaseCacheDir.toString());
            dirs.add(new File(worstCaseCacheDir,"uil-images"));
        }
        
        // returning a list of potentially valid cache directories
        return dirs;
    }

    /**
     * Called for each resumed activity, so the receiver is registered on that activity's context.
     * The "file" data scheme is needed because these media broadcasts carry a file URI, and a
     * filter without a scheme would not match them.
     */
    private void monitorStorage(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addDataScheme("file");
        context.registerReceiver(_storageReceiver, filter);

        // Refreshes at once, because media changes made while paused were not received.
        refreshLocations();
    }

    private void stopMonitoringStorage(Context context)
    {
        try
        {
            context.unregisterReceiver(_storageReceiver);
        }
        catch(final IllegalArgumentException ierrex) { /* already unregistered : noop */ }
    }

    /**
     * Clears and refills the shared list in place. The app's external files dir comes first if
     * available, then each usable secondary storage for which the factory returns a location. Last
     * comes a placeholder built from the selected id and stored capacity when no listed location
     * has that id. With the default id "internal" and no match, the placeholder gets capacity 0,
     * so the selected id can still be looked up.
     */
    private synchronized void refreshLocations()
    {
        if(_locations == null)
            _locations = new ArrayList<StorageLocation>();

        _locations.clear();

        File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (internalStorageDir != null)
            _locations.add(_storageLocationFactory.createStorageLocation(internalStorageDir));

        List<File> externalStorageDirs = getExternalStorageDirs(null);
        for (File dir : externalStorageDirs)
        {
            if(dir != null)
            {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if(location != null)
                    _locations.add(location);
            }
        }

        String id = getSelectedLocationVolumeId();
        // getLocation re-enters this object's lock and sees the list being built, which is
        // non-null by now, so no nested refresh happens.
        if (getLocation(id) == null)
        {
            _locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
        }

        // Fires on every refresh, even when the set of locations is unchanged.
        _storageChangedSignal.dispatch(null);
    }
}
