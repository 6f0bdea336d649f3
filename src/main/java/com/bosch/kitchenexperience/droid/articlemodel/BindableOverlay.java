package com.bosch.kitchenexperience.droid.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A bindable overlay is an overlay that can have bindings between events and actions.
 */
public abstract class BindableOverlay extends Overlay {

    /**
     * Final list created empty; bindings are added to it, never replaced.
     */
    public final List<IOverlayBinding> bindings;

    public BindableOverlay(String id) {
        super(id);

        bindings = new ArrayList<>();
    }
}
