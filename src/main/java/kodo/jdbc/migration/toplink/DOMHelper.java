/*
 * Reads an XML file into a DOM document and pulls trimmed text out of elements, looking only at
 * direct children at each step. Plain lookups return null when an element or its text is missing.
 * The "Safe" variants swap in a caller default for null or empty text. The "Req" variants throw
 * MigrationException with the caller's message instead.
 */
package kodo.jdbc.migration.toplink;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Util class for DOM support.
 */
class DOMHelper {
    /**
     * Any failure while opening, configuring or parsing is rethrown as MigrationException, so
     * callers see one unchecked exception type.
     */
    static Document parse(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities",
                false);
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities",
                false);
            // The builder is created only after both entity features are set on the factory, so
            // those settings apply to it.
            Document doc = factory.newDocumentBuilder().parse(fis);
            fis.close();
            return doc;
        } catch (Exception e) {
            throw new MigrationException(e);
        }
    }

    static String getElementValueSafe(Element root, String elementName,
        String defaultValue) {
        String value = getElementValue(root, elementName);
        // The empty check is needed besides null because getValue returns "" for whitespace-only
        // text, which has a non-zero length before trimming.
        if ((value == null) || "".equals(value)) {
            return defaultValue;
        }
        return value;
    }

    static String getElementValueReq(Element root, String elementName,
        String failMsg) {
        String value = getElementValue(root, elementName);
        if ((value == null) || "".equals(value)) {
            throw new MigrationException(failMsg);
        }
        return value;
    }

    static String getElementValue(Element root, String elementName) {
        Element e = getElement(root, elementName);
        return getValue(e);
    }

    static String getValueSafe(Element e, String defaultValue) {
        String val = getValue(e);
        if ((val == null) || "".equals(val)) {
            return defaultValue;
        }
        return val;
    }

    static String getValueReq(Element e, String failMsg) {
        String val = getValue(e);
        if ((val == null) || (val.equals(""))) {
            throw new MigrationException(failMsg);
        }
        return val;
    }

    /**
     * Returns null for a null element or one with no text children.
     */
    static String getValue(Element e) {
        if (e == null) {
            return null;
        }
        String value = null;
        StringBuffer buf = new StringBuffer();
        Node child;
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            // Only text nodes directly under e are joined, so text inside nested elements is
            // ignored; for example, children "  ab" and "c  " give "abc" after the trim.
            if ((child instanceof Text) && (child.getParentNode().equals(e))) {
                buf.append(child.getNodeValue());
            }
        }
        if (buf.length() != 0) {
            value = buf.toString().trim();
        }
        return value;
    }

    /**
     * Walks one direct-child level per name: {"a","b"} finds root's first child a, then that
     * element's first child b; any missing step gives null, and an empty path returns root itself.
     */
    static Element getElement(Element root, String[] path) {
        Element candidate = root;
        for (int i = 0; i < path.length; i++) {
            candidate = getElement(candidate, path[i]);
            if (candidate == null) {
                return null;
            }
        }
        return candidate;
    }

    /**
     * getElementsByTagName searches all descendants in document order, so the parent test keeps
     * only direct children; the loop stops at the first match.
     */
    static Element getElement(Element root, String name) {
        NodeList nl = root.getElementsByTagName(name);
        Element found = null;
        for (int i = 0; (nl != null) && (i < nl.getLength()) &&
            (found == null); i++) {
            if (nl.item(i).getParentNode().equals(root)) {
                found = (Element) nl.item(i);
            }
        }
        return found;
    }
}
