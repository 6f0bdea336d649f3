package com.bosch.kitchenexperience.droid.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multi-state overlay is a special VIEW that can show different sets of content depending on the
 * overlay current state
 */
public class MultiStateOverlay extends BindableOverlay {

    /**
     * The REVERSE variants swipe through states in the opposite direction.
     */
    public enum SwipeBehavior {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE,
    };

    /**
     * A state describes the content of the multi-state overlay in each of its states.
     */
    public static class State {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> children;

        /**
         * The name becomes the state id; children start empty and are filled by the caller.
         */
        public State(final String name, MultiStateOverlay parent) {
            this.id = name;
            this.parent = parent;

            this.children = new ArrayList<>();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public SwipeBehavior swipeBehavior;
    public boolean hiddenUntilTriggered;
    public boolean circularViewEnabled;
    public int stateTransitionDuration; // in milliseconds

    /**
     * Linked map keeps states in insertion order, which the order of states follows.
     */
    public final Map<String, State> states;
    /**
     * Not set here, so it stays null until assigned; it is not forced to be a key of states.
     */
    public State defaultState;

    public MultiStateOverlay(final String id) {
        super(id);

        swipeBehavior = SwipeBehavior.NONE;
        hiddenUntilTriggered = false;
        circularViewEnabled = false;
        // Default transition in milliseconds.
        stateTransitionDuration = 500;

        states = new LinkedHashMap<>();
    }
}
