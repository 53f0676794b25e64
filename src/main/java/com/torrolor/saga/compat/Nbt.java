/*
 * Persistence helpers that move NBT data between codecs, value storage, saved data and game
 * objects. `ALL` is a map codec that passes a whole compound through untouched, and `read` and
 * `write` use it to keep opaque data in a `ValueInput` or `ValueOutput`. `registries()` supplies
 * the lookup that `savedType` hands to its loader each time data is decoded. It uses the server's
 * registries when a server is running, else the client level's, else empty ones. The remaining
 * methods convert item stacks, entities, UUIDs, block positions and colours to and from tags.
 */
package com.torrolor.saga.compat;

import com.torrolor.saga.Aoso;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ARGB;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3fc;

/**
 * Stable persistence & NBT seam.
 */
public final class Nbt {

    private Nbt() {}

    /**
     * The entire unknown compound, as-is — for containers that must not interpret it.
     */

    public static final MapCodec<CompoundTag> ALL = new MapCodec<>() {

        // Declares no fixed keys, because the codec takes whatever entries it finds.
        @Override public <T> Stream<T> keys(DynamicOps<T> ops) {

            return Stream.empty();
        }

        @Override public <T> DataResult<CompoundTag> decode(

                DynamicOps<T> ops, MapLike<T> input) {

            final CompoundTag compound = new CompoundTag();

            input.entries().forEach(entry -> {

                // An entry whose key does not decode as a string is dropped silently, not reported
                // as an error.
                final String key = ops.getStringValue(entry.getFirst()).result().orElse(null);

                if (key != null) {

                    // Each value is converted from the source format into NBT, so the result holds
                    // real tags whatever ops were used for reading.
                    compound.put(key, ops.convertTo(NbtOps.INSTANCE, entry.getSecond()));
                }
            });

            // Decoding never fails; an input with no usable entries yields an empty compound.
            return DataResult.success(compound);
        }

        @Override public <T> RecordBuilder<T> encode(

                CompoundTag compound, DynamicOps<T> ops, RecordBuilder<T> builder) {

            for (final String key : compound.keySet()) {

                final Tag value = compound.get(key);

                // Guards against a key that maps to no tag; such a key is left out of the output.
                if (value != null) {

                    builder.add(key, NbtOps.INSTANCE.convertTo(ops, value));
                }
            }

            return builder;
        }
    };

    /** Reads the whole compound, or an empty one if absent. */
    public static CompoundTag read(ValueInput in) {

        // A missing compound is replaced by a new empty one, so callers never see null.
        return in.read(ALL).orElseGet(CompoundTag::new);
    }

    /** Writes the compound's entries; empty compounds are skipped. */
    public static void write(ValueOutput out, CompoundTag compound) {

        // Skipping empty compounds keeps empty data out of the output, and `read` turns that
        // absence back into an empty compound.
        if (!compound.isEmpty()) {

            out.store(ALL, compound);
        }
    }

    /**
     * The running server's registries, otherwise those of the client's level.
     */
    public static HolderLookup.Provider registries() {

        // On a dedicated or integrated server this is non-null, so the client path is reached only
        // when no server is running.
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server != null) {

            return server.registryAccess();
        }

        return ClientRegistries.get();
    }

    /** Looks the client level up reflectively, so no client class is loaded on a server. */
    static final class ClientRegistries {

        static HolderLookup.Provider get() {

            try {

                // On a server this class is absent and throws, which lands in the catch below.
                final Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");

                final Object instance = minecraft.getMethod("getInstance").invoke(null);

                final Object level = minecraft.getField("level").get(instance);

                // Before a world is loaded the client has no level, and the method falls through
                // to empty registries.
                if (level != null) {

                    return (RegistryAccess) level.getClass().getMethod("registryAccess").invoke(level);
                }
            } catch (final ReflectiveOperationException problem) {

                /* Not a client — fall back to empty registries. */
            }

            // Any item or registry lookup against this result finds nothing.
            return RegistryAccess.EMPTY;
        }
    }

    public static IntArrayTag pos(BlockPos pos) {

        // Stores x, y, z in that order, e.g. position (1, 64, -3) becomes [1, 64, -3].
        return new IntArrayTag(new int[] { pos.getX(), pos.getY(), pos.getZ() });
    }

    /** CompoundTag round-trip for a SavedData; id under the mod's namespace. */

    public static <T extends SavedData> SavedDataType<T> savedType(

            String id, Supplier<T> fresh, BiFunction<CompoundTag, HolderLookup.Provider, T> load,
            Function<T, CompoundTag> save) {

        // `registries()` is called at decode time, not here, so the loader gets whichever
        // registries are live at that moment.
        return new SavedDataType<>(Aoso.id(id), fresh, CompoundTag.CODEC.xmap(

                tag -> load.apply(tag, registries()), save));
    }

    public static CompoundTag saveEntity(Entity entity) {

        final TagValueOutput out =

                TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());

        // Saves without the entity-type id, so the tag alone cannot recreate the entity;
        // `loadEntity` needs an existing instance.
        entity.saveWithoutId(out);

        return out.buildResult();
    }

    public static void loadEntity(Entity entity, CompoundTag compound) {

        entity.load(TagValueInput.create(


                ProblemReporter.DISCARDING, entity.registryAccess(), compound));
    }

    /**
     * `getOrThrow` makes an encoding failure an exception, whereas `parseStack` only returns empty
     * on a failed parse.
     */
    public static Tag saveStack(ItemStack stack, HolderLookup.Provider lookup) {

        return ItemStack.CODEC

                .encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), stack)

                .getOrThrow();
    }

    public static Optional<ItemStack> parseStack(HolderLookup.Provider lookup, Tag tag) {

        if (tag == null) {

            return Optional.empty();
        }

        // A parse error becomes an empty Optional, so a bad tag cannot be told apart from a
        // missing one.
        return ItemStack.CODEC

                .parse(lookup.createSerializationContext(NbtOps.INSTANCE), tag)

                .result();
    }

    public static Optional<ItemStack> parseStack(

            HolderLookup.Provider lookup, Optional<? extends Tag> tag) {

        return tag.isEmpty() ? Optional.empty() : parseStack(lookup, tag.get());
    }

    public static ItemStack parseOptional(HolderLookup.Provider lookup, Tag tag) {

        return parseStack(lookup, tag).orElse(ItemStack.EMPTY);
    }

    public static ItemStack parseOptional(

            HolderLookup.Provider lookup, Optional<? extends Tag> tag) {

        return parseStack(lookup, tag).orElse(ItemStack.EMPTY);
    }

    /**
     * Display name of the item's default stack.
     */
    public static Component name(Item item) {

        return item.getName(item.getDefaultInstance());
    }

    public static IntArrayTag uuid(UUID uuid) {

        return new IntArrayTag(UUIDUtil.uuidToIntArray(uuid));
    }

    public static UUID uuid(Tag tag) {

        // A tag of another type, or an int array whose length is not four, falls through to the
        // exception.
        if (tag instanceof IntArrayTag intArray && intArray.getAsIntArray().length == 4) {

            return UUIDUtil.uuidFromIntArray(intArray.getAsIntArray());
        }

        throw new IllegalArgumentException(


                "Expected UUID-Tag to be of type IntArrayTag, but found " + tag);
    }

    /** Float RGB vector packed as 0xRRGGBB. */
    public static int rgb(Vector3fc color) {

        // The alpha byte is masked off, e.g. (1, 0, 0) gives 0xFF0000 instead of 0xFFFF0000.
        return ARGB.colorFromFloat(1.0f, color.x(), color.y(), color.z()) & 0xFFFFFF;
    }
}
