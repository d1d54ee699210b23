/*
 * Converts plain Java values into org.json structures, recursing through Maps and Lists. JSONAble
 * objects supply their own representation, which is returned without further conversion; any other
 * value passes through unchanged.
 */
package com.fentavik.lib;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    static public interface JSONAble {
        public Object asJSON();
    }
    
    
    public JSONObject asJSONObject(Object obj) {
        // Throws ClassCastException when obj does not convert to a JSONObject, e.g. for a List.
        return (JSONObject)asJSON(obj);
    }

    public Object asJSON(Object obj) {
        Object res = obj;
        if (obj instanceof JSONAble) {
            res = ((JSONAble)obj).asJSON();
        } else
        if (obj instanceof Map) {
            Map map = (Map) obj;
            JSONObject jo = new JSONObject();
            for (Object k : map.keySet()) {
                Object o = map.get(k);
                try {
                    jo.put(k.toString(), asJSON(o));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            res = jo;
        } else
        if (obj instanceof List) {
            List list = (List)obj;
            JSONArray arr = new JSONArray();
            for (Object o : list) {
                arr.put(asJSON(o));
            }
            res = arr;
        }
        return res;
    }
}
