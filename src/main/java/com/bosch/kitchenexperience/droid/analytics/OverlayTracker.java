/*
 * Sends analytics actions for one overlay inside an article. Unlike the singleton event classes,
 * each instance is built with its overlay, article and collection element and injects its own
 * tracker from the application graph. It builds overlay, article and collection metrics once, and
 * every start, stop and URL click then sends those same maps.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.metrics.ArticleMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.CollectionMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.OverlayMetrics;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker
{
    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;

    protected Article _article;

    protected OverlayMetrics _overlayMetrics;

    protected ArticleMetrics _articleMetrics;

    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay,
            Article article,
            CollectionElement collectionElement)
    {
        // Injection must come first, because the tracker field is set only by the application
        // graph and every tracking method relies on it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _overlay = overlay;
        _article = article;

        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collectionElement);
    }

    public void trackView()
    {
        // no view event is tracked for overlays
    }

    public void trackStart(boolean isAutoplay)
    {
        // The two branches differ only in the engagement map, a shared constant that tells
        // auto-play apart from a user-started overlay.
        if (isAutoplay)
        {
            _tracker.trackAction("OverlayStart",
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                _collectionMetrics.getMapForObject());
        }
        else
        {
            _tracker.trackAction("OverlayStart",
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop()
    {
        // Stop carries no engagement map.
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
    }

    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination)
    {
        // URL clicks go through trackURLClick with the URL and its destination, plus the same
        // three context maps.
        _tracker.trackURLClick(url, urlDestination,
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }
}
