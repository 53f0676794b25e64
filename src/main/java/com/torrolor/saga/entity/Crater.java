/*
 * Carves a meteor-style crater over several calls so that one tick never edits too many blocks.
 * The constructor sorts every column within 1.3 radii by distance from the centre. Each step call
 * then handles the next batch of columns: bowl hollows and lines those inside the radius, and
 * scorch burns the ring outside it. When the last column is done, heart places a lump of core
 * blocks at the bottom once, if one was requested. The cursor position and the remaining ejecta
 * count persist between calls.
 */
package com.torrolor.saga.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Carves a crater a few columns per step, nearest columns to the centre first.
 */
public final class Crater {
    private final ServerLevel level;
    private final int cx;
    private final int cy;
    private final int cz;
    private final float r;
    private final float depth;
    /**
     * Height above the centre cleared at the middle of the bowl, at least 10; a radius of 20 gives
     * 16.
     */
    private final int clear;
    private final boolean core;
    private final RandomSource rnd;
    /**
     * Remaining budget of blocks that may be launched as falling entities; counted down in bowl.
     */
    private int ejecta;
    /**
     * Chance per eligible column of launching a block: 1.3 times the ejecta count divided by a
     * radius-squared term (at least 1), capped at 1.
     */
    private final float ejectaP;
    /**
     * Each entry packs dx+1024 in the upper 16 bits and dz+1024 in the lower 16, ordered
     * nearest-first.
     */
    private final int[] cols;
    /**
     * Index of the next column to carve; step advances it and it never goes back.
     */
    private int at;
    private boolean cored;

    public Crater(ServerLevel level, BlockPos center, float radius, float depth, int ejecta, boolean core) {
        this.level = level;
        this.cx = center.getX();
        this.cy = center.getY();
        this.cz = center.getZ();
        this.r = radius;
        this.depth = depth;
        this.clear = (int) Math.max(10F, radius * 0.80F);
        this.core = core;
        this.ejecta = ejecta;
        this.ejectaP = Math.min(1F, 1.3F * ejecta / Math.max(1F, (float) (2.261946710584651 * radius * radius)));
        this.rnd = level.getRandom();

        // Squared distance in the high 32 bits, dx/dz in the low 32 bits, so sorting
        // orders the columns from the centre outward.
        int reach = Mth.ceil(radius * 1.3F);
        // Sized for the full square; only the cells inside the circle of radius reach are kept.
        // For radius 10, reach is 13 and a column must satisfy dx²+dz² ≤ 169.
        long[] keys = new long[(reach * 2 + 1) * (reach * 2 + 1)];
        int count = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int outward = dx * dx + dz * dz;
                if (outward <= reach * reach) {
                    keys[count++] = ((long) outward << 32) | (((dx + 1024) & 0xFFFF) << 16) | ((dz + 1024) & 0xFFFF);
                }
            }
        }
        long[] packed = Arrays.copyOf(keys, count);
        Arrays.sort(packed);
        this.cols = new int[count];
        for (int i = 0; i < count; i++) {
            cols[i] = (int) (packed[i] & 0xFFFFFFFFL);
        }
    }

    /** @return true when finished */
    public boolean step(int columns) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int budget = 0;
        while (budget < columns && at < cols.length) {
            int dx = ((cols[at] >> 16) & 0xFFFF) - 1024;
            int dz = (cols[at] & 0xFFFF) - 1024;
            int x = cx + dx;
            int z = cz + dz;
            pos.set(x, cy, z);
            if (level.hasChunkAt(pos)) {
                float f = Mth.sqrt(dx * dx + dz * dz) / r;
                if (f <= 1F) {
                    bowl(pos, x, z, f);
                } else {
                    scorch(pos, x, z, f);
                }
            }
            budget++;
            at++;
        }
        if (at < cols.length) return false;
        // heart runs at most once, on the first call that finds every column done.
        if (core && !cored) heart();
        cored = true;
        return true;
    }

    private void bowl(BlockPos.MutableBlockPos cursor, int x, int z, float f) {
        // The floor follows a parabola, full depth at the centre and none at the rim; for depth 6
        // at f 0.5, cy 64 gives round(59.5) = 60.
        int floor = Math.round(cy - depth * (1 - f * f));
        // The cleared height shrinks towards the rim; with clear 10 and f 0.5 it is cy +
        // round(7.75) = cy + 8.
        int ceiling = cy + Math.round(clear * (1 - 0.45F * f));
        // Columns within 1.6 blocks of the rim use flags 3, which notify neighbours, so the
        // surrounding terrain reacts; inner columns use 50, which update clients but skip
        // neighbour shape updates and item drops. For radius 10 the switch is at f 0.84.
        int flags = f > 1F - 1.6F / r ? 3 : 50;
        boolean tossed = false;
        for (int y = ceiling; y > floor; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            // Unbreakable blocks such as bedrock have negative hardness and are left in place.
            if (state.isAir() || state.getDestroySpeed(level, cursor) < 0F) continue;
            // Launch at most one block per column as ejecta.
            if (!tossed && ejecta > 0 && f < 0.85F && y <= cy + 1 && state.isSolid()
                    && !state.hasBlockEntity() && rnd.nextFloat() < ejectaP) {
                tossed = true;
                ejecta--;
                FallingBlockEntity flying = FallingBlockEntity.fall(level, cursor.immutable(), state);
                flying.dropItem = false;
                flying.setHurtsEntities(1.5F, 20);
                double bearing = Math.atan2(z - cz + rnd.nextGaussian() * 0.3, x - cx + rnd.nextGaussian() * 0.3);
                // Horizontal launch speed grows with the radius up to a cap; for radius 10 the
                // factor is 0.5 + 10/22 ≈ 0.95.
                double speed = (0.45 + rnd.nextDouble() * 0.60) * Math.min(1.6, 0.5 + r / 22.0);
                flying.setDeltaMovement(Math.cos(bearing) * speed, 0.75 + rnd.nextDouble() * 0.7 + r / 60.0, Math.sin(bearing) * speed);
                flying.syncVelocity = true;
            } else {
                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), flags);
            }
        }
        cursor.set(x, floor, z);
        BlockState bed = level.getBlockState(cursor);
        // Only a solid, breakable floor block is relined; liquids and air at the bottom stay as
        // they are.
        if (bed.isAir() || bed.getDestroySpeed(level, cursor) < 0F || !bed.isSolid()) return;
        float roll = rnd.nextFloat();
        // Weighted pick: blackstone 34%, basalt 18%, magma 14%, obsidian 5%, tuff 13%, coarse dirt
        // 8%, otherwise the original block is kept.
        BlockState wear = roll < 0.34F ? Blocks.BLACKSTONE.defaultBlockState()
                : roll < 0.52F ? Blocks.BASALT.defaultBlockState()
                : roll < 0.66F ? Blocks.MAGMA_BLOCK.defaultBlockState()
                : roll < 0.71F ? Blocks.OBSIDIAN.defaultBlockState()
                : roll < 0.84F ? Blocks.TUFF.defaultBlockState()
                : roll < 0.92F ? Blocks.COARSE_DIRT.defaultBlockState() : bed;
        // The inner 35% of the radius gets extra magma.
        if (f < 0.35F && rnd.nextFloat() < 0.35F) wear = Blocks.MAGMA_BLOCK.defaultBlockState();
        level.setBlock(cursor, wear, 2);
        if (f > 0.2F && rnd.nextFloat() < 0.06F) {
            cursor.move(0, 1, 0);
            if (level.getBlockState(cursor).isAir()) level.setBlock(cursor, BaseFireBlock.getState(level, cursor), 3);
        }
    }

    private void scorch(BlockPos.MutableBlockPos cursor, int x, int z, float f) {
        // wear falls from 1 at the rim to 0 at 1.3 radii; at f 1.15 it is 0.5, so the column is
        // touched with chance 0.35 + 0.65 × 0.5 = 0.675.
        float wear = 1F - (f - 1F) / 0.30F;
        if (rnd.nextFloat() > 0.35F + 0.65F * wear) return;
        int from = cy + Math.round(clear * 0.55F * wear) + 6;
        for (int y = from; y >= cy - 5; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) continue;
            // Clear plants and replaceable clutter; the first solid block below gets scorched.
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.canBeReplaced()
                    || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)) {
                // Unbreakable blocks and waterlogged clutter are skipped but the scan continues
                // downward.
                if (state.getDestroySpeed(level, cursor) >= 0F && state.getFluidState().isEmpty()) {
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 50);
                }
                continue;
            }
            if (!state.isSolid()) continue;
            if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.GRASS_BLOCK)
                    || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.GRAVEL)) {
                float pick = rnd.nextFloat();
                // The recolour chance rises with wear, and blackstone takes the lower part of the
                // range; at wear 1, picks below 0.25 give blackstone and picks from 0.25 to 0.65
                // give coarse dirt.
                if (pick < 0.45F * wear + 0.2F) {
                    level.setBlock(cursor, (pick < 0.25F * wear ? Blocks.BLACKSTONE : Blocks.COARSE_DIRT).defaultBlockState(), 2);
                }
            }
            if (rnd.nextFloat() < 0.05F * wear) {
                cursor.move(0, 1, 0);
                if (level.getBlockState(cursor).isAir()) {
                    level.setBlock(cursor, BaseFireBlock.getState(level, cursor), 3);
                    return;
                }
            }
            // Only the first solid block from the top is scorched; deeper blocks stay untouched.
            return;
        }
    }

    private void heart() {
        // Radius of the core lump, never below 1.6; radius 10 gives 1.6, and mass 2 bounds the
        // scan to a 5×5×5 cube.
        float frozen = Math.max(1.6F, r * 0.10F);
        int floor = Math.round(cy - depth);
        // Centred a little above the deepest point of the bowl, so the lump sits partly exposed on
        // the floor.
        Vec3 core = new Vec3(cx + 0.5, floor + frozen * 0.55, cz + 0.5);
        BlockPos.MutableBlockPos cube = new BlockPos.MutableBlockPos();
        int mass = Mth.ceil(frozen);
        for (int bx = -mass; bx <= mass; bx++) {
            for (int by = -mass; by <= mass; by++) {
                for (int bz = -mass; bz <= mass; bz++) {
                    // Weighting the vertical axis by 1.3 flattens the lump, and the random 0–0.6
                    // added to the distance roughens its edge.
                    double dist = Math.sqrt(bx * bx + by * by * 1.3 + bz * bz) + rnd.nextDouble() * 0.6;
                    if (dist > frozen) continue;
                    cube.set(Mth.floor(core.x) + bx, Mth.floor(core.y) + by, Mth.floor(core.z) + bz);
                    if (!level.hasChunkAt(cube)) continue;
                    if (level.getBlockState(cube).getDestroySpeed(level, cube) < 0F) continue;
                    float roll = rnd.nextFloat();
                    // Weighted pick: gilded blackstone 24%, blackstone 34%, magma 20%, crying
                    // obsidian 12%, obsidian 10%.
                    BlockState block = roll < 0.24F ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                            : roll < 0.58F ? Blocks.BLACKSTONE.defaultBlockState()
                            : roll < 0.78F ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : roll < 0.90F ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                            : Blocks.OBSIDIAN.defaultBlockState();
                    level.setBlock(cube, block, 3);
                }
            }
        }
    }
}
