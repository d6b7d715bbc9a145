/*
 * Converts an index from a lazy list into a content type by applying the wrapped function to the
 * element stored at that index.
 */
package com.example.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Maps a list index to the content type of the item at that index.
 */
public final class HistorySignalContentType extends Lambda<Object> implements Function1<Integer, Object> {
    private final Function1<Object, Object> contentType;
    private final List<?> items;

    public HistorySignalContentType(Function1<Object, Object> contentType, List<?> items) {
        super(1);
        this.contentType = contentType;
        this.items = items;
    }

    @Override
    public Object invoke(Integer index) {
        return invoke(index.intValue());
    }

    public final Object invoke(int index) {
        // An index outside the list makes List.get throw before the function is called.
        return contentType.invoke(items.get(index));
    }
}
