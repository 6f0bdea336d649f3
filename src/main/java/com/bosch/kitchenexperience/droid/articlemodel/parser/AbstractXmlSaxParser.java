package com.bosch.kitchenexperience.droid.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract class AbstractXmlSaxParser
{
    /**
     * Always use this function to ensure streams are properly closed.
     * 
     * @param in
     */
    static void close(InputStream in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    /**
     * Bare bones implementation of a character buffer allowing derivatives of {@link BaseHandler} to collate
     * character data found between element start/end callbacks, for later interpretation as required. Note
     * that this assumes characters reported lie between starts/end tokens for (well-formed) XML input.
     */
    protected final static class CharBuffer implements CharSequence 
    {
        /** Character data. */
        private char[] _data;
        
        /** Size of data in char array. */
        private int _size = 0; 
        
        /** Empty the input buffer ready for re-use. */
        void clear() 
        {
            _size = 0;
        }
        
        /** Append the next subsequence of characters */
        void append(char[] chars, int start, int length) 
        {
            if (length > 0) 
            {
                final int needed = _size + length;
                
                if (_data == null || _data.length < needed) 
                {
                    final char[] oldData = _data;
                    // Growing to twice the needed size means a run of small appends copies the
                    // array only now and then. For example, 10 chars held plus 5 more gives a new
                    // array of 30.
                    _data = new char[needed * 2];
                    
                    if (oldData != null && _size > 0) 
                        System.arraycopy(oldData, 0, _data, 0, _size);
                }

                // Both copies assume start and length lie within chars, as the SAX characters()
                // contract gives.
                System.arraycopy(chars, start, _data, _size, length);
                _size += length;
            }
        }       

        /** {@inheritDoc} */
        @Override
        public String toString() 
        {
            int size = _size;
            // An empty buffer returns "" without touching _data, which may still be null if
            // nothing was ever appended.
            return size == 0 
                       ? ""
                       : new String(_data, 0, _size);
        }
        
        @Override
        public int length() 
        {
            return _size;
        }

        @Override
        public char charAt(int index) 
        {
            if (index < 0 || index >= _size)
                throw new IndexOutOfBoundsException();
            
            return _data[index];
        }

        @Override
        public CharSequence subSequence(int start, int end) 
        {
            if (start < 0 || end < 0 || start > end || start > _size || end > _size) 
                throw new IndexOutOfBoundsException();
            
            // _data can be null here only when _size is 0, so start and end are both 0 and the
            // result is empty.
            return _data != null 
                       ? new String(_data, start, end - start)
                       : "";   
        }
    } ;
    
    /**
     * Base implementation of an XML SAX Handler. Contains useful parsing/conversion functions for use in derivatives.
     */
    protected abstract static class BaseHandler extends DefaultHandler 
    {
        /** Current non-zero when inside an unsupported tag. */
        protected int _skippedTagDepth = 0;
        
        /** Character data. */
        protected CharBuffer _charData;
        
        /** {@inheritDoc} */
        @Override
        public void startDocument() 
        {
            // Initialize here as SAX Parser is potentially reused
            _charData = new CharBuffer();
        }
        
        /** {@inheritDoc} */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
        {
            // While inside a skipped tag, only nesting depth is tracked. The buffer is left alone,
            // and onBeginElement is never called for any descendant.
            if (_skippedTagDepth > 0) 
            {
                ++_skippedTagDepth;
            } 
            else 
            {
                // Clearing on each start tag means charData in onEndElement holds only the text
                // since the latest unskipped start tag, not the text of outer elements.
                _charData.clear();
                onBeginElement(localName, attributes);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void characters(char[] chars, int start, int length) 
        {
            if (length > 0) 
            {
                // The whole chunk is dropped when it is pure tab, newline, CR or space. If any
                // other character appears, the whole chunk is kept, leading and trailing
                // whitespace included.
                boolean appendChars = (_skippedTagDepth == 0);
                
                if (appendChars) 
                {
                    // We must ignore white space characters between element tags, as they are 
                    // not data relevant to the current scope - therefore, first test all characters 
                    // to see if they are really meaningful.
                    final int end = start + length;
                    int i = start;
                    
                    // A do-while is safe because length > 0 guarantees at least one character to
                    // test.
                    do
                    {
                        switch(chars[i]) 
                        {
                            case 0x09:   // tab
                            case 0x0A:   // new line
                            case 0x0D:   // carriage ret
                            case 0x20:   // space
                                ++i;
                                break;
                    
                            default:
                                // Meaningful character found
                                appendChars = false;
                        }
                    } while(appendChars && i < end);
                    
                    if (!appendChars)             
                        _charData.append(chars, start, length);
                }
            }
        }
        
        /** {@inheritDoc} */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException 
        {
            // The end of a nested skipped tag only decrements the depth. The end of the tag that
            // started skipping brings the depth back to 0 without calling onEndElement.
            if (_skippedTagDepth > 0) 
            {
                --_skippedTagDepth;
            } 
            else 
            {
                onEndElement(localName, _charData.toString());
            }
        }
        
        /** {@inheritDoc} */
        @Override
        public void endDocument() 
        {
            // This must stay the last callback. Any element callback after endDocument would hit a
            // null buffer until the next startDocument.
            _charData.clear();
            _charData = null;
        }

        /**
         * Callback fired when a start element is encountered.
         * 
         * @param localName
         *            Local tag name.
         * @param attributes
         *            Tag attributes.
         * @throws SAXException
         */
        protected abstract void onBeginElement(String localName, Attributes attributes) throws SAXException;
        
        /**
         * Callback fired when an end element is encountered.
         * 
         * @param localName
         *            Local tag name.
         * @param charData
         *            Character data encountered since the start tag. <b><i>Never null</i></b>
         * @throws SAXException
         */
        protected abstract void onEndElement(String localName, CharSequence charData) throws SAXException; 
        
        /**
         * Parses a structured version (major.minor.micro) into a POJO.
         * 
         * @param skuString The manifest string to parse.
         * @param currentVersion Version returned when skuString is null.
         * @return New version object.
         */
        protected static Version safeParseVersion(String skuString, Version currentVersion)
        {
            // Only a null string falls back to currentVersion. A malformed string goes to
            // Version.fromString as is.
            return skuString != null
                       ? Version.fromString(skuString)
                       : currentVersion;
        }
        
        /**
         * Converts character sequences 'true' or 'false' to their respective boolean forms. <br>
         * If sequence is null then defaults to false!
         * 
         * @param value
         * @return
         */
        protected static boolean convertToBoolean(CharSequence value) 
        {
            return convertToBoolean(value, false);        
        }
        
        /**
         * Converts character sequences 'true' or 'false' to their respective boolean forms.
         * 
         * @param value To convert.<br>
         *              Can be null.
         * @param defaultValue Default value to use if value is null.
         * @return
         */
        protected static boolean convertToBoolean(CharSequence value, boolean defaultValue)
        {
            // Only exact, case-sensitive "true" gives true. "True", "1" and " true" all give
            // false.
            return value != null 
                       ?  "true".contentEquals(value)
                       :  defaultValue;
        }
        
        /**
         * Converts character sequences to integers. Hex values not supported. A null value defaults to zero.
         * 
         * @param value
         *            Integer representation of value.
         * @return
         */
        protected static int convertToInt(CharSequence value) 
        {
            return convertToInt(value, 0);
        }
            
    /**
     * Converts character sequences to integers, with an optional leading minus sign. Conversion stops at the
     * first non-digit character. Hex values not supported.
     * 
     * @param value
     *            Integer representation of value.
     * @param defaultVal
     *            Default value returned if value is null.
     * @return
     */
        protected static int convertToInt(CharSequence value, int defaultVal) 
        {
        	// Examples: "-12px" gives -12, "abc" gives 0, and "-" gives 0. An empty sequence
        	// throws rather than returning defaultVal. Large values wrap silently on int overflow.
        	int ret;
            if (value == null)
            	ret = defaultVal;
            else
            {
                final int length = value.length();
            	if (length <= 0)
            		throw new NumberFormatException("Bad integer");
            	
                int ret2 = 0;
                int i = 0;
                final boolean isNegative = value.charAt(i) == '-';
                
                if (isNegative)
                	++i;
                
                for (; i < length; ++i) 
                {                
                    final char ch = value.charAt(i);
                    
                    if (ch  >= '0' && ch <= '9') 
                        ret2 = (ret2 * 10) + (ch - '0');
                    else
                       break;
                }
                
                if (isNegative)
                	ret2 = -ret2;
                	
                ret = ret2;
            }
            
            return ret;
        }
        
        /**
         * Creates a fully-qualified URL from supplied root URL and relative href.
         * 
         * @param rootUri
         *            Fully-qualified root URL.
         * @param href
         *            URL relative to rootUrl.
         * 
         * @return fully-qualified URL. Will be invalid if root uri is invalid.
         */
        protected static Uri resolveAssetUri(Uri rootUri, String href)
        {
            return UriUtils.resolveUri(rootUri, href);
        }

        /**
         * Parses rectangle attributes x,y,width,height. Missing attributes default to zero.
         * 
         * @param attributes
         * @return New Rect object encapsulating rectangle, will not be null.
         */
        protected static Rect parseRectangleAttributes(Attributes attributes) 
        {
            // Each missing attribute becomes 0, so with no attributes at all the result is the
            // empty Rect (0,0,0,0). Right and bottom are x+width and y+height.
            final int x = convertToInt(attributes.getValue("x"));
            final int y = convertToInt(attributes.getValue("y"));
            final int width = convertToInt(attributes.getValue("width"));
            final int height = convertToInt(attributes.getValue("height"));
    
            return new Rect(x, y, x + width, y + height);
        }
        
        // Minimum length before a leading "0x" prefix is looked for
        private final static int FIRST_HEX_CHAR_POS = 2;
        
        /**
         * Converts a Hex string (of form 0x... or ...) to a color int, abandoning conversion as soon as
         * a non hex character is found.
         * 
         * @param colorString The supposed hex color to parse.
         * @param defaultColor Color whose alpha is kept; returned unchanged if colorString is null.
         * @return The parsed color with the alpha of defaultColor.
         */
        static int convertColor(CharSequence colorString, int defaultColor) 
        {
            int ret;
            if (colorString == null)
                ret = defaultColor;
            else
            {
                // A prefix is looked for only when the string is longer than 2, so "0x" alone is
                // parsed as "0" followed by a stop at 'x', giving RGB 0.
                final int length = colorString.length();
                int startPos = 0;
                
                // Handle '0x' sub string
                if (length > FIRST_HEX_CHAR_POS && colorString.charAt(0) == '0')
                {
                    final char chSecond = colorString.charAt(1);
                    
                    if (chSecond == 'x' || chSecond == 'X')
                        startPos = FIRST_HEX_CHAR_POS;
                }
                
                // Use defined alpha color only
                final int newCol = Color.alpha(defaultColor);
                int retHex = 0;
                
                for (int pos = startPos; pos < length; ++pos) 
                {                
                    final char ch = colorString.charAt(pos);
                    
                    if (ch  >= '0' && ch <= '9') 
                    {
                        retHex = (retHex * 16) + (ch - '0');
                    } 
                    else if (ch  >= 'a' && ch <= 'f') 
                    {
                        retHex = (retHex * 16) + (ch - 'a') + 10;
                    }
                    else if (ch  >= 'A' && ch <= 'F') 
                    {
                        retHex = (retHex * 16) + (ch - 'A') + 10;
                    }
                    else 
                    {
                        break;
                    }
                }
                
                ret = Color.argb(newCol, Color.red(retHex), Color.green(retHex), Color.blue(retHex));
            }
            
            return ret;
        }
        
        /**
         * Applies a new alpha color to an existing color. Non-convertable value leaves the color unchanged.
         * 
         * @param alphaString Alpha as string, a float between 0.0 and 1.0.
         * @param originalColor The color for which alpha is being applied.
         * @return New color.
         */
        static int applyAlphaToColor(CharSequence alphaString, int originalColor) 
        {
            int ret;
            if (alphaString == null)
                ret = originalColor;
            else
                try 
                {                
                    final float alphaVal = Float.parseFloat(alphaString.toString());
                    // Alpha is scaled to 0..255 by truncation and clamped. For example, 0.5 gives
                    // 127 and 1.7 gives 255.
                    final int newAlphaVal = Math.min(Math.max((int)(alphaVal * 255), 0), 255);
                    ret = Color.argb(newAlphaVal, Color.red(originalColor), Color.green(originalColor), Color.blue(originalColor));
                } 
                catch (NumberFormatException ex) 
                {
                    // Do not apply an invalid alpha value
                    ret = originalColor;
                }
            
            return ret;
        }
        
        protected static float convertToFloat(CharSequence value, float defaultValue)
        {
            // Unlike convertToInt, a malformed value throws NumberFormatException here, and only
            // null gives the default.
            return value != null ? Float.parseFloat(value.toString()) : defaultValue;
        }
        
        protected static float convertToFloat(CharSequence value)
        {
            return convertToFloat(value, 0.0f);
        }
        
        
        /**
         * Utility to skip supplied tag.
         * 
         * @param localName
         */
        protected void skipTag(String localName) 
        {
            // Unsupported tag - just skip
            ++_skippedTagDepth;
        }
    }
    
}
