/*
 * Carries a content element and its parent collection alongside a thumbnail URL, so the fetcher
 * can look for a pinned file before downloading. The URL given to the constructor drives the cache
 * key and toStringUrl. The optional original URL only yields a second cache key for the
 * pinned-file fallback.
 */
package com.bosch.kitchenexperience.droid.glide;

import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bumptech.glide.load.model.GlideUrl;

public class DpsGlideUrl extends GlideUrl {
    private final ContentElement _contentElement;
    private final FilteredCollection _parentCollection;

    private final String _originalUrl;
    private final String _downSampledUrl;

    public DpsGlideUrl(ContentElement contentElement, FilteredCollection parentCollection, String url, String originalUrl) {
        super(url);

        _contentElement = contentElement;
        _parentCollection = parentCollection;
        _originalUrl = originalUrl;
        _downSampledUrl = url;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public FilteredCollection getParentCollection() {
        return _parentCollection;
    }

    /**
     * Returns null when no original URL was given; otherwise it returns the key that a plain
     * GlideUrl would use for that URL.
     */
    public String getOriginalCacheKey() {
        final String originalCacheKey;

        if (_originalUrl != null) {
            final GlideUrl origGlideUrl = new GlideUrl(_originalUrl);
            originalCacheKey = origGlideUrl.getCacheKey();
        } else {
            originalCacheKey = null;
        }

        return originalCacheKey;
    }

    @Override public String toStringUrl() {
        return _downSampledUrl;
    }
}
