/*
 * Decides whether extensibility is enabled for a content element. An explicit EnableExtensibility
 * preference wins; otherwise a DynamicContent element's trust flag decides, and any other element
 * gets false.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils {

    @Inject PreferencesService _preferencesService;

    /**
     * Callers must call injectMembers() on this before calling isExtensibilityEnabled.
     */
    @Inject
    public ExtensibilityUtils() {
    }

    public boolean isExtensibilityEnabled(ContentElement contentElement) {
        // A null result is treated as the preference being unset, which triggers the fallback
        // below.
        Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");
        if (null == isEnabled) {
            // Only DynamicContent has a trust flag; every other element type defaults to disabled.
            if (contentElement instanceof DynamicContent) {
                isEnabled = ((DynamicContent) contentElement).isTrusted();
            } else {
                isEnabled = false;
            }
        }
        // contentElement must be non-null, since its entity id is logged here whichever branch was
        // taken.
        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), isEnabled);
        return isEnabled;
    }
}
