// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Saves data into a compound tag. */
public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {}

    /**
     * Both arguments are ignored: values encode with plain NbtOps and a failed encode throws from
     * getOrThrow, while the host's output encodes with the lookup's registry context and reports
     * failures to the reporter.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput();
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        Tag fields = codec.encode(value, NbtOps.INSTANCE, new RecordBuilder<>(NbtOps.INSTANCE)).build().getOrThrow();
        if (fields instanceof CompoundTag c) {
            for (String key : c.keySet()) tag.put(key, c.get(key));
        }
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        tag.put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        tag.putByte(key, value);
    }

    /** Kept as an int. */
    @Override
    public void putShort(String key, short value) {
        tag.putInt(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
