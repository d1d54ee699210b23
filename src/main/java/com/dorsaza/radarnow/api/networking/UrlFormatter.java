/*
 * Builds URLs from a base template: each replacement key is substituted as literal text in the
 * base, then params are URL-encoded, sorted by name and appended as a query string.
 * formattedBase() applies only the substitutions.
 */
package com.dorsaza.radarnow.api.networking;

import android.text.TextUtils;

import com.fentavik.lib.GenericUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlFormatter {
	final protected String base;
	protected Map<String, String> params;
	protected Map<String, String> replacements;
	/**
	 * Never filled, so formatUrl appends no query string when formattedBase() passes it.
	 */
	private Map<String, String> emptyParams;

	public UrlFormatter(String base) {
		this.params = new LinkedHashMap<String, String>();
		this.replacements = new LinkedHashMap<String, String>();
		this.emptyParams = new LinkedHashMap<String, String>();
		this.base = base;
	}

	@Override
	public String toString() {
		return format();
	}

	public String format() {
		return formatUrl(base, replacements, params);
	}

	public String base() {
		return base;
	}

	public String formattedBase() {
		return formatUrl(base, replacements, emptyParams);
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addParam(String name, double value) {
		params.put(name, String.valueOf(value));
	}

	public void removeParam(String name) {
		params.remove(name);
	}

	public Map<String, String> params() {
		return params;
	}

	public void addReplacement(String key, String value) {
		replacements.put(key, value);
		// The value is stored before the check, so debug builds throw only after the null is
		// already in the map.
		if (GenericUtils.isDebugBuild() && value == null) {
			throw new RuntimeException(String.format("UrlFormatter: null replacement for key: [%s]", key));
		}
	}

	public void addReplacement(String key, int value) {
		replacements.put(key, String.valueOf(value));
	}

	public static String formatUrl(String url, Map<String, String> replacements, Map<String, String> params) {
		// Applied in insertion order and to every occurrence, so a later key can match text
		// produced by an earlier replacement.
		for (String key : replacements.keySet()) {
			url = url.replace(key, replacements.get(key));
		}
		List<String> keys = new ArrayList<String>(params.keySet());
		// Sorting makes the output independent of the order in which params were added: adding b=2
		// then a=1 gives "a=1&b=2".
		Collections.sort(keys);
		List<String> paramList = new ArrayList<String>();
		for (String key : keys) {
			paramList.add(String.format("%s=%s", key, GenericUtils.urlEncode(params.get(key))));
		}
		String paramStr = TextUtils.join("&", paramList);
		// With no params the URL is returned without a trailing "?".
		if (TextUtils.isEmpty(paramStr))
			return url;
		return TextUtils.join("?", new String[] { url, paramStr });
	}
}
