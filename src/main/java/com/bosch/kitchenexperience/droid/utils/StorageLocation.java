package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Representation of a local storage location for content storage and cache.
 *
 * An external location is identified by a stored, random VolumeID: a key file
 * with a random string inside, created in the location's folder.
 */
public class StorageLocation {
    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    private final File _file;
    private final boolean _isInternal;

    private String _volumeId = null;
    private Long _totalBytes = null;


    /**
     * @throws IOException when the base folder can't be created or the volume id folder can't be accessed
     */
    StorageLocation(File base) throws IOException {
        // Field injection runs first because _fileUtils is used below to create the folder and
        // volume id.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (base == null) {
            throw new NullPointerException("file must not be null");
        }
        _file = base;
        // The app's external files dir is treated as the internal location; it gets no .volumeid
        // or .nomedia file.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        // Build the folder, if it does not exist
        {
            _fileUtils.ensureDirExists(_file, FileUtils.DirectoryLocation.DATA);
        }


        // Create default partition id file, if it doesn't already exist
        if (!_isInternal) {
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            // A missing, empty or unreadable id file falls through to writing a fresh random id.
            boolean readSuccess = volumeIdFile.exists();
            if (readSuccess) {
                try {
                    String val = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if (val == null) {
                        readSuccess = false;
                    } else {
                        _volumeId = val;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    readSuccess = false;
                }
            }

            if (!readSuccess) {
                // A random UUID keeps the id stable for this folder across runs once written, as
                // it is read back next time.
                String randomVolumeId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(randomVolumeId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = randomVolumeId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // fatal situation: we can't write the random volumeId for future reference
                    throw e;
                }
            }

            // Build the .nomedia file
            File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
            // The .nomedia marker keeps media scanners from indexing stored content; failing to
            // create it aborts construction.
            if (!noMediaFile.exists()) {
                try {
                    _fileUtils.touch(noMediaFile);
                } catch(IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }

        } else {
            // The fixed id "internal" lets the internal location compare equal across instances
            // with the same folder.
            _volumeId = "internal";
        }
    }

    /**
     * Create a StorageLocation without a backing folder.
     * @param totalBytes for later read
     */
    StorageLocation(String volumeId, long totalBytes) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    /**
     * @return true if partition/folder will be able to support write operations
     */
    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    /**
     * A unique identificator for this location, associated with a folder, which identifies
     * the partition it belongs to.
     * @return a uniqueString
     */
    public String getVolumeId() {
        return _volumeId;
    }

    /**
     * @return total capacity
     */
    public long getTotalBytes() {
        // Computed once and cached; folder-less locations keep the value given at construction.
        if (_totalBytes == null) {
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    /**
     * @return an approximation of the free bytes guaranteed to be available on the partition
     */
    public long getFreeBytes() {
        return _file == null ? 0 : _file.getUsableSpace();
    }

    /**
     * @return true is it's an internal volume
     */
    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both folder and volume id take part, and both may be null.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StorageLocation) {
            StorageLocation loc = (StorageLocation) o;

            return Objects.equal(_file, loc._file) &&
                    Objects.equal(_volumeId, loc._volumeId);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("file", _file)
                .add("volumedId", _volumeId)
                .toString();
    }
}
