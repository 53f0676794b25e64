package com.torrolor.saga.world;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Dispose les sources par ALLÉES, pas au hasard : une allée tous les 8 blocs en x,
 * une place tous les 6 blocs le long de l'allée, environ 28 % des places restant
 * vides.
 */
public class OrchardRowsPlacement implements PlacementModifier {
    public static final MapCodec<OrchardRowsPlacement> CODEC =
            MapCodec.unit(() -> OrchardRowsPlacement.INSTANCE);
    public static final OrchardRowsPlacement INSTANCE = new OrchardRowsPlacement();

    /** Espacement entre allées. */
    private static final int ROW = 8;
    /** Espacement entre places le long d'une allée. */
    private static final int STEP = 6;

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos origin,
                       Consumer<BlockPos> output) {
        // Rows sit where x modulo 8 is 3, so each 16-wide span holds exactly two rows.
        // positiveModulo keeps this correct for negative x.
        for (int dx = 0; dx < 16; dx++) {
            int x = origin.getX() + dx;
            if (Mth.positiveModulo(x, ROW) != 3) continue;
            // Une allée sur deux est décalée d'un demi-pas.
            int shift = (Math.floorDiv(x, ROW) & 1) * (STEP / 2);
            for (int dz = 0; dz < 16; dz++) {
                int z = origin.getZ() + dz;
                if (Mth.positiveModulo(z + shift, STEP) != 1) continue;
                // The skip roll comes before the jitter rolls. Reordering them changes every
                // generated layout.
                if (random.nextFloat() < 0.28f) continue;
                // Léger décalage aléatoire de ±1 bloc autour de la place.
                output.accept(new BlockPos(x + random.nextInt(3) - 1,
                        origin.getY(), z + random.nextInt(3) - 1));
            }
        }
    }

    @Override
    public MapCodec<OrchardRowsPlacement> codec() {
        return CODEC;
    }
}
