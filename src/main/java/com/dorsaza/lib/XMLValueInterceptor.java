package com.dorsaza.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the text of named child elements in a map, each under its own key. A later element
 * given the same key replaces the earlier value.
 */
public class XMLValueInterceptor extends XMLArrayInterceptor {

    private final Map<String, String> mKeys = new HashMap<>();
    private final Map<String, String> mTarget;

    public XMLValueInterceptor(String childName, String key, Map<String, String> target) {
        super(childName, new ArrayList<String>());
        this.mTarget = target;
        accept(childName, key);
    }

    public void accept(String childName, String key) {
        mKeys.put(childName, key);
    }

    @Override
    protected boolean isCollected(String name) {
        return mKeys.containsKey(name);
    }

    @Override
    protected void collected(String name, String text) {
        super.collected(name, text);
        mTarget.put(mKeys.get(name), text);
    }
}
