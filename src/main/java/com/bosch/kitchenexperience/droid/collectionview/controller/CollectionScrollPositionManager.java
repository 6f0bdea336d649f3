package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ChunkElementsAddedData;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.IChunkList;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the scroll position of one collection element, keeps it pointed at a focus element name
 * across chunk merges and element additions, and reports every change through the position-changed
 * signal.
 */
public class CollectionScrollPositionManager {
	/**
	 * Set while rotating so that the next collection fragment manager keeps the elements'
	 * scroll positions instead of resetting them. It is cleared once consumed.
	 */
	public static boolean IS_ROTATING = false;

	/**
	 * The mode that this collection scroll position manager is in.
	 *
	 */
	public enum ScrollPositionManagerMode {
		/**
		 * Manager is responsible for tracking the state of the collection fragment.
		 * The scroll position from another system is unsupported.
		 */
		COLLECTION_FRAGMENT,
		/**
		 * Manager is responsible for only the tracking changes coming from an external
		 * source. Setting the scroll position is unsupported.
		 */
		PINNING;
	}

	private final ScrollPositionManagerMode _managerMode;
	private final CollectionElement _collectionElement;
	// Most recent CollectionScrollPosition
	private CollectionScrollPosition _scrollPosition = null;
	private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;


	public CollectionScrollPositionManager(CollectionElement collectionElement, Collection collection,
			ScrollPositionManagerMode managerMode,
			SignalFactory signalFactory, boolean isDirectOpenTo) {

		_collectionElement = collectionElement;
		_managerMode = managerMode;
		_scrollChangedSignal = signalFactory.createSignal();

		// Start from the element the collection element was last focused on, if any.
		String contentElementName = null;
		if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
			contentElementName = ((CollectionScrollPosition)
					_collectionElement.getScrollPosition()).getFocusEntityName();
		}

		//Add a chunk change listener so that when the current chunk gets merged, the scroll position and referenced chunk can be updated.
		IChunkList chunks = collection.getChunks();
		chunks.getChunkMergedSignal().add(_chunkMergedHandler);

		//Resets the scrollPosition when the ReadingPosition on the collection is RESET.
		if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT) {

			// Reset the elements' scroll positions when the collection's reading position is RESET
			// or when this is a top-level collection.
			if ( Collection.ReadingPosition.RESET.equals(collection.getReadingPosition())
					|| (_collectionElement.getCollection() == null) /* top-level collection */ ) {

				if (!IS_ROTATING) {
					for (ISignalingPagedChunk chunk : chunks.getChunks()) {
						for (CollectionElement element : chunk.getElementsClone()){
							element.resetScrollPosition();
						}
					}
				} else {
					// Keep the scroll positions after a rotation and consume the flag.
					IS_ROTATING = false;
				}

				// If OpenTo CONTENT_VIEW and we are not directly opening to the collection fragment,
				// then the reset has no meaning and should be ignored.
				if (!collectionElement.isTopLevelCollection() && collection != null
						&& collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW
						&& !isDirectOpenTo) {
					contentElementName = null;
				}
			}
		}

		int contentPositionInChunk = 0;
		ISignalingPagedChunk chunkToUse = null;
		ArrayList<CollectionElement> viewableElements = null;
		if (contentElementName != null) {
			// Search for the name of the element the user was last viewing.
			for (ISignalingPagedChunk chunk : chunks.getChunks()) {
				// Reset per chunk, so when no chunk holds the name the value left here is -1; the
				// fallback below then sets it back to 0.
				contentPositionInChunk = -1;
				ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>(
						chunk.getViewableElements());
				for (int i = 0; i < elements.size(); i++) {
					CollectionElement element = elements.get(i);
					// Matching is by content element name, not index, since indexes shift as
					// chunks gain elements.
					if (contentElementName.equals(element.getContentElement().getName())) {
						contentPositionInChunk = i;
						chunkToUse = chunk;
						viewableElements = elements;
						break;
					}
				}
				if (chunkToUse != null) {
					break;
				}
			}
		}

		// When the name is null or not found, the position falls back to the start of the leading
		// chunk. If that chunk has no viewable elements yet, the name stays as it was, possibly
		// null.
		if (chunkToUse == null) {
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, 
					"Setting scroll position to beginning for content name %s and collection %s",
					contentElementName, collection.getId());
			chunkToUse = collection.getLeadingChunk();
			viewableElements = new ArrayList<CollectionElement>(chunkToUse.getViewableElements());
			contentPositionInChunk = 0;
			if(chunkToUse.currentViewableSize() > 0) {
				CollectionElement firstViewableElement = chunkToUse.getViewableElement(0);
				contentPositionInChunk = 0;
				contentElementName = firstViewableElement.getContentElement().getName();
			}
		}

		//Add a change listener so that when elements are added to the current chunk,
		//the scroll position and referenced chunk can be updated.
		chunkToUse.getElementsAddedSignal().add(_elementsAddedHandler);

		// Set the last CollectionScrollPosition reference to the current values in the collection element
		_scrollPosition = new CollectionScrollPosition(contentPositionInChunk,
				contentPositionInChunk,
				contentPositionInChunk,
				contentElementName, chunkToUse, viewableElements);

		// Ensure viewable elements are up-to-date (and not the stale viewable elements if updated).
		//	* We can't be certain that the CollectionScrollPosition#getFocusIndex() is correct based on
		//		the stale viewable elements. We use the #getFocusEntityName() instead.
		if ( chunkToUse.getViewableElements().size() > viewableElements.size() ) {
			// Only done when the chunk has grown since the snapshot; the focus index is then found
			// again by name in the fresh list.
			_scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition,
					chunkToUse, new ArrayList<CollectionElement>( chunkToUse.getViewableElements() ) );
		}

		// Pinning is only interested in changes in state from an external source.
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			// In pinning mode the manager only listens for outside changes, because setting the
			// position is refused in that mode.
			_collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
		}
		// Force a refresh for the CollectionElement
		else {
			// Pushes the starting position into the collection element and persists it in the
			// background, so the element matches this manager from the start.
			_collectionElement.setScrollPosition(_scrollPosition,
					new NavigationController.ScrollDescriptor(this, false), false);
			_collectionElement.backgroundPersist();
		}
	}

	/**
	 * Set the current scroll position for the user.
	 */
	public void setScrollPosition( CollectionScrollPosition newPosition,
			NavigationController.ScrollDescriptor descriptor,
			boolean forceSignalDispatch, boolean forceSetToNewScrollPosition) {
		/* Supporting this case would cause signal loops. */
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			// Setting the position here would change the collection element, whose change the
			// pinning listener would turn back into another position change.
			throw new IllegalStateException("Setting the scroll position is unsupported when " +
					"in pinning mode.");
		}

		CollectionScrollPosition oldScrollPosition;
		boolean hasChanged = false;
		synchronized (this) {
			oldScrollPosition = _scrollPosition;
			// If the CollectionScrollPosition references a stale viewable elements list, then
			// the different position indexes won't line up to the correct CollectionElement.
			if ( !forceSetToNewScrollPosition
					&& oldScrollPosition.getViewableElements() != newPosition.getViewableElements() ) {
				// Indexes from a different viewable list may point at other elements, so the focus
				// is found again by name in the current list, with the left and right offsets
				// kept.
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
				newPosition = getUpdatedScrollPositionWithFocusEntityName(
						newPosition, oldScrollPosition.getChunk(),
						oldScrollPosition.getViewableElements() );
			}

			if (!oldScrollPosition.equals( newPosition ) || forceSetToNewScrollPosition ) {
				// An equal position with a different interval window still counts as a change.
				// When only fields outside the window differ, the position is stored but nothing
				// is dispatched unless a dispatch is forced.
				hasChanged = !oldScrollPosition.equalsIntervalIndexWindow( newPosition );
				_scrollPosition = newPosition;
			}
		}

		// Both the collection element and the listeners get newPosition, which may be the position
		// rebuilt above rather than the argument passed in.
		if (hasChanged || forceSignalDispatch || forceSetToNewScrollPosition) {
			_collectionElement.setScrollPosition(newPosition, null, forceSignalDispatch);
			_scrollChangedSignal.dispatch( new PropertyChange<CollectionScrollPositionManager>(
					this, "scrollPosition", oldScrollPosition, _scrollPosition,
					descriptor) );
		}
	}

	/**
	 * Get the current scroll position for the user.
	 *
	 * @return {@link CollectionScrollPosition} object
	 */
	public synchronized CollectionScrollPosition getScrollPosition() {
		return _scrollPosition;
	}

	/**
	 * Set the scroll position to the element with given name.
	 *
	 * @param elementName The content element name.
	 * @param descriptor The ScrollDescriptor that describes the source of the scroll request being made.
	 */
	void setScrollPosition( String elementName, NavigationController.ScrollDescriptor descriptor ) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when " +
					"in pinning mode.");
		}
		CollectionScrollPosition oldScrollPosition;
		CollectionScrollPosition newScrollPosition;
		synchronized (this) {
			oldScrollPosition = _scrollPosition;
			int viewablePosition = oldScrollPosition.getViewablePosition(elementName);
			// An unknown name leaves the position as it was; the identity check below then skips
			// any dispatch.
			if (viewablePosition == -1) {
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, 
						"Failed to scroll to element. Element not found %s", elementName);
			} else {
				_scrollPosition = new CollectionScrollPosition(
						viewablePosition, viewablePosition, viewablePosition,
						elementName,
						oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
			}
			newScrollPosition = _scrollPosition;
		}

		// Reference comparison: a new object is created only when the element was found, so a miss
		// dispatches nothing.
		if (oldScrollPosition != newScrollPosition) {
			_collectionElement.setScrollPosition(newScrollPosition, null, false);

			PropertyChange<CollectionScrollPositionManager> change =
					new PropertyChange<CollectionScrollPositionManager>(
							this, "scrollPosition", oldScrollPosition, newScrollPosition, descriptor);
			_scrollChangedSignal.dispatch(change);
		}
	}

	/**
	 * Set the scroll position to the given element. The content element will be used
	 * if it exists, otherwise the element's location will be used to scroll.
	 *
	 * @param element The collection element to scroll to.
	 * @param descriptor The descriptor object describing what initiated the scroll.
	 * @param forceSignalDispatch Flag used to force the scroll position to change.
	 */
	public void setScrollPosition(CollectionElement element, NavigationController.ScrollDescriptor descriptor,
			boolean forceSignalDispatch) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when " +
					"in pinning mode.");
		}
		String elementName = element.getContentElement().getName();
		// With no content name, the element's own index is used and no focus name is stored. Later
		// re-syncs by name will then reset the position to 0.
		if (elementName == null) {
			int position = element.getIndex();
			CollectionScrollPosition newScrollPosition;
			synchronized (this) {
				CollectionScrollPosition oldScrollPosition = _scrollPosition;
				newScrollPosition = new CollectionScrollPosition(
						position, position, position, null,
						oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
			}
			setScrollPosition( newScrollPosition, descriptor, forceSignalDispatch, false );
		}
		else {
			setScrollPosition(elementName, descriptor);
		}
	}

	/**
	 * @return Gets the signal that fires when a the scroll position is changed.
	 */
	public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
		return _scrollChangedSignal;
	}

	/**
	 * Called when the leading chunk is merged into the collection.
	 */
	private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
		@Override
		public void onDispatch(PropertyChange<IChunkList> event) {
			ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)event.getOldValue();
			ISignalingPagedChunk newChunk = (ISignalingPagedChunk)event.getNewValue();
			synchronized (CollectionScrollPositionManager.this) {
				final CollectionScrollPosition scrollPosition = _scrollPosition;
				// Only moves the elements-added listener when the merged-away chunk is the one
				// this position points at; other merges leave it alone.
				if (scrollPosition.getChunk() == oldChunk) {

					// Detach event listener from the old chunk
					scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
					//The chunk has changed and the signal handler for the new chunk elements being added needs to be registered
					newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
					_scrollPosition = getUpdatedScrollPositionWithFocusEntityName(scrollPosition, newChunk,
							new ArrayList<CollectionElement>( newChunk.getViewableElements() ) );
				}
			}
		}
	};

	/**
	 * Called when elements are added to the current chunk.
	 * 	- CollectionScrollPosition could have been calculated based on a stale set of viewable
	 * 		elements. Update the CollectionScrollPosition with a real set of viewable elements.
	 */
	private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
		@Override
		public void onDispatch(ChunkElementsAddedData data) {
			CollectionScrollPosition oldScrollPosition;
			// Locks on the instance, as the other methods do.
			synchronized (CollectionScrollPositionManager.this) {
				oldScrollPosition =
						_scrollPosition;
				// Ensure viewable elements are up-to-date (and not the stale viewable elements if updated).
				_scrollPosition =
						getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, data.chunk,
								new ArrayList<CollectionElement>( data.chunk.getViewableElements() ) );
			}

			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
					"Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.",
					oldScrollPosition, _scrollPosition);

			// Dispatch the updated CollectionScrollPosition
			_scrollChangedSignal.dispatch(
					new PropertyChange<CollectionScrollPositionManager>(
							CollectionScrollPositionManager.this, "scrollPosition",
							oldScrollPosition, _scrollPosition,
							new NavigationController.ScrollDescriptor(
									CollectionScrollPositionManager.this, false)
							));
		}
	};

	/**
	 * Called when the collection element's scroll position is changed from an external source.
	 */
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = 
			new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

		@Override
		public void onDispatch(List<PropertyChange<CollectionElement>> event) {
			for (PropertyChange<CollectionElement> change : event) {
				String property = change.getPropertyName();
				if ("scrollPosition".equals(property)) {
					CollectionScrollPosition syncScrollPosition =
							(CollectionScrollPosition)change.getNewValue();
					// A position with no viewable elements only carries a restore point. The loop
					// ends here, so any later changes in the same batch are not processed.
					if (syncScrollPosition.getViewableElements() == null) {
						/* There is no actual scroll position here. Only the restore position. */
						break;
					}
					CollectionScrollPosition oldPosition;
					synchronized (CollectionScrollPositionManager.this) {
						oldPosition = _scrollPosition;
						_scrollPosition = syncScrollPosition;
					}
					_scrollChangedSignal.dispatch(
							new PropertyChange<CollectionScrollPositionManager>(
									CollectionScrollPositionManager.this, 
									"scrollPosition", 
									oldPosition, 
									syncScrollPosition, 
									new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)
									));
				}
			}
		}
	};

	/**
	 * Gets the collection scroll position with the CollectionScrollPosition#getFocusIndex() based on
	 * the given previousPosition#getFocusEntityName().
	 *
	 * @param previousPosition 		The previous CollectionScrollPosition.
	 * @param chunk 			The chunk to update the previous position with.
	 * @return Updated collection scroll position.
	 */
	protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition previousPosition,
			ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
		CollectionScrollPosition updatedPosition = null;

		/**
		 *  The focus index is recalculated from the focus entity name, since the previous index
		 *  may point to a different CollectionElement. The left and right offsets around the
		 *  focus index are kept.
		 */
		String previousFocusEntityName = previousPosition.getFocusEntityName();

		if ( previousFocusEntityName == null ) {
			DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
			// Reset the scroll position.
			updatedPosition = new CollectionScrollPosition(
					0, 0, 0,
					null,
					chunk, viewableElements);
		} else {
			int adjustedPosition = getViewablePosition(previousFocusEntityName, viewableElements);
			// The name must still be among the viewable elements; otherwise the position falls
			// back to 0 with no focus name.
			if ( adjustedPosition >= 0 && adjustedPosition < viewableElements.size()) {
				// The window keeps its width around the new focus. Example: left 3, focus 5, right
				// 9 gives offsets 2 and 4; if the focus moves to 10, the result is left 8, right
				// 14. Left can go below 0 near the start.
				int deltaLeftIndex = previousPosition.getFocusIndex()-previousPosition.getLeftIndex();
				int deltaRightIndex = previousPosition.getRightIndex()-previousPosition.getFocusIndex();
				updatedPosition = new CollectionScrollPosition(
						adjustedPosition-deltaLeftIndex,
						adjustedPosition+deltaRightIndex,
						adjustedPosition,	// The focus index (y-axis)
						previousPosition.getFocusEntityName(),
						chunk, viewableElements);
			} else {
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
						"Viewable position is outside the bounds of the chunk. Resetting scroll position.");
				adjustedPosition = 0;
				// Reset the scroll position.
				updatedPosition = new CollectionScrollPosition(
						0, 0, adjustedPosition,
						null,
						chunk, viewableElements);
			}
		}

		return updatedPosition;
	}

	/**
	 * Gets the viewable position of the element based on it's content element#name.
	 * @param elementName 		The name of the content element to reference.
	 * @param viewableElements 	The viewable elements.
	 * @return The index of the element in the current chunk.
	 */
	protected int getViewablePosition(String elementName, List<CollectionElement> viewableElements) {
		int position = 0;
		for (CollectionElement viewableElement : viewableElements) {
			// Returns the first match. When nothing matches, the count reaches the list size and
			// becomes -1; an empty list also gives -1.
			if(elementName.equals(viewableElement.getContentElement().getName())){
				break;
			}
			position++;
		}
		if ( position == viewableElements.size() ) {
			position = -1;
		}
		return position;
	}

	/**
	 * To be called when the CollectionScrollPositionManager is done being used.
	 */
	public synchronized void onDestroy() {
		((Collection)_collectionElement.getContentElement()).getChunks().
		getChunkMergedSignal().remove(_chunkMergedHandler);

		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			_collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
		}

		// Detaches from whichever chunk the current position points at, which is the chunk the
		// elements-added listener was last moved to.
		_scrollPosition.getChunk().getElementsAddedSignal().
		remove(_elementsAddedHandler);
	}
}
