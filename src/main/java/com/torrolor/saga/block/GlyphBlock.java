/*
 * Block that, on the client, scatters violet dust just outside each face not covered by a
 * solid-rendering neighbour, and about half the time sends an enchanting-glyph particle around its
 * upper middle.
 */
package com.torrolor.saga.block;

import com.torrolor.saga.compat.Nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** Inscribed block that gives off violet motes on its open faces and enchanting glyphs. */
public class GlyphBlock extends Block {

    /** Colour of the motes on the block's faces. */
    private static final DustParticleOptions VIOLET = new DustParticleOptions(Nbt.rgb(new Vector3f(0.56F, 0.48F, 0.91F)), 0.9F);

    public GlyphBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        for (Direction face : Direction.values()) {
            // Each of the six faces rolls separately, with a 1 in 5 chance of a mote per display
            // tick.
            if (random.nextInt(5) != 0) continue;
            // A face hidden behind a solid-rendering block gets no mote, since it could not be
            // seen.
            if (level.getBlockState(pos.relative(face)).isSolidRender()) continue;
            // Just outside the face, spread across it.
            double x = pos.getX() + 0.5 + face.getStepX() * 0.56 + (face.getStepX() == 0 ? random.nextDouble() - 0.5 : 0);
            double y = pos.getY() + 0.5 + face.getStepY() * 0.56 + (face.getStepY() == 0 ? random.nextDouble() - 0.5 : 0);
            double z = pos.getZ() + 0.5 + face.getStepZ() * 0.56 + (face.getStepZ() == 0 ? random.nextDouble() - 0.5 : 0);
            level.addParticle(VIOLET, x, y, z, 0, 0, 0);
        }
        // Enchanting glyphs around the block.
        if (random.nextInt(2) == 0) {
            // Horizontal values fall in ±1.5 and the vertical value becomes −0.4 to 1.6 after the
            // shift passed below.
            double dx = (random.nextDouble() - 0.5) * 3, dy = random.nextDouble() * 2, dz = (random.nextDouble() - 0.5) * 3;
            level.addParticle(ParticleTypes.ENCHANT,
                    pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, dx, dy - 0.4, dz);
        }
    }
}
