/*
 * Maps each quart cell to one of six biome holders. getNoiseBiome samples the block at the centre
 * of the 4×4 cell, looks up its BloodSectorLayout zone and picks a holder, ignoring height and
 * climate. The codec rebuilds the same six holders on load, and collectPossibleBiomes reports
 * them.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.registry.AosoWorld;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** 血色牧场的生物群系源：按扇区几何（{@link BloodSectorLayout}）把位置映射到六个群系之一。 */
public class BloodSectorBiomeSource extends BiomeSource
{
    /**
     * Each holder is looked up by registry key through RegistryOps rather than read from data, so
     * the serialized form has no fields. The six entries must follow the constructor's parameter
     * order.
     */
    public static final MapCodec<BloodSectorBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        RegistryOps.retrieveElement(AosoWorld.BLOOD_MEADOW),
        RegistryOps.retrieveElement(AosoWorld.BLOOD_FOREST),
        RegistryOps.retrieveElement(AosoWorld.BLOOD_MOUNTAINS),
        RegistryOps.retrieveElement(AosoWorld.BLOOD_PEAK),
        RegistryOps.retrieveElement(AosoWorld.BLOOD_RIVER),
        RegistryOps.retrieveElement(AosoWorld.BLOOD_CAMP)
    ).apply(i, i.stable(BloodSectorBiomeSource::new)));

    private final Holder<Biome> meadow, forest, mountains, peak, river, camp;

    public BloodSectorBiomeSource(Holder<Biome> meadow, Holder<Biome> forest, Holder<Biome> mountains,
                                  Holder<Biome> peak, Holder<Biome> river, Holder<Biome> camp)
    {
        this.meadow = meadow;
        this.forest = forest;
        this.mountains = mountains;
        this.peak = peak;
        this.river = river;
        this.camp = camp;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec()
    {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes()
    {
        // Must list every holder getNoiseBiome can return.
        return Stream.of(meadow, forest, mountains, peak, river, camp);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler)
    {
        // qx/qz 是 4 格分辨率的区域坐标；取所在区域的中心去判区。
        int x = qx * 4 + 2, z = qz * 4 + 2;
        // Example: qx = 3 covers blocks 12..15, so x = 14, and qx = -1 covers -4..-1, so x = -2.
        // The switch has no default, so it must name every zone, and a new zone will not compile
        // until it is mapped here.
        return switch (BloodSectorLayout.zone(x, z))
        {
            case MEADOW, PLAZA, MOAT -> meadow;
            case FOREST, ROAD -> forest;
            case MOUNTAIN, VOID -> mountains;
            case PEAK -> peak;
            case RIVER -> river;
            case CAMP, GATE -> camp;
        };
    }
}
