package com.bosch.kitchenexperience.droid.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Functions similar to a GestureDetector.ongesturelistener, except designed for use
 * as a delegate or chained processor of touch events
 */
public interface OnGestureListener
{
    /**
     * Integer x/y pair used for scroll deltas; extends Point so it keeps Point's fields and
     * parceling.
     */
    public static class Vector2D
        extends Point
    {
        public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {

            @Override
            public Vector2D createFromParcel(Parcel in)
            {
                // Coordinates start at zero and are then overwritten by the values read from the
                // parcel.
                Vector2D p = new Vector2D(0,0);
                p.readFromParcel(in);
                return p;
            }

            @Override
            public Vector2D[] newArray(int size)
            {
                return new Vector2D[size];
            }
        };

        public Vector2D(int x, int y)
        {
            super(x,y);
        }
        /**
         * Copy constructor; the new vector does not share state with v.
         */
        public Vector2D(Vector2D v) { super(v.x, v.y); }
    }

    /**
     * Result of canScroll: the delta asked for and how much of it a listener reports it can take.
     */
    public static class ScrollDescriptor
    {
        public Vector2D delta = new Vector2D(0,0);
        public Vector2D consumed = new Vector2D(0,0);
    }

    public boolean onUp(MotionEvent ev);

    /**
     * Asks whether this listener can take part of the delta; the default returns null.
     */
    public ScrollDescriptor canScroll(Vector2D delta);
    /**
     * Returns the part of the scroll this listener lets through; the default passes it unchanged.
     */
    public Vector2D allowScroll(Vector2D scroll);
    /**
     * Performs the scroll with the allowed amount, also given the original request and canScroll's
     * descriptor; the default returns null.
     */
    public Vector2D doScroll(Vector2D allowed, Vector2D originalRequested, ScrollDescriptor description);

    public void onShowPress(MotionEvent ev);

    public boolean onSingleTapUp(MotionEvent ev);

    public void onLongPress(MotionEvent ev);

    public boolean onFling(MotionEvent ev1, MotionEvent ev2,
            float xVelocity,float yVelocity);

    /**
     * Called when a gesture in progress is abandoned, so any state from onDown can be cleared.
     */
    public void onCancel();

    public boolean onDown(MotionEvent ev);

    /**
     * No-op base class; subclasses override only the callbacks they need, and every boolean
     * callback reports the event as not consumed.
     */
    public static class SimpleOnGestureListener implements
    GestureDetector.OnDoubleTapListener,
    OnGestureListener
    {

        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it.
         *
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it.
         *
         * @param e The down motion event
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e)
        {
            return false;
        }

        /**
         * The user has performed a down {@link MotionEvent} and this event is
         * requested to be cancelled
         */
        @Override
        public void onCancel()
        {

        }

        /**
         * The user has performed a down {@link MotionEvent} and not performed
         * a move or up yet. This event is commonly used to provide visual
         * feedback to the user to let them know that their action has been
         * recognized i.e. highlight an element.
         *
         * @param e The down motion event
         */
        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        /**
         * Notified of a long press occurring. This is triggered when a long
         * press occurs.
         *
         * @param e The motion event that occurred during the long press.
         */
        @Override
        public void onLongPress(MotionEvent e)
        {

        }

        /**
         * Notified of a fling event when it occurs with the initial on down
         * {@link MotionEvent} and the matching up {@link MotionEvent}. The
         * calculated velocity is supplied along the x and y axis in pixels per
         * second.
         *
         * @param e1 The first down motion event that started the fling.
         * @param e2 The move motion event that triggered the fling.
         * @param velocityX The velocity of this fling measured in pixels per
         *            second along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per
         *            second along the y axis.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY)
        {
            return false;
        }

        /**
         * Notified when a single-tap occurs.
         * <p>
         * Unlike {@link GestureDetector.OnGestureListener#onSingleTapUp(MotionEvent)}, this
         * will only be called after the detector is confident that the user's
         * first tap is not followed by a second tap leading to a double-tap
         * gesture.
         *
         * @param e The down motion event of the single-tap.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return false;
        }

        /**
         * Notified when a double-tap occurs.
         *
         * @param e The down motion event of the first tap of the double-tap.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return false;
        }

        /**
         * Notified when an event within a double-tap gesture occurs, including
         * the down, move, and up events.
         *
         * @param e The motion event that occurred during the double-tap gesture.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(
            Vector2D scrollDelta)
        {
            // Null here means no scroll capacity is reported; callers must handle null.
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D currentScroll)
        {
            // The same instance is returned, so changes the caller makes to it also change the
            // input.
            return currentScroll;
        }

        @Override
        public Vector2D doScroll(
            Vector2D scroll,
            Vector2D currentScroll,
            ScrollDescriptor desc)
        {
            // Null means no scroll was performed.
            return null;
        }
    }
}
