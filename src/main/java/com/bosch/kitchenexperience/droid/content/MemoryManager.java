package com.bosch.kitchenexperience.droid.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle.LifecycleState;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Memory Manager controls when to load content based on available memory.  It has the ability
 * to track the approximate size of the loaded screen elements, as well as estimate the approximate
 * amount of memory available.  When memory runs low or out, the manager dispatches signals.
 */
@Singleton
public class MemoryManager {

	private static final AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {

		@Override
		public void onAccessibilityStateChanged(boolean enabled) {
			// While accessibility is on, every window except IN_VIEW is disabled, and turning it
			// off enables them again.
			for (WindowLocation location : WindowLocation.values())
				if (location != WindowLocation.IN_VIEW)
					location.setEnabled(!enabled);
		}
	};

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	BitmapUtils _bitmapUtils;

	@Inject
	PreferencesService _preferencesService;

	private boolean _memoryUpdateActive = false;
	private boolean _loadWindowsDecreased = false;

	private int _reservedMemory = 0;
	private boolean _inViewContentCanFit = true;
	private final int _maxDeviceMemory;
	private final int _maxReservedMemory;
	private final int _maxInUseMemory;
	private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
	private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;
	private final SignalFactory.SignalImpl<Void> _lowMemorySignal;

	private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}

	};

	private final Runnable _lowMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_lowMemorySignal.dispatch(null);
		}

	};

	private final Runnable _outOfMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_outOfMemorySignal.dispatch(null);
		}

	};

	/**
	 * Dispatched on the UI thread after the lifecycle windows have been invalidated.
	 */
	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}

	/**
	 * Dispatched by the {@link MemoryManager} when content runs out of memory.
	 */
	public Signal<Void> getOutOfMemorySignal() {
		return _outOfMemorySignal;
	}

	/**
	 * Dispatched by the {@link MemoryManager} at the end of a memory pass when memory is limited.
	 */
	public Signal<Void> getLowMemorySignal() {
		return _lowMemorySignal;
	}

	@Inject
	public MemoryManager(SignalFactory signalFactory) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_invalidateReservedMemorySignal = signalFactory.createSignal();
		_outOfMemorySignal = signalFactory.createSignal();
		_lowMemorySignal = signalFactory.createSignal();

		// getMaxMemory() is taken as megabytes and turned into bytes, so 256 gives 268435456. The
		// product is int arithmetic, so a value of 2048 or more overflows.
		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
		// The reserved budget is 40% of the device maximum, so 256 MB gives about 107374182 bytes
		// for the estimates made during one pass.
		_maxReservedMemory = (int) ((float) _maxDeviceMemory * 0.4f);
		// The in-use ceiling is 80% of the device maximum, so 256 MB gives about 214748364 bytes.
		// isLowMemory compares current usage against this value.
		_maxInUseMemory = (int) ((float) (_deviceUtils.getMaxMemory() * 1024 * 1024) * 0.8f);

		AccessibilityManager am = _deviceUtils.getAccessibilityManager();
		if (am != null) {
			am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
			// The listener only fires on later changes, so it is called once here to apply the
			// current accessibility state straight away.
			_accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
		}
	}

	/**
	 * Starts a memory pass, resetting the reserved memory estimate.
	 */
	public synchronized void startMemoryPass() {
		if (_memoryUpdateActive)
			throw new IllegalStateException(
					"Cannot start a memory pass until the previous pass completes");

		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_memoryUpdateActive = true;
	}

	/**
	 * Adds the estimate of the specified content to the reserved memory and returns whether it
	 * still fits within the maximum reserved memory.
	 */
	public boolean addContent(IContent content, WindowLocation location,
			LifecycleState requestedState) {
		// Once an IN_VIEW item has overflowed the budget in this pass, only further IN_VIEW
		// content may be added until the next startMemoryPass resets the flag.
		if (!_inViewContentCanFit && requestedState != LifecycleState.IN_VIEW)
			throw new IllegalStateException(
					"We should not be adding additional content when the IN_VIEW content could not fit");

		int memory = content.getMemoryEstimate(requestedState);

		// The estimate is added even when it does not fit, so the caller must call removeContent
		// to take back a rejected item.
		_reservedMemory += memory;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory,
				_maxReservedMemory, location, requestedState, content.getClass().getSimpleName(),
				memory);

		boolean fits = false;
		// A total exactly equal to the maximum still fits. Only an overflowing IN_VIEW request
		// marks in-view content as unable to fit.
		if (_reservedMemory > _maxReservedMemory) {
			if (requestedState == LifecycleState.IN_VIEW)
				_inViewContentCanFit = false;
		} else {
			fits = true;
		}
		return fits;
	}

	/**
	 * Removes content from the memory estimate.
	 */
	public void removeContent(IContent content, WindowLocation location,
			LifecycleState requestedState) {
		// The estimate must be asked for the same requested state that was used in addContent, or
		// the running total drifts.
		int memory = content.getMemoryEstimate(requestedState);
		_reservedMemory -= memory;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory,
				_maxReservedMemory, location, requestedState,
				content.getClass().getSimpleName(), memory);
	}

	/**
	 * Completes the current memory pass and dispatches the low memory signal if memory is low.
	 */
	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive)
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");

		DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d",
				_reservedMemory, _maxReservedMemory);
		// The flag is cleared before the low memory check, so a new pass may start while the
		// signal is still waiting on the UI thread.
		_memoryUpdateActive = false;

		if (isLowMemory()) {
			DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
			_threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
		}
	}

	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}

	/**
	 * Returns true if the memory in use is at or above the defined maximum.
	 */
	public boolean isLowMemory() {
		int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
		return (inUseMemory >= _maxInUseMemory);
	}

	/**
	 * Called when content is unable to be created on a specific lifecycle state. If the content is
	 * the first one running out of memory, every window other than IN_VIEW is set to OUTSIDE and
	 * the out of memory signal is dispatched.
	 */
	public synchronized void onOutOfMemory(Object content, LifecycleState lifecycleState) {
		// Repeated failures for the same object are ignored until onLifecycleWindowsInvalidated
		// clears the set.
		if (_outOfMemoryContent.contains(content)) {
			DpsLog.d(DpsLogCategory.MEMORY,
					"OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.",
					lifecycleState, content);
		} else {
			_outOfMemoryContent.add(content);

			// Only the first failure since the last invalidation shrinks the windows. Later
			// failures do not shrink them again.
			if (!_loadWindowsDecreased) {
				_loadWindowsDecreased = true;

				DpsLog.w(
						DpsLogCategory.MEMORY,
						"OutOfMemory error encountered on %s %s. Decreasing the loading windows.",
						lifecycleState, content);

				for (WindowLocation location : WindowLocation.values()) {
					if (location != WindowLocation.IN_VIEW)
						location.setLifecycleState(LifecycleState.OUTSIDE);
				}
				_threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
			} else if (lifecycleState == LifecycleState.IN_VIEW) {
				DpsLog.w(DpsLogCategory.MEMORY,
						"OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState,
						content.getClass().getSimpleName(), 3000);

				_threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
			} else {
				DpsLog.d(
						DpsLogCategory.MEMORY,
						"OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW",
						lifecycleState, content);
			}
		}
	}

	/**
	 * Resets all the lifecycle windows, forgets content that ran out of memory and dispatches the
	 * invalidate reserved memory signal.
	 */
	public synchronized void onLifecycleWindowsInvalidated() {
		for (WindowLocation location : WindowLocation.values())
			location.reset();

		// This clears the reduction so the next out-of-memory failure can shrink the windows
		// again.
		_loadWindowsDecreased = false;

		// content that failed before the invalidation may fit now, so it can be tried again
		_outOfMemoryContent.clear();

		DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
		// The signal is dispatched on the UI thread after the windows reset, matching the contract
		// of getInvalidateReservedMemorySignal.
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}

	public void simulateLowMemoryCondition(boolean lowMemory) {
		if (lowMemory) {
			int width = 500;
			int height = 500;

			// Fills the gap up to the in-use ceiling. If usage is already at or above the ceiling,
			// this is zero or less and nothing is allocated.
			int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();

			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);

			// Keeps allocating 500x500 ARGB_8888 bitmaps until the estimated bytes cover the gap.
			// The last bitmap may go past the ceiling by up to one bitmap.
			for (int bytesRemainging = memToAllocate; bytesRemainging > 0; bytesRemainging -= estimatedSize)
				_simulateLowMemoryList.add(Bitmap.createBitmap(width, height, config));
		} else {
			// Dropping the references lets the simulated bitmaps be garbage-collected.
			_simulateLowMemoryList.clear();
		}
	}
}
