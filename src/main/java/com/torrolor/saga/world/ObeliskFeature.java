package com.torrolor.saga.world;

import com.torrolor.saga.registry.AosoBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * L'Obélisque où Aigorthal fut enchaîné. Un monolithe effilé centré en (0,0),
 * entouré de quelques ruines.
 */
public class ObeliskFeature implements Feature<Void> {
    /**
     * The feature has no configuration, so the codec always builds a fresh instance.
     */
    public static final MapCodec<ObeliskFeature> CODEC = MapCodec.unit(ObeliskFeature::new);

    public static final int BASE = 65;      // altitude du pied de l'obélisque
    public static final int STRAIGHT = 10;  // hauteur de la section droite
    public static final int TAPER = 132;    // hauteur de l'effilement

    @Override
    public MapCodec<ObeliskFeature> codec() {
        return CODEC;
    }

    /** Rayon en blocs à l'altitude y (0 sous la base). */
    static double halfWidth(int y) {
        // Example: y from 65 to 74 gives 4.5. At y = 141, h = 76, which gives 4.5 × (1 − 66/132) =
        // 2.25.
        int h = y - BASE;
        if (h < 0) return 0.0D;
        if (h < STRAIGHT) return 4.5D;
        return 4.5D * (1.0D - (h - STRAIGHT) / (double) TAPER);
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Only the placement whose origin is x = 0, z = 0 builds the obelisk. Every block below
        // uses absolute coordinates around the world origin.
        if (origin.getX() != 0 || origin.getZ() != 0) return false;

        BlockState stone = AosoBlocks.OBELISK_STONE.get().defaultBlockState();
        BlockState glyph = AosoBlocks.OBELISK_GLYPH.get().defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = 207;

        for (int y = BASE; y <= top + 2; y++) {
            double half = halfWidth(y);
            // Half-width 4.5 gives ri = 4, a 9 × 9 square. Half-width 2.25 gives ri = 1, a 3 × 3
            // square.
            int ri = (int) Math.floor(half - 0.5D);
            // Half-width falls below 0.5 from y = 193. Above that, only y 206 to 209 get a single
            // centre block.
            if (half < 0.5D) {
                // Le fuseau se dissout dans le vide : quelques éclats puis rien.
                if (y <= top + 2 && y > top - 2) {
                    level.setBlock(cursor.set(0, y, 0), stone, 2);
                }
                continue;
            }
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    // Coque pleine + glyphes incrustés au centre des 4 faces, un rang
                    // sur quatre, de +12 jusqu'à 12 blocs sous le sommet.
                    boolean shell = Math.abs(dx) == ri || Math.abs(dz) == ri;
                    // Glyphs appear only on the middle block of each face, at y values divisible
                    // by 4 from 77 to 195.
                    boolean carve = shell && y >= BASE + 12 && y <= top - 12
                            && y % 4 == 0
                            && (dx == 0 && Math.abs(dz) == ri
                            || dz == 0 && Math.abs(dx) == ri);
                    BlockState state = carve ? glyph : stone;
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(cursor.set(dx, y, dz), state, 2);
                }
            }
        }

        // Socle sous le pied de l'obélisque.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // This 9 × 9 plinth matches the ri = 4 footprint of the straight section.
                level.setBlock(cursor.set(dx, BASE - 1, dz), stone, 2);
            }
        }

        // Quelques ruines : stoa effondrées, dressées autour de l'axe.
        BlockState slabBottom = AosoBlocks.WHISPER_STONE_BRICKS.slab().get().defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        for (int n = 0; n < 46; n++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Distance runs from 5.5 to 11.5 blocks, which keeps debris just outside the 4-block
            // shaft.
            double dist = 5.5D + random.nextDouble() * 6.0D;
            int rx = (int) Math.round(Math.cos(angle) * dist);
            int rz = (int) Math.round(Math.sin(angle) * dist);
            if (Math.abs(rx) <= 1 || Math.abs(rz) <= 1) continue; // pas le long des axes
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            // Roughly 45% slabs, 33% obelisk stone and 22% whisper stone (0.55 × 0.6 and 0.55 ×
            // 0.4).
            BlockState block = random.nextFloat() < 0.45F ? slabBottom
                    : random.nextFloat() < 0.6F ? stone
                    : AosoBlocks.WHISPER_STONE.get().defaultBlockState();
            level.setBlock(cursor.set(rx, y, rz), block, 2);
            // Débris en surplomb : un demi-bloc par-dessus, façon pierre effondrée.
            if (random.nextFloat() < 0.18F && block != slabBottom) {
                level.setBlock(cursor.set(rx, y + 1, rz), slabBottom, 2);
            }
        }
        return true;
    }
}
