/*
 * Checked exception for failures while reading article content; each constructor logs its message
 * or cause under the content-processing category at the moment the exception is built.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

public class ArticleReaderException
    extends Exception
{
    private static final long serialVersionUID = -857706129862830410L;

    public ArticleReaderException(String detailMessage) 
    {
        super(detailMessage);
        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, detailMessage);
    }
    
    public ArticleReaderException(Throwable throwable) 
    {
        super(throwable);
        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, throwable);
    }
}
