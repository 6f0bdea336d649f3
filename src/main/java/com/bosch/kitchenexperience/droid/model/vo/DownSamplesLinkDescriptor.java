/*
 * Holds a map from Integer keys to link strings for down-sampled variants; the map is null until
 * assigned.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {

    public Map<Integer, String> downSamples = null;

}
