package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * An event-to-action binding defines an action that is executed on the occurrence of a given event
 * in the context of a given overlay.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {

    /**
     * Describes the type of OnEvent
     */
    public enum Type {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;

        Type(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Case-insensitive match; null or unknown event names throw IllegalArgumentException.
         */
        public static Type fromString(final String value) {
            if(value != null) {
                for(Type t : Type.values()) {
                    if(value.equalsIgnoreCase(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    public String target;
    public Type type;
    /**
     * May be a single action or an OverlayActionGroup; null until assigned.
     */
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }

}
