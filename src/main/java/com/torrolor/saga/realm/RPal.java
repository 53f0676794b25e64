/*
 * Biome palettes for realm settlements, plus static block-state helpers. RPal.of turns a palette
 * tag into one of three fixed sets of masonry, wood, ground and roof blocks held in final fields.
 * The static methods build oriented states such as stairs, slabs, logs, trapdoors and lanterns,
 * and pick coloured or hash-chosen blocks. They also write two-block doors and beds through an
 * RFrame, whose set turns the facings from plan to world.
 */
package com.torrolor.saga.realm;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * A settlement's biome palette (oak and stone brick, spruce and cobblestone, or acacia and
 * sandstone) and the block-state helpers every realm builder draws with.
 */
final class RPal {
    /**
     * The family a palette belongs to; plaster switches on it to choose the second tone.
     */
    enum Kind { TEMPERATE, NORTHERN, SOUTHERN }

    final Kind kind;
    final Block found, stone, mossy, chiseled, stoneWall, stoneSlab;
    final Block planks, log, beam, stairs, slab, fence, gate, door, trapdoor;
    final Block plaster, pave, pave2, road, road2, ground;
    /** Roof sets, each {stairs, slab, full block}; the first also roofs chapels and wells. */
    final Block[][] roofs;

    /**
     * The arrays are read by fixed position, so each must list its blocks in the order of the
     * fields it fills; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private RPal(Kind kind, Block[] masonry, Block[] wood, Block[] ground, Block[][] roofs) {
        this.kind = kind;
        // Masonry order: foundation, stone, mossy, chiseled, wall, slab.
        found = masonry[0]; stone = masonry[1]; mossy = masonry[2];
        chiseled = masonry[3]; stoneWall = masonry[4]; stoneSlab = masonry[5];
        // Wood order: planks, log, beam, stairs, slab, fence, gate, door, trapdoor.
        planks = wood[0]; log = wood[1]; beam = wood[2]; stairs = wood[3]; slab = wood[4];
        fence = wood[5]; gate = wood[6]; door = wood[7]; trapdoor = wood[8];
        // Ground order: plaster, two paving blocks, two road blocks, then bare ground; the last
        // needs this. because the parameter shares the field's name.
        plaster = ground[0]; pave = ground[1]; pave2 = ground[2];
        road = ground[3]; road2 = ground[4]; this.ground = ground[5];
        this.roofs = roofs;
    }

    /** 0 temperate, 1 taiga and snowy, 2 savanna, desert and badlands; anything else is temperate. */
    static RPal of(int ptag) {
        // Each call builds a new palette and new arrays; nothing is cached.
        return switch (ptag) {
            case 1 -> new RPal(Kind.NORTHERN,
                    new Block[] { Blocks.COBBLED_DEEPSLATE, Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE,
                            Blocks.CHISELED_STONE_BRICKS, Blocks.COBBLESTONE_WALL, Blocks.COBBLESTONE_SLAB },
                    new Block[] { Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_LOG, Blocks.STRIPPED_SPRUCE_LOG, Blocks.SPRUCE_STAIRS,
                            Blocks.SPRUCE_SLAB, Blocks.SPRUCE_FENCE, Blocks.SPRUCE_FENCE_GATE, Blocks.SPRUCE_DOOR,
                            Blocks.SPRUCE_TRAPDOOR },
                    new Block[] { Blocks.SPRUCE_PLANKS, Blocks.STONE_BRICKS, Blocks.POLISHED_DEEPSLATE, Blocks.DIRT_PATH,
                            Blocks.GRAVEL, Blocks.PODZOL },
                    new Block[][] { { Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DEEPSLATE_TILES },
                            { Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_PLANKS },
                            { Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_SLAB, Blocks.DARK_OAK_PLANKS } });
            // Southern masonry and ground lean on sandstone, and its beam is dark oak rather than
            // acacia.
            case 2 -> new RPal(Kind.SOUTHERN,
                    new Block[] { Blocks.CUT_SANDSTONE, Blocks.SANDSTONE, Blocks.SMOOTH_SANDSTONE,
                            Blocks.CHISELED_SANDSTONE, Blocks.SANDSTONE_WALL, Blocks.SANDSTONE_SLAB },
                    new Block[] { Blocks.ACACIA_PLANKS, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG, Blocks.ACACIA_STAIRS,
                            Blocks.ACACIA_SLAB, Blocks.ACACIA_FENCE, Blocks.ACACIA_FENCE_GATE, Blocks.ACACIA_DOOR,
                            Blocks.ACACIA_TRAPDOOR },
                    new Block[] { Blocks.SMOOTH_SANDSTONE, Blocks.SMOOTH_SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.DIRT_PATH,
                            Blocks.SAND, Blocks.COARSE_DIRT },
                    new Block[][] { { Blocks.BRICK_STAIRS, Blocks.BRICK_SLAB, Blocks.BRICKS },
                            { Blocks.ACACIA_STAIRS, Blocks.ACACIA_SLAB, Blocks.ACACIA_PLANKS },
                            { Blocks.SANDSTONE_STAIRS, Blocks.SANDSTONE_SLAB, Blocks.SANDSTONE } });
            // Every tag other than 1 and 2, including 0 and negatives, falls here.
            default -> new RPal(Kind.TEMPERATE,
                    new Block[] { Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS,
                            Blocks.CHISELED_STONE_BRICKS, Blocks.COBBLESTONE_WALL, Blocks.STONE_BRICK_SLAB },
                    new Block[] { Blocks.OAK_PLANKS, Blocks.OAK_LOG, Blocks.DARK_OAK_LOG, Blocks.OAK_STAIRS,
                            Blocks.OAK_SLAB, Blocks.OAK_FENCE, Blocks.OAK_FENCE_GATE, Blocks.OAK_DOOR,
                            Blocks.SPRUCE_TRAPDOOR },
                    new Block[] { Blocks.DYED_TERRACOTTA.white(), Blocks.STONE_BRICKS, Blocks.ANDESITE, Blocks.DIRT_PATH,
                            Blocks.GRAVEL, Blocks.GRASS_BLOCK },
                    new Block[][] { { Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_SLAB, Blocks.DARK_OAK_PLANKS },
                            { Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_PLANKS },
                            { Blocks.BRICK_STAIRS, Blocks.BRICK_SLAB, Blocks.BRICKS } });
        };
    }

    // ---- states ---------------------------------------------------------------

    static BlockState s(Block b) {
        // The block's default state, the base every helper below sets properties on.
        return b.defaultBlockState();
    }

    static BlockState stairs(Block b, Direction facing, boolean top) {
        // Half TOP gives upside-down stairs; the facing is a plan direction only when the state is
        // later placed through RFrame, which turns it.
        return s(b).setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    static BlockState slab(Block b, boolean top) {
        // Only TOP or BOTTOM; a double slab is never produced here.
        return s(b).setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    static BlockState log(Block b, Direction.Axis axis) {
        return s(b).setValue(RotatedPillarBlock.AXIS, axis);
    }

    static BlockState trapdoor(Block b, Direction facing, boolean open, boolean top) {
        // The block must be a trapdoor; setValue on a state lacking these properties throws
        // IllegalArgumentException.
        return s(b).setValue(TrapDoorBlock.FACING, facing).setValue(TrapDoorBlock.OPEN, open)
                .setValue(TrapDoorBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    static BlockState lantern(boolean hanging) {
        return s(Blocks.LANTERN).setValue(LanternBlock.HANGING, hanging);
    }

    static BlockState wallBanner(DyeColor c, Direction facing) {
        // Looked up by dye id, so the list from all() must be ordered by id.
        return s(Blocks.WALL_BANNER.all().get(c.getId())).setValue(WallBannerBlock.FACING, facing);
    }

    // ---- blocks by colour and by hash -----------------------------------------

    static Block woolOf(DyeColor c) {
        // The same id-indexed lookup as wallBanner, here for wool; carpetOf below follows the same
        // rule.
        return Blocks.WOOL.all().get(c.getId());
    }

    static Block carpetOf(DyeColor c) {
        return Blocks.CARPET.all().get(c.getId());
    }

    static Block bedOf(DyeColor c) {
        // Covers all sixteen colours, so the switch expression needs no default.
        return switch (c) {
            case WHITE -> Blocks.WHITE_BED; case ORANGE -> Blocks.ORANGE_BED; case MAGENTA -> Blocks.MAGENTA_BED;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_BED; case YELLOW -> Blocks.YELLOW_BED; case LIME -> Blocks.LIME_BED;
            case PINK -> Blocks.PINK_BED; case GRAY -> Blocks.GRAY_BED; case LIGHT_GRAY -> Blocks.LIGHT_GRAY_BED;
            case CYAN -> Blocks.CYAN_BED; case PURPLE -> Blocks.PURPLE_BED; case BLUE -> Blocks.BLUE_BED;
            case BROWN -> Blocks.BROWN_BED; case GREEN -> Blocks.GREEN_BED; case RED -> Blocks.RED_BED;
            case BLACK -> Blocks.BLACK_BED;
        };
    }

    static Block bannerOf(DyeColor c) {
        return switch (c) {
            case WHITE -> Blocks.WHITE_BANNER; case ORANGE -> Blocks.ORANGE_BANNER; case MAGENTA -> Blocks.MAGENTA_BANNER;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_BANNER; case YELLOW -> Blocks.YELLOW_BANNER; case LIME -> Blocks.LIME_BANNER;
            case PINK -> Blocks.PINK_BANNER; case GRAY -> Blocks.GRAY_BANNER; case LIGHT_GRAY -> Blocks.LIGHT_GRAY_BANNER;
            case CYAN -> Blocks.CYAN_BANNER; case PURPLE -> Blocks.PURPLE_BANNER; case BLUE -> Blocks.BLUE_BANNER;
            case BROWN -> Blocks.BROWN_BANNER; case GREEN -> Blocks.GREEN_BANNER; case RED -> Blocks.RED_BANNER;
            case BLACK -> Blocks.BLACK_BANNER;
        };
    }

    static Block flower(long h) {
        Block[] flowers = { Blocks.OXEYE_DAISY, Blocks.AZURE_BLUET, Blocks.CORNFLOWER, Blocks.ALLIUM,
                Blocks.LILY_OF_THE_VALLEY };
        // A fresh array is built on each call. floorMod keeps the index in 0..4 even for a
        // negative hash, so h = -7 gives 3, ALLIUM.
        return flowers[Math.floorMod(h, flowers.length)];
    }

    /** The palette's plaster, or for about one house in four its second tone. */
    static Block plaster(RPal p, long h) {
        // Bits 24 and 25 of the hash pick the tone, and any non-zero pair keeps the usual plaster.
        // For h = 0x3000000 the pair is 3 and the usual block stays; for h = 0x4000000 it is 0 and
        // the second tone is used. Roughly one hash in four switches.
        if ((h >>> 24 & 3) != 0) return p.plaster;
        return switch (p.kind) {
            case TEMPERATE -> Blocks.CALCITE;
            case NORTHERN -> Blocks.DYED_TERRACOTTA.white();
            case SOUTHERN -> Blocks.TERRACOTTA;
        };
    }

    // ---- two-block pieces -----------------------------------------------------

    /** A door whose lower half stands at the frame position x, y, z, facing {@code facing}. */
    static void door(RFrame f, Block door, int x, int y, int z, Direction facing) {
        // Both halves share one facing, set before HALF, so the two states differ only in their
        // half.
        BlockState s = s(door).setValue(DoorBlock.FACING, facing);
        f.set(x, y, z, s.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        // The upper half sits directly above; f.set turns the facing from plan to world for each
        // half.
        f.set(x, y + 1, z, s.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /** A bed whose foot is at the frame position x, y, z, its head one step toward {@code facing}. */
    static void bed(RFrame f, Block bed, int x, int y, int z, Direction facing) {
        BlockState s = s(bed).setValue(BedBlock.FACING, facing);
        f.set(x, y, z, s.setValue(BedBlock.PART, BedPart.FOOT));
        // The head offset adds the plan step of facing to r and b, matching RFrame's map of EAST
        // to right and SOUTH to back. Facing SOUTH with the foot at 2, 1, 3 puts the head at 2, 1,
        // 4.
        f.set(x + facing.getStepX(), y, z + facing.getStepZ(), s.setValue(BedBlock.PART, BedPart.HEAD));
    }
}
