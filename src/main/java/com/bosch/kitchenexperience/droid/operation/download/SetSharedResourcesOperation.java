/*
 * Copies the shared resources from a dynamic content's manifest.json descriptor onto the content.
 * The SHARED_RESOURCE_OBJECTS download flag guards the work, so once it is set a repeated run does
 * nothing.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

import java.util.ArrayList;

/**
 * <p>Sets the shared resources of the dynamic content from the shared resources of its manifest.json</p>
 * @see com.bosch.kitchenexperience.droid.model.vo.Resource
 * @see com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor
 */

public class SetSharedResourcesOperation extends Operation<OperationProgress>
{
    /**
     * Content whose shared resources are set and whose download flag is updated.
     */
    private final DynamicContent _dynamicContent;

    public SetSharedResourcesOperation(final DynamicContent dynamicContent)
    {
        super(true);
        _isCancelable = true;
        _dynamicContent = dynamicContent;
    }

    @Override
    public void doWork() throws Throwable
    {
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS))
        {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());

            // The map's values are copied into a new list, so the list passed on is independent of
            // the map.
            _dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
            // Resources are set before the part is marked downloaded, and persist follows both, so
            // the stored flag never precedes the resources.
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            _dynamicContent.persist();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
        }
    }

    @Override
    public String getThreadDescription()
    {
        // Names the worker thread after the content id.
        return _dynamicContent.getId();
    }
}
