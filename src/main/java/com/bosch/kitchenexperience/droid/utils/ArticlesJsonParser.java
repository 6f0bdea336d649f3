/*
 * Reads a JSON array of article objects into ArticleDescriptor values with Jackson's streaming
 * parser, built from the injected JsonFactory. parse steps through the array and hands each object
 * to parseArticle. parseArticle reads the top-level id and rootPath and the nested metadata object
 * by field name, and calls _parseStringArray for keywords. An IOException inside one article is
 * logged, and that descriptor is returned with whatever fields had been set.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticlesJsonParser
{
	@Inject
	public ArticlesJsonParser()
	{
	}

	@Inject
	JsonFactory _jsonFactory;

	/**
	 * Returns null, not an empty list, when the first token is not '['; an input of "[]" yields an
	 * empty list.
	 */
	public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException
	{
		ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
		JsonParser jp = _jsonFactory.createParser(in);
		if(JsonToken.START_ARRAY != jp.nextToken())
		{
			articleDescriptors = null;
		}
		else
		{
			// Each pass starts on an article's START_OBJECT. parseArticle consumes tokens up to
			// its END_OBJECT, so the next nextToken reaches the following article or ']'.
			while(jp.nextToken() != JsonToken.END_ARRAY)
			{
				ArticleDescriptor articleDescriptor = parseArticle(jp);
				articleDescriptors.add(articleDescriptor);
			}
		}

		return articleDescriptors;
	}

	private ArticleDescriptor parseArticle(JsonParser jp)
	{
		ArticleDescriptor articleDescriptor = new ArticleDescriptor();

		try
		{
			while(JsonToken.END_OBJECT != jp.nextToken())
			{
				String fieldName = jp.getCurrentName();
				// Steps from the FIELD_NAME token onto its value, so getText below returns the
				// value rather than the name.
				jp.nextToken();

				if("id".equals(fieldName))
				{
					articleDescriptor.entityId = jp.getText();
				}
				else if("type".equals(fieldName))
				{
					// Ignored
				}
				else if("rootPath".equals(fieldName))
				{
					articleDescriptor.root = new File(jp.getText());
				}
				else if("metadata".equals(fieldName))
				{
					while(jp.nextToken() != JsonToken.END_OBJECT)
					{
						fieldName = jp.getCurrentName();
						jp.nextToken();
						String value = jp.getText();

						// A JSON null's text is "null", so this test skips JSON nulls and the
						// string "null" in any case, and leaves the field unset.
						if((value != null) && !"null".equalsIgnoreCase(value))
						{
							if("entityName".equals(fieldName))
							{
								articleDescriptor.name = value;
							}
							else if("title".equals(fieldName))
							{
								articleDescriptor.title = value;
							}
							else if("socialShareUrl".equals(fieldName))
							{
								articleDescriptor.socialShareUrl = value;
							}
							else if("modified".equals(fieldName))
							{
								// Uses Date's string constructor; text it cannot read throws
								// IllegalArgumentException, which the IOException handler below
								// does not catch.
								articleDescriptor.modified = new Date(value);
							}
							else if("accessState".equals(fieldName))
							{
								articleDescriptor.accessState = value;
							}
							else if("abstract".equals(fieldName))
							{
								articleDescriptor.longAbstract = value;
							}
							else if("hideFromBrowsePage".equals(fieldName))
							{
								// Only "true", in any case, gives true; values such as "1" or
								// "yes" give false.
								articleDescriptor.hideFromBrowsePage = Boolean.valueOf(value);
							}
							else if("availabilityDate".equals(fieldName))
							{
								articleDescriptor.availabilityDate = new Date(value);
							}
							else if("isAd".equals(fieldName))
							{
								articleDescriptor.isAd = Boolean.valueOf(value);
							}
							else if("adType".equals(fieldName))
							{
								articleDescriptor.adType = value;
							}
							else if("shortTitle".equals(fieldName))
							{
								articleDescriptor.shortTitle = value;
							}
							else if("adCategory".equals(fieldName))
							{
								articleDescriptor.adCategory = value;
							}
							else if("category".equals(fieldName))
							{
								articleDescriptor.category = value;
							}
							else if("version".equals(fieldName))
							{
								articleDescriptor.version = value;
							}
							else if("shortAbstract".equals(fieldName))
							{
								articleDescriptor.shortAbstract = value;
							}
							else if("authorUrl".equals(fieldName))
							{
								articleDescriptor.authorUrl = value;
							}
							else if("department".equals(fieldName))
							{
								articleDescriptor.department = value;
							}
							else if("advertiser".equals(fieldName))
							{
								articleDescriptor.advertiser = value;
							}
							else if("articleText".equals(fieldName))
							{
								articleDescriptor.articleText = value;
							}
							else if("importance".equals(fieldName))
							{
								articleDescriptor.importance = value;
							}
							else if("published".equals(fieldName))
							{
								articleDescriptor.published = new Date(value);
							}
							else if("author".equals(fieldName))
							{
								articleDescriptor.author = value;
							}
							else if("created".equals(fieldName))
							{
								articleDescriptor.created = new Date(value);
							}
							else if("keywords".equals(fieldName))
							{
								// For an array value the current token is START_ARRAY, whose text
								// "[" passes the null test, so reading starts right after the
								// bracket.
								articleDescriptor.keywords = _parseStringArray(jp);
							}
							else
							{
								DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName);
								// Moves past a nested object or array value so the loop resumes at
								// the next field; for a scalar value it does nothing.
								jp.skipChildren();
							}
						}
					}
				}
			}
		}
		catch(IOException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed");
		}

		return articleDescriptor;
	}

	/**
	 * Takes each token's text until ']', so numbers become strings and a JSON null becomes "null".
	 * The parser must already be on the START_ARRAY token.
	 */
	private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException
	{
		ArrayList<String> stringList = new ArrayList<String>();
		while(jp.nextToken() != JsonToken.END_ARRAY)
		{
			stringList.add(jp.getText());
		}

		return stringList;
	}
}
