package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * An overlay event to bind an action to. The occurrence of an event is triggered
 * by a given event handler. An overlay event may have a direction and other properties.
 */
public class OverlayEvent {

    /**
     * Describes the type of event
     */
    public enum Type {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe"),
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
         * Case-sensitive: "verticalswipe" does not match "verticalSwipe" and throws.
         */
        public static Type fromString(final String value) {
            if(value != null) {
                for(Type t : Type.values()) {
                    if(value.equals(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    /**
     * Describes the type of overlay event handler
     */
    public enum Handler {
        SCROLL("scroll"),
        CHANGE_STATE("changeState"),
        ;

        private String _name;

        Handler(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Case-sensitive lookup of the handler name; null or unknown input throws.
         */
        public static Handler fromString(final String value) {
            if(value != null) {
                for(Handler h : Handler.values()) {
                    if(value.equals(h.toString()))
                        return h;
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }

    public Type type;
    public Handler handler;
    /**
     * Default is the forward direction.
     */
    public boolean reverseDirection;

    public OverlayEvent() {
        reverseDirection = false;
    }
}
