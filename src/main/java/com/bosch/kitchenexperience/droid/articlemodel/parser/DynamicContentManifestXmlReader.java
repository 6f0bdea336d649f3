package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads DPS manifest XML file into the canonical internal model.
 */
@Singleton
public class DynamicContentManifestXmlReader 
{
	@Inject
    public DynamicContentManifestXmlReader()
    {
    }
    
    /**
     * Reads DPS XML manifest file, parses and populates DPS internal data model objects.
     * 
     * @param inManifestXml
     *            Input stream wrapping manifest.xml file. Closed by this method.
     * @throws ArticleReaderException
     */
    public DynamicContentManifestDescriptor readManifestXml(InputStream inManifestXml) throws ArticleReaderException
    {
        try
        {
            return DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
        }
        catch (ArticleReaderException e)
        {
            // An ArticleReaderException was already logged when it was built, so it is logged
            // again here and rethrown unchanged.
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!");
            throw e;
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest");
            // Any other exception, runtime ones included, is wrapped so callers only need to
            // handle ArticleReaderException.
            throw new ArticleReaderException(e);
        }
        finally
        {
            // The stream is closed on every path, and close errors are ignored.
            if (inManifestXml != null)
            {
                try
                {
                    inManifestXml.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
