// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** Data being saved. */
public interface ValueOutput {
    /** Writes the value's fields as the codec lays them out. */
    <T> void store(MapCodec<T> codec, T value);

    /** Writes the value under the key as the codec encodes it. */
    <T> void store(String key, Codec<T> codec, T value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putShort(String key, short value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);
}
