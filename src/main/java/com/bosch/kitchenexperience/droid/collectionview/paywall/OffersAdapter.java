package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeTextView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.entitlement.Offer;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Class that represents the adapter used for the Available Purchases (Offers) RecyclerView. It will
 * create the number of views based on how many items are in the list provided as well as
 * bind the {@link Offer} to the correct {@link android.support.v7.widget.RecyclerView.ViewHolder}.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    /**
     * This list may be null. A null list gives an item count of 0.
     */
    private List<Offer> _offers = null;
    private final ContentElement _element;
    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;
    private PurchasingService _purchasingService;
    private ChromeCustomization _chromeCustomization;

    /**
     * ViewHolder pattern (used for easier search for different views inside an item in the adapter)
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {

        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        public OffersViewHolder(View itemView) {
            super(itemView);
            titleView = (ChromeTextView) itemView.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView) itemView.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView) itemView.findViewById(R.id.offers_item_price);
        }
    }


    public OffersAdapter(ContentElement element,
                         boolean customGesturesEnabled,
                         EntitlementService entitlementService,
                         BackgroundExecutor executor,
                         ChromeCustomization chromeCustomization,
                         PurchasingService purchasingService) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
        // The adapter starts with the offers already known for the element. setOffers replaces
        // them later.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    /**
     * Replaces the offers (available purchases) list and refreshes the views.
     *
     * @param offers the list of {@link Offer}s that can be purchased. Purchase is referenced
     *               by the product identifier that is part of every {@link Offer}.
     */
    public void setOffers(List<Offer> offers) {
        _offers = offers;
        notifyDataSetChanged();
    }

    /**
     * Creates a new {@link RecyclerView.ViewHolder} for the given item.
     * This method would be called if there is no ViewHolder object that can be reused inside the recycler view
     * from the existing pool of ViewHolder objects.
     */
    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(v);
    }

    /**
     * Binds the given Offer to the given {@link RecyclerView.ViewHolder}.
     * Information that fills the item in the adapter can be obtained from the Offer object.
     */
    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position) {
        // Guards against a list replaced between the count and the bind. An out-of-range row is
        // blanked instead of throwing.
        if (_offers != null && position < _offers.size()) {
            final Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // An empty description is hidden so the row doesn't keep blank space.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            // Runs on every bind, including recycled holders, so the paywall styling is applied to
            // reused views.
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, holder.titleView, holder.descriptionView, holder.priceView);

            ((OfferItemView)holder.itemView).init(_element, offer, _customGesturesEnabled, _executor, _purchasingService);
        }
        else {
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }
    }



    /**
     * Returns simply the number of the currently available "offers" (purchasable items)
     */
    @Override
    public int getItemCount() {
        // Returns 0 when no offers have been loaded.
        return _offers == null ? 0 : _offers.size();
    }

    /**
     * A single view type lets every recycled holder be reused for any offer.
     */
    @Override
    public int getItemViewType(int position) {
        // All offers share a single view type.
        return 1;
    }

}
