/*
 * Names nine slots around the article in view, each with a lifecycle state, a signed distance, a
 * sub-priority and an enabled flag. Enum constants are single shared instances, so
 * setLifecycleState and setEnabled change values seen by every caller in the process. reset
 * restores only the lifecycle state and leaves the enabled flag as it is.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle.LifecycleState;

/*
 * Container for LifecycleState ordinals by virtual location within the window, by offset from the article currently in
 * view.
 */
public enum WindowLocation
{
  /**
   * Distance is positive to the right and down and negative to the left and up. The sub-priority
   * orders slots at the same distance: 0 right, 1 down, 2 left, 3 up.
   */
  IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
  NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
  NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
  NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
  NEAR_UP(LifecycleState.NEAR, -1, 3, true),

  FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
  FAR_DOWN(LifecycleState.FAR, 2, 1, true),
  FAR_LEFT(LifecycleState.FAR, -2, 2, true),
  FAR_UP(LifecycleState.FAR, -2, 3, true);

  private final LifecycleState _initialState;
  /**
   * The current state can change at runtime, while _initialState keeps the declared value for
   * reset.
   */
  private LifecycleState _state;
  private final int _distanceFromCenter;
  private final int _subPriorityWithinWindow;
  private volatile boolean _enabled;

  private WindowLocation(final LifecycleState state,
                         final int distanceFromCenter,
                         final int subPriorityWithinWindow,
                         final boolean enabled)
  {
    _initialState = state;
    _state = state;
    _distanceFromCenter = distanceFromCenter;
    _subPriorityWithinWindow = subPriorityWithinWindow;
    _enabled = enabled;
  }

  public LifecycleState getLifecycleState()
  {
    return _state;
  }

  public void setLifecycleState(final LifecycleState state)
  {
    _state = state;
  }

  public int getDistanceFromInView()
  {
    return _distanceFromCenter;
  }

  public int getSubPriorityWithinWindow()
  {
    return _subPriorityWithinWindow;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(final boolean enabled)
  {
    _enabled = enabled;
  }

  public void reset()
  {
    _state = _initialState;
  }
}
