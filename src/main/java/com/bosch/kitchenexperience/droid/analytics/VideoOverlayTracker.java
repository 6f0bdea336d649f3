package com.bosch.kitchenexperience.droid.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Analytics tracking class for video overlays.
 * This class extends its parent OverlayTracker class and adds
 * specific functionality to handle the tracking of VideoOverlay events.
 */

public class VideoOverlayTracker extends OverlayTracker
{
    /**
     * Shared with the analytics call: it holds "mediaSettings", "videoName" and the latest
     * "progress" in whole seconds.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<String, Object>();
    /**
     * Moves to PLAYING, PAUSED or STOPPED only through the trackVideo methods. UNINITIALIZED means
     * trackVideoStart has not run yet.
     */
    private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
    /**
     * Pairs trackStart with trackStop, so each overlay start is reported to the parent once until
     * a stop follows.
     */
    private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

    public enum VideoPlayState
    {
        UNINITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED
    }

    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement)
    {
        super(overlay, article, collectionElement);   
        
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Tracks the start of the overlay at the parent(OverlayTracker) level.
     */

    @Override public void trackStart(boolean isAutoOpened)
    {
        // A second trackStart before trackStop does nothing, because the flag is already true.
        if (_isOverlayStarted.compareAndSet(false, true))
        {
            super.trackStart(isAutoOpened);
        }
    }

    /**
     * Tracks the stop of the overlay at the parent(OverlayTracker) level.
     */
    @Override public void trackStop()
    {
        // A stop without a matching start does nothing, so the parent never sees an unpaired stop.
        if (_isOverlayStarted.compareAndSet(true, false))
        {
            super.trackStop();       
        }
    }

    /**
     * Tracks the start of the video overlay.
     * 
     * On the first call the mediaSettings object is initialized and added to the map.
     * A start is only tracked if the video isn't already playing.
     */
    
    public void trackVideoStart(int videoDuration, int progress)
    {
        synchronized (_videoPlayState)
        {
            if (_videoPlayState == VideoPlayState.UNINITIALIZED)
            {
                // Runs only while the state is UNINITIALIZED. After a stop, a later start reuses
                // the settings it already built.
                initializeMediaSettings(videoDuration);
            }
            // Only track a Video Start event if we're not already playing
            if (_videoPlayState != VideoPlayState.PLAYING)
            {
                // Math.ceil keeps a nonzero position from being reported as zero. For example, 200
                // ms becomes 1.
                _mediaMetrics.put("progress", Math.ceil(progress/1000.0));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }      
    }

    /**
     * Tracks the stop of the video overlay.
     */
    public void trackVideoStop(int progress)
    {
        // Stop, pause and resume need the settings that only trackVideoStart creates. Until then
        // they only log a warning.
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        }
        else
        {
            synchronized (_videoPlayState)
            {
                // A second stop is not reported. A stop is allowed from PLAYING, PAUSED or
                // UNINITIALIZED.
                if (_videoPlayState != VideoPlayState.STOPPED)
                {
                    _mediaMetrics.put("progress", Math.ceil(progress/1000.0));
                    _tracker.trackMedia("VideoStop", _mediaMetrics);
                    _videoPlayState = VideoPlayState.STOPPED;
                }            
            }
        }     
    }

    /**
     * Tracks the pausing of the video overlay. 
     */
    
    public void trackVideoPause(int progress)
    {           
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        }
        else
        {
            synchronized (_videoPlayState)
            {
                // A pause after a stop is ignored. A stopped video can only be reported again
                // through a start or a resume.
                if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED)
                {
                    _mediaMetrics.put("progress", Math.ceil(progress/1000.0));
                    _tracker.trackMedia("VideoPause", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PAUSED;
                }
            }
        }      
    }

    /**
     * Tracks the resuming of the video overlay. 
     */
    public void trackVideoResume(int progress)
    {        
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        }
        else
        {
            synchronized (_videoPlayState)
            {
                // A resume is sent from PAUSED and also from STOPPED. It is skipped only while the
                // video is already playing.
                if (_videoPlayState != VideoPlayState.PLAYING)
                {
                    _mediaMetrics.put("progress", Math.ceil(progress/1000.0));
                    _tracker.trackMedia("VideoResume", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PLAYING;
                } 
            }
        }      
    }

    /**
     * Initializes the mediaSettings object and adds it to the MediaMetrics map
     */
    private void initializeMediaSettings(int videoDuration)
    {
        // The settings are built at most once per tracker. A repeat call keeps the first duration
        // and only logs.
        if (!_mediaMetrics.containsKey("mediaSettings"))
        {
            // The overlay id is used as the media name. It is null when the overlay had no id,
            // because setData drops null values.
            String overlayName = (String) _overlayMetrics.getData("id");
            // The duration is rounded down to whole seconds. For example, 90500 ms becomes 90.
            MediaSettings mediaSettings = Media.settingsWith(overlayName, Math.floor(videoDuration/1000.0), "Android Native Player", "Android Native Player Id");
            // Milestones are given as percentages of the duration and split the media report into
            // segments at those points.
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;           
            
            if (overlayName != null)
            {
                _mediaMetrics.put("videoName", overlayName);
            }
            _mediaMetrics.put("mediaSettings", mediaSettings);
        }
        else
        {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }  
    }
}
