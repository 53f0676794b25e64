// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Picks a biome for each quart of a dimension. */
public abstract class BiomeSource {
    /** A biome source as its registered type id under "type" beside the fields its own codec writes. */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource value) {
            Identifier type = types().getKey(value.codec());
            if (type == null) return DataResult.error(() -> "Unregistered biome source " + value);
            return ((MapCodec<BiomeSource>) value.codec()).encode(value, ops, new RecordBuilder<>(ops))
                    .add("type", ops.createString(type.toString())).build();
        }

        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T type = map.get("type");
                if (type == null) return DataResult.error(() -> "Biome source without a type");
                return ops.getStringValue(type).flatMap(id -> {
                    MapCodec<? extends BiomeSource> codec = types().getValue(Identifier.parse(id));
                    if (codec == null) return DataResult.error(() -> "Unknown biome source type " + id);
                    return codec.decode(ops, map).map(source -> (BiomeSource) source);
                });
            });
        }
    };

    protected abstract MapCodec<? extends BiomeSource> codec();

    /** Every biome {@link #getNoiseBiome} can return. */
    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    private static Registry<MapCodec<? extends BiomeSource>> types() {
        return BuiltInRegistries.ACCESS.lookupOrThrow(Registries.BIOME_SOURCE);
    }

    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }
}
