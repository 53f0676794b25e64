package com.torrolor.saga.underworld.life;

import com.torrolor.saga.underworld.Underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A pomegranate bush, planted from the fruit. It ripens through AGE 0..3 on random ticks; what it
 * gives when broken depends on AGE (its loot table).
 */
public class PomegranateBushBlock extends BushBlock {

    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public PomegranateBushBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Underworld.ASH.get()) || state.is(Underworld.EMBER_ASH.get()) || super.mayPlaceOn(state, level, pos);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // One random tick in five grows the bush a stage, as a sweet berry bush does.
        int age = state.getValue(AGE);
        if (age < 3 && random.nextInt(5) == 0) level.setBlock(pos, state.setValue(AGE, age + 1), 2);
    }
}
