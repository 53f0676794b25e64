package com.torrolor.saga.realm;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Castle masonry: the stone of walls, towers and halls from the site's palette, and the roofs of
 * spires and halls from its colour. Plinth and body stones vary by position, so every chunk picks
 * the same stone for a cell.
 */
final class RMason {
    final Block trim, trimSlab, trimStairs, wall, chiseled, stairs;
    final Block crown, crownSlab, crownStairs;
    /** The plain stone first, then its weathered variants. */
    private final Block[] plinths, bodies;

    private RMason(Block[] plinths, Block[] bodies, Block[] trim, Block wall, Block chiseled, Block stairs,
                   Block[] crown) {
        this.plinths = plinths;
        this.bodies = bodies;
        this.trim = trim[0]; this.trimSlab = trim[1]; this.trimStairs = trim[2];
        this.wall = wall; this.chiseled = chiseled; this.stairs = stairs;
        this.crownStairs = crown[0]; this.crownSlab = crown[1]; this.crown = crown[2];
    }

    static RMason of(RPal pal, DyeColor color) {
        // roofs as {stairs, slab, full}: tile red for warm colours, green copper for cool ones,
        // slate for the rest
        Block[] crown = switch (color) {
            case RED, ORANGE, YELLOW, BROWN, PINK, MAGENTA -> new Block[] { Blocks.BRICK_STAIRS, Blocks.BRICK_SLAB, Blocks.BRICKS };
            case BLUE, LIGHT_BLUE, CYAN, GREEN, LIME -> new Block[] { Blocks.CUT_COPPER_STAIRS.waxed().oxidized(),
                    Blocks.CUT_COPPER_SLAB.waxed().oxidized(), Blocks.CUT_COPPER.waxed().oxidized() };
            default -> new Block[] { Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DEEPSLATE_TILES };
        };
        return switch (pal.kind) {
            case NORTHERN -> new RMason(new Block[] { Blocks.COBBLED_DEEPSLATE, Blocks.COBBLESTONE },
                    new Block[] { Blocks.DEEPSLATE_BRICKS, Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES },
                    new Block[] { Blocks.POLISHED_DEEPSLATE, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DEEPSLATE_TILE_STAIRS },
                    Blocks.DEEPSLATE_BRICK_WALL, Blocks.CHISELED_DEEPSLATE, Blocks.COBBLED_DEEPSLATE_STAIRS, crown);
            case SOUTHERN -> new RMason(new Block[] { Blocks.SANDSTONE, Blocks.SMOOTH_SANDSTONE },
                    new Block[] { Blocks.CUT_SANDSTONE, Blocks.SANDSTONE, Blocks.SMOOTH_SANDSTONE },
                    new Block[] { Blocks.SMOOTH_SANDSTONE, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.SMOOTH_SANDSTONE_STAIRS },
                    Blocks.SANDSTONE_WALL, Blocks.CHISELED_SANDSTONE, Blocks.SANDSTONE_STAIRS, crown);
            case TEMPERATE -> new RMason(new Block[] { Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE },
                    new Block[] { Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS },
                    new Block[] { Blocks.SMOOTH_STONE, Blocks.SMOOTH_STONE_SLAB, Blocks.STONE_BRICK_STAIRS },
                    Blocks.STONE_BRICK_WALL, Blocks.CHISELED_STONE_BRICKS, Blocks.STONE_BRICK_STAIRS, crown);
        };
    }

    /** Foundation stone: one cell in four is the weathered kind. */
    BlockState plinth(int x, int y, int z) {
        return RPal.s((RWriter.hash(x, y, z) & 3) == 0 ? plinths[1] : plinths[0]);
    }

    /**
     * Wall stone over a base at {@code cy}: weathered stones are one in four in the lowest six rows,
     * one in eight up to sixteen and one in sixteen above.
     */
    BlockState body(int x, int y, int z, int cy) {
        long h = RWriter.hash(x, y, z);
        int odds = y - cy < 6 ? 4 : y - cy < 16 ? 8 : 16;
        return RPal.s(Math.floorMod(h, odds) == 0 ? bodies[1 + (int) (h >>> 8 & 1)] : bodies[0]);
    }

    /**
     * The horizontal direction from a ring cell at offset dx, dz toward the centre, along the larger
     * axis: stairs facing it rest their tall side against the tower.
     */
    static Direction toward(int dx, int dz) {
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? Direction.WEST : Direction.EAST;
        return dz > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /** The index of the cell at offset dx, dz going round a ring of radius r, by its angle. */
    static int around(int dx, int dz, int r) {
        int n = Math.max(1, (int) Math.round(2 * Math.PI * r));
        return Math.floorMod((int) Math.round(Math.atan2(dz, dx) / (2 * Math.PI) * n), n);
    }
}
