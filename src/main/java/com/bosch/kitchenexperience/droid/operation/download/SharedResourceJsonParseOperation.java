/*
 * Parses the manifest.json stored in a shared resource's root and stores the result on the shared
 * resource, where later steps read it. The parse runs only when no manifest is already held, so
 * running it again does nothing.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {

    private final SharedResource _sharedResource;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(
            SharedResource sharedResource,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ManifestJsonReader manifestJsonReader) {
        super(true);

        // Like the download steps, this operation reports itself as neither cancelable nor
        // pausable.
        _isCancelable = false;
        _isPausable = false;

        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable{
        // Skipping when a manifest is already set keeps a repeated run from reparsing the file.
        if (_sharedResource.getManifestJson() == null)
        {
            final String basePath = _sharedResource.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

            // The path is the root, then a separator, then manifest.json, which is the name the
            // JSON download operation saves the file under.
            final File manifestJsonFile = _fileUtils.createFile(
                    basePath + File.separatorChar + "manifest.json");

            final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            // If reading fails, the exception leaves doWork before setManifestJson runs, so the
            // manifest stays null.
            final ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            // Store the parsed manifest on the shared resource
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription() {
        // The shared resource id serves as this operation's thread description.
        return _sharedResource.getId();
    }
}
