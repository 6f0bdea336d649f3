/*
 * Builds the XML credentials body sent for sign-in and reads the sign-in reply back into a
 * DirectEntitlementResponse. createCredentialsPayload escapes both values before formatting, so
 * markup characters in them cannot break the document. parseSignInResponse walks the reply with
 * the pull-parser helpers inherited from BaseXmlParser.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser 
	extends BaseXmlParser {

	@Inject
	DirectEntitlementParser() {
		super();
	}
	
	public String createCredentialsPayload(String username, String password) {
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		if (null == username) {
			username = ""; 
		}
		username = escaper.escape(username);
		if (null == password) {
			password = "";
		}
		password = escaper.escape(password);
		// A null Locale means no localization is applied; only %s placeholders are used, so the
		// result is the same on any device.
		return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", username, password);
	}
	
	public DirectEntitlementResponse parseSignInResponse(InputStream is)
		throws IOException {
		
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		if (null != is) {
			try {
				XmlPullParser parser = createParser(is);
				// Events that are not start tags, such as text, are passed over; the loop stops at
				// the first END_TAG that next() returns.
				while (XmlPullParser.END_TAG != parser.next()) {
					if (XmlPullParser.START_TAG != parser.getEventType()) {
						continue;
					}
					String tagName = parser.getName();
					if (tagName.equals("result")) {
						// Integer.parseInt throws NumberFormatException if the httpResponseCode
						// attribute is missing or not numeric, and this method does not catch it.
						response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
						response.errorCode = parser.getAttributeValue(null, "errorCode");
					} else if (tagName.equals("authToken")) {
						response.token = readXmlTextNoFail(parser);
					} else {
						skipTag(parser);
					}
				}
			} catch (XmlPullParserException e) {
				// Parse errors are rethrown as IOException, so callers handle a single checked
				// exception type.
				throw new IOException(e);
			}
		}
		return response;
	}
}
