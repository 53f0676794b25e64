// Stand-in of the host's API for this project: not the real host.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Gathers the entries of a map being encoded. */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> entries = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        entries.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        if (value.isSuccess()) entries.put(key, value.getOrThrow());
        else if (error == null) error = value::message;
        return this;
    }

    public DataResult<T> build() {
        return error == null ? DataResult.success(ops.createMap(entries)) : DataResult.error(error);
    }
}
