// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;

/** Saved data being read back. */
public interface ValueInput {
    /** The fields the codec reads, or empty when they cannot be read. */
    <T> Optional<T> read(MapCodec<T> codec);

    /** The value the codec reads from the key, or empty when absent or unreadable. */
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<String> getString(String key);

    boolean getBooleanOr(String key, boolean fallback);

    byte getByteOr(String key, byte fallback);

    short getShortOr(String key, short fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    HolderLookup.Provider lookup();
}
