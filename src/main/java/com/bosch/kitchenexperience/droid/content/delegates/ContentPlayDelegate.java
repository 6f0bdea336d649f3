/*
 * Tracks the play state of one playable content object as a three-state machine (RESET, PLAYING,
 * PAUSED) plus a volume level, calling a single optional listener only when the state actually
 * changes. Each transition returns whether it changed anything, and the listener is handed the
 * content object rather than this delegate as the source.
 */
package com.bosch.kitchenexperience.droid.content.delegates;

import com.bosch.kitchenexperience.droid.content.IPlayableContent;

/**
 * Responsible for tracking the playstate of a {@link IPlayableContent IPlayableContent}.
 */
public class ContentPlayDelegate implements IPlayable {

    /** Top level content object */
    private final IPlayableContent _playable;
    /** Current playstate */
    private PlayState _state;
    /** Current volume */
    private float _volume;
    /** Listener for play state changes */
    private OnPlayStateChangedListener _listener;

    // ------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------

    /**
     * Constructor
     *
     * @param playable   content being play-tracked
     */
    public ContentPlayDelegate(IPlayableContent playable) {
        _state = PlayState.RESET;
        _volume = 1.0f;
        _playable = playable;
    }

    // ------------------------------------------------------------
    // INTERFACE IMPLEMENTATION
    // ------------------------------------------------------------

    @Override
    public boolean play() {
        // Both RESET and PAUSED lead to PLAYING; a second play while already playing returns false
        // and fires no callback.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean pause() {
        // Only PLAYING can pause; pausing from RESET or PAUSED returns false.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }

            return true;
        }

        return false;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {

        }
    }

    @Override
    public boolean reset() {
        // Reset works from PLAYING or PAUSED and notifies like the other transitions.
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }

            return true;
        }

        return false;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        // Holds one listener; a new call replaces it, and null silences notifications since each
        // dispatch checks for it.
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {

        // Bounds are inclusive: 0 and 1 pass, while -0.1 or 1.5 throw.
        if (volume < .0f || volume > 1.0f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        // An exact float comparison decides the result, and volume changes never reach the
        // listener.
        if (_volume != volume) {
            _volume = volume;

            return true;
        }

        return false;
    }

    @Override
    public float getVolume() {
        return _volume;
    }

}
