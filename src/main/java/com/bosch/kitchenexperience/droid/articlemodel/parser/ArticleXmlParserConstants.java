package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.utils.Version;

/**
 * Various parser constants.
 *
 */
final class ArticleXmlParserConstants
{
    /** Default version of viewer which wrote XML files that do not specify a viewer version. */
    final static Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
