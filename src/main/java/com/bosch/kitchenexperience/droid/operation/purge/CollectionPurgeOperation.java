/*
 * Deletes a collection's temporary and final directories and tracks the purge in the collection's
 * download state. doWork checks for interruption, then marks the purge in progress and persists
 * that. It deletes the temp tree and then the root tree, summing the bytes the deletes return. It
 * ends with NOTHING on success or DOWNLOAD_INITIATED if an exception stops it, and the finally
 * persists the result on either path. _fileUtils must be injected before doWork runs.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Class to purge a collections resources and update the collections state.
 */
public class CollectionPurgeOperation extends AbstractPurgeOperation
{
    /**
     * Sum of the values returned by both delete calls. It stays 0 when neither directory exists.
     */
    private long _bytesPurged = 0L;

    private final FilteredCollection _collection;

    @Inject FileUtils _fileUtils;

    public CollectionPurgeOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
    }

    @Override
    Purgeable getPurgeable()
    {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        checkForInterruption();

        // The in-progress state is persisted before any file is removed, so the stored record
        // shows the purge has started.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        _collection.persist();

        try
        {
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);

            // A second check between the two deletes lets a cancel take effect before the final
            // root is removed.
            checkForInterruption();

            File destRoot = _collection.getRoot();
            if (destRoot != null && destRoot.exists())
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        }
        catch (Exception e)
        {
            //since Purge wasn't completed, lets set it to download initiated
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally
        {
            _collection.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged()
    {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.getId();
    }
}
