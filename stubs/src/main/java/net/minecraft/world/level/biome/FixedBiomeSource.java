// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.biome;

import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** One biome everywhere ({@code minecraft:fixed}). */
public class FixedBiomeSource extends BiomeSource {
    public static final MapCodec<FixedBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("biome").forGetter(s -> s.biome.unwrapKey().orElseThrow().identifier().toString())
    ).apply(i, FixedBiomeSource::new));

    private final Holder<Biome> biome;

    /**
     * Takes an id string and looks it up in the built-in registry, throwing if it is missing,
     * where the host's constructor takes a biome holder.
     */
    public FixedBiomeSource(String biome) {
        this.biome = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(biome)));
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biome;
    }
}
