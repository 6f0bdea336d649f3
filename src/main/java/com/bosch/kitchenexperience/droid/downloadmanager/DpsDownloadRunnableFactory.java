/*
 * Stateless singleton that DpsDownloadManager uses to build a DpsDownloadRunnable for each new
 * destination path, handing itself in as the runnable's manager. Because the manager receives the
 * factory by injection, the graph's binding decides which factory builds the runnables.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory {

    @Inject
    public DpsDownloadRunnableFactory() {
    }

    /**
     * Forwards all nine arguments unchanged, without null checks; createDownload has already
     * checked the url, temp file and destination.
     */
    public DpsDownloadRunnable createRunnable(DpsDownloadManager taskManager,
            URL downloadFrom,
            File downloadTempFile,
            File downloadToFile,
            String md5,
            List<NameValuePair> headers,
            Entity downloadEntity,
            Collection collection,
            boolean isThumbnailDownload) {
        return new DpsDownloadRunnable(taskManager, downloadFrom, downloadTempFile, downloadToFile, md5,
                headers, downloadEntity, collection, isThumbnailDownload);
    }

}
