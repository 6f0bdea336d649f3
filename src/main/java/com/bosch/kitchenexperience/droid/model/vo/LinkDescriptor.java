/*
 * One link entry holding href, name, an optional down-samples descriptor and a map of extra data,
 * all null until set; EntityDescriptor holds these in a string-keyed map.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import java.util.Map;

public class LinkDescriptor {
    public String href;
    public String name;
    public DownSamplesLinkDescriptor downSamplesDescriptor;
    public Map<String, Object> otherData;

    public LinkDescriptor() {
        href = null;
        name = null;
        downSamplesDescriptor = null;
        otherData = null;
    }
}
