// Stand-in of the host's API for this project: not the real host.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;

/** Other ops with the registries at hand, for codecs that refer to registry entries. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }


    /** A field that is not stored: decoding fetches the entry from the registries, encoding writes nothing. */
    public static <O, E> RecordCodecBuilder<O, Holder.Reference<E>> retrieveElement(ResourceKey<E> key) {
        MapCodec<Holder.Reference<E>> codec = new MapCodec<>() {
            @Override public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override public <T> DataResult<Holder.Reference<E>> decode(DynamicOps<T> ops, MapLike<T> input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registries to find " + key);
                // A registry the lookup does not hold makes lookupOrThrow throw here, where the
                // game's RegistryOps returns an error result instead.
                return registryOps.lookup.lookupOrThrow(key.registryKey()).get(key)
                        .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Missing " + key));
            }

            @Override public <T> RecordBuilder<T> encode(Holder.Reference<E> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }
        };
        return codec.forGetter(o -> null);
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createByte(byte value) { return delegate.createByte(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createLong(long value) { return delegate.createLong(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }
    @Override public T createDouble(double value) { return delegate.createDouble(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createIntList(IntStream values) { return delegate.createIntList(values); }
    @Override public T createLongList(LongStream values) { return delegate.createLongList(values); }
    @Override public T createList(Stream<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public DataResult<MapLike<T>> getMap(T input) { return delegate.getMap(input); }
    @Override public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out, input); }
}
