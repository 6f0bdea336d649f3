/*
 * Static helpers that subclasses combine while walking XML with a pull parser. A subclass creates
 * a parser over a stream, then reads element text or skips unwanted subtrees. Timestamp text
 * becomes a Date through one shared date format, guarded by a lock.
 */
package com.bosch.kitchenexperience.droid.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser
{
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
	{
		@Override
		public Date parse(String string, ParsePosition position)
		{
			// Treat a trailing 'Z' as GMT
			if(string.endsWith("Z"))
			{
				// For example, text ending "10:00:00Z" becomes "10:00:00GMT", which the pattern's
				// Z letter accepts as a time zone.
				return super.parse(
						string.substring(0, string.length() - 1) + "GMT", position);
			}
			else
			{
				// Drop the colon from a "+hh:mm" timezone offset so the 'Z' pattern accepts it
				return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
			}
		}
	};

	/**
	 * Helper method for processing XML streams with an {@code XmlPullParser}.
	 *
	 * @param in An input stream representing XML
	 * @return A parser for {@code in}
	 */
	protected static XmlPullParser createParser(final InputStream in) throws XmlPullParserException
	{
		final XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding from the stream.
		parser.setInput(in, null);
		return parser;
	}

	protected static String readXmlText(final XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String text = null;
		// Consumes exactly one event when no text follows. For an empty element, next() returns
		// its END_TAG, so null comes back with the parser already on that end tag. After text,
		// nextTag moves on to the end tag.
		if(parser.next() == XmlPullParser.TEXT)
		{
			text = parser.getText();
			parser.nextTag();
		}
		return text;
	}

	protected static String readXmlTextNoFail(final XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String result = readXmlText(parser);
		if(result == null)
		{
			result = "";
		}
		return result;
	}

	protected static void skipTag(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		// The parser must be on a START_TAG. For <a><b/></a>, depth goes 1, 2, 1, 0 and the loop
		// stops on </a>.
		int depth = 1;
		while(depth != 0)
		{
			switch(parser.next())
			{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	public static Date parseDateString(final String dateString) throws ParseException
	{
		// Null or empty input yields no date
		if(dateString == null || dateString.isEmpty())
		{
			return null;
		}

		// SimpleDateFormat keeps mutable parse state, so every call shares one instance under this
		// lock.
		synchronized(_dateParser)
		{
			return _dateParser.parse(dateString);
		}
	}
}
