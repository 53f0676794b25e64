/*
 * Holds an in-memory plan of a structure before any of it is placed. Blocks go into a sparse map
 * keyed by packed positions, and named single points and named point lists sit beside it. Every
 * block write goes through set, so the height window applies to fills, doors and other helpers
 * too. The static helpers build block states, and a few of them pick a variant that stays the same
 * for a given position through Writer.unit.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.world.Writer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class SPlan {
    /**
     * Keys are BlockPos.asLong packed coordinates, so each position holds at most one state, and a
     * later write replaces an earlier one.
     */
    public final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>(1_600_000);
    public final Map<String, BlockPos> marks = new HashMap<>();
    public final Map<String, List<BlockPos>> lists = new HashMap<>();
    public final List<long[]> clear = new ArrayList<>();
    /**
     * Writes are kept only when 2 <= y <= 300, inclusive at both ends. Any write outside that
     * range is dropped silently and does not throw.
     */
    public void set(int x, int y, int z, BlockState state) { if (y >= 2 && y <= 300) blocks.put(BlockPos.asLong(x, y, z), state); }
    /**
     * An explicit AIR entry counts as present here. A cleared cell therefore blocks later
     * setIfEmpty calls, while a cell that was never written does not.
     */
    public void setIfEmpty(int x, int y, int z, BlockState state) { long key = BlockPos.asLong(x, y, z); if (!blocks.containsKey(key)) set(x, y, z, state); }
    public BlockState get(int x, int y, int z) { return blocks.get(BlockPos.asLong(x, y, z)); }
    /**
     * Returns false both for a cell that was never written and for a cell holding air.
     */
    public boolean has(int x, int y, int z) { BlockState state = get(x, y, z); return state != null && !state.isAir(); }
    /**
     * The loops sort each corner pair with min and max, so corners may come in any order, and both
     * ends are included. Because each cell passes through set, fill(0,0,0,1,1,1) covers eight
     * cells but stores none of them, since y is 0 and 1.
     */
    public void fill(int ax, int ay, int az, int bx, int by, int bz, BlockState state) { for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++) for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++) for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) set(x, y, z, state); }
    public void air(int ax, int ay, int az, int bx, int by, int bz) { fill(ax, ay, az, bx, by, bz, AIR); }
    /**
     * A repeated key replaces the earlier point.
     */
    public void mark(String key, int x, int y, int z) { marks.put(key, new BlockPos(x, y, z)); }
    /**
     * Each key collects its points in call order and keeps duplicates.
     */
    public void add(String key, int x, int y, int z) { lists.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new BlockPos(x, y, z)); }
    /**
     * A missing key throws instead of returning null, so callers must set the mark before they
     * read it.
     */
    public BlockPos mark(String key) { BlockPos found = marks.get(key); if (found == null) throw new IllegalStateException("no mark " + key); return found; }
    /**
     * For an unknown key this returns the immutable List.of(). Callers must not add to the result;
     * points are added only through add.
     */
    public List<BlockPos> list(String key) { return lists.getOrDefault(key, List.of()); }

    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    static BlockState s(Block block) { return block.defaultBlockState(); }
    static double u(long x, long y, long seed) { return Writer.unit(x, y, seed); }
    /**
     * The parameters run x, z, y. The noise value picks the block: below 0.66 gives plain bricks,
     * below 0.84 gives cracked bricks, and anything else gives rough stone. The choice depends
     * only on position and seed 701, so the same cell always gets the same block.
     */
    static BlockState old(int x, int z, int y) { double n = u(x * 31L + z, y, 701); return n < 0.66 ? s(Cosmos.ANCIENT_STONE_BRICKS.base().get()) : n < 0.84 ? s(Cosmos.CRACKED_ANCIENT_STONE_BRICKS.get()) : s(Cosmos.ANCIENT_STONE.get()); }
    static BlockState oldBricks() { return s(Cosmos.ANCIENT_STONE_BRICKS.base().get()); }
    static BlockState rough() { return s(Cosmos.ANCIENT_STONE.get()); }
    static BlockState engraved() { return s(Cosmos.ENGRAVED_ANCIENT_STONE.get()); }
    static BlockState cracked() { return s(Cosmos.CRACKED_ANCIENT_STONE_BRICKS.get()); }
    static BlockState oldStairs(Direction facing, boolean top) { return stairs(Cosmos.ANCIENT_STONE_BRICKS.stairs().get(), facing, top); }
    static BlockState oldSlab(boolean top) { return slab(Cosmos.ANCIENT_STONE_BRICKS.slab().get(), top); }
    static BlockState oldWall() { return s(Cosmos.ANCIENT_STONE_BRICKS.wall().get()); }
    static BlockState cbr() { return s(Cosmos.NEPTUNE_CRYSTAL_BRICKS.get()); }
    static BlockState crystal() { return s(Cosmos.NEPTUNE_CRYSTAL.get()); }
    static BlockState rockBricks() { return s(Cosmos.NEPTUNE_ROCK_BRICKS.base().get()); }
    static BlockState rockStairs(Direction facing, boolean top) { return stairs(Cosmos.NEPTUNE_ROCK_BRICKS.stairs().get(), facing, top); }
    static BlockState rockSlab(boolean top) { return slab(Cosmos.NEPTUNE_ROCK_BRICKS.slab().get(), top); }
    static BlockState rockWall() { return s(Cosmos.NEPTUNE_ROCK_BRICKS.wall().get()); }
    static BlockState rock() { return s(Cosmos.NEPTUNE_ROCK.get()); }
    static BlockState frost() { return s(Cosmos.NEPTUNE_FROST.get()); }
    static BlockState gold() { return s(Blocks.GOLD_BLOCK); }
    /**
     * Uses the same kind of position choice as old, with its own mix of x and z and seed 711.
     * Below 0.62 gives polished bricks, below 0.85 gives cracked bricks, and anything else gives
     * plain blackstone.
     */
    static BlockState black(int x, int z, int y) { double n = u(x * 17L + z * 3, y, 711); return n < 0.62 ? s(Blocks.POLISHED_BLACKSTONE_BRICKS) : n < 0.85 ? s(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS) : s(Blocks.BLACKSTONE); }
    static BlockState stairs(Block block, Direction facing, boolean top) { return block.defaultBlockState().setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM); }
    static BlockState slab(Block block, boolean top) { return block.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM); }
    static BlockState lantern(boolean hanging, boolean soul) { return (soul ? Blocks.SOUL_LANTERN : Blocks.LANTERN).defaultBlockState().setValue(LanternBlock.HANGING, hanging); }
    static BlockState trapdoor(Block block, Direction facing, boolean open, boolean top) { return block.defaultBlockState().setValue(TrapDoorBlock.FACING, facing).setValue(TrapDoorBlock.OPEN, open).setValue(TrapDoorBlock.HALF, top ? Half.TOP : Half.BOTTOM); }
    static BlockState ladder(Direction facing) { return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing); }
    /**
     * Writes the lower half at y and the upper half at y + 1 with a left hinge, each through set.
     * Near the ends of the height window, one half can be dropped.
     */
    void door(int x, int y, int z, Block block, Direction facing, boolean open) { BlockState lower = block.defaultBlockState().setValue(DoorBlock.FACING, facing).setValue(DoorBlock.OPEN, open).setValue(DoorBlock.HINGE, DoorHingeSide.LEFT); set(x, y, z, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)); set(x, y + 1, z, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)); }
    /**
     * floorMod keeps negative indexes in the range 0 to 4, so i = -1 gives 4 and returns orange
     * terracotta, and i = 5 wraps back to brown.
     */
    static BlockState cloth(int i) { return switch (Math.floorMod(i, 5)) { case 0 -> s(Blocks.WOOL.brown()); case 1 -> s(Blocks.WOOL.lightGray()); case 2 -> s(Blocks.WOOL.white()); case 3 -> s(Blocks.WOOL.gray()); default -> s(Blocks.DYED_TERRACOTTA.orange()); }; }
    /**
     * Cycles through four colours, so i = -1 maps to 3 and returns gray.
     */
    static BlockState carpet(int i) { return switch (Math.floorMod(i, 4)) { case 0 -> s(Blocks.CARPET.brown()); case 1 -> s(Blocks.CARPET.lightGray()); case 2 -> s(Blocks.CARPET.white()); default -> s(Blocks.CARPET.gray()); }; }
}
