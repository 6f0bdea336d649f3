package com.bosch.kitchenexperience.droid.articlemodel;

import java.util.List;

/**
 * An greoup of overlay actions describes a group of other actions that can be executed in the context of an overlay.
 * Group may be sequential or parallel.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    public enum Type {
        SEQUENCE("sequence"),
        PARALLEL("parallel"),
        ;

        private String _name;

        Type(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Exact, case-sensitive match, unlike the event binding types; null or unknown input
         * throws.
         */
        public static Type fromString(final String value) {
            if(value != null) {
                for(Type t : Type.values()) {
                    if(value.equals(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }

    public Type type;
    /**
     * Left null by the constructor; callers must assign the list.
     */
    public List<BaseOverlayAction> actions;

    public OverlayActionGroup(Type type) {
        this.type = type;
    }
}
