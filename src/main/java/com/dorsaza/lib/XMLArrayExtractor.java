package com.dorsaza.lib;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document with SAX. The handler keeps the element path ("dwml/data/time-layout")
 * and, at each element, asks for an interceptor that gets the events inside that element.
 */
public class XMLArrayExtractor {

    protected final String mRootPath;

    /**
     * @param rootPath prefix of every path; "" for none
     */
    public XMLArrayExtractor(String rootPath) {
        this.mRootPath = rootPath;
    }

    protected DefaultHandler instantiateHandler() {
        return new IterativeHandler();
    }

    /**
     * Parses the text with the handler from instantiateHandler. Returns false when the text is no
     * well-formed XML.
     */
    public boolean parse(String xml) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), instantiateHandler());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String nameOf(String localName, String qName) {
        return TextUtils.isEmpty(localName) ? qName : localName;
    }

    public class IterativeHandler extends DefaultHandler {

        private final List<String> mPath = new ArrayList<>();
        private DefaultHandler mInterceptor;
        private int mInterceptorDepth;

        public String path() {
            String path = TextUtils.join("/", mPath);
            return TextUtils.isEmpty(mRootPath) ? path : mRootPath + "/" + path;
        }

        /**
         * @return the handler for the events inside the element at currentPath, or null
         */
        protected DefaultHandler getInterceptorForCurrentPath(String currentPath, Attributes atts) {
            return null;
        }

        /**
         * Called when the element an interceptor was given for closes; path() still names it.
         */
        protected void finishedInterceptor(DefaultHandler i) {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (mInterceptor != null) {
                mInterceptorDepth++;
                mInterceptor.startElement(uri, localName, qName, atts);
                return;
            }

            mPath.add(nameOf(localName, qName));
            mInterceptor = getInterceptorForCurrentPath(path(), atts);
            mInterceptorDepth = 0;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (mInterceptor != null) {
                if (mInterceptorDepth > 0) {
                    mInterceptorDepth--;
                    mInterceptor.endElement(uri, localName, qName);
                    return;
                }

                DefaultHandler i = mInterceptor;
                mInterceptor = null;
                finishedInterceptor(i);
            }

            if (!mPath.isEmpty()) {
                mPath.remove(mPath.size() - 1);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mInterceptor != null) {
                mInterceptor.characters(ch, start, length);
            }
        }
    }
}
