package com.torrolor.saga.everglow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A glowing strand hanging from a ceiling, like cave vines. The lowest block of a strand is its
 * TIP, which glows brightest. A growing strand lengthens from its tip on random ticks.
 */
public class HangingGlowBlock extends Block {

    public static final BooleanProperty TIP = BooleanProperty.create("tip");

    private final boolean grows;

    public HangingGlowBlock(Properties properties, boolean grows) {
        super(properties);
        this.grows = grows;
        // A single placed block is a whole strand, and so its own tip.
        registerDefaultState(stateDefinition.any().setValue(TIP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // One random tick in ten moves the tip down one block, into air only.
        if (!grows || !state.getValue(TIP) || !level.getBlockState(pos.below()).isAir() || random.nextInt(10) != 0) return;
        level.setBlock(pos, state.setValue(TIP, false), 2);
        level.setBlock(pos.below(), state, 2);
    }
}
