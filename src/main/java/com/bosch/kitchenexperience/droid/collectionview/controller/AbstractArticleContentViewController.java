/*
 * Holds the readiness state shared by article content controllers. setReadyToDisplay stores a flag
 * and dispatches it to handlers that the owning article controller adds and removes. Subclasses
 * implement view access, unloading, visibility, memory estimates and content lifecycle. Size,
 * fragment state and saved state have no-op defaults for subclasses to override.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

/**
 * Base of the controllers that render an article's content (HTML, fixed layout, PDF fit width)
 * inside an {@link ArticleViewController}. It tells the article controller when the content is
 * ready to be shown, so the splash screen can go.
 */
public abstract class AbstractArticleContentViewController {

    protected final CollectionContext _collectionContext;
    /**
     * Whether the content is in the part of the collection the user sees.
     */
    protected boolean _visibleToUser = false;
    /**
     * Whether the fragment showing the content is the current one (not hidden in the back stack).
     */
    protected boolean _isFragmentAdded = true;

    /**
     * Handlers receive the new readiness value, true or false.
     */
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    /**
     * Volatile, so a reader on another thread sees the latest value set.
     */
    private volatile boolean _isReadyToDisplay = false;

    public AbstractArticleContentViewController(CollectionContext collectionContext, SignalFactory signalFactory) {
        _collectionContext = collectionContext;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    /**
     * Records whether the content can be shown and tells the handlers.
     */
    public void setReadyToDisplay(boolean isReadyToDisplay) {
        // Stored before the dispatch, so a handler that calls isReadyToDisplay sees the value it
        // was just given.
        _isReadyToDisplay = isReadyToDisplay;
        _readyToDisplaySignal.dispatch(isReadyToDisplay);
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay;
    }

    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        _readyToDisplaySignal.add(handler);
    }

    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        _readyToDisplaySignal.remove(handler);
    }

    /**
     * Tells the content the size of the page it is shown in; the content controllers that lay out
     * by size override this.
     */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
    }

    public void setFragmentAdded(boolean isFragmentAdded) {
        // Subclasses read _isFragmentAdded; it starts true.
        _isFragmentAdded = isFragmentAdded;
    }

    /**
     * @return the state to restore the content with, or null for none
     */
    public Bundle onSaveInstanceState() {
        // The default keeps no state.
        return null;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public abstract View getView();

    public abstract void unloadController();

    public abstract void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser);

    public abstract void setImmediateVisibility(boolean visibleToUser);

    public abstract void onLifecycleUpdateStarting();

    /**
     * Like the entity controller's addMemoryEstimate, returns whether the content fits in the
     * memory left for the location.
     */
    public abstract boolean addMemoryEstimate(WindowLocation location);

    public abstract void updateWindowSize(WindowSize windowSize);

    public abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

    public abstract void setContentScaleToDefault();
}
