// Stand-in of the host's API for this project: not the real host.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Codecs over NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    /**
     * The empty value is a new CompoundTag in this stub; the game's NbtOps gives the end tag here
     * instead.
     */
    @Override public Tag empty() { return new CompoundTag(); }
    @Override public Tag createByte(byte value) { return new ByteTag(value); }
    @Override public Tag createInt(int value) { return new IntTag(value); }
    @Override public Tag createLong(long value) { return new LongTag(value); }
    @Override public Tag createFloat(float value) { return new FloatTag(value); }
    @Override public Tag createDouble(double value) { return new DoubleTag(value); }
    @Override public Tag createString(String value) { return new StringTag(value); }
    @Override public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }
    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        // Anything but an IntArrayTag fails here; the game's ops fall back to reading a list of
        // numbers as the stream.
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsIntArray()))
                : DataResult.error(() -> "Not an int array: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only a ListTag streams here; the game's ops also stream the elements of array tags.
        return input instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + input);
        return DataResult.success(new MapLike<>() {
            @Override public Tag get(String key) {
                return c.get(key);
            }

            @Override public Stream<Pair<Tag, Tag>> entries() {
                return c.keySet().stream().map(k -> Pair.of(createString(k), c.get(k)));
            }
        });
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return switch (input) {
            case ByteTag t -> out.createByte(t.value());
            case IntTag t -> out.createInt(t.value());
            case LongTag t -> out.createLong(t.value());
            case FloatTag t -> out.createFloat(t.value());
            case DoubleTag t -> out.createDouble(t.value());
            case StringTag t -> out.createString(t.value());
            case IntArrayTag t -> out.createIntList(Arrays.stream(t.getAsIntArray()));
            case LongArrayTag t -> out.createLongList(Arrays.stream(t.getAsLongArray()));
            case ListTag t -> out.createList(t.stream().map(e -> convertTo(out, e)));
            case CompoundTag t -> {
                Map<String, U> map = new LinkedHashMap<>();
                for (String k : t.keySet()) map.put(k, convertTo(out, t.get(k)));
                yield out.createMap(map);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + input);
        };
    }
}
