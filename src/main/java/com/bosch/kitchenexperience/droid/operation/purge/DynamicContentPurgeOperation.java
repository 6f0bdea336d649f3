/*
 * Removes a dynamic content item's temporary and final directories while keeping its download
 * state in step. After an interruption check, doWork persists PURGE_IN_PROGRESS and deletes the
 * temp root, then checks again and deletes the root, adding up the byte counts returned. It
 * finishes with NOTHING, or with DOWNLOAD_INITIATED when an exception breaks off the work. The
 * finally persists the state in both cases. Every state change passes this operation along with
 * _key, and the log lines name the item's runtime class.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges dynamic content resources and update the dynamic content item state
 */
public class DynamicContentPurgeOperation extends AbstractPurgeOperation
{
    /**
     * Starts at 0 and only grows from the delete results. A missing or null directory adds
     * nothing.
     */
    private long _bytesPurged = 0L;

    private final DynamicContent _dynamicContent;

    @Inject FileUtils _fileUtils;

    public DynamicContentPurgeOperation(DynamicContent dynamicContent)
    {
        super(true);

        _dynamicContent = dynamicContent;
    }

    @Override
    Purgeable getPurgeable()
    {
        return _dynamicContent;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
        checkForInterruption();

        // This is stored before deletion starts, so the persisted state already reflects the purge
        // while files are being removed.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        _dynamicContent.persist();

        try
        {
            File tempRoot = _dynamicContent.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);

            // Checked again here, so a cancel between the two deletions stops the work before the
            // destination root is touched.
            checkForInterruption();

            File destRoot = _dynamicContent.getRoot();
            if (destRoot != null && destRoot.exists())
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        }
        catch (Exception e)
        {
            //since Purge wasn't completed, lets set it to download initiated
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally
        {
            _dynamicContent.persist();
        }

        // This is logged after a caught failure as well, because the catch does not rethrow.
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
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
        return _dynamicContent.getId();
    }
}
