package com.torrolor.saga.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * One of the nine stones of a scratched mural. PART is row × 3 + column, read from the top left;
 * FACING is the side the scratches face.
 */
public class MuralBlock extends Block {

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

    public MuralBlock(Properties properties) {
        super(properties);
        // A placed mural stone shows the centre of the picture, as its item does.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 4));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** The stone showing the given ninth of the mural, its scratches turned to {@code facing}. */
    public BlockState part(Direction facing, int part) {
        return defaultBlockState().setValue(FACING, facing).setValue(PART, part);
    }
}
