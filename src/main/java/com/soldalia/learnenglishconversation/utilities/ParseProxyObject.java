package com.soldalia.learnenglishconversation.utilities;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * A Serializable copy of a ParseObject's fields, so a lesson can travel as an Intent extra and be
 * held by SingletonItem. Strings, numbers, booleans and dates are copied; a file is kept as its URL.
 */
public class ParseProxyObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> values = new HashMap<>();
    private final String objectId;

    public ParseProxyObject(ParseObject object) {
        objectId = object.getObjectId();
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                values.put(key, value);
            } else if (value instanceof Date) {
                values.put(key, new Date(((Date) value).getTime()));
            } else if (value instanceof ParseFile) {
                values.put(key, ((ParseFile) value).getUrl());
            }
        }
    }

    /**
     * Like ParseObject.getString: null when the field is missing or not a string.
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public String getObjectId() {
        return objectId;
    }
}
