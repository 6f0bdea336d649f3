package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.articlemodel.BindableOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{
    /**
     * Defaults apply when the corresponding attributes are absent. stateTransitionDuration is 500.
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public String defaultState;
    public int stateTransitionDuration = 500;
    
    /** Overlays children. */
    public final List<Overlay> children = new ArrayList<Overlay>();
    
    /** Valid container defined states. */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    
    /** Controller scripts for overlays. */
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    
    /** Layout types available to container overlay. */
    enum LayoutPolicy
    {
        NONE ("none"),
        SNAP ("snap");
        
        private String _name;
        
        LayoutPolicy(String name) 
        {
            _name = name;
        }
        
        @Override
        public String toString()
        {
            return _name;
        }
        
        /**
         * Converts string to enumeration type.
         * 
         * @param name
         *            String value for enumeration.
         * @return Layout policy associated with input.
         * 
         * @throws IllegalArgumentException
         *             Input was not a valid layout policy.
         */
        public static LayoutPolicy fromString(CharSequence name) 
        {
            // Matching is exact and case-sensitive, unlike AssetType. A null or unknown name
            // always throws IllegalArgumentException.
            if (name != null)
            {
            for (LayoutPolicy lp : values()) 
                if (lp.toString().contentEquals(name))
                    return lp;
            }
                
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    public ContainerOverlay(String id) 
    {
        super(id);
    }
}
