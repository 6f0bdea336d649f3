/*
 * Lazily creates one shared holder for an XmlPullParserFactory and hands out pull parsers. It
 * prefers Android's own parser and falls back to the factory's. Failures while creating either are
 * rethrown as unchecked exceptions.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;
    private XmlPullParserFactory _factory = null;
    
    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        }catch(XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PullParserFactory getInstance() {
        if(_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }
    
    public XmlPullParser buildParser(){
        XmlPullParser parser = null;
        try {
            try {
                parser = Xml.newPullParser();
            } catch (AssertionError e) {
            }
            // fall back to the xmlpull factory if the platform parser is unavailable
            if (parser == null) {
                parser = _factory.newPullParser();
            }
            return parser;
        } catch(XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }
}
