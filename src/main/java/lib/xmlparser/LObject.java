/*
 * Builds an in-memory element tree from an XML stream with a pull parser and answers lookups on
 * it. parse walks the events once, keeping a current element. A start tag makes a node and
 * attaches it under current, text gathers in a buffer, and an end tag stores the buffered text and
 * steps back to the parent. Lookups by tag search only an element's direct children. Attribute
 * lookups go through a map kept in document order.
 */
package lib.xmlparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a parsed XML document: its tag name, its attributes, its child elements in
 * document order and its text ({@link #value}, trimmed; null when the element holds no text).
 */
public class LObject {
    /**
     * The tag as written, prefix included, since parse turns namespace processing off.
     */
    private final String name;
    public String value;
    /**
     * Set by addChild; parse climbs through it at each end tag, and it stays null on the top
     * element.
     */
    private LObject parent;
    /**
     * Insertion-ordered, so attributes keep the order they had in the tag.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final ArrayList<LObject> children = new ArrayList<>();

    private LObject(String name) {
        this.name = name;
    }

    /**
     * Parses a whole document and returns its top element.
     */
    public static LObject parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns the qualified name as written, such as
            // "x:item", and that is what the tag lookups compare against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(in, null);
            LObject root = null;
            LObject current = null;
            StringBuilder text = new StringBuilder();
            // Starts from the current event, so the first event is examined too; events other than
            // tags, text and CDATA are skipped.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    LObject node = new LObject(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // The first start tag becomes the root; every later one is attached under the
                    // element still open.
                    if (current == null) {
                        root = node;
                    } else {
                        current.addChild(node);
                    }
                    current = node;
                    // Clearing here drops text that came before a child. Tracing
                    // <a>hello<b>x</b>world</a>: b gets "x", a gets "world", and "hello" is lost,
                    // so an element with children keeps only the text after its last child.
                    text.setLength(0);
                } else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT) {
                    text.append(parser.getText());
                } else if (type == XmlPullParser.END_TAG && current != null) {
                    // Trimmed, so text that is only whitespace gives an empty string and value
                    // stays null.
                    String content = text.toString().trim();
                    if (!content.isEmpty() && current.value == null) {
                        current.value = content;
                    }
                    text.setLength(0);
                    // After the top element closes, current is null and any further end tag is
                    // skipped by the guard above.
                    current = current.parent;
                }
            }
            // null when no start tag was ever seen.
            return root;
        } catch (XmlPullParserException e) {
            // Wrapped so callers deal with a single checked exception type.
            throw new IOException(e);
        }
    }

    private void addChild(LObject child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String getValue(String attribute) {
        return attributes.get(attribute);
    }

    public int getIntValue(String attribute, int defaultValue) {
        String v = attributes.get(attribute);
        if (v == null) {
            return defaultValue;
        }
        try {
            // Trimmed first, so " 12 " gives 12; "12px" or an empty value falls back to
            // defaultValue.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The first child element with this tag name, or null.
     */
    public LObject getChildObject(String tag) {
        // Direct children only, searched in document order; deeper descendants are never matched.
        for (LObject child : children) {
            if (tag.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Every child element with this tag name, in document order (empty when there is none).
     */
    public ArrayList<LObject> getChildObjects(String tag) {
        ArrayList<LObject> found = new ArrayList<>();
        for (LObject child : children) {
            if (tag.equals(child.name)) {
                found.add(child);
            }
        }
        return found;
    }
}
