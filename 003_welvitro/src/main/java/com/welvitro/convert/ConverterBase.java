package com.welvitro.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What converters share: the handlers for single classes, in the order they were added, and the
 * metadata of {@link Convertible} classes.
 */
public abstract class ConverterBase<T> implements Converter<T> {
    private final List<ConverterHandler<?>> handlers = new ArrayList<ConverterHandler<?>>();
    private final ConcurrentHashMap<Class<?>, ConverterMetaData<?>> metadata =
            new ConcurrentHashMap<Class<?>, ConverterMetaData<?>>();

    protected void addConverterHandler(ConverterHandler<?> handler) {
        handlers.add(handler);
    }

    /**
     * The first handler that can convert the class, or null.
     */
    protected ConverterHandler<?> getConverterHandler(Class<?> klass) {
        for (ConverterHandler<?> handler : handlers) {
            if (handler.canConvert(klass)) {
                return handler;
            }
        }
        return null;
    }

    protected boolean hasConverterHandlerFor(Class<?> klass) {
        return getConverterHandler(klass) != null;
    }

    protected boolean isConvertible(Class<?> klass) {
        return klass != null && klass.isAnnotationPresent(Convertible.class);
    }

    @SuppressWarnings("unchecked")
    protected <C> ConverterMetaData<C> getMetadata(Class<C> klass) {
        ConverterMetaData<?> data = metadata.get(klass);
        if (data == null) {
            data = new ConverterMetaData<C>(klass);
            metadata.putIfAbsent(klass, data);
        }
        return (ConverterMetaData<C>) data;
    }
}
