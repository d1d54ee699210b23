package com.fentavik.lib;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A parsed XML document read by element name. Text that is null or no well-formed XML gives an
 * empty document, so every value reads as the default.
 */
public class SimpleXMLDocument {

    private final String mDefaultValue;
    private Document mDocument;

    public SimpleXMLDocument(String xml, String defaultValue) {
        this.mDefaultValue = defaultValue;
        if (xml == null) {
            return;
        }
        try {
            mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            MightyLog.e("Could not parse XML: %s", e.getMessage());
        }
    }

    /**
     * @return the trimmed text of the first element named tag, or the default when there is none
     */
    public String getValue(String tag) {
        if (mDocument == null) {
            return mDefaultValue;
        }
        NodeList nodes = mDocument.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return mDefaultValue;
        }
        return nodes.item(0).getTextContent().trim();
    }
}
