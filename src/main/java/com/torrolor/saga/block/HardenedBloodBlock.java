package com.torrolor.saga.block;

import com.mojang.serialization.MapCodec;
import com.torrolor.saga.compat.Nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Hardened blood — a plain solid block whose only behaviour is a cosmetic drip
 * from its underside.
 */
public class HardenedBloodBlock extends Block {

    public static final MapCodec<HardenedBloodBlock> CODEC = simpleCodec(HardenedBloodBlock::new);

    /** The drip's dark red. */
    private static final DustParticleOptions DROP = new DustParticleOptions(
            Nbt.rgb(new Vector3f(0.55F, 0.03F, 0.06F)), 1.0F);

    public HardenedBloodBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Occasionally drip from the underside — only where nothing's beneath it,
        // so it reads as a bead off the block.
        if (random.nextInt(4) == 0 && level.getBlockState(pos.below()).isAir()) {
            level.addParticle(DROP,
                    pos.getX() + 0.15D + random.nextDouble() * 0.7D,
                    pos.getY() - 0.05D,
                    pos.getZ() + 0.15D + random.nextDouble() * 0.7D,
                    0.0D, -0.08D, 0.0D);
        }
    }
}
