// Stand-in for the PDF renderer com.adobe.mupdf.MuPDFCore (a MuPDF binding, not served by any
// registry), written from pdf/MuPdfDocument. A renderer is not rebuilt: the file is opened and its
// objects read (also those in Flate-compressed object streams), the pages are found by walking
// the page tree from the catalog (or, failing that, by counting /Type /Page objects), drawPage
// fills the bitmap patch with a plain white page, and getPageLinks returns the page's /Link
// annotations that it can read (/URI, /GoTo or /Dest to a page, also by name, /GoToR), else none.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPDFCore
{
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final Pattern OBJECT_START = Pattern.compile("(?<![0-9])(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final float[] LETTER = {0, 0, 612, 792};

    private final Map<Integer, String> _objects = new HashMap<>();
    private final List<Map<String, String>> _pages = new ArrayList<>();
    private final List<float[]> _mediaBoxes = new ArrayList<>();
    private final Map<Integer, Integer> _pageIndexByObject = new HashMap<>();
    private Map<String, String> _catalog;
    private int _pageCount;

    public MuPDFCore(Context context, String filename) throws Exception
    {
        String text = new String(readFile(filename), LATIN_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024)
        {
            throw new Exception("Not a PDF file: " + filename);
        }

        readObjects(text);
        readObjectStreams();
        for (String body : new ArrayList<>(_objects.values()))
        {
            Map<String, String> dictionary = dictionary(body);
            if (dictionary != null && "/Catalog".equals(dictionary.get("Type")) && dictionary.containsKey("Pages"))
            {
                _catalog = dictionary;
                walkPageTree(dictionary.get("Pages"), LETTER, new HashSet<Integer>());
                break;
            }
        }

        _pageCount = _pages.size();
        // When the page tree gives no pages, the count comes from /Type /Page matches in the raw
        // file text, so countPages can be above zero while getPageLinks returns no links for every
        // page; MuPDF finds links on any page it counts.
        if (_pageCount == 0)
        {
            Matcher pageType = PAGE_TYPE.matcher(text);
            while (pageType.find())
            {
                _pageCount++;
            }
        }
    }

    public int countPages()
    {
        return _pageCount;
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * bitmap: a plain white page.
     */
    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean isOverlay)
    {
        // Every argument but the bitmap is ignored, and the whole bitmap turns white; MuPDF
        // renders the page's text and images for the given patch and scale.
        bitmap.eraseColor(Color.WHITE);
    }

    public LinkInfo[] getPageLinks(int page)
    {
        List<LinkInfo> links = new ArrayList<>();
        if (page >= 0 && page < _pages.size() && _pages.get(page).containsKey("Annots"))
        {
            float[] box = _mediaBoxes.get(page);
            for (String item : arrayItems(resolve(_pages.get(page).get("Annots"))))
            {
                Map<String, String> annotation = dictionary(resolve(item));
                if (annotation == null || !"/Link".equals(annotation.get("Subtype")))
                {
                    continue;
                }
                float[] rect = numbers(resolve(annotation.get("Rect")));
                if (rect == null || rect.length < 4)
                {
                    continue;
                }
                // Rects are flipped against the MediaBox only (the inherited one, else 612 x 792),
                // and /CropBox and /Rotate are not applied, unlike MuPDF, which measures page
                // space from the crop box and turns it by the page rotation. Example: MediaBox [0
                // 0 612 792] and Rect [72 700 144 720] give left 72, top 72, right 144, bottom 92.
                float left = Math.min(rect[0], rect[2]) - box[0];
                float right = Math.max(rect[0], rect[2]) - box[0];
                float top = box[3] - Math.max(rect[1], rect[3]);
                float bottom = box[3] - Math.min(rect[1], rect[3]);

                LinkInfo link = null;
                Map<String, String> action = dictionary(resolve(annotation.get("A")));
                if (action == null)
                {
                    int target = localPage(annotation.get("Dest"));
                    link = target >= 0 ? new LinkInfoInternal(left, top, right, bottom, target) : null;
                }
                else if ("/URI".equals(action.get("S")))
                {
                    String uri = string(resolve(action.get("URI")));
                    link = uri != null ? new LinkInfoExternal(left, top, right, bottom, uri) : null;
                }
                else if ("/GoTo".equals(action.get("S")))
                {
                    int target = localPage(action.get("D"));
                    link = target >= 0 ? new LinkInfoInternal(left, top, right, bottom, target) : null;
                }
                else if ("/GoToR".equals(action.get("S")))
                {
                    String file = resolve(action.get("F"));
                    Map<String, String> fileSpec = dictionary(file);
                    String fileName = string(fileSpec != null ? resolve(fileSpec.get("F")) : file);
                    List<String> destination = arrayItems(resolve(action.get("D")));
                    int target = destination.isEmpty() ? 0 : parseInt(destination.get(0));
                    link = new LinkInfoRemote(left, top, right, bottom, fileName, target, "true".equals(action.get("NewWindow")));
                }
                if (link != null)
                {
                    links.add(link);
                }
            }
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    public void onDestroy()
    {
        _objects.clear();
        _pages.clear();
        _mediaBoxes.clear();
        _pageIndexByObject.clear();
    }

    // Reading the file ******************************************************************

    private static byte[] readFile(String filename) throws IOException
    {
        InputStream in = new FileInputStream(filename);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads each "n g obj ... endobj"; a later definition of a number replaces an earlier one.
     */
    private void readObjects(String text)
    {
        Matcher start = OBJECT_START.matcher(text);
        int position = 0;
        while (start.find(position))
        {
            int end = text.indexOf("endobj", start.end());
            if (end < 0)
            {
                break;
            }
            _objects.put(Integer.valueOf(start.group(1)), text.substring(start.end(), end).trim());
            position = end + "endobj".length();
        }
    }

    /**
     * Adds the objects stored in Flate-compressed object streams (/Type /ObjStm).
     */
    private void readObjectStreams()
    {
        for (String body : new ArrayList<>(_objects.values()))
        {
            Map<String, String> dictionary = dictionary(body);
            // Encrypted files are not decrypted, only object streams whose filter includes
            // /FlateDecode are expanded, and /DecodeParms is not applied; MuPDF decrypts and
            // decodes every standard filter.
            if (dictionary == null || !"/ObjStm".equals(dictionary.get("Type")) || !String.valueOf(dictionary.get("Filter")).contains("/FlateDecode"))
            {
                continue;
            }
            int streamStart = body.indexOf("stream", skipObject(body, skipWhitespace(body, 0)));
            int streamEnd = body.lastIndexOf("endstream");
            if (streamStart < 0 || streamEnd < streamStart)
            {
                continue;
            }
            streamStart += "stream".length();
            if (body.startsWith("\r\n", streamStart))
            {
                streamStart += 2;
            }
            else if (body.startsWith("\n", streamStart) || body.startsWith("\r", streamStart))
            {
                streamStart += 1;
            }
            String content = inflate(body.substring(streamStart, streamEnd).getBytes(LATIN_1));
            int count = parseInt(dictionary.get("N"));
            int first = parseInt(dictionary.get("First"));
            if (content == null || first <= 0 || first > content.length())
            {
                continue;
            }
            String[] header = content.substring(0, first).trim().split("\\s+");
            for (int i = 0; i + 1 < header.length && i / 2 < count; i += 2)
            {
                int offset = first + parseInt(header[i + 1]);
                int end = i + 3 < header.length ? first + parseInt(header[i + 3]) : content.length();
                Integer number = Integer.valueOf(parseInt(header[i]));
                if (!_objects.containsKey(number) && offset <= end && end <= content.length())
                {
                    _objects.put(number, content.substring(offset, end).trim());
                }
            }
        }
    }

    private static String inflate(byte[] data)
    {
        Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished())
            {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    break;
                }
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), LATIN_1);
        }
        catch (DataFormatException e)
        {
            return null;
        }
        finally
        {
            inflater.end();
        }
    }

    private void walkPageTree(String node, float[] inheritedMediaBox, Set<Integer> visited)
    {
        Integer number = referenceNumber(node);
        if (number != null && !visited.add(number))
        {
            return;
        }
        Map<String, String> dictionary = dictionary(resolve(node));
        if (dictionary == null)
        {
            return;
        }
        float[] mediaBox = numbers(resolve(dictionary.get("MediaBox")));
        if (mediaBox == null || mediaBox.length < 4)
        {
            mediaBox = inheritedMediaBox;
        }

        if ("/Pages".equals(dictionary.get("Type")) || dictionary.containsKey("Kids"))
        {
            for (String kid : arrayItems(resolve(dictionary.get("Kids"))))
            {
                walkPageTree(kid, mediaBox, visited);
            }
        }
        else
        {
            if (number != null)
            {
                _pageIndexByObject.put(number, _pages.size());
            }
            _pages.add(dictionary);
            _mediaBoxes.add(mediaBox);
        }
    }

    /**
     * The 0-based page a destination points at, or -1: an explicit one ([pageRef /XYZ ...]) or one
     * named in the catalog's /Dests or /Names /Dests.
     */
    private int localPage(String destination)
    {
        String explicit = resolve(destination);
        if (explicit != null && (explicit.startsWith("/") || explicit.startsWith("(") || (explicit.startsWith("<") && !explicit.startsWith("<<"))))
        {
            explicit = resolve(namedDestination(explicit));
        }
        Map<String, String> destinationDictionary = dictionary(explicit);
        if (destinationDictionary != null)
        {
            explicit = resolve(destinationDictionary.get("D"));
        }
        List<String> items = arrayItems(explicit);
        Integer number = items.isEmpty() ? null : referenceNumber(items.get(0));
        Integer page = number != null ? _pageIndexByObject.get(number) : null;
        return page != null ? page : -1;
    }

    private String namedDestination(String name)
    {
        if (_catalog == null)
        {
            return null;
        }
        if (name.startsWith("/"))
        {
            Map<String, String> destinations = dictionary(resolve(_catalog.get("Dests")));
            return destinations != null ? destinations.get(name.substring(1)) : null;
        }
        Map<String, String> names = dictionary(resolve(_catalog.get("Names")));
        return names != null ? findInNameTree(names.get("Dests"), string(name), new HashSet<Integer>()) : null;
    }

    private String findInNameTree(String node, String key, Set<Integer> visited)
    {
        Integer number = referenceNumber(node);
        if (key == null || (number != null && !visited.add(number)))
        {
            return null;
        }
        Map<String, String> tree = dictionary(resolve(node));
        if (tree == null)
        {
            return null;
        }
        List<String> entries = arrayItems(resolve(tree.get("Names")));
        for (int i = 0; i + 1 < entries.size(); i += 2)
        {
            if (key.equals(string(entries.get(i))))
            {
                return entries.get(i + 1);
            }
        }
        for (String kid : arrayItems(resolve(tree.get("Kids"))))
        {
            String found = findInNameTree(kid, key, visited);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    // Reading objects *******************************************************************

    private String resolve(String value)
    {
        Integer number = referenceNumber(value);
        return number != null ? _objects.get(number) : value;
    }

    private static Integer referenceNumber(String value)
    {
        if (value == null)
        {
            return null;
        }
        Matcher reference = REFERENCE.matcher(value.trim());
        return reference.matches() ? Integer.valueOf(reference.group(1)) : null;
    }

    /**
     * The entries of the dictionary that starts the text, with their values as raw text; null if
     * the text does not start with a dictionary.
     */
    private static Map<String, String> dictionary(String text)
    {
        if (text == null)
        {
            return null;
        }
        int i = skipWhitespace(text, 0);
        if (!text.startsWith("<<", i))
        {
            return null;
        }
        Map<String, String> entries = new LinkedHashMap<>();
        i += 2;
        while (true)
        {
            i = skipWhitespace(text, i);
            if (i >= text.length() || text.startsWith(">>", i) || text.charAt(i) != '/')
            {
                return entries;
            }
            int keyEnd = skipObject(text, i);
            String key = text.substring(i + 1, keyEnd);
            int valueStart = skipWhitespace(text, keyEnd);
            int valueEnd = skipObject(text, valueStart);
            if (valueEnd <= valueStart)
            {
                return entries;
            }
            entries.put(key, text.substring(valueStart, valueEnd));
            i = valueEnd;
        }
    }

    private static List<String> arrayItems(String text)
    {
        List<String> items = new ArrayList<>();
        if (text == null)
        {
            return items;
        }
        int i = skipWhitespace(text, 0);
        if (i >= text.length() || text.charAt(i) != '[')
        {
            return items;
        }
        i++;
        while (true)
        {
            i = skipWhitespace(text, i);
            if (i >= text.length() || text.charAt(i) == ']')
            {
                return items;
            }
            int end = skipObject(text, i);
            if (end <= i)
            {
                return items;
            }
            items.add(text.substring(i, end));
            i = end;
        }
    }

    private static float[] numbers(String text)
    {
        List<String> items = arrayItems(text);
        if (items.isEmpty())
        {
            return null;
        }
        float[] numbers = new float[items.size()];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                numbers[i] = Float.parseFloat(items.get(i));
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return numbers;
    }

    private static int parseInt(String text)
    {
        try
        {
            return text != null ? Integer.parseInt(text.trim()) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * The text of a literal "(...)" or hex "<...>" string (UTF-16 when it starts with a byte order
     * mark), else null.
     */
    private static String string(String value)
    {
        if (value == null || value.isEmpty())
        {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (value.charAt(0) == '(')
        {
            for (int i = 1; i < value.length() - 1; i++)
            {
                char c = value.charAt(i);
                if (c != '\\' || i + 1 >= value.length() - 1)
                {
                    bytes.write(c);
                    continue;
                }
                char escaped = value.charAt(++i);
                if (escaped >= '0' && escaped <= '7')
                {
                    int code = 0;
                    int digits = 0;
                    for (; digits < 3 && i < value.length() - 1 && value.charAt(i) >= '0' && value.charAt(i) <= '7'; digits++, i++)
                    {
                        code = code * 8 + (value.charAt(i) - '0');
                    }
                    i--;
                    bytes.write(code);
                }
                else if (escaped == 'n')
                {
                    bytes.write('\n');
                }
                else if (escaped == 'r')
                {
                    bytes.write('\r');
                }
                else if (escaped == 't')
                {
                    bytes.write('\t');
                }
                else if (escaped == 'b')
                {
                    bytes.write('\b');
                }
                else if (escaped == 'f')
                {
                    bytes.write('\f');
                }
                else if (escaped != '\r' && escaped != '\n')
                {
                    bytes.write(escaped);
                }
            }
        }
        else if (value.charAt(0) == '<' && !value.startsWith("<<"))
        {
            String hex = value.substring(1, value.length() - 1).replaceAll("\\s", "");
            if (hex.length() % 2 == 1)
            {
                hex += "0";
            }
            for (int i = 0; i + 1 < hex.length(); i += 2)
            {
                bytes.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        }
        else
        {
            return null;
        }
        byte[] raw = bytes.toByteArray();
        if (raw.length >= 2 && (raw[0] & 0xff) == 0xfe && (raw[1] & 0xff) == 0xff)
        {
            return new String(raw, 2, raw.length - 2, Charset.forName("UTF-16BE"));
        }
        // Strings without the UTF-16 byte order mark are read as Latin-1 rather than
        // PDFDocEncoding, which MuPDF uses, so some bytes above 0x7F can come out as different
        // characters.
        return new String(raw, LATIN_1);
    }

    private static int skipWhitespace(String text, int i)
    {
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '%')
            {
                while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r')
                {
                    i++;
                }
            }
            else if (Character.isWhitespace(c) || c == 0)
            {
                i++;
            }
            else
            {
                break;
            }
        }
        return i;
    }

    private static boolean isDelimiter(char c)
    {
        return Character.isWhitespace(c) || c == 0 || "()<>[]{}/%".indexOf(c) >= 0;
    }

    /**
     * The index just after the object that starts at i: a dictionary, array, string, name, or a
     * number, keyword or "n g R" reference.
     */
    private static int skipObject(String text, int i)
    {
        if (i >= text.length())
        {
            return i;
        }
        char c = text.charAt(i);
        if (text.startsWith("<<", i) || c == '[')
        {
            String open = c == '[' ? "[" : "<<";
            String close = c == '[' ? "]" : ">>";
            int depth = 0;
            while (i < text.length())
            {
                if (text.startsWith(open, i))
                {
                    depth++;
                    i += open.length();
                }
                else if (text.startsWith(close, i))
                {
                    depth--;
                    i += close.length();
                    if (depth == 0)
                    {
                        return i;
                    }
                }
                else if (text.charAt(i) == '(' || text.charAt(i) == '<' || text.charAt(i) == '[' || text.startsWith("<<", i))
                {
                    i = skipObject(text, i);
                }
                else
                {
                    i++;
                }
            }
            return i;
        }
        if (c == '(')
        {
            int depth = 0;
            for (; i < text.length(); i++)
            {
                char s = text.charAt(i);
                if (s == '\\')
                {
                    i++;
                }
                else if (s == '(')
                {
                    depth++;
                }
                else if (s == ')' && --depth == 0)
                {
                    return i + 1;
                }
            }
            return i;
        }
        if (c == '<')
        {
            int end = text.indexOf('>', i);
            return end < 0 ? text.length() : end + 1;
        }
        int end = i + 1;
        while (end < text.length() && !isDelimiter(text.charAt(end)))
        {
            end++;
        }
        if (Character.isDigit(c))
        {
            Matcher reference = REFERENCE.matcher(text);
            reference.region(i, text.length());
            if (reference.lookingAt() && (reference.end() >= text.length() || isDelimiter(text.charAt(reference.end()))))
            {
                return reference.end();
            }
        }
        return end;
    }
}
