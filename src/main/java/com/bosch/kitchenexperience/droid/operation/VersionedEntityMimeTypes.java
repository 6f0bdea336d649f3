/*
 * Maps a model entity to the versioned media type string used for it, choosing by runtime class
 * through a chain of instanceof checks. Collections choose between the search and view types
 * depending on isSearch. Any unmatched entity, including null, is logged as an error and yields
 * null, so callers must handle a null result.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is the business logic operation which returns the correct vnd type for elements
 */
@Singleton
public class VersionedEntityMimeTypes
{
	public static String PUBLICATION      = "application/vnd.adobe.publication+json; version=1";
	public static String VIEW             = "application/vnd.adobe.view+json; version=2";
	public static String VIEW_ELEMENTS    = "application/vnd.adobe.viewelements+json; version=2";
	public static String LAYOUT           = "application/vnd.adobe.layout+json; version=1";
	public static String ARTICLE          = "application/vnd.adobe.article+json; version=2";
	public static String PRODUCT_IDS      = "application/vnd.adobe.productids+json; version=1";
	public static String BANNER           = "application/vnd.adobe.banner+json; version=1";
	public static String DYNAMIC_BANNER   = "application/vnd.adobe.dynamicbanner+json; version=1";
	public static String CARD_TEMPLATE    = "application/vnd.adobe.cardtemplate+json; version=1";
	public static String SEARCH           = "application/vnd.adobe.search+json; version=2";
	public static String SEARCH_ELEMENTS  = "application/vnd.adobe.searchelements+json; version=2";

	@Inject
	public VersionedEntityMimeTypes() {}

	public String getMimeType(final Entity entity)
	{
		String mimeType = null;
		// The first matching instanceof wins, so if one listed entity type extends another,
		// instances get the type of whichever branch comes first.
		if (entity instanceof Publication)
		{
			mimeType = PUBLICATION;
		}
		else if (entity instanceof Collection)
		{
			// Example: a Collection whose isSearch returns true gets SEARCH, the version 2 search
			// type; any other Collection gets VIEW.
			if (((Collection) entity).isSearch())
				mimeType = SEARCH;
			else
				mimeType = VIEW;
		}
		else if (entity instanceof Layout)
		{
			mimeType = LAYOUT;
		}
		else if (entity instanceof Article)
		{
			mimeType = ARTICLE;
		}
		else if (entity instanceof Banner)
		{
			mimeType = BANNER;
		}
		else if (entity instanceof DynamicBanner)
		{
			mimeType = DYNAMIC_BANNER;
		}
		else if (entity instanceof CardTemplate)
		{
			mimeType = CARD_TEMPLATE;
		}
		else
		{
			// A null entity fails every instanceof and lands here; the ternary avoids calling
			// getClass on it and logs null as the name.
			DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", entity == null ? null : entity.getClass().getSimpleName());
		}

		return mimeType;
	}

}
