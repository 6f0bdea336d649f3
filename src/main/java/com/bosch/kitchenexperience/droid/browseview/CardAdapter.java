package com.bosch.kitchenexperience.droid.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.browseview.view.BrowseView;
import com.bosch.kitchenexperience.droid.browseview.view.CardView;
import com.bosch.kitchenexperience.droid.browseview.view.HtmlCardView;
import com.bosch.kitchenexperience.droid.browseview.view.ImageCardView;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class is an adapter to link a CardMatrix with the underlying RecyclerView.
 * Non-negative view types select a distilled template for an image card, -1 is the trailing
 * spinning wheel and values of -2 and below select a distilled template for an HTML card.
 * The Card is bound to the view through the CardView interface.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * Number of cards already announced to the RecyclerView; item count is this plus one, and it
     * only moves forward on the UI thread once insertions are notified.
     */
    private int _count = 0;

    /* Inject Instances */
    private final CardMatrix _cardMatrix;
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private boolean _isDestroyed = false;
    /**
     * Weak keys let holders the RecyclerView discards be collected, while destroyAdapter can still
     * reach the live ones to clear their cards.
     */
    private final Set<ViewHolder> _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder,Boolean>());

    /* Collaborators */
    private final CollectionContext _collectionContext;
    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final ThreadUtils _threadUtils;
    private final ViewFactory _viewFactory;

    /**
     * A simple view holder class to provide back to the RecyclerView for the ViewType.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
        }
    }

    /**
     * Public constructor for the CardAdapter
     *
     * @param cardMatrix            the CardMatrix associated with this Adapter
     * @param   collectionContext           the context for this collection's content in the Browse view
     * @param collectionElement     The collection element that this collection's content came from
     * @param collection            the collection that this Adapter is wrapping.  Primarily for debug
     * @param threadUtils           the thread utils instance to create callbacks for the main thread
     * @param viewFactory           a factory to create new view instances for this adapter
     */
    public CardAdapter(CardMatrix cardMatrix,
                       CollectionContext collectionContext,
                       CollectionElement collectionElement,
                       Collection collection,
                       ThreadUtils threadUtils,
                       ViewFactory viewFactory) {

        if(cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }
        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
        _count = _cardMatrix.getCount();
        // Registered last so the handler sees a fully built adapter; cards added after this point
        // reach the view through the insertion notifications below.
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    /**
     * Retrieves the matrix that this adapter is abstracting
     * @return  the CardMatrix object abstracted by this Adapter
     */
    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    /**
     * Marks the adapter destroyed and detaches every tracked CardView from its Card. Binding or
     * creating holders afterwards only logs an error; it still proceeds.
     */
    public void destroyAdapter() {
        _isDestroyed = true;

        // Proactively break references between CardView instances and the Card instances they are tracking

        for(CardAdapter.ViewHolder viewHolder : _viewHolders) {
            if(viewHolder != null && viewHolder.itemView instanceof CardView) {
                CardView cv = (CardView) viewHolder.itemView;
                cv.setCard(null);
            }
        }
    }

    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
        }

        CardAdapter.ViewHolder viewHolder = null;

        // Template indices 0 and up map straight to image card view types, so a missing template
        // logs and yields a card view with no template set.
        if(viewType >= 0) {
            ImageCardView view = _viewFactory.createImageCardView(parent);
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
            if(distilledTemplate != null) {
                view.setDistilledTemplate(distilledTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
            }
            viewHolder = new ViewHolder(view);

        } else if(viewType == -1) {
            // Spinning wheel
            View view = _viewFactory.createSpinningWheelCardView(parent);
            viewHolder = new ViewHolder(view);

        } else if(viewType <= -2) {
            // HTML cards require the parent to be a BrowseView; any other parent fails on this
            // cast.
            HtmlCardView view = _viewFactory.createHtmlCardView((BrowseView) parent);
            // Reverses the encoding in getItemViewType: view type -5 gives template index 3, and
            // -2 gives index 0.
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(-viewType - 2);
            if(distilledTemplate != null) {
                view.setDistilledTemplate(distilledTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }
            viewHolder = new ViewHolder(view);
        }

        // Keep a listing of created viewHolders for disposal when the adapter is destroyed
        _viewHolders.add(viewHolder);
        return viewHolder;
    }

    /**
     * Binds the Card stored in the matrix at the elementIndex location to the view
     * through the CardView interface.
     *
     * @param holder the holder that will display the card, the view can be already inflated
     * @param elementIndex the index of the element to display, used in the sequential layout
     */
    @Override
    public void onBindViewHolder(CardAdapter.ViewHolder holder, int elementIndex) {
        if(_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
        }

        // The spinning wheel position equals the card count and has no Card, so it is left
        // unbound.
        if(elementIndex < _cardMatrix.getCount()) {
            Card c = _cardMatrix.get(elementIndex);
            if(holder.itemView instanceof CardView) {
                CardView cv = (CardView) holder.itemView;
                cv.setParentCollectionElement(_collectionElement);
                cv.setCollectionContext(_collectionContext);
                cv.setCard(c);
            }
        }
    }

    /**
     * Returns the number of cells in the table
     * @return the number of Cards abstracted by the CardMatrix that backs the CardAdapter plus a value of 1 to leave space for a spinning wheel
     */
    @Override
    public int getItemCount() {
        // The extra item is the trailing spinning wheel row, present even when the matrix is
        // empty.
        return _count + 1;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public com.bosch.kitchenexperience.droid.model.Collection getCollection() {
        return _collection;
    }

    /**
     * Determines what type of view should be assigned at a certain position for recycling.
     * The CardAdapter uses non-negative viewType ids to describe which template among a list of distilled
     * templates to draw.  Negative viewType identify different elements in a collection in a more
     * arbitrary fashion.
     *
     * @param position      the position of the view to determine type for
     * @return the view type id for use recycling by the RecyclerView
     */
    @Override
    public int getItemViewType(int position) {
        int returnValue;
        if(_cardMatrix != null) {
            // The position just past the last card is the spinning wheel. This compares with the
            // matrix count, not _count, so it can differ from getItemCount before insertions are
            // announced.
            if (position == _cardMatrix.getCount()) {
                // Add one more empty row for the spinning wheel
                returnValue = -1;
            }
            else {
                ContentElement contentElement = _cardMatrix.get(position).getContentElement();
                if (contentElement instanceof DynamicBanner) {
                    // Dynamic banners are encoded below -1 so they never clash with image
                    // templates or the spinner: template index 0 gives -2, index 3 gives -5.
                    returnValue = (-(_cardMatrix.get(position).getTemplate().getIndex()) - 2);
                } else {
                    returnValue = _cardMatrix.get(position).getTemplate().getIndex();
                }
            }
        } else {
            // No branch of onCreateViewHolder has a template for this value.
            returnValue = Integer.MIN_VALUE;
        }

        return returnValue;

    }

    /**
     * Signal handler to notify the RecyclerView of the newly inserted items
     */
    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer lastInsertedIndex) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Manually notify insertion of this region of data to the RecyclerView
                    final int newCount = _cardMatrix.getCount();
                    for(int i = _count; i < newCount; i++) {
                        notifyItemInserted(i);
                    }
                    // Taken from the matrix rather than lastInsertedIndex + 1 so the count matches
                    // what getItemViewType reads.
                    _count = newCount;
                }
            });
        }
    };
}
