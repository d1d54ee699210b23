package com.dorsaza.lib;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Adds the trimmed text of every element named childName to the target list, in document order.
 * An empty element adds "", so parallel lists stay aligned.
 */
public class XMLArrayInterceptor extends DefaultHandler {

    protected final String mChildName;
    protected final List<String> mValues;
    private StringBuilder mText;

    public XMLArrayInterceptor(String childName, List<String> target) {
        this.mChildName = childName;
        this.mValues = target;
    }

    public List<String> values() {
        return mValues;
    }

    protected boolean isCollected(String name) {
        return mChildName.equals(name);
    }

    protected void collected(String name, String text) {
        mValues.add(text);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (mText == null && isCollected(XMLArrayExtractor.nameOf(localName, qName))) {
            mText = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = XMLArrayExtractor.nameOf(localName, qName);
        if (mText != null && isCollected(name)) {
            collected(name, mText.toString().trim());
            mText = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mText != null) {
            mText.append(ch, start, length);
        }
    }
}
