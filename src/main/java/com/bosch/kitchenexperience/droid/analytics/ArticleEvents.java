/*
 * Turns article interactions into tracker calls. Scroll, click and impression become actions, a
 * view becomes a state with a page name, and previews and social shares become actions with their
 * own metric sets. Each call merges metric maps through AnalyticsTracker.combineMetrics, so a
 * later map's value wins on a shared key: content, article or ad metrics, collection state,
 * referral data and, in search collections, search metrics. Only Article content is tracked;
 * anything else, including null, is logged or dropped. Scroll and click update the shared referral
 * metrics first, so the event sent carries that gesture.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.AdMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.AppMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ArticleMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ContentMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.MeteredMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.SearchMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ShareMetrics;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents {

    @Inject
    public ArticleEvents() {
    }

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    SearchEvents _searchEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    SettingsService _settingsService;

    public void trackScroll(final CollectionElement collectionElement) {
        // The scrolled element itself is the referrer here, whereas trackClick uses the parent
        // element.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        trackArticleEvent("ArticleScroll", collectionElement, false);
    }

    public void trackClick(final CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        // Referral data comes from the parent, while the event data describes the clicked element.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        trackArticleEvent("ArticleClick", collectionElement, false);
    }

    public void trackView(final CollectionElement collectionElement) {
        // The only article event sent as a state, using the page name from the ad or article
        // metrics.
        trackArticleEvent("ArticleView", collectionElement, true);
    }

    public void trackPreview(final ContentElement contentElement, double dwellTime) {
        // instanceof is false for null, so a null element falls through to the log line.
        if (contentElement instanceof Article) {
            final ContentMetrics contentMetrics = new ContentMetrics();
            contentMetrics.setMetrics(contentElement);

            final MeteredMetrics meteredMetrics = new MeteredMetrics();
            meteredMetrics.setDwellTime(dwellTime);

            if (contentElement.isAd()) {
                final AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);
                // Metered metrics come last, so their dwell time wins over any same key in the
                // earlier maps.
                _tracker.trackAction("ArticlePreview", adMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
            } else {
                final ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);
                _tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
            }

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

    public void trackSocialShare(final CollectionElement collectionElement, final String referrerChannel) {
        // Unlike the other methods, this one drops a null element or non-article content without
        // logging.
        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        if (contentElement instanceof Article) {
            final ShareMetrics socialShareMetrics = new ShareMetrics();
            socialShareMetrics.setMetrics(referrerChannel);

            final ArticleMetrics articleMetrics = new ArticleMetrics();
            articleMetrics.setMetrics(contentElement);

            // Share events carry the project ID from settings, which the other article events do
            // not.
            AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());

            _tracker.trackAction("SocialShare", socialShareMetrics.getMapForObject(), articleMetrics.getMapForObject(), _referralMetrics.getMapForObject(), appMetrics.getMapForObject());

        }

    }

    public void trackImpression(final CollectionElement content) {
        trackArticleEvent("ArticleImpression", content, false);
    }

    private void trackArticleEvent(String event, final CollectionElement collectionElement, boolean state) {
        final ContentMetrics contentMetrics = new ContentMetrics();
        // Content and search metrics are built before the type check, so they are created even
        // when the event ends up only being logged.
        contentMetrics.setMetrics(collectionElement);

        final SearchMetrics searchMetrics = new SearchMetrics();
        searchMetrics.setData("term", _searchEvents.getSearchTerm());
        if (collectionElement != null) {
            // Search position is 1-based: the element at index 0 is reported as position 1.
            searchMetrics.setSearchPosition(collectionElement.getIndex() + 1);
        }

        ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        // Passing this check implies collectionElement is non-null, which the getCollection calls
        // below depend on.
        if (contentElement instanceof Article) {
            String pageName;

            Map<String, Object> dataMap;
            if (contentElement.isAd()) {
                final AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);
                pageName = adMetrics.getPageName();

                // For search collections, the cached search element is cleared and the
                // collection's search metrics are updated with the term before getStateData is
                // read. The search map is then added last.
                if (collectionElement.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    dataMap = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
                } else {
                    dataMap = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
            } else {
                final ArticleMetrics metrics = new ArticleMetrics();
                metrics.setMetrics(contentElement);
                pageName = metrics.getPageName();

                if (collectionElement.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    dataMap = AnalyticsTracker.combineMetrics(metrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
                } else {
                    // Like the ad path, the non-search article path includes referral metrics.
                    dataMap = AnalyticsTracker.combineMetrics(metrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
            }

            // The state flag passed by the public methods picks between trackState, which also
            // takes the page name, and trackAction.
            if (state) {
                _tracker.trackState(event, pageName, dataMap);

            } else {
                _tracker.trackAction(event, dataMap);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
}
