/*
 * Picks one of three biomes for each 4-block biome cell from horizontal position alone: ruins near
 * the origin, crystals where NeptuneGenerator's crystal noise is high, and plains elsewhere. The
 * codec looks the three biomes up in the registry, and the resolver passes each query to
 * getNoiseBiome, which ignores the climate sampler.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.Cosmos;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Biomi di Neptune: rovine al centro del mondo, distese di cristallo dove il
 * rumore dei cristalli lo indica, pianura altrove.
 */
public class NeptuneBiomeSource extends BiomeSource {
    /**
     * No values are read from data; the three holders are retrieved by key from the registry.
     */
    public static final MapCodec<NeptuneBiomeSource> CODEC =
            RecordCodecBuilder.mapCodec(inst -> inst.group(
                    RegistryOps.retrieveElement(Cosmos.NEPTUNE_PLAINS),
                    RegistryOps.retrieveElement(Cosmos.NEPTUNE_CRYSTALS),
                    RegistryOps.retrieveElement(Cosmos.NEPTUNE_RUINS)
            ).apply(inst, inst.stable(NeptuneBiomeSource::new)));

    private final Holder<Biome> plains, crystals, ruins;

    public NeptuneBiomeSource(Holder<Biome> plains, Holder<Biome> crystals, Holder<Biome> ruins) {
        this.plains = plains;
        this.crystals = crystals;
        this.ruins = ruins;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(plains, crystals, ruins);
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler climate) {
        return (bx, by, bz) -> getNoiseBiome(bx, by, bz, climate);
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler climate) {
        // Biome coordinates count 4-block cells, so x * 4 + 2 is the cell's centre block; for
        // example x = 10 gives 42.
        int bx = x * 4 + 2, bz = z * 4 + 2; // centro della cella biomi
        // rovine entro 64 blocchi dal centro
        if (bx * (double) bx + (double) bz * bz < 64L * 64L) return ruins;
        // The y coordinate is never used, so every height in a column gets the same biome.
        return NeptuneGenerator.crystals(bx, bz) > 0.25 ? crystals : plains;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }
}
