/*
 * Purges a shared resource by deleting its temporary and final directories, with the resource's
 * download state recording the progress. doWork checks for interruption and persists
 * PURGE_IN_PROGRESS. It deletes the temp tree, checks again, then deletes the root tree and totals
 * the returned byte counts. The final state is NOTHING on success or DOWNLOAD_INITIATED when an
 * exception occurs, and the finally persists it either way. _fileUtils has to be injected before
 * the work starts.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation
{
    /**
     * Combined result of the temp and root deletes. It remains 0 when both directories are absent
     * or null.
     */
    private long _bytesPurged = 0L;

    private final SharedResource _sharedResource;

    @Inject FileUtils _fileUtils;

    public SharedResourcePurgeOperation(SharedResource sharedResource)
    {
        super(true);

        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        checkForInterruption();

        // Stored before any deletion, so the saved state marks the purge as started.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();

        try
        {
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);

            // This intermediate check lets a cancel stop the purge before the root directory is
            // deleted.
            checkForInterruption();

            File destRoot = _sharedResource.getRoot();
            if (destRoot != null && destRoot.exists())
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        }
        catch (Exception e)
        {
            //since Purge wasn't completed, lets set it to download initiated
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally
        {
            _sharedResource.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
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
        return _sharedResource.getId();
    }
}
