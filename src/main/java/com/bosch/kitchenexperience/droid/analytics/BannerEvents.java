/*
 * Reports banner clicks and impressions to the analytics tracker. Each event gets fresh banner
 * metrics, the current collection state from CollectionEvents and the injected referral metrics.
 */
package com.bosch.kitchenexperience.droid.analytics;

import com.bosch.kitchenexperience.droid.analytics.metrics.BannerMetrics;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents
{
    @Inject
    AnalyticsTracker _tracker;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    private BannerMetrics _bannerMetrics;

    @Inject
    public BannerEvents()
    {
        _bannerMetrics = new BannerMetrics();
    }

    public void trackClick(CollectionElement bannerCollectionElement, CollectionElement collectionElement)
    {
        BannerMetrics bm = new BannerMetrics();
        bm.setMetrics(bannerCollectionElement);

        // Records the clicked target with a CLICK gesture in the injected referral metrics, so
        // this event and later ones that read them carry it.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("BannerClick",
                bm.getMapForObject(),
                _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement collectionElement)
    {
        BannerMetrics bm = new BannerMetrics();
        bm.setMetrics(collectionElement);

        // The referral map is sent as it was last set elsewhere, because impressions do not update
        // it.
        _tracker.trackAction("BannerImpression",
                bm.getMapForObject(),
                _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject());
    }
}
