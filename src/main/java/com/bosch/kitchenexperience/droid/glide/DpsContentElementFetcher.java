package com.bosch.kitchenexperience.droid.glide;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Serves images from a collection's pinned storage when present, otherwise downloads them over
 * HTTP.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream>{
    @Inject DpsSafeKeyGenerator _safeKeyGenerator;

    // Reference OkHttpFetcher in case a download needs to be performed.
    private DpsOkHttpFetcher _okHttpFetcher = null;

    // Pinned content stuff.
    private FileInputStream _fileInputStream = null;

    // Underlying URL object.
    private final DpsGlideUrl _url;

    public DpsContentElementFetcher(DpsGlideUrl glideUrl) {
        // Set member variables.
        _url = glideUrl;

        // Inject dependencies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // Generate safe key from cache key.
        final DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        // Pinned files are named by the safe key, so the key must be built the same way as when
        // pinning.
        final String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
        final ContentElement contentElement = _url.getContentElement();
        final FilteredCollection parentCollection = _url.getParentCollection();
        final FilteredCollection pinCollection;
        
        // The parent collection takes precedence; a content element that is itself a collection is
        // the fallback.
        if (parentCollection != null) {
            pinCollection = parentCollection;
        } else if (contentElement instanceof FilteredCollection) {
            pinCollection = (FilteredCollection) contentElement;
        } else {
            pinCollection = null;
        }

        if (pinCollection != null) {
            // Try to find file in pinned content collection.
            File target = loadFromPinnedStorage(pinCollection, safeKey);

            // If safe key didn't work, try the safe key of the original cache key.
            if (target == null && _url.getOriginalCacheKey() != null) {
                // Covers files pinned under the full-size URL when this request uses a
                // down-sampled URL.
                final DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                final String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
                target = loadFromPinnedStorage(pinCollection, origSafeKey);
            }

            // Return pinned content stream.
            if (target != null) {
                DpsLog.v(DpsLogCategory.PINNING, "Thumbnail successfully loaded from pinned content");
                // Kept in a field so cleanup() can close it.
                _fileInputStream = new FileInputStream(target);
                return _fileInputStream;
            }
        } else {
            // contentElement may be null here, in which case getId throws instead of falling back
            // to a download.
            DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load of %s", contentElement.getId());
        }

        // If not pinned or nothing found, download the image.
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        return _okHttpFetcher.loadData(priority);
    }

    private File loadFromPinnedStorage(FilteredCollection pinCollection, String fileName) {
        File target = new File(pinCollection.getRoot(), fileName);
        if (!target.exists()) {
            target = null;
        }
        return target;
    }

    /**
     * Releases whichever source loadData opened; safe to call when neither was opened.
     */
    @Override public void cleanup() {
        // Clean up file input stream.
        if (_fileInputStream != null) {
            try {
                _fileInputStream.close();
            } catch (IOException e) {
                // Do nothing.
            }
            _fileInputStream = null;
        }

        // Clean up OkHttpFetcher.
        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override public String getId() {
        return _url.getCacheKey();
    }

    @Override public void cancel() {
        // No way to cancel raw input stream.
    }
}
