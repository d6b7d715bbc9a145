/*
 * Turns an index from a lazy list into an item key by passing the element at that index to the
 * wrapped key function.
 */
package com.example.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Maps a list index to the key of the item at that index.
 */
public final class HistorySessionItemKey extends Lambda<Object> implements Function1<Integer, Object> {
    private final Function1<Object, Object> key;
    private final List<?> items;

    public HistorySessionItemKey(Function1<Object, Object> key, List<?> items) {
        super(1);
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Integer index) {
        return invoke(index.intValue());
    }

    public final Object invoke(int index) {
        // An index past the list end throws from List.get, so the key function never sees it.
        return key.invoke(items.get(index));
    }
}
