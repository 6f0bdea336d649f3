/*
 * Holds playback state for a video overlay, namely the seek position, playing flag and finished
 * position. Seek and playing changes can be announced through signals, and the model also owns an
 * analytics tracker. Seek time and the playing flag are read and written under the inherited
 * read-write lock. Setters take a sender, which is passed to listeners, and a DispatchChange flag
 * that decides whether to notify them.
 */
package com.bosch.kitchenexperience.droid.collectionview.model;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.OverlayTracker;
import com.bosch.kitchenexperience.droid.analytics.VideoOverlayTracker;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.content.overlays.CustomVideoView;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

public class VideoOverlayViewModel extends
    AbstractContentViewModel<VideoOverlay>
{
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    private int _finishedPlayingSeekTime = -1;

    /**
     * These initializers use _signalFactory, which is only safe because the base constructor has
     * already injected it.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(
        VideoOverlay overlay,
        DynamicContent dynamicContent,
        CollectionElement collectionElement)
    {
        super(overlay, dynamicContent);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // dynamicContent must be an Article, or this cast throws ClassCastException; a null value
        // passes the cast.
        _tracker = new VideoOverlayTracker(overlay, (Article)dynamicContent, collectionElement);
    }

//region seekTime

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() { return _seekTimeChangedSignal; }

    /**
     * The write lock is released before dispatch, so listeners run without the lock and can call
     * getSeekTime without blocking.
     */
    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try
        {
            _seekTime = seekTime;
        }
        finally { _writeLock.unlock(); }

        // With DispatchChange.NO the value still changes, but no listener hears of it.
        if (dispatchChange == DispatchChange.YES)
            _seekTimeChangedSignal.dispatch(sender);
    }

    public int getSeekTime()
    {
        _readLock.lock();
        try
        {
            return _seekTime;
        }
        finally { _readLock.unlock(); }
    }

//endregion seekTime

//region isPlaying

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() { return _isPlayingChangedSignal; }

    public void setPlaying(boolean playing, Object sender, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try
        {
            _isPlaying = playing;
        }
        finally { _writeLock.unlock(); }

        if (dispatchChange == DispatchChange.YES)
            _isPlayingChangedSignal.dispatch(sender);
    }

    public boolean isPlaying()
    {
        _readLock.lock();
        try
        {
            return _isPlaying;
        }
        finally { _readLock.unlock(); }
    }

    /**
     * This value starts at -1 and is not protected by the lock, unlike seek time and the playing
     * flag.
     */
    public void setFinishedSeekTime(int finishedPlayingSeekTime) {
        _finishedPlayingSeekTime = finishedPlayingSeekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

//endregion isPlaying

    public void reset()
    {
        // Reset clears playing and seek time without firing either signal and leaves the finished
        // seek time unchanged.
        _writeLock.lock();
        try
        {
            _isPlaying = false;
            _seekTime = 0;
        }
        finally { _writeLock.unlock(); }
    }

    public OverlayTracker getTracker()
    {
        return _tracker;
    }
}
