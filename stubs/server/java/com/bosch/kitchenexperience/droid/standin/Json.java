/*
 * Parses JSON text by recursive descent over one string, with a single cursor _position shared by
 * readValue, readString, expect and skipWhitespace; objects become LinkedHashMaps, arrays become
 * ArrayLists, and a number containing '.', 'e' or 'E' becomes a Double, otherwise a Long. parse
 * requires the whole text to be consumed, and every failure throws an IllegalArgumentException
 * that names the cursor offset. write turns such values back into compact JSON, escaping quotes,
 * backslashes and characters below 0x20, and writes any other object through its toString. copy
 * rebuilds maps and lists recursively and shares the immutable leaves.
 */
package com.bosch.kitchenexperience.droid.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server for the publishing back end (see StandInServer). Reads and writes
 * the JSON of the data files and replies with the JDK alone, so the server also runs by itself
 * with only its own classes on the class path. Objects are LinkedHashMaps (key order kept: the
 * AMAS reply needs "masters" first), arrays are ArrayLists, numbers are Long or Double.
 */
final class Json {

    private final String _text;
    private int _position;

    private Json(String text) {
        _text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.readValue();
        json.skipWhitespace();
        if (json._position != text.length()) {
            throw json.error("trailing text");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        return (Map<String, Object>) parse(text);
    }

    private Object readValue() {
        skipWhitespace();
        if (_position >= _text.length()) {
            throw error("unexpected end");
        }
        char c = _text.charAt(_position);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            _position++;
            skipWhitespace();
            if (peek() == '}') {
                _position++;
                return map;
            }
            while (true) {
                skipWhitespace();
                String key = readString();
                skipWhitespace();
                expect(':');
                map.put(key, readValue());
                skipWhitespace();
                if (peek() == ',') {
                    _position++;
                } else {
                    expect('}');
                    return map;
                }
            }
        } else if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            _position++;
            skipWhitespace();
            if (peek() == ']') {
                _position++;
                return list;
            }
            while (true) {
                list.add(readValue());
                skipWhitespace();
                if (peek() == ',') {
                    _position++;
                } else {
                    expect(']');
                    return list;
                }
            }
        } else if (c == '"') {
            return readString();
        } else if (_text.startsWith("true", _position)) {
            _position += 4;
            return Boolean.TRUE;
        } else if (_text.startsWith("false", _position)) {
            _position += 5;
            return Boolean.FALSE;
        } else if (_text.startsWith("null", _position)) {
            _position += 4;
            return null;
        } else {
            int start = _position;
            while (_position < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_position)) >= 0) {
                _position++;
            }
            String number = _text.substring(start, _position);
            if (number.isEmpty()) {
                throw error("unexpected character '" + c + "'");
            }
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.valueOf(number);
            }
            return Long.valueOf(number);
        }
    }

    private String readString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (_position >= _text.length()) {
                throw error("unterminated string");
            }
            char c = _text.charAt(_position++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char escaped = _text.charAt(_position++);
                switch (escaped) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(_text.substring(_position, _position + 4), 16));
                        _position += 4;
                        break;
                    default: sb.append(escaped);
                }
            } else {
                sb.append(c);
            }
        }
    }

    private char peek() {
        return _position < _text.length() ? _text.charAt(_position) : '\0';
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("expected '" + c + "'");
        }
        _position++;
    }

    private void skipWhitespace() {
        while (_position < _text.length() && Character.isWhitespace(_text.charAt(_position))) {
            _position++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON " + message + " at " + _position);
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            sb.append('"');
            String s = (String) value;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                write(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (value instanceof Iterable) {
            sb.append('[');
            Iterator<?> it = ((Iterable<?>) value).iterator();
            while (it.hasNext()) {
                write(sb, it.next());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append(']');
        } else {
            sb.append(value);
        }
    }

    /** Deep copy of a parsed value, so a reply can be changed without touching the loaded data. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) copy;
        } else if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (List<Object>) value) {
                copy.add(copy(item));
            }
            return (T) copy;
        }
        return value;
    }
}
