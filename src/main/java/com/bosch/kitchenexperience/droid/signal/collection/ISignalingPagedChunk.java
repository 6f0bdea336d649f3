/*
 * Contract for a chunk of collection elements that is loaded page by page, extending
 * OperationOwner. It exposes previous and next page tokens, a loadMore call that takes a
 * ModificationKey and a LoadMoreOption, and a signal carrying ChunkElementsAddedData. It reports
 * both a full element list and a separate viewable list, each with its own size.
 */
package com.bosch.kitchenexperience.droid.signal.collection;

import com.bosch.kitchenexperience.droid.model.ChunkElementsAddedData;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {
    /**
     * The value passed as the option argument of loadMore.
     */
    public enum LoadMoreOption {
        INIT, PREV, NEXT
    }

    public abstract boolean isComplete();

    public abstract boolean isEmpty();

    public abstract int pageSize();

    public abstract String getPrevPage();

    public abstract String getNextPage();

    public abstract void setPrevPage(String prevPage);

    public abstract void setNextPage(String nextPage);

    public abstract void updateViewableElementsList();

    /**
     * Declared to throw DistributionException, so callers must handle a load that fails.
     */
    public abstract void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException;

    public abstract Signal<ChunkElementsAddedData> getElementsAddedSignal();

    public abstract int getId();

    public abstract CollectionElement getViewableElement(int position);

    public abstract int currentViewableSize();

    public abstract List<CollectionElement> getElementsClone();

    public abstract LinkedList<CollectionElement> getViewableElements();

    public abstract LinkedList<CollectionElement> getElements();

    public abstract int totalSize();

    public abstract int currentSize();
}
