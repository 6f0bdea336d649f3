/*
 * Plain data holder for a named theme: per-view settings maps, visibility strings and a map from
 * style key to style descriptor.
 */
package com.bosch.kitchenexperience.droid.chrome;

import java.util.Map;

public class ChromeThemeDescriptor {
    public String name;

    public Map<String, Map<String, String>> views;

    public String menuVisibility;
    public String signInVisibility;
    public Map<String, String> hudVisiblity;
    public Object pinchZoom;

    public Map<String, ChromeStyleDescriptor> styles;
}
