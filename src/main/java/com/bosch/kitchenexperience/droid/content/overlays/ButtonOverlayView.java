/*
 * A pressable image overlay that renders its normal and pressed images asynchronously and shows
 * them through a StateListDrawable. Touch input arrives through the gesture listener returned by
 * getOnGestureListener and getOnDoubleTapListener. A plain tap dispatches a CLICK event on the
 * event signal. Scroll, double tap, long press and scale instead mark the gesture as handled and
 * put back the pressed state from before the touch. A lifecycle delegate loads the bitmaps when
 * near or in view and releases them when far or outside. On exit-far it saves the pressed state
 * into the overlay data store, which the constructor reads back; "selected" match bindings drive
 * the pressed state through handleMatch.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.bosch.kitchenexperience.droid.analytics.OverlayTracker;
import com.bosch.kitchenexperience.droid.articlemodel.ButtonOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.IOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.MatchOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StartOverlayAction;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.AbstractRenderer;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IBindableOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

/**
 * @ingroup Collection
 */
public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, HasOnDoubleTapListener, HasOnGestureListener, IContent, IBindableOverlayView, IOverlayActionTarget {

	// group: Interaction
	//	d Swipe, etc. handling
	private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
	/**
	 * Pressed state captured at onDown, so a gesture that turns out not to be a tap can restore it
	 * instead of leaving the button pressed.
	 */
	private boolean _isPressedBeforeOnDown = false;
	/**
	 * Cleared on each down and set once a non-tap gesture is recognised or a CLICK has gone out;
	 * onUp dispatches only while it is false, so one down yields at most one CLICK.
	 */
	private boolean _gestureHandled;

	// If a scale gesture was recognized, we will receive multiple up events, we don't want to handle a click unless the state hadn't already be reset.
	private void initializeGestureDetector() {
		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Must be read before setPressed(true) below, which would otherwise overwrite the
                // state being saved.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;

	            // Though we override onDown() to prevent our default responses, we do need to able to respond since
	            // almost any response should cause a button to change, though a simple scroll should not change.
	            setPressed(true);
	            return true; // Once we receive the down event, the button should be pressed.
	        }
			
            @Override
            public void onLongPress(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
            	// Only suppresses the CLICK on the following onUp; the button stays pressed until
            	// onUp clears it.
            	_gestureHandled = true;
            }
            
            @Override
            public boolean onUp(MotionEvent ev) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                if (!_hasMatchBinding) {
                	// If there was not matching binding for the selected state of this button, we can unselect now.
                	setPressed(false);
                }
                // Long press, scroll, double tap and scale all set the flag before the up arrives,
                // so only plain taps get here: down then up dispatches CLICK, while down, scroll,
                // up dispatches nothing.
                if (!_gestureHandled) {
                	dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                	_gestureHandled = true; // Just in case we get another onUp due to a scale gesture.
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                // As in onUp, a button driven by match bindings keeps its pressed state after the
                // tap; only handleMatch changes it.
                if (!_hasMatchBinding) {
                	setPressed(false);
                }
            	return true;
            }
            
            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

			@Override
			public OnGestureListener.ScrollDescriptor canScroll (OnGestureListener.Vector2D scroll) {
            	// A scroll reaching the button cancels the tap: the pre-touch pressed state comes
            	// back and the later onUp will not dispatch CLICK.
            	setPressed(_isPressedBeforeOnDown);	// No longer potentially pressed.
            	_gestureHandled = true;
				return null;
			}

            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
            	setPressed(_isPressedBeforeOnDown);	// No longer potentially pressed.
            	_gestureHandled = true;
            	return true;
            }
		};
	}
	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;	// No reason to create a new one.
	}
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;	// No reason to create a new one.
	}
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// A pinch is treated like a scroll: the tap is cancelled and the pressed state restored;
		// returning false tells the ScaleGestureDetector not to continue with this scale.
		setPressed(_isPressedBeforeOnDown);	// No longer potentially pressed.
    	_gestureHandled = true;
		return false;
	}
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Raw touches are not consumed here; pressing and clicking come only from the gesture
		// listener above.
		return false;
	}
	
	/**
	 * Each state has its own renderer, pending render future and loaded bitmap. The future stays
	 * non-null from the start of a render until unloadAssets. The bitmap is a reference-counted
	 * handle that unloadAssets releases.
	 */
	private AbstractRenderer _upStateRenderer = null;
	private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
	private RefCountedBitmap _upStateBitmap = null;
	
	private AbstractRenderer _downStateRenderer = null;
	private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
	private RefCountedBitmap _downStateBitmap = null;
	
	
	private OverlayTracker _tracker = null;
	
	private final OverlayBindingActionService _bindingService;
	private final RendererFactory _rendererFactory;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	
	private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
	private SignalFactory.SignalImpl<Event> _eventSignal; 
	
	private final DynamicContentContext _contentContext;
	private final ButtonOverlay _overlay;
	/**
	 * True if any binding is a MatchOverlayBinding; taps then leave the pressed state alone, and
	 * handleMatch sets it.
	 */
	private final boolean _hasMatchBinding;
	private ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * Combined estimated bitmap size of both assets, computed once in the constructor and reported
	 * only for NEAR and IN_VIEW.
	 */
	private final int _memoryEstimate;
	
	ButtonOverlayView(
			CollectionContext collectionContext, 
			DynamicContentContext contentContext, 
			ButtonOverlay overlay,
			IOverlayDataStore store,
			RendererFactory rendererFactory, 
			SignalFactory signalFactory, 
			ThreadUtils threadUtils,
			BitmapUtils bitmapUtils) {
		super(collectionContext.getActivity());
		
		_bindingService = collectionContext.getOverlayBindingActionService(); 
		_rendererFactory = rendererFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();
		_contentContext = contentContext;
		_overlay = overlay;
		
        _tracker = new OverlayTracker(overlay, (Article)contentContext.getDynamicContent(), collectionContext.getCollectionElement());
		
		if (overlay.contentDescriptionForAutomation != null) {
			this.setContentDescription(overlay.contentDescriptionForAutomation);
		}
		
        // Whether there are any match bindings; if so, they drive the pressed state.
        boolean hasMatchBinding = false;
        if (null != _overlay.bindings) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;
		
		// A transparent background, FIT_XY scaling and zero padding make the state image fill the
		// view's bounds exactly.
		setBackgroundColor(Color.TRANSPARENT);
		setScaleType(ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);
		initializeGestureDetector();

		if (_overlay.normalAsset != null) {
			_upStateRenderer = _rendererFactory.rendererForAsset(_overlay.normalAsset);
		}
		
		if (_overlay.downAsset != null) {
			_downStateRenderer = _rendererFactory.rendererForAsset(_overlay.downAsset);
		}
		
		// Restores the pressed state saved by a previous view for the same overlay when it left
		// the far range.
		restoreFromDataStore(store);
		
		// Loading runs after the super call and unloading before it. As a result, the lifecycle
		// state that startRendering's callback checks has already reached NEAR when a render
		// starts, and is still NEAR or higher while bitmaps are being released.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory){
			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				loadAssets();
			}
			@Override
			public void onInView() {
				super.onInView();
				loadAssets();
				// ENTERVIEW fires only on the transition into view, not on repeated onInView calls
				// while already in view.
				if (_prevState != IContentLifecycle.LifecycleState.IN_VIEW) {
					dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
				}
			}
			
			@Override
			public void onFar(int subPriority, WindowLocation location) {
				unloadAssets();
				super.onFar(subPriority, location);
			}
			
			@Override
			public void onOutside() {
				unloadAssets();
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				unloadAssets();
				// Saves the pressed state so that a later view for the same overlay can pick it up
				// through restoreFromDataStore.
				storeIntoDataStore(store);
				super.onExitFar();
			}
		};
		
		restoreFromDataStore(store);
		
		// A missing asset counts as 0. For example, with only a normal asset, the total is just
		// bitmapUtils' estimate for that asset's width and height.
		_memoryEstimate = (_overlay.normalAsset == null ? 
				0 :
				bitmapUtils.getEstimatedBitmapSizeInBytes(
						_overlay.normalAsset.size.width, 
						_overlay.normalAsset.size.height)) +
						(_overlay.downAsset == null ? 
				0 :
				bitmapUtils.getEstimatedBitmapSizeInBytes(
						_overlay.downAsset.size.width, 
						_overlay.downAsset.size.height));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Read before super, because losing window focus can clear the pressed state through the
		// setPressed override, which would overwrite _pressed.
		final boolean originalPressed = _pressed;
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Keep the pressed state across the focus change.
		setPressed(originalPressed);
	}
	
	/**
	 * Mirror of the value most recently passed to setPressed; onWindowFocusChanged reads it to put
	 * that state back.
	 */
	private boolean _pressed;
	@Override
    public void setPressed(boolean pressed) {
    	super.setPressed(pressed);
    	_pressed = pressed; // Keep a copy of what was set in the past.
    }
	
	
	/**
	 * Sets the pressed state, thread safe.
	 */
	private void postSetPressed(final boolean pressed) {
		// The pressed state is view state, so off the main thread the change is posted to the UI
		// thread and happens after this method returns.
		if (_threadUtils.isMainThread()) {
			setPressed(pressed);
		} else {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setPressed(pressed);
				}
			});
		}
	}
	
	/**
	 * If the bitmaps are already present, this only marks the content FULL. Otherwise it updates
	 * each renderer's load priority and starts a render only where no future is pending. Repeated
	 * onNear and onInView calls therefore adjust priority without starting duplicate renders.
	 */
	private void loadAssets() {
		if (allBitmapsAreLoaded()) {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		} else {
			if (_upStateRenderer != null) {
				_upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
				if (_upStateFuture == null) {
					_upStateFuture = startRendering(_upStateRenderer);
				}
			}
			if (_downStateRenderer != null) {
				_downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
				if (_downStateFuture == null) {
					_downStateFuture = startRendering(_downStateRenderer);
				}
			}
		}
	}

	private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
		return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onSuccess(RefCountedBitmap result) {
					// A result that arrives after the view has dropped below NEAR is released at
					// once instead of being stored, so no bitmap is held while unloaded.
					if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
						// The view is no longer around to use the bitmap, release it.
						if (result != null) {
							result.release();
						}
					} else {
					    // A null result is still stored below, so allBitmapsAreLoaded stays false
					    // for that asset and the drawable is not built.
					    if (result == null) {
	                        DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
                        }

						// The renderer's identity decides which state slot receives the bitmap.
						if (renderer == _downStateRenderer) {
							_downStateBitmap = result;
						} else if (renderer == _upStateRenderer) {
							_upStateBitmap = result;
						} 
	
						// The drawable is built only once every required bitmap is present. The
						// callback may run off the UI thread, so the update is posted.
						if (allBitmapsAreLoaded()) {
							_threadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateDrawable();
								}								
							});
						}
					}
				}

				@Override
				public void onFailure(Throwable t) {
					// Cancellation is the expected outcome of unloadAssets cancelling the futures,
					// so only other failures are logged.
					if (!(t instanceof CancellationException)) {
						DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
					}
				}
				
			});
	}
	
	/**
	 * An absent asset counts as loaded. For example, with no down asset and the normal bitmap
	 * present, this returns true.
	 */
	private boolean allBitmapsAreLoaded() {
		return (_overlay.downAsset == null || _downStateBitmap != null) &&
				(_overlay.normalAsset == null || _upStateBitmap != null);
	}
	
	private void updateDrawable() {
		// The pressed entry must be added first, because StateListDrawable uses the first matching
		// entry. The empty state set matches every state, so if it came first the pressed image
		// would never show.
		StateListDrawable drawable =  new StateListDrawable();
		if (_downStateBitmap != null) {
			drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap
					.getBitmap()));
		}
		if (_upStateBitmap != null) {
			drawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), _upStateBitmap
					.getBitmap()));
		}
		setImageDrawable(drawable);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}
	
		
	private void unloadAssets() {
		// The drawable is cleared before the bitmaps behind it are released, so the view never
		// draws a released bitmap.
		setImageDrawable(null);
		
		if (_downStateFuture != null) {
			_downStateFuture.cancel(true);
			// Nulling each future lets the next loadAssets start a fresh render.
			_downStateFuture = null;
		}
		
		if (_downStateRenderer != null)
		{
			_downStateRenderer.cancel();
		}
		
		if (_downStateBitmap != null)
		{
			_downStateBitmap.release();
			_downStateBitmap = null;
		}
		
		if (_upStateFuture != null) {
			_upStateFuture.cancel(true);
			_upStateFuture = null;
		}
		
		if (_upStateRenderer != null)
		{
			_upStateRenderer.cancel();
		}
		
		if (_upStateBitmap != null)
		{
			_upStateBitmap.release();
			_upStateBitmap = null;
		}
		// Marking NONE means the next loadAssets goes through the render path again instead of
		// reporting FULL.
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}
	
	public OverlayTracker getTracker() {
		return _tracker;
	}
	
	@Override
	public boolean setLayerType (int layerType) {
		// Do nothing.
		return false;
	}
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		// Bitmaps are held only while the view is near or in view; every other state counts as 0.
		switch (lifecycleState) {
		default:
			return 0;
		case NEAR:
		case IN_VIEW:
			return _memoryEstimate;
		}
	}

	@Override
	public ButtonOverlay getData() {
		return _overlay;
	}
	
	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

    private void storeIntoDataStore(IOverlayDataStore store) {
    		// Stores the current pressed state as a Boolean, the only type restoreFromDataStore
    		// accepts.
    		store.storeDataForOverlay(getData(), isPressed());
    }
    
    private void restoreFromDataStore(IOverlayDataStore store) {
    	Object dataObj = store.retrieveDataForOverlay(getData());
    	// A null or non-Boolean stored value leaves the pressed state unchanged.
    	if (dataObj instanceof Boolean) {
    		setPressed((Boolean)dataObj);
    	}
    }
    

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
		
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
		
	}

	@Override
	public void executeAction(OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
		// A start action acts like a tap, dispatching CLICK on the UI thread. The delegate is told
		// done straight away, before that posted dispatch has run.
		if (action instanceof StartOverlayAction) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
			
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dispatchEvent(OnEventOverlayBinding.Type.CLICK);
				}
			});
			
			delegate.done();
		} else {
			DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
			delegate.done();
		}
	}

	@Override
	public void handleMatch(MatchOverlayBinding match, boolean set) {
        // Only the "selected" attribute is handled. postSetPressed is used because the binding may
        // arrive off the UI thread.
        if (match.attributeToSet.equals("selected")) {
        	postSetPressed(set);
        }
	}

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	@Override
	public Signal<Event> getEventSignal() {
		return _eventSignal;
	}

	/**
	 * Each event carries its type and this view, so listeners on the event signal can tell which
	 * button it came from.
	 */
	private void dispatchEvent(OnEventOverlayBinding.Type type) {		
		Event data = new Event();
		data.type = type;
		data.view = this;
		_eventSignal.dispatch(data);
	}	

	
}
