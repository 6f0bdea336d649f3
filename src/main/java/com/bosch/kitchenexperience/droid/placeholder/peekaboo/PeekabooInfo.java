/*
 * Mutable per-tile status record that PeekabooView reads when drawing. It holds the tracked view
 * controller, the collection size, the download flag, the timing, the current operation, the
 * window location and the lifecycle state.
 */
package com.bosch.kitchenexperience.droid.placeholder.peekaboo;

import com.bosch.kitchenexperience.droid.collectionview.controller.AbstractEntityViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

public class PeekabooInfo  {

    public AbstractEntityViewController viewController = null;

    public int currentCollectionSize = 0;

    /**
     * When true, PeekabooView colours the tile green regardless of the operation's state.
     */
    public boolean downloaded = false;

    public Long downloadStartTime = 0L;
    /**
     * A value of 0 is shown as "N/A" in the duration line.
     */
    public Long downloadDuration = 0L;

    public Operation<OperationProgress> operation = null;

    public WindowLocation location = null;

    public IContentLifecycle.LifecycleState state = null;
}
