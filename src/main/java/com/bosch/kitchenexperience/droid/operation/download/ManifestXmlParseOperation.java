/*
 * Parses a dynamic content's manifest.xml into a descriptor and stores it on the content, unless a
 * manifest is already set. Before storing, when the content is not yet installed, it looks up
 * other versions of the same content in the database and reads each one's manifest, from memory or
 * from that version's own manifest.xml. It indexes that version's resources by md5 and asks
 * FileUtils to copy matching resource files into the new version. Each other version is held by a
 * purge blocker only while its files are copied, and the content's purgeable size is recomputed
 * once if any file was copied. For HTML index manifests, every resource is also exposed as a
 * shared resource.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.articlemodel.parser.DynamicContentManifestXmlReader;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress>
{
    
    /**
     * Injected after construction, so it is null until the members injector has run; doWork needs
     * it whenever other versions are found.
     */
    @Inject PurgeManager                         _purgeManager;
    
    /**
     * The content whose manifest is parsed; it is also the destination of any copied resource
     * files.
     */
    private final DynamicContent                 _dynamicContent;
    private final DatabaseUtils                  _databaseUtils;
    private final FileUtils                      _fileUtils;
    private final StreamFactory                  _streamFactory;
    private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;
    
    public ManifestXmlParseOperation(final DynamicContent dynamicContent, final FileUtils fileUtils,
        final DatabaseUtils databaseUtils, final StreamFactory streamFactory,
        final DynamicContentManifestXmlReader dynamicContentManifestXmlReader)
    {
        super(true);
        _isCancelable = true;
        
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
    }
    
    @Override
    public void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));
        
        // Skips all work, including the copy from other versions, when a manifest is already set.
        if(_dynamicContent.getManifest() != null)
        {
            return;
        }
        
        final String basePath = _dynamicContent.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
        
        final File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
        // Errors opening or parsing this file are not caught here and leave doWork without storing
        // a manifest.
        final InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
        final DynamicContentManifestDescriptor manifest = _dynamicContentManifestXmlReader
            .readManifestXml(isManifestXml);
        
        if (!_dynamicContent.isInstalled())
        {
            // if the new dynamic content file is not installed, look for other versions of the dynamic content and see if
            // there are any file resources to copy
            final Collection<Resource> resources = manifest.resources.values();
            final List<DynamicContent> otherDynamicContents = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);
            if (!otherDynamicContents.isEmpty())
            {
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,
                    "Found %d other versions of the dynamicContent to copy files from: %s",
                    otherDynamicContents.size(), _dynamicContent.getId());
                
                // Accumulates across versions so the purgeable size is updated once, after the
                // loop, rather than per version.
                boolean wasFileCopied = false;
                
                // offset for the start of trailer for the destination dynamicContent
                int hrefDestinationFrontTrim = _dynamicContent.getManifestHref().length() - 1;
                
                // Both trim offsets are one less than the manifest href length, e.g. an href of 20
                // characters gives 19; the destination offset is fixed, the source offset is taken
                // per version.
                for (DynamicContent otherDynamicContent : otherDynamicContents)
                {
                    // Registered before the try so the finally always pairs it with
                    // unregisterPurgeBlocker, even when reading or copying throws.
                    _purgeManager.registerPurgeBlocker(otherDynamicContent, this, false);
                    
                    try
                    {
                        // Versions whose manifest.xml part is not downloaded are skipped but still
                        // unblocked in finally.
                        if (otherDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML))
                        {
                            DpsLog.v(DpsLogCategory.CONTENT_PROCESSING,
                                "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s",
                                otherDynamicContent.getLocalStorageId(), _dynamicContent.getLocalStorageId());
                            DynamicContentManifestDescriptor priorDescriptor = otherDynamicContent.getManifest();
                            // When the other version has no manifest in memory, it is read from
                            // manifest.xml under that version's root.
                            if (priorDescriptor == null)
                            {
                                String otherBasePath = otherDynamicContent.getRoot().getAbsolutePath();
                                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,
                                    "Beginning manifest xml parse of old other version dynamicContent \"%s\" at path \"%s\"",
                                    otherDynamicContent.getId(), otherBasePath);
                                final File otherManifestXmlFile = _fileUtils
                                    .createFile(otherBasePath + File.separatorChar + "manifest.xml");
                                final InputStream isOtherManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
                                priorDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isOtherManifestXml);
                            }

                            // Prior resources are keyed by md5 so matches are found by content
                            // hash; if two share an md5, the later one in iteration order replaces
                            // the earlier.
                            HashMap<String, Resource> priorResourceMap = new HashMap<String, Resource>();
                            for (Resource priorResource : priorDescriptor.resources.values())
                            {
                                priorResourceMap.put(priorResource.md5, priorResource);
                            }

                            // offset for the start of trailer for the source dynamicContent
                            int hrefSourceFrontTrim = otherDynamicContent.getManifestHref().length() - 1;
                            
                            // copy matching resources from old dynamicContent version
                            wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherDynamicContent,
                                priorResourceMap, hrefSourceFrontTrim, _dynamicContent, resources, hrefDestinationFrontTrim);
                        }
                    }
                    catch (Exception e)
                    {
                        // Swallowing the exception here keeps one unreadable version from stopping
                        // the copy from the rest or the manifest from being stored.
                        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to copy files from dynamicContent \"%s\"", otherDynamicContent.getId());
                    }
                    finally
                    {
                        _purgeManager.unregisterPurgeBlocker(otherDynamicContent, this, false, false);
                    }
                }
                
                if (wasFileCopied)
                {
                    // Runs only when at least one version reported a copy, once for all versions.
                    _purgeManager.updatePurgeableSize(_dynamicContent);
                }
            }
            else
            {
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s",
                    _dynamicContent.getId());
            }
        }

        // additionally if the manifest being refreshed is HtmlIndexType, then reset the shared resources as well
        if(manifest.isHtmlIndexType())
        {
            // All resources, not just some, become the shared resource array, replacing any value
            // already in sharedResources.
            final Collection<Resource> resources = manifest.resources.values();
            manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
        }
        
        // The manifest is stored only after copying has finished, so the early return above cannot
        // skip a copy step that never completed.
        _dynamicContent.setManifest(_key, this, manifest);
        
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
    }
    
    @Override
    public String getThreadDescription()
    {
        // Identifies the worker thread by the content id.
        return _dynamicContent.getId();
    }
    
}
