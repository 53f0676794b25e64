/*
 * Picks one of three biomes for each noise cell from its horizontal position alone, ignoring
 * height and the climate sampler. A round central area gets the kingdom, and elsewhere
 * KricklesGenerator's grove value picks grove or meadow.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.Cosmos;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** Kingdom biome within 344 blocks of the center; outside it, grove or meadow by grove noise. */
public class KricklesBiomeSource extends BiomeSource {

    /**
     * The three holders are looked up in the constructor's parameter order: meadow, grove,
     * kingdom.
     */
    public static final MapCodec<KricklesBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryOps.retrieveElement(Cosmos.KRICKLES_MEADOW),
            RegistryOps.retrieveElement(Cosmos.KRICKLES_GROVE),
            RegistryOps.retrieveElement(Cosmos.KRICKLES_KINGDOM)
    ).apply(i, i.stable(KricklesBiomeSource::new)));

    private final Holder<Biome> meadow, grove, kingdom;

    public KricklesBiomeSource(Holder<Biome> meadow, Holder<Biome> grove, Holder<Biome> kingdom) {
        this.meadow = meadow;
        this.grove = grove;
        this.kingdom = kingdom;
    }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
    /**
     * Exactly the three biomes getNoiseBiome can return.
     */
    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return Stream.of(meadow, grove, kingdom); }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler climate) {
        // A quart cell spans four blocks, so this is its center block; quart 80 gives block 322.
        int bx = quartX * 4 + 2, bz = quartZ * 4 + 2;
        // The double cast keeps the squares from overflowing int; 118336 is 344 squared, and bx
        // 322, bz 122 sum to 118568, which falls outside.
        if ((double) bx * bx + (double) bz * bz < 118_336D) return kingdom;
        // A value of exactly 0.20 gives meadow.
        return KricklesGenerator.grove(bx, bz) > 0.20 ? grove : meadow;
    }
}
