/*
 * Static helpers that return ready-made block states for structure building: the mod's Krickles
 * stone, slate, roof tile and silverwood sets, plus a few vanilla blocks. Each helper starts from
 * the block's default state and sets only the properties its arguments name. The stair, slab, pane
 * and trapdoor helpers hold the shared property setting. A stair or trapdoor facing given here is
 * a plain direction. When the state is later placed through Frame.set or fill, that facing, any
 * pillar axis and any pane connections are turned to the frame.
 */
package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.Cosmos;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Shorthand block states for the structure builders: Krickles stone,
 * slate, silverwood and a few vanilla pieces, already shaped and oriented.
 */
final class KMat {
    /**
     * Holds only static members and is never created.
     */
    private KMat() {}

    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Every helper builds on this, so each call returns the block's default state plus the
     * properties set by that helper.
     */
    static BlockState s(Block b) { return b.defaultBlockState(); }
    static BlockState stone() { return s(Cosmos.KRICKLES_STONE.get()); }
    static BlockState bricks() { return s(Cosmos.KRICKLES_STONE_BRICKS.base().get()); }
    /**
     * The one-argument form is the same as passing flip false, which gives the bottom half.
     */
    static BlockState brickStairs(Direction f) { return stairs(Cosmos.KRICKLES_STONE_BRICKS.stairs().get(), f, false); }
    static BlockState brickStairs(Direction f, boolean flip) { return stairs(Cosmos.KRICKLES_STONE_BRICKS.stairs().get(), f, flip); }
    static BlockState brickSlab(boolean top) { return slab(Cosmos.KRICKLES_STONE_BRICKS.slab().get(), top); }
    static BlockState brickWall() { return s(Cosmos.KRICKLES_STONE_BRICKS.wall().get()); }
    static BlockState polished() { return s(Cosmos.POLISHED_KRICKLES_STONE.base().get()); }
    static BlockState polishedStairs(Direction f, boolean flip) { return stairs(Cosmos.POLISHED_KRICKLES_STONE.stairs().get(), f, flip); }
    static BlockState polishedSlab(boolean top) { return slab(Cosmos.POLISHED_KRICKLES_STONE.slab().get(), top); }
    static BlockState roof() { return s(Cosmos.KRICKLES_ROOF_TILES.base().get()); }
    static BlockState roofStairs(Direction f) { return stairs(Cosmos.KRICKLES_ROOF_TILES.stairs().get(), f, false); }
    static BlockState roofStairs(Direction f, boolean flip) { return stairs(Cosmos.KRICKLES_ROOF_TILES.stairs().get(), f, flip); }
    static BlockState roofSlab(boolean top) { return slab(Cosmos.KRICKLES_ROOF_TILES.slab().get(), top); }
    static BlockState crystal() { return s(Cosmos.KRICKLES_CRYSTAL.get()); }
    static BlockState shard() { return s(Cosmos.KRICKLES_SHARD.get()); }
    static BlockState chiseled() { return s(Cosmos.CHISELED_KRICKLES_STONE.get()); }
    static BlockState gilded() { return s(Cosmos.GILDED_KRICKLES_STONE.get()); }
    static BlockState pillar() { return s(Cosmos.KRICKLES_PILLAR.get()); }
    /**
     * Any axis is accepted. X and Z give a log-like pillar lying on its side.
     */
    static BlockState pillar(Direction.Axis a) {
        return pillar().setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS, a);
    }

    static BlockState plaster() { return s(Cosmos.KRICKLES_PLASTER.base().get()); }
    static BlockState slate() { return s(Cosmos.KRICKLES_SLATE.base().get()); }
    static BlockState slateStairs(Direction f, boolean flip) { return stairs(Cosmos.KRICKLES_SLATE.stairs().get(), f, flip); }
    static BlockState slateSlab(boolean top) { return slab(Cosmos.KRICKLES_SLATE.slab().get(), top); }
    static BlockState slateWall() { return s(Cosmos.KRICKLES_SLATE.wall().get()); }
    static BlockState log() { return s(Cosmos.SILVERWOOD.log().get()); }
    static BlockState log(Direction.Axis a) {
        return log().setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS, a);
    }
    static BlockState planks() { return s(Cosmos.SILVERWOOD.planks().get()); }
    static BlockState woodStairs(Direction f, boolean flip) { return stairs(Cosmos.SILVERWOOD.stairs().get(), f, flip); }
    static BlockState woodSlab(boolean top) { return slab(Cosmos.SILVERWOOD.slab().get(), top); }
    static BlockState fence() { return s(Cosmos.SILVERWOOD.fence().get()); }
    /**
     * PERSISTENT is set so the leaves do not decay when no log is nearby.
     */
    static BlockState leaves() {
        return s(Cosmos.SILVERWOOD_LEAVES.get()).setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true);
    }
    static BlockState grass() { return s(Cosmos.KRICKLES_FROSTGRASS.get()); }

    static BlockState gold() { return s(Blocks.GOLD_BLOCK); }

    /**
     * flip picks the TOP half, which makes an upside-down stair. False gives the normal BOTTOM
     * half.
     */
    static BlockState stairs(Block b, Direction f, boolean flip) {
        return b.defaultBlockState()
                .setValue(StairBlock.FACING, f)
                .setValue(StairBlock.HALF, flip ? Half.TOP : Half.BOTTOM);
    }

    /**
     * Only TOP or BOTTOM can come from here. A full double slab has to be set by the caller.
     */
    static BlockState slab(Block b, boolean top) {
        return b.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    static BlockState pane(Direction.Axis a) { return paneOf(Blocks.STAINED_GLASS_PANE.lightBlue(), a); }

    /**
     * Axis X links the east and west sides. Any other axis, Y included, links north and south. The
     * remaining sides keep their default values.
     */
    static BlockState paneOf(Block pane, Direction.Axis a) {
        BlockState s = s(pane);
        return a == Direction.Axis.X
                ? s.setValue(net.minecraft.world.level.block.IronBarsBlock.EAST, true)
                   .setValue(net.minecraft.world.level.block.IronBarsBlock.WEST, true)
                : s.setValue(net.minecraft.world.level.block.IronBarsBlock.NORTH, true)
                   .setValue(net.minecraft.world.level.block.IronBarsBlock.SOUTH, true);
    }

    /** Iron bars connected along an axis. */
    static BlockState bars(Direction.Axis a) { return paneOf(Blocks.IRON_BARS, a); }

    /**
     * hanging true gives the lantern's hanging form, for use under a ceiling.
     */
    static BlockState lantern(boolean hanging) {
        return s(Blocks.LANTERN).setValue(net.minecraft.world.level.block.LanternBlock.HANGING, hanging);
    }

    /**
     * The chain is fixed upright on the Y axis.
     */
    static BlockState chain() {
        return s(Blocks.IRON_CHAIN).setValue(net.minecraft.world.level.block.ChainBlock.AXIS, Direction.Axis.Y);
    }

    /**
     * wallBanner must be a block that has the wall banner FACING property, or setValue will fail.
     */
    static BlockState banner(Block wallBanner, Direction facing) {
        return s(wallBanner).setValue(net.minecraft.world.level.block.WallBannerBlock.FACING, facing);
    }

    /**
     * top picks the upper half of the block for a closed trapdoor. open swings it against the side
     * named by facing.
     */
    static BlockState trapdoor(Block td, Direction facing, boolean open, boolean top) {
        return s(td).setValue(net.minecraft.world.level.block.TrapDoorBlock.FACING, facing)
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, open)
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    /**
     * The larger component picks the direction, and a tie goes to x. For example, (2, -2) gives
     * EAST, (1, -3) gives NORTH and (0, 0) gives EAST.
     */
    static Direction dir(int dx, int dz) {
        return Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /**
     * Returns Writer.unit for the same three arguments, unchanged.
     */
    static double unit(long a, long b, long c) { return Writer.unit(a, b, c); }
}
