package com.bosch.kitchenexperience.droid.content.delegates;

import com.bosch.kitchenexperience.droid.content.IPlayableContent;

/**
 * Interface for controlling the play state of {@link com.bosch.kitchenexperience.droid.content.IPlayableContent IPlayableContent} objects.
 * <p>
 * <b>NOTE</b> A view object should not implement this interface.  It should create an instance of a {@link IPlayable Playable} or
 * extend {@link ContentPlayDelegate ContentPlayDelegate}.
 */
public interface IPlayable {

    // ------------------------------------------------------------
    // PLAYSTATES
    // ------------------------------------------------------------

    /** The playstates of playable content */
    enum PlayState {
        /** When the content is new or when it is reset */
        RESET,
        /** When the content is playing */
        PLAYING,
        /** When the content is paused during playback */
        PAUSED,
    }

    // ------------------------------------------------------------
    // INTERFACES
    // ------------------------------------------------------------
    /** Listener for playable events */
    interface OnPlayStateChangedListener {

        /**
         * Called after the state is set, so getPlayState already returns the new state inside the
         * callback.
         */
        void onPlayStateChange(IPlayableContent source, PlayState newPlaystate);

    }

    // ------------------------------------------------------------
    // CONTRACT METHODS
    // ------------------------------------------------------------
    /**
     * Requests putting the current content in the playing state.
     *
     * @return true if playing; false otherwise.  false typically indicates it is already playing.
     */
    boolean play();

    /**
     * Requests putting the current content in the paused state.
     *
     * @return true if the request has transitioned the content to the paused state; false otherwise.  false typically indicates it is not playing.
     */
    boolean pause();

    /**
     * Requests the release of resources of this object.
     */
    void release();

    /**
     * Requests reset of the playstate.
     *
     * @return true if reset; false otherwise
     */
    boolean reset();

    /**
     * Notify the playable to change its volume to the given value.
     *
     * @param volume A value between 0.0 and 1.0 inclusive to indicate the volume level.
     * @return true if the command was executed; false otherwise.  Think returning false in conditions
     *         like the volume is already set to the given value.
     */
    boolean changeVolume(float volume);

    /**
     * Getter to return the current volume value.
     *
     * @return the last volume which was changed via
     *         {@link #changeVolume(float volume) changeVolume}.
     */
    float getVolume();

    /**
     * Returns the playstate.
     *
     * @return Current {@link PlayState PlayState}
     */
    PlayState getPlayState();

    /**
     * Sets the listener to this object.
     *
     * @param listener      listener to set
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

}
