/*
 * Keeps one ParseProxyObject for the whole process, so code can store an item and read it back
 * later from anywhere. Instance() creates the holder on first call, and getObjectItem returns null
 * until setObjectItem runs.
 */
package com.soldalia.learnenglishconversation;

import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;

public class SingletonItem {
    private static SingletonItem instance;
    private ParseProxyObject mItem;
    private SingletonItem() {
    }
    public static SingletonItem Instance() {
        if(instance == null) {
            instance = new SingletonItem();
        }
        return instance;
    }
    public ParseProxyObject getObjectItem() {
        return mItem;
    }

    public void setObjectItem(ParseProxyObject item) {
        mItem = item;
    }
}
