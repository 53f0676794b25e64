/*
 * Assigns each biome-grid position one of the five Everglow biomes by asking EverglowLayout for
 * the zone at the centre of that cell in block coordinates. The codec stores no settings of its
 * own and only resolves the five biome holders from the registry by key, which keeps decoded
 * sources identical.
 */
package com.torrolor.saga.everglow;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * The Everglow's biome source.
 *
 * <p>Picks each position's biome from the zone {@link EverglowLayout} gives for it.
 *
 * @see EverglowLayout
 */
public class EverglowBiomeSource extends BiomeSource {

    /**
     * The five fields must stay in the same order as the constructor's parameters, because apply
     * passes them to it by position.
     */
    public static final MapCodec<EverglowBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RegistryOps.retrieveElement(Everglow.GARDENS),
            RegistryOps.retrieveElement(Everglow.FOREST),
            RegistryOps.retrieveElement(Everglow.LAKE),
            RegistryOps.retrieveElement(Everglow.HEART),
            RegistryOps.retrieveElement(Everglow.WALLS)
    ).apply(instance, instance.stable(EverglowBiomeSource::new)));

    private final Holder<Biome> gardens;
    private final Holder<Biome> forest;
    private final Holder<Biome> lake;
    private final Holder<Biome> heart;
    private final Holder<Biome> walls;

    public EverglowBiomeSource(Holder<Biome> gardens, Holder<Biome> forest, Holder<Biome> lake,
                               Holder<Biome> heart, Holder<Biome> walls) {
        this.gardens = gardens;
        this.forest = forest;
        this.lake = lake;
        this.heart = heart;
        this.walls = walls;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // This must list every holder getNoiseBiome can return. The switch below only ever yields
        // these five.
        return Stream.of(gardens, forest, lake, heart, walls);
    }

    /**
     * Example: biomeX 3 covers blocks 12 to 15, and 3 × 4 + 2 = 14 samples near the middle of that
     * cell. The switch expression has no default, so a zone constant without a case stops
     * compilation.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int biomeX, int biomeY, int biomeZ, Climate.Sampler sampler) {
        // (biomeX, biomeZ) are quart coordinates; scale back to blocks for the shared layout.
        return switch (EverglowLayout.zone(biomeX * 4 + 2, biomeZ * 4 + 2)) {
            case HEART -> heart;
            case GARDENS -> gardens;
            case FOREST -> forest;
            case LAKE -> lake;
            // DEEP has no biome of its own and shares the walls biome.
            case WALLS, DEEP -> walls;
        };
    }
}
