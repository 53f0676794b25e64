/*
 * Maps each biome quart of the sector to one of eight injected biome holders by asking
 * WhisperSectorLayout for the zone at that quart's centre column. The codec resolves all eight
 * holders from the biome registry by key, and the constructor stores them. collectPossibleBiomes
 * advertises all eight, and getNoiseBiome picks among them. Height, climate and sampler play no
 * part in the choice, so a column's biome depends on its x and z alone.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.registry.AosoWorld;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** The sector's biome plan — mirrors {@link WhisperSectorLayout#zone} cell for cell (columns are 4x4,
 * sampled at the column centre), so each zone's biome matches what {@link WhisperSectorGenerator}
 * built there.
 *
 * <p>Stateless: every cell is re-derived from the layout, nothing is cached. */
public class WhisperSectorBiomeSource extends BiomeSource {

    /**
     * Each holder is looked up through RegistryOps rather than read from a data field. The eight
     * are passed to the constructor by position, so their order here must match its parameter
     * order.
     */
    public static final MapCodec<WhisperSectorBiomeSource> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
            .group(
                    RegistryOps.retrieveElement(AosoWorld.CLEARING),
                    RegistryOps.retrieveElement(AosoWorld.NORTH_FOREST),
                    RegistryOps.retrieveElement(AosoWorld.WEST_FOREST),
                    RegistryOps.retrieveElement(AosoWorld.EAST_WOOD),
                    RegistryOps.retrieveElement(AosoWorld.ORCHARD),
                    RegistryOps.retrieveElement(AosoWorld.PATH),
                    RegistryOps.retrieveElement(AosoWorld.GLADE),
                    RegistryOps.retrieveElement(AosoWorld.VOID)
            )
            .apply(inst, inst.stable(WhisperSectorBiomeSource::new)));

    private final Holder<Biome> clearing;
    private final Holder<Biome> north;
    private final Holder<Biome> west;
    private final Holder<Biome> east;
    private final Holder<Biome> orchard;
    private final Holder<Biome> path;
    private final Holder<Biome> glade;
    private final Holder<Biome> voidBiome;

    public WhisperSectorBiomeSource(Holder<Biome> clearing, Holder<Biome> north, Holder<Biome> west,
                                    Holder<Biome> east, Holder<Biome> orchard, Holder<Biome> path,
                                    Holder<Biome> glade, Holder<Biome> voidBiome) {
        this.clearing = clearing;
        this.north = north;
        this.west = west;
        this.east = east;
        this.orchard = orchard;
        this.path = path;
        this.glade = glade;
        this.voidBiome = voidBiome;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Every holder that getNoiseBiome can return has to be listed here, including the void
        // biome for columns past the edge.
        return Stream.of(clearing, north, west, east, orchard, path, glade, voidBiome);
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // The sampler is passed along, but getNoiseBiome never reads it.
        return (x, y, z) -> this.getNoiseBiome(x, y, z, sampler);
    }

    /**
     * Example: quart (3, -1) samples block (14, -2), the centre of blocks 12..15 and -4..-1.
     * Because y is ignored, a column keeps one biome at every height.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Quart coordinates = sector blocks / 4; each column is 4x4 blocks.
        return switch (WhisperSectorLayout.zone(x * 4 + 2, z * 4 + 2)) {
            case VOID -> voidBiome;
            // The plaza has no biome of its own and shares the clearing's.
            case PLAZA, CLEARING -> clearing;
            case PATH -> path;
            case GLADE -> glade;
            case NORTH -> north;
            case WEST -> west;
            case EAST -> east;
            // The switch has no default, so adding a zone to the enum will not compile until it is
            // mapped here.
            case SOUTH -> orchard;
        };
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }
}
