/*
 * Builds the sector's surface structures one chunk at a time: bandit camps, the grave dome at the
 * origin and the sealed gate at (0, 1620). decorate wraps the chunk in an Area that drops every
 * write outside the chunk. It then builds each structure whose reach could overlap the chunk, so a
 * structure straddling several chunks ends up complete once all of them have generated. Camp
 * layouts are computed once per boss name by makePlan, from a Random seeded by that name, and
 * cached in PLANS, so every chunk rebuilds its slice of the same layout. Per-block variety comes
 * from hash, which depends only on coordinates and a salt. The bed, cellar-dressing and knife
 * helpers write through Put/Get callbacks or a Level, so they are not tied to chunk generation.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.block.MuralBlock;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Surface structures for the sector: camps, the grave dome, and the gate.
 * Each chunk builds only the parts of a structure that fall inside it.
 */
public final class BloodStructures {
    /**
     * Ground level for camps, cellars and the dome; the first block above ground is GROUND_Y + 1 =
     * 73.
     */
    static final int GROUND_Y = 72;
    
    /**
     * Holds only static members and is never instantiated.
     */
    private BloodStructures() {}

    /** Chunk-local canvas: sets only cells inside the chunk. */
    static final class Area {
        /**
         * Level being generated; reads go straight to it and writes pass through set.
         */
        final WorldGenLevel level;
        /**
         * x0..x1 and z0..z1 are the inclusive block bounds of the chunk, 16 cells on each axis.
         */
        final int x0;
        final int z0;
        final int x1;
        final int z1;
        /**
         * One mutable position shared by set and get, so each call overwrites the coordinates left
         * by the previous one.
         */
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        /**
         * Bounds come from the chunk's minimum block; a chunk starting at x = 32 covers x 32..47.
         */
        Area(WorldGenLevel level, ChunkAccess chunk) {
            this.level = level;
            this.x0 = chunk.getPos().getMinBlockX();
            this.z0 = chunk.getPos().getMinBlockZ();
            this.x1 = x0 + 15;
            this.z1 = z0 + 15;
        }

        /** Whether (x, z) lands in this chunk. */
        boolean in(int x, int z) {
            // Inclusive on both ends, matching the +15 upper bounds from the constructor.
            return x >= x0 && x <= x1 && z >= z0 && z <= z1;
        }

        /** Whether a structure centred here could touch this chunk. */
        boolean near(double cx, double cz, double r) {
            // Box overlap test. Using x1 + 1 also counts a structure whose edge reaches the far
            // face of the last column. Example: chunk 0..15, cx = 20, r = 5 gives 15 <= 16, so the
            // chunk is near.
            return cx + r >= x0 && cx - r <= x1 + 1 && cz + r >= z0 && cz - r <= z1 + 1;
        }

        /**
         * Every block write in this file goes through here, which is what clips a structure to the
         * current chunk.
         */
        void set(int x, int y, int z, BlockState state) {
            // Writes outside the chunk or outside y 1..380 are dropped without notice.
            if (!in(x, z) || y < 1 || y > 380) {
                return;
            }

            // Flag 2 sends the change to clients without neighbour updates.
            this.level.setBlock(this.pos.set(x, y, z), state, 2);
        }

        /**
         * Unlike set, no chunk check; callers in this file test in first.
         */
        BlockState get(int x, int y, int z) {
            return this.level.getBlockState(this.pos.set(x, y, z));
        }

        /** Clears a vertical column segment from {@code y0} to {@code y1}. */
        void clearUp(int x, int z, int y0, int y1) {
            // Inclusive of both y0 and y1; each cell still goes through set's clipping.
            for (int y = y0; y <= y1; y++) {
                set(x, y, z, Blocks.AIR.defaultBlockState());
            }
        }

        /**
         * Uses its own BlockPos instead of the shared one, and returns null outside the chunk.
         */
        BlockEntity be(int x, int y, int z) {
            return in(x, z) ? this.level.getBlockEntity(new BlockPos(x, y, z)) : null;
        }
    }

    /**
     * Entry point: builds every structure that reaches into the given chunk.
     */
    public static void decorate(WorldGenLevel level, ChunkAccess access) {
        // One Area per call; all structure builders below share it.
        Area area = new Area(level, access);
        for (BloodSectorLayout.Camp camp : BloodSectorLayout.CAMPS) {
            // The +8 margin widens the camp radius before the overlap test.
            if (!area.near(camp.x(), camp.z(), camp.r() + 8)) {
                continue;
            }

            camp(area, camp);
        }

        // 40 covers the dome's reach, which ends near 34 blocks counting buttresses.
        if (area.near(0, 0, 40)) {
            dome(area);
        }

        // 12 covers the 13 by 9 platform around the gate.
        if (area.near(0, 1620, 12)) {
            gate(area);
        }
    }

    /**
     * Default state of a block; the helpers below do the same for the mod's blocks with fixed
     * properties.
     */
    private static BlockState plain(Block block) {
        return block.defaultBlockState();
    }

    static BlockState log() {
        return AosoBlocks.BLOODWOOD.log().get().defaultBlockState();
    }

    /**
     * Log rotated to lie along the given axis, used for lintels.
     */
    static BlockState logAxis(Direction.Axis axis) {
        return log().setValue(RotatedPillarBlock.AXIS, axis);
    }

    static BlockState fence() {
        return AosoBlocks.BLOODWOOD.fence().get().defaultBlockState();
    }

    static BlockState planks() {
        return AosoBlocks.BLOODWOOD.planks().get().defaultBlockState();
    }

    static BlockState bricks() {
        return AosoBlocks.BLOOD_STONE_BRICKS.base().get().defaultBlockState();
    }

    static BlockState runed() {
        return plain(AosoBlocks.RUNED_BLOOD_STONE.get());
    }

    static BlockState blood() {
        return plain(AosoBlocks.BLOOD.get());
    }

    static BlockState hide() {
        return AosoBlocks.STITCHED_HIDE.base().get().defaultBlockState();
    }

    static BlockState mudBricks() {
        return AosoBlocks.BLOOD_MUD_BRICKS.base().get().defaultBlockState();
    }

    /**
     * hanging selects the hanging variant of the lantern model.
     */
    static BlockState lantern(boolean hanging) {
        return AosoBlocks.BLOOD_LANTERN.get().defaultBlockState().setValue(LanternBlock.HANGING, hanging);
    }

    /**
     * Facing is the given horizontal direction.
     */
    static BlockState skull(Direction direction) {
        return AosoBlocks.HANGING_SKULL.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, direction);
    }

    /**
     * Chain oriented along the axis; Y hangs vertically.
     */
    static BlockState chain(Direction.Axis axis) {
        return Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, axis);
    }

    /**
     * Torch attached to a wall, facing the given direction.
     */
    static BlockState wallTorch(Direction direction) {
        return AosoBlocks.BLOOD_WALL_TORCH.get().defaultBlockState().setValue(WallTorchBlock.FACING, direction);
    }

    /** Horizontal direction closest to the offset. */
    public static Direction toward(double dx, double dz) {
        // Ties go to the Z axis, and a zero offset yields NORTH. Example: dx = 3, dz = -5 gives
        // NORTH, because |dz| wins and dz is negative.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Per-position hash: the same structure always builds the same way. */
    static long hash(int x, int y, int seed) {
        // Despite the parameter names, callers pass (x, z, salt) or (x, y, salt); the salt keeps
        // unrelated features from lining up on the same cells.
        long l = x * 3129871L ^ y * 116129781L ^ seed * -7046029254386353131L;
        l = l * l * 42317861L + l * 11L;

        // Masking with Integer.MAX_VALUE keeps the result non-negative, so hash % n always falls
        // in 0..n-1.
        return l >> 16 & Integer.MAX_VALUE;
    }

    /**
     * Wraps a - b into [-π, π], giving the signed shorter way around the circle. Example: a = 3.0,
     * b = -3.0 gives d = 6.0, wrapped to about -0.283.
     */
    static double angDiff(double a, double b) {
        double d = a - b;
        while (d > Math.PI) {
            d -= Math.PI * 2;
        }

        while (d < -Math.PI) {
            d += Math.PI * 2;
        }

        return d;
    }

    // --- plan -------------------------------------------------------

    public record Tent(int x, int z, int r, int h, double door) {
    }

    /**
     * Rectangular building centred on (x, z) with full width w and depth d. door faces the camp
     * centre. cellar marks the house placed above the cellar.
     */
    public record House(int x, int z, int w, int d, Direction door, boolean cellar) {
    }

    /**
     * Layout of a camp, decided once per camp so that every chunk
     * builds its part of the same layout.
     */
    public record Plan(List<Tent> tents, List<House> houses, List<int[]> lamps, List<int[]> posts, int[] altar,
            int[] spawn, House cellarHouse) {
    }

    /** Positions of the camp's victim posts. */
    public static List<int[]> victimSpots(BloodSectorLayout.Camp camp) {
        // Computes and caches the plan if this camp has not been planned yet.
        return plan(camp).posts();
    }

    /**
     * Write sink for bed and cellar code; Area::set is passed in during generation.
     */
    @FunctionalInterface
    public interface Put {
        /**
         * Places state at the given coordinates.
         */
        void set(int x, int y, int z, BlockState state);
    }

    /**
     * Optional read source; when present, bed placement checks the cells first.
     */
    @FunctionalInterface
    public interface Get {
        /// Reads the current block state of a position.
        BlockState get(int x, int y, int z);
    }

    /**
     * Cache keyed by boss name, with one plan per name; entries are never removed.
     */
    private static final Map<String, Plan> PLANS = new HashMap<>();

    /**
     * synchronized together with computeIfAbsent runs makePlan at most once per boss name, even
     * when chunks ask concurrently.
     */
    public static synchronized Plan plan(BloodSectorLayout.Camp camp) {
        return PLANS.computeIfAbsent(camp.boss(), k -> makePlan(camp));
    }

    /**
     * Rejects a candidate footprint of radius r at (x, z). gate here is the radius of the central
     * clearing, not an angle.
     */
    private static boolean free(BloodSectorLayout.Camp camp, double x, double z, double r, List<double[]> taken, double gate) {
        /// Must stay inside the palisade and outside the central clearing.
        double dist = Math.sqrt(Mth.square(x - camp.x()) + Mth.square(z - camp.z()));
        // The footprint must end 5 blocks inside the palisade and must not reach into the
        // clearing.
        if (dist + r > camp.r() - 5 || dist - r < gate) {
            return false;
        }

        /// Must keep the gate arc clear.
        double dAngle = Math.abs(angDiff(Math.atan2(z - camp.z(), x - camp.x()), camp.gateAngle()));

        // dAngle * dist approximates the distance along the ring from the gate line. Example: dist
        // 20, dAngle 0.5, r 3 gives 10 < 11, so the spot is rejected.
        if (dAngle * dist < 8 + r) {
            return false;
        }

        /// Must not stand at the river.
        BloodSectorLayout.Sample s = BloodSectorLayout.sample(Mth.floor(x), Mth.floor(z));
        // Keeps the footprint plus 4 blocks clear of the river's half-width.
        if (s.riverDist < s.riverHalf + r + 4) {
            return false;
        }

        /// Must not collide with other structures.
        for (double[] t : taken) {
            // Leaves at least 3 blocks between this footprint and each earlier one.
            if (Math.sqrt(Mth.square(x - t[0]) + Mth.square(z - t[1])) < r + t[2] + 3) {
                return false;
            }
        }

        // Passed all four tests.
        return true;
    }

    /**
     * Everything is drawn from one Random in a fixed order. Changing the order or number of draws
     * changes the layout of every camp.
     */
    private static Plan makePlan(BloodSectorLayout.Camp camp) {
        // Seed depends only on the boss name, so the same camp plans identically every time.
        Random rng = new Random(camp.boss().hashCode() * 31L + 7);
        boolean isFalkreth = camp.boss().equals("falkreth");
        // Radius of the central clearing around the fountain: 36 for falkreth, 15 otherwise.
        double gate = isFalkreth ? 36 : 15;
        List<double[]> taken = new ArrayList<>();
        List<Tent> tents = new ArrayList<>();
        List<House> houses = new ArrayList<>();
        House cellarHouse = null;

        // Places the cellar house first, behind the centre as seen from the gate.
        if (camp.cellar()) {
            // Up to 200 tries. The angle stays within ±0.6 rad of the direction opposite the gate.
            for (int tries = 0; tries < 200 && cellarHouse == null; tries++) {
                double angle = camp.gateAngle() + Math.PI + (rng.nextDouble() - 0.5) * 1.2;
                // Distance from the centre falls between gate + 9 and gate + 19.
                double d = gate + 9 + rng.nextDouble() * 10;
                
                int x = (int) Math.round(camp.x() + Math.cos(angle) * d);
                int z = (int) Math.round(camp.z() + Math.sin(angle) * d);
                // Reserves radius 8 for the 9 by 9 house.
                if (!free(camp, x, z, 8, taken, gate)) {
                    continue;
                }

                // The cellar house is 9 by 9, with its door facing the centre.
                cellarHouse = new House(x, z, 9, 9, toward(camp.x() - x, camp.z() - z), true);
                taken.add(new double[] { x, z, 8 });
                // Also added to houses, so it counts toward camp.houses().
                houses.add(cellarHouse);
            }
        }

        // Houses next; tents and lamps go into what remains.
        for (int tries = 0; tries < 3000 && houses.size() < camp.houses(); tries++) {
            // Up to 3000 tries. Each candidate sits between gate + 6 and r - 8 from the centre.
            double angle = rng.nextDouble() * Math.PI * 2;
            double dist = gate + 6 + rng.nextDouble() * (camp.r() - gate - 14);
            // w is 7 or 9 and d is 5 or 7, both odd; half the time they swap, so either axis can
            // be the long one.
            int w = 7 + 2 * rng.nextInt(2);
            int d = 5 + 2 * rng.nextInt(2);
            if (rng.nextBoolean()) {
                int s = w;
                w = d;
                d = s;
            }

            int x = (int) Math.round(camp.x() + Math.cos(angle) * dist);
            int z = (int) Math.round(camp.z() + Math.sin(angle) * dist);

            /// Half the diagonal as the footprint radius.
            double r = Math.sqrt(w * w + d * d) / 2;
            // Example: a 7 by 5 house gets r = sqrt(74) / 2, about 4.30.
            if (!free(camp, x, z, r, taken, gate)) {
                continue;
            }

            // Door faces the camp centre.
            House house = new House(x, z, w, d, toward(camp.x() - x, camp.z() - z), false);
            houses.add(house);
            taken.add(new double[] { x, z, r });
        }

        // Up to 4000 tries. Tents sit between gate + 4 and r - 6 from the centre.
        for (int tries = 0; tries < 4000 && tents.size() < camp.tents(); tries++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            double dist = gate + 4 + rng.nextDouble() * (camp.r() - gate - 10);

            /// Makes big tent for isFalkreth but smaller for others.
            int r = isFalkreth ? 4 + rng.nextInt(4) : 3 + rng.nextInt(2);
            // Tent radius is 4..7 for falkreth and 3..4 for the others.
            int x = (int) Math.round(camp.x() + Math.cos(angle) * dist);
            int z = (int) Math.round(camp.z() + Math.sin(angle) * dist);
            if (!free(camp, x, z, r, taken, gate)) {
                continue;
            }

            // Door angle points from the tent toward the camp centre.
            double door = Math.atan2(camp.z() - z, camp.x() - x);
            // Height is r + 3 or r + 4.
            tents.add(new Tent(x, z, r, r + 3 + rng.nextInt(2), door));
            taken.add(new double[] { x, z, r });
        }

        /// Adds lamps
        List<int[]> lamps = new ArrayList<>();
        // Lamp count is camp.r() / 4 with integer division; r = 40 gives 10.
        for (int tries = 0; tries < 4000 && lamps.size() < camp.r() / 4; tries++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Lamps may sit up to 2 blocks closer to the centre than other structures.
            double dist = gate + rng.nextDouble() * (camp.r() - gate - 6);
            int x = (int) Math.round(camp.x() + Math.cos(angle) * dist);
            int z = (int) Math.round(camp.z() + Math.sin(angle) * dist);
            // Each lamp takes radius 1 in taken.
            if (!free(camp, x, z, 1, taken, gate - 2)) {
                continue;
            }

            lamps.add(new int[] { x, z });
            taken.add(new double[] { x, z, 1 });
        }

        // Victim posts in a ring around the fountain, skipping the river.
        List<int[]> posts = new ArrayList<>();

        /// Falkreth's camp has ten posts, the others six.
        int victims = isFalkreth ? 10 : 6;
        // Radius of the post ring: 12 for falkreth, 8.5 otherwise.
        double gapR = isFalkreth ? 12 : 8.5;
        for (int k = 0; k < victims; k++) {
            // The π / victims offset keeps the gate line between two posts. With six posts they
            // sit 60° apart, starting 30° from the gate.
            double angle = camp.gateAngle() + Math.PI / victims + k * Math.PI * 2 / victims;
            int x = (int) Math.round(camp.x() + Math.cos(angle) * gapR);
            int z = (int) Math.round(camp.z() + Math.sin(angle) * gapR);

            BloodSectorLayout.Sample s = BloodSectorLayout.sample(x, z);
            // A post close to the river is dropped, so posts can hold fewer than victims entries.
            if (s.riverDist < s.riverHalf + 1.5) {
                continue;
            }

            posts.add(new int[] { x, z });
        }

        /// The altar stands across the centre from the gate; the spawn is
        /// an offset from it back toward the centre.
        double out = camp.gateAngle() + Math.PI;
        // Distance of the altar from the camp centre.
        int length = isFalkreth ? 24 : 12;
        // The altar stands on the ground at y = GROUND_Y + 1, on the far side of the centre from
        // the gate.
        int[] altar = new int[] { (int) Math.round(camp.x() + Math.cos(out) * length), GROUND_Y + 1, (int) Math.round(camp.z() + Math.sin(out) * length) };
        // For falkreth: altar 24 out, offset 12 back toward the centre. Otherwise: 12 out, 3 back.
        int[] spawn = new int[] { (int) Math.round(-Math.cos(out) * (isFalkreth ? 12 : 3)), (int) Math.round(-Math.sin(out) * (isFalkreth ? 12 : 3)) };

        if (cellarHouse != null && camp.boss().equals("chained")) {
            // In the chained camp the altar goes into the cellar, at y = 63, one above the cellar
            // floor of GROUND_Y - 10.
            altar = new int[] { cellarHouse.x(), 63, cellarHouse.z() };
            spawn = new int[] { 0, 3 };
        }

        // cellarHouse stays null when the camp has no cellar or all 200 tries failed.
        return new Plan(tents, houses, lamps, posts, altar, spawn, cellarHouse);
    }

    /**
     * Build order matters, because later writes overwrite earlier ones in the same cell.
     */
    private static void camp(Area a, BloodSectorLayout.Camp camp) {
        Plan p = plan(camp);
        boolean isFalkreth = camp.boss().equals("falkreth");

        // Palisade, fountain and posts clip themselves to the chunk, so they need no overlap test
        // here.
        palisade(a, camp, isFalkreth);
        fountain(a, camp, isFalkreth);
        for (int[] spot : p.posts()) {
            post(a, camp, spot);
        }

        for (Tent tent : p.tents()) {
            // Skips tents whose footprint plus one block cannot reach this chunk.
            if (!a.near(tent.x(), tent.z(), tent.r() + 1)) {
                continue;
            }

            tent(a, tent);
        }

        for (House h : p.houses()) {
            // A cellar reaches up to 10 blocks from the house centre, so cellar houses need a
            // wider margin.
            if (!a.near(h.x(), h.z(), Math.max(h.w(), h.d()) + (h.cellar() ? 10 : 1))) {
                continue;
            }

            house(a, camp, h);
        }

        for (int[] lp : p.lamps()) {
            // A lamp post is a single column, so an in-chunk test is enough.
            if (a.in(lp[0], lp[1])) {
                lampPost(a, lp[0], lp[1]);
            }
        }

        // Placed after houses and cellars, so cellar carving cannot erase the chained altar.
        altar(a, camp, p);
        gateTrophies(a, camp);
    }

    // --- palisade ---------------------------------------------------

    private static void palisade(Area a, BloodSectorLayout.Camp camp, boolean isFalkreth) {
        // Angle of the gate, seen from the camp centre.
        double gate = camp.gateAngle();
        // Base wall height above ground for this camp.
        int h = camp.wall();
        // Half-width of the gate opening, measured along the wall.
        double opening = isFalkreth ? 7.5 : 4.5;

        // Scans every cell of the chunk and keeps those on the wall ring.
        for (int x = a.x0; x <= a.x1; x++) {
            for (int z = a.z0; z <= a.z1; z++) {
                double dist = Math.sqrt(Mth.square(x - camp.x()) + Mth.square(z - camp.z()));
                // Keeps cells within 0.9 of the camp radius, a ring about two blocks thick.
                if (Math.abs(dist - camp.r()) > 0.9) {
                    continue;
                }

                // Distance along the wall from the gate centre line.
                double arc = Math.abs(angDiff(Math.atan2(z - camp.z(), x - camp.x()), gate)) * camp.r();
                // Salt 5 drives the ragged top and falkreth's skulls.
                long hash = hash(x, z, 5);
                // Columns normally start one above ground.
                int base = GROUND_Y + 1;
                // Columns in the river zone start at GROUND_Y - 1 instead.
                if (BloodSectorLayout.sample(x, z).zone == BloodSectorLayout.Zone.RIVER) {
                    /// Two blocks deeper in the river.
                    base = GROUND_Y - 1;
                }

                // Cells inside the opening get only a lintel and skulls, no column.
                if (arc < opening) {
                    /// Lintel across the opening.
                    int lintel = GROUND_Y + h + 1;
                    // When the gate points mostly along Z, the wall there runs along X, so the
                    // lintel logs lie on X; otherwise on Z.
                    a.set(x, lintel, z, logAxis(Math.abs(Math.sin(gate)) > Math.abs(Math.cos(gate)) ? Direction.Axis.X : Direction.Axis.Z));
                    // Skulls hang on every other lintel cell, picked by coordinate parity. Each
                    // faces back toward the camp centre.
                    if (((x + z) & 1) == 0) {
                        a.set(x, lintel - 1, z, skull(toward(-Math.cos(gate), -Math.sin(gate))));
                    }

                    // Skips the column that other wall cells get.
                    continue;
                }

                // Ragged top; taller right beside the gate.
                int height = h + (int) (hash % 2);
                // The two blocks of wall beside the opening stand at h + 3.
                if (arc < opening + 2) {
                    height = h + 3;
                }

                // Logs from base up to GROUND_Y + height, inclusive.
                for (int y = base; y < GROUND_Y + 1 + height; y++) {
                    a.set(x, y, z, log());
                }

                /// The columns beside the gate are topped with lanterns.
                a.set(x, GROUND_Y + 1 + height, z, arc < opening + 2 ? lantern(false) : fence());
                // Falkreth's wall: about one column in nine has its top log swapped for a skeleton
                // skull.
                if (isFalkreth && hash % 9 == 0) {
                    a.set(x, GROUND_Y + height, z, plain(Blocks.SKELETON_SKULL));
                }
            }
        }
    }

    // --- fountain ----------------------------------------------------

    private static void fountain(Area a, BloodSectorLayout.Camp camp, boolean isFalkreth) {
        // Basin radius: 6.5 for falkreth, 4.5 otherwise.
        double r0 = isFalkreth ? 6.5 : 4.5;
        int basin = GROUND_Y - 2;
        // Top of the spout: y = 80 for falkreth, 77 otherwise.
        int top = GROUND_Y + (isFalkreth ? 8 : 5);
        // Bounding box of the basin plus its rim, clipped to the chunk.
        for (int x = Mth.floor(camp.x() - r0 - 2); x <= camp.x() + r0 + 2; x++) {
            for (int z = Mth.floor(camp.z() - r0 - 2); z <= camp.z() + r0 + 2; z++) {
                if (!a.in(x, z)) {
                    continue;
                }

                double dist = Math.sqrt(Mth.square(x - camp.x()) + Mth.square(z - camp.z()));
                // Inside the basin: brick floor, three layers of blood, and air up to one above
                // ground.
                if (dist < r0) {
                    a.set(x, basin - 3, z, bricks());
                    for (int y = basin - 2; y <= basin; y++) {
                        a.set(x, y, z, blood());
                    }
                    // Clears up to GROUND_Y + 1, which removes ground blocks above the blood.
                    for (int y = basin + 1; y <= GROUND_Y + 1; y++) {
                        a.set(x, y, z, Blocks.AIR.defaultBlockState());
                    }
                } else if (dist < r0 + 1) {
                    /// The rim stays open where the river runs through.
                    BloodSectorLayout.Sample s = BloodSectorLayout.sample(x, z);
                    // Leaves the rim open where the river crosses it.
                    if (s.riverDist < s.riverHalf) {
                        continue;
                    }

                    // The rim is solid from the basin floor up to ground level.
                    for (int y = basin - 3; y <= GROUND_Y; y++) {
                        a.set(x, y, z, bricks());
                    }

                    // Topped with a brick slab.
                    a.set(x, GROUND_Y + 1, z, AosoBlocks.BLOOD_STONE_BRICKS.slab().get().defaultBlockState());
                }

                // The spout column; later writes win, so it replaces the blood and air at the
                // centre cell.
                if (dist < 1) {
                    for (int y = basin - 3; y <= top; y++) {
                        // Salt 3; about one block in five is hardened blood.
                        a.set(x, y, z, hash(x, y, 3) % 5 == 0 ? plain(AosoBlocks.HARDENED_BLOOD.get()) : bricks());
                    }

                    // Blood block on top of the spout.
                    a.set(x, top + 1, z, blood());
                } else if (dist < 2 && x != camp.x() && z != camp.z()) {
                    /// Diagonal cells around the spout get a wall post.
                    a.set(x, top, z, AosoBlocks.BLOOD_STONE_BRICKS.wall().get().defaultBlockState());
                } else if (dist < 2) {
                    /// Straight neighbours of the spout: hardened blood capped by a wall.
                    a.set(x, top, z, plain(AosoBlocks.HARDENED_BLOOD.get()));
                    // Wall on top of the hardened blood, one above the diagonal posts.
                    a.set(x, top + 1, z, AosoBlocks.BLOOD_STONE_BRICKS.wall().get().defaultBlockState());
                }
            }
        }
    }

    // --- victim posts ------------------------------------------------

    private static void post(Area a, BloodSectorLayout.Camp camp, int[] spot) {
        // spot comes from Plan.posts as {x, z}.
        int x = spot[0];
        int z = spot[1];
        // The post and its chain are both skipped when the post's own cell is outside this chunk.
        if (!a.in(x, z)) {
            return;
        }

        // Two logs capped with a fence make a three-block post, y 73..75.
        a.set(x, GROUND_Y + 1, z, log());
        a.set(x, GROUND_Y + 2, z, log());
        a.set(x, GROUND_Y + 3, z, fence());
        
        /// The chain hangs on the side facing the camp centre.
        Direction inward = toward(camp.x() - x, camp.z() - z);
        // The chain column is one step toward the centre, at y 74 and 75.
        int cx = x + inward.getStepX();
        int cz = z + inward.getStepZ();
        
        if (!a.in(cx, cz)) {
            return;
        }

        a.set(cx, GROUND_Y + 2, cz, chain(Direction.Axis.Y));
        a.set(cx, GROUND_Y + 3, cz, chain(Direction.Axis.Y));
    }

    // --- camp tent -----------------------------------------------------

    private static void tent(Area a, Tent t) {
        // Draws a cone of hide: each layer is a ring whose radius shrinks with height.
        double r = t.r();
        int h = t.h();
        // Box around the tent plus one block, clipped to the chunk.
        for (int x = t.x() - t.r() - 1; x <= t.x() + t.r() + 1; x++) {
            for (int z = t.z() - t.r() - 1; z <= t.z() + t.r() + 1; z++) {
                if (!a.in(x, z)) {
                    continue;
                }
                
                // Offsets from the pole, used for the ring distance and the door angle.
                double dx = x - t.x();
                double dz = z - t.z();
                double dist = Math.sqrt(dx * dx + dz * dz);
                
                /// The door keeps a notch open in the door direction.
                double arc = Math.abs(angDiff(Math.atan2(dz, dx), t.door())) * Math.max(dist, 1);
                
                // Cells within 1.3 blocks sideways of the door line form the door notch.
                boolean door = arc < 1.3;
                for (int dy = 0; dy <= h; dy++) {
                    // Linear taper. Example: r = 4, h = 7 gives ring 4 at dy = 0 and about 0.32 at
                    // dy = 7.
                    double ring = r * (1 - (double) dy / (h + 0.6));
                    int y = GROUND_Y + 1 + dy;

                    // Shell band: from ring - 0.65 up to ring + 0.5 counts as the wall.
                    if (dist <= ring + 0.5 && dist > ring - 0.65) {
                        // The doorway is two blocks tall, dy 0 and 1.
                        if (door && dy < 2) {
                            /// Doorway.
                            a.set(x, y, z, Blocks.AIR.defaultBlockState());
                        } else {
                            /// Hide wall.
                            a.set(x, y, z, hide());
                        }
                    } else if (dist < ring - 0.65) {
                        // Everything inside the shell is cleared.
                        a.set(x, y, z, Blocks.AIR.defaultBlockState());
                    }
                }
                // Centre cell: a log pole up to the apex.
                if (dist < 0.5) {
                    for (int y = GROUND_Y + 1; y <= GROUND_Y + h; y++) {
                        // Overwrites the hide the ring loop may have put near the apex.
                        a.set(x, y, z, log());
                    }

                    /// Pole sticking out of the apex.
                    a.set(x, GROUND_Y + h + 1, z, fence());
                    a.set(x, GROUND_Y + h + 2, z, fence());
                } else if (dist < r - 0.8 && dist > 1.2 && hash(x, z, 9) % 7 == 0) {
                    /// Scattered hide rugs.
                    a.set(x, GROUND_Y + 1, z, AosoBlocks.STITCHED_HIDE.slab().get().defaultBlockState());
                }
            }
        }

        // null Get means the bed is placed without checking the cells; it overwrites whatever is
        // there.
        tentBed(a::set, null, t);
    }

    // --- building with solid floor ---------------------------------

    private static void house(Area a, BloodSectorLayout.Camp camp, House h) {
        // Half sizes with integer division; w = 7 gives hw = 3, so the footprint spans 7 cells
        // from x0 to x1.
        int hw = h.w() / 2;
        int hd = h.d() / 2;
        int x0 = h.x() - hw;
        int x1 = h.x() + hw;
        int z0 = h.z() - hd;
        int z1 = h.z() + hd;
        // Walls stand from 73 up to 76; the roof layer is at 77.
        int roof = GROUND_Y + 4;
        
        /// Eaves: a ring of slabs around the roof.
        BlockState slab = AosoBlocks.BLOODWOOD.slab().get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        // Loops over the footprint plus a one-block border for the eaves.
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                if (!a.in(x, z)) {
                    continue;
                }
                
                // True for cells in the first or last column of the footprint.
                boolean cornerX = x == x0 || x == x1;
                boolean cornerZ = z == z0 || z == z1;
                boolean inside = x > x0 && x < x1 && z > z0 && z < z1;
                // Within the footprint this works out to the perimeter cells.
                boolean onWall = (cornerX || cornerZ) && (x >= x0 - 1 && x <= x1 + 1 && z >= z0 - 1 && z <= z1 + 1) && x >= x0 && x <= x1 && z >= z0 && z <= z1;

                /// Cells outside the footprint only get the eaves.
                if (x < x0 || x > x1 || z < z0 || z > z1) {
                    // Eaves are bottom slabs at roof level, one block beyond the walls.
                    a.set(x, roof + 1, z, slab);
                    // Border cells get only the eaves.
                    continue;
                }

                /// Roof over the footprint: planks with a packed-mud cross.
                a.set(x, roof + 1, z, x != h.x() && z != h.z() ? planks() : plain(AosoBlocks.PACKED_BLOOD_MUD.get()));

                // Interior: packed mud floor at ground level, air up to the ceiling.
                if (inside) {
                    a.set(x, GROUND_Y, z, AosoBlocks.PACKED_BLOOD_MUD.get().defaultBlockState());
                    for (int y = GROUND_Y + 1; y <= roof; y++) {
                        a.set(x, y, z, Blocks.AIR.defaultBlockState());
                    }

                    continue;
                }

                // Only perimeter cells go on to the wall code.
                if (!onWall) {
                    continue;
                }

                /// Walls, with logs at the corners.
                boolean corner = cornerX && cornerZ;
                // Each wall column runs from 73 to 76; corner columns are logs.
                for (int y = GROUND_Y + 1; y <= roof; y++) {
                    a.set(x, y, z, corner ? log() : mudBricks());
                }

                // The door is the middle cell of the wall the door faces.
                boolean door = switch (h.door()) {
                    case NORTH -> z == z0 && x == h.x();
                    case SOUTH -> z == z1 && x == h.x();
                    case WEST -> x == x0 && z == h.z();
                    default -> x == x1 && z == h.z();
                };

                if (door) {
                    /// Doorway.
                    a.set(x, GROUND_Y + 1, z, Blocks.AIR.defaultBlockState());
                    // Two cells cleared for the doorway.
                    a.set(x, GROUND_Y + 2, z, Blocks.AIR.defaultBlockState());
                    // Overwrites the ground under the doorway.
                    a.set(x, GROUND_Y, z, AosoBlocks.PACKED_BLOOD_MUD.get().defaultBlockState()); /// entrance step
                } else if (!corner && (cornerX ? z : x) % 3 == 0) {
                    // Iron bar windows at y 74, on non-corner wall cells whose coordinate along
                    // the wall is a multiple of 3.
                    a.set(x, GROUND_Y + 2, z, Blocks.IRON_BARS.defaultBlockState());
                }
            }
        }

        // Lantern in the inner corner at the minimum x and z.
        a.set(x0 + 1, GROUND_Y + 1, z0 + 1, lantern(false));

        /// Torch on the outside, beside the door.
        Direction door = h.door();
        // The torch goes one cell clockwise from the door, then one step outward from the wall.
        Direction side = door.getClockWise();
        // Example, door NORTH: side is EAST, so the torch lands at (h.x() + 1, z0 - 1).
        int doorX = h.x() + door.getStepX() * hw + side.getStepX();
        int doorZ = h.z() + door.getStepZ() * hd + side.getStepZ();
        if (a.in(doorX + door.getStepX(), doorZ + door.getStepZ())) {
            // Torch at y 75 on the outside of the wall, facing away from it.
            a.set(doorX + door.getStepX(), GROUND_Y + 3, doorZ + door.getStepZ(), wallTorch(door));
        }

        if (h.cellar()) {
            // Carved after the walls and floor, so its stairway can cut through the house floor.
            cellar(a, camp, h);
        }

        // Placed last, after the cellar is carved.
        houseBeds(a::set, null, h);
    }

    // --- beds

    private static final Block[] BEDS = new Block[] { Blocks.RED_BED, Blocks.BROWN_BED, Blocks.BLACK_BED, Blocks.GRAY_BED };

    /**
     * Foot at (x, z), head one step along facing. Returns false and places nothing if a check
     * fails.
     */
    private static boolean bed(Put put, @Nullable Get get, int x, int z, Direction facing, Block block) {
        int hx = x + facing.getStepX();
        int hz = z + facing.getStepZ();
        if (get != null) {
            // With a Get, both cells are checked before writing.
            for (int[] c : new int[][] { { x, z }, { hx, hz } }) {
                BlockState step = get.get(c[0], GROUND_Y + 1, c[1]);
                // The bed layer must be air, a hide slab or a carpet.
                boolean clear = step.isAir() || step.is(AosoBlocks.STITCHED_HIDE.slab().get()) || step.is(BlockTags.WOOL_CARPETS);
                if (!clear) {
                    return false;
                }

                // Needs a non-air block below and air above.
                if (get.get(c[0], GROUND_Y, c[1]).isAir() || !get.get(c[0], GROUND_Y + 2, c[1]).isAir()) {
                    return false;
                }
            }
        }

        // Both halves share the facing that points from foot to head.
        BlockState bed = block.defaultBlockState().setValue(BedBlock.FACING, facing);
        put.set(x, GROUND_Y + 1, z, bed.setValue(BedBlock.PART, BedPart.FOOT));
        put.set(hx, GROUND_Y + 1, hz, bed.setValue(BedBlock.PART, BedPart.HEAD));

        return true;
    }

    /** Beds against the back wall of a house; cellar houses get none. */
    public static void houseBeds(Put put, @Nullable Get get, House h) {
        // Cellar houses get no beds, which keeps their floor free for the stair.
        if (h.cellar()) {
            return;
        }

        // inward points from the door toward the back wall.
        Direction inward = h.door().getOpposite();
        int hw = h.w() / 2;
        int hd = h.d() / 2;
        int x0 = h.x() - hw;
        int x1 = h.x() + hw;
        int z0 = h.z() - hd;
        int z1 = h.z() + hd;

        /// Two slots along the back wall.
        int[] slots = inward.getAxis() == Direction.Axis.Z ? new int[] { x0 + 2, x1 - 2 } : new int[] { z0 + 2, z1 - 2 };
        // The row just inside the back wall, where the head half of each bed goes.
        int wall = switch (inward) {
            case NORTH -> z0 + 1;
            case SOUTH -> z1 - 1;
            case WEST -> x0 + 1;
            default -> x1 - 1;
        };

        // Salt 41; the colour depends on the house centre, so both beds in a house match.
        Block block = BEDS[(int) (hash(h.x(), h.z(), 41) % BEDS.length)];
        // Skips a repeated slot. When the house is 5 wide, x0 + 2 and x1 - 2 are both the centre
        // cell, so only one bed is placed.
        int prev = Integer.MIN_VALUE;
        for (int slot : slots) {
            if (slot == prev) {
                continue;
            }

            prev = slot;
            // The foot sits one step in front of the wall row and the head goes into the wall row.
            // Example, inward NORTH, d = 5: foot at z0 + 2, head at z0 + 1.
            int bx = inward.getAxis() == Direction.Axis.Z ? slot : wall - inward.getStepX();
            int bz = inward.getAxis() == Direction.Axis.Z ? wall - inward.getStepZ() : slot;
            // The result is ignored, so a rejected slot is simply left empty.
            bed(put, get, bx, bz, inward, block);
        }
    }

    /** One bed beside the pole, head pointing away from the door. */
    public static void tentBed(Put put, @Nullable Get get, Tent t) {
        // Facing points away from the door, rounded to the nearest horizontal direction.
        double away = t.door() + Math.PI;
        Direction facing = toward(Math.cos(away), Math.sin(away));
        // The foot is next to the pole and the head two steps from it. Salt 43 picks the colour.
        bed(put, get, t.x() + facing.getStepX(), t.z() + facing.getStepZ(), facing, BEDS[(int) (hash(t.x(), t.z(), 43) % BEDS.length)]);
    }

    // --- cellar ------------------------------------------------------------------

    /** Shelf with candles, chain, lantern and skull; shackles and blood stains in the chained cellar. */
    public static void cellarDressing(Put put, BloodSectorLayout.Camp camp, House h) {
        // Must match the cellar size and depth chosen in cellar.
        boolean chained = camp.boss().equals("chained");
        int r = chained ? 9 : 6;
        int drop = chained ? 10 : 7;
        // surface is the cellar floor: 62 in the chained camp, 65 otherwise.
        int surface = GROUND_Y - drop;
        int x = h.x();
        int z = h.z();
        // side picks the wall that carries the shelf: one quarter turn clockwise from the
        // back-wall direction.
        Direction side = h.door().getOpposite().getClockWise();
        // Axis that runs along the shelf.
        Direction.Axis axis = side.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        // The shelf is five cells long, centred on the house axis and one cell inside the wall
        // line at distance r.
        for (int i = -2; i <= 2; i++) {
            int cx = x + side.getStepX() * (r - 1) + (side.getAxis() == Direction.Axis.X ? 0 : i);
            int cz = z + side.getStepZ() * (r - 1) + (side.getAxis() == Direction.Axis.Z ? 0 : i);

            // Top slab at floor + 1 forms the shelf surface.
            put.set(cx, surface + 1, cz, AosoBlocks.BLOODWOOD.slab().get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
            
            // Slots -2..1 hold candles, a chain, a lantern and a skull; slot 2 is left empty.
            BlockState top = switch (i) {
                case -2 -> plain(Blocks.DYED_CANDLE.red()).setValue(CandleBlock.CANDLES, 2)
                    .setValue(CandleBlock.LIT, true);
                case -1 -> chain(axis);
                case 0 -> lantern(false);
                // The skull rotation is taken from side.getOpposite(), toward the room centre.
                case 1 -> plain(Blocks.SKELETON_SKULL).setValue(SkullBlock.ROTATION, RotationSegment.convertToSegment(side.getOpposite().toYRot()));
                default -> Blocks.AIR.defaultBlockState();
            };

            /// Item on the shelf, headroom above it.
            put.set(cx, surface + 2, cz, top);
            // Headroom is cleared above each slot.
            put.set(cx, surface + 3, cz, Blocks.AIR.defaultBlockState());
        }

        // Only the chained cellar gets shackles and stains.
        if (!camp.boss().equals("chained")) {
            return;
        }

        /// Chained camp restraints.
        Direction wall = side.getOpposite();
        // The opposite wall, at distance r, the outermost interior cells.
        int wallX = x + wall.getStepX() * r;
        int wallZ = z + wall.getStepZ() * r;

        // Shackles at shelf height, facing into the room.
        put.set(wallX, surface + 2, wallZ, AosoBlocks.SHACKLES.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, side));
        put.set(wallX, surface + 1, wallZ, Blocks.AIR.defaultBlockState());
        put.set(wallX, surface + 3, wallZ, Blocks.AIR.defaultBlockState());
        
        // A three by three patch in front of the shackles. The centre lane is always stained for
        // its first two cells; the other cells are stained where salt 77 gives hash % 3 == 0.
        for (int lane = -1; lane <= 1; lane++) {
            for (int back = 0; back <= 2; back++) {
                int cx = wallX + side.getStepX() * back + (side.getAxis() == Direction.Axis.X ? 0 : lane);
                int cz = wallZ + side.getStepZ() * back + (side.getAxis() == Direction.Axis.Z ? 0 : lane);

                // && binds tighter than ||, so this reads (lane == 0 && back < 2) || hash test.
                if (lane == 0 && back < 2 || hash(cx, cz, 77) % 3 == 0) {
                    put.set(cx, surface, cz, plain(AosoBlocks.HARDENED_BLOOD.get()));
                }
            }
        }
    }

    /** Two invisible, fixed item frames holding named knives on the cellar shelf. */
    public static List<ItemFrame> knives(Level level, BloodSectorLayout.Camp camp, House h) {
        // Creates new entities each call and does not add them; the caller decides which to spawn.
        List<ItemFrame> frames = new ArrayList<>();
        // Fixed to the chained cellar's size.
        int r = 9;
        // Chained floor 62 plus 2, the level of the shelf items.
        int y = GROUND_Y - 10 + 2;
        Direction side = h.door().getOpposite().getClockWise();
        
        /// One knife at each end of the shelf.
        for (int off : new int[] { -2, 2 }) {
            int x = h.x() + side.getStepX() * (r - 1) + (side.getAxis() == Direction.Axis.X ? 0 : off);
            int z = h.z() + side.getStepZ() * (r - 1) + (side.getAxis() == Direction.Axis.Z ? 0 : off);
            // Frames lie flat, facing UP.
            var frame = new ItemFrame(level, new BlockPos(x, y, z), Direction.UP);
            var stack = new ItemStack(Items.IRON_SWORD);
            // Named through a translation key, so the text resolves on the client.
            stack.set(DataComponents.CUSTOM_NAME, Component.translatable("aoso.cellar.knife"));
            
            // false passes false as setItem's second argument.
            frame.setItem(stack, false);
            frame.setInvisible(true);

            /// Turned in opposite directions.
            CompoundTagHelper.fix(frame, off < 0 ? 1 : 3);
            // Rotation 1 for the left end, 3 for the right.
            frames.add(frame);
        }

        return frames;
    }

    /**
     * Adjusts frame flags by saving the entity to a tag, editing it and loading it back.
     */
    private static final class CompoundTagHelper {
        static void fix(ItemFrame frame, int rotation) {
            var tag = new CompoundTag();
            // Starts from the frame's full saved state, so the other fields survive the reload.
            tag.merge(Nbt.saveEntity(frame));
            // Fixed frames cannot be broken and their item cannot be rotated or removed.
            tag.putBoolean("Fixed", true);
            tag.putBoolean("Invisible", true);
            // Item rotation, in steps of 45° for item frames.
            tag.putByte("ItemRotation", (byte) rotation);

            // Loads the edited tag back into the same entity.
            Nbt.loadEntity(frame, tag);
        }
    }

    /// Cellar room below a house, with a stairway down from inside the house.
    private static void cellar(Area a, BloodSectorLayout.Camp camp, House h) {
        // Size and depth: the chained cellar is r 9, 10 deep; the others are r 6, 7 deep.
        boolean chained = camp.boss().equals("chained");
        int r = chained ? 9 : 6;
        int drop = chained ? 10 : 7;
        // Cellar floor level: 62 or 65.
        int floor = GROUND_Y - drop;
        // Carving stops at 71, below the house floor at 72, so the house above stays intact.
        int top = GROUND_Y - 1; /// Highest layer below the camp floor.
        int x = h.x();
        int z = h.z();

        // fromWall points toward the back wall; side runs along it and is the direction the stair
        // descends.
        Direction fromWall = h.door().getOpposite();
        Direction side = fromWall.getClockWise();

        /// The stairs start just inside the back wall, three cells to one side.
        boolean wide = fromWall.getAxis() == Direction.Axis.X;

        // wide picks the house extent along fromWall; span stops one cell short of the back wall.
        int span = (wide ? h.w() : h.d()) / 2 - 1;
        // Stair start: one inside the back wall, shifted three cells against the descent
        // direction.
        int mx = x + fromWall.getStepX() * span - side.getStepX() * 3;
        int mz = z + fromWall.getStepZ() * span - side.getStepZ() * 3;
        // The box spans r + 1 on each side of the centre; its outermost cells form the wall.
        for (int gx = x - r - 1; gx <= x + r + 1; gx++) {
            for (int gz = z - r - 1; gz <= z + r + 1; gz++) {
                if (!a.in(gx, gz)) {
                    continue;
                }

                // Outermost ring of the box.
                boolean ring = gx == x - r - 1 || gx == x + r + 1 || gz == z - r - 1 || gz == z + r + 1;
                for (int y = floor; y <= top; y++) {
                    // Brick floor everywhere; above it the ring is runed stone and the interior is
                    // air.
                    if (y == floor) {
                        a.set(gx, y, gz, bricks());
                    } else {
                        a.set(gx, y, gz, ring ? runed() : Blocks.AIR.defaultBlockState());
                    }
                }

                // Wall cells get no decorations.
                if (ring) {
                    continue;
                }

                // Horizontal distance from the cellar centre.
                double center = Math.sqrt(Mth.square(gx - x) + Mth.square(gz - z));
                
                // Runed circle in the floor, edged with slabs.
                if (center < 4.6) {
                    // Runed disc in the floor, radius just under 4.6.
                    a.set(gx, floor, gz, runed());
                }
                if (center > 3.4 && center < 4.6) {
                    // Bottom slabs on floor + 1 where the distance is between 3.4 and 4.6, edging
                    // the disc.
                    a.set(gx, floor + 1, gz, AosoBlocks.BLOODWOOD.slab().get().defaultBlockState());
                }

                // Chains hanging along the walls.
                if ((Math.abs(gx - x) == r - 1 || Math.abs(gz - z) == r - 1) && (gx + gz) % 3 == 0) {
                    // Chains on the cells r - 1 from the centre, where (gx + gz) % 3 == 0. They
                    // hang from the ceiling at 71 down to 69.
                    for (int y = top - 2; y <= top; y++) {
                        a.set(gx, y, gz, chain(Direction.Axis.Y));
                    }
                }

                // Scattered skulls under the ceiling, facing the centre.
                if (hash(gx, gz, 21) % 23 == 0 && center > 5) {
                    // Salt 21; about one cell in 23 farther than 5 from the centre gets a skull at
                    // ceiling height.
                    a.set(gx, top, gz, skull(toward(x - gx, z - gz)));
                }
            }
        }

        // Torches on each of the four sides, at distance r and every 4 cells along the side. For r
        // = 9 the offsets are -7, -3, 1, 5; for r = 6 they are -4, 0, 4.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = -r + 2; i <= r - 2; i += 4) {
                int x2 = x + d.getStepX() * r + (d.getAxis() == Direction.Axis.X ? 0 : i);
                int z2 = z + d.getStepZ() * r + (d.getAxis() == Direction.Axis.Z ? 0 : i);
                // Torches sit at floor + 3.
                if (a.in(x2, z2)) {
                    /// Torches face into the room.
                    a.set(x2, floor + 3, z2, wallTorch(d.getOpposite()));
                }
            }
        }

        // Writes through Area::set, so the dressing is clipped to the chunk like the rest.
        cellarDressing(a::set, camp, h);
        
        /// Only frames inside this chunk are added.
        if (chained) {
            // Spawns on the server level behind the WorldGenLevel.
            for (ItemFrame frame : knives(a.level.getLevel(), camp, h)) {
                // Each frame is added only by the chunk that contains it, so it is spawned once.
                if (a.in(frame.getBlockX(), frame.getBlockZ())) {
                    a.level.addFreshEntity(frame);
                }
            }
        }

        /// The engraved wall faces into the room, head height.
        Direction faceOut = h.door();
        // The mural is on the door-side wall at distance r + 1, facing into the room.
        Direction faceIn = faceOut.getOpposite();
        // Columns run along faceLeft, from -1 to +1 around the house axis.
        Direction faceLeft = faceIn.getCounterClockWise();
        // The mural sits in the ring wall itself, replacing runed stone.
        int murX = x + faceOut.getStepX() * (r + 1);
        int murZ = z + faceOut.getStepZ() * (r + 1);
        var mural = (MuralBlock) AosoBlocks.SCRATCHED_MURAL.get();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Rows go from floor + 4 down to floor + 2. part receives index row * 3 + col,
                // 0..8.
                a.set(murX + faceLeft.getStepX() * (col - 1), floor + 4 - row, murZ + faceLeft.getStepZ() * (col - 1), mural.part(faceIn, row * 3 + col));
            }
        }

        // One step per block of depth: 10 steps in the chained cellar, 7 otherwise.
        int run = GROUND_Y - floor;
        for (int i = 0; i < run; i++) {
            // Each step moves one cell along side and one block down.
            int x2 = mx + side.getStepX() * i;
            int z2 = mz + side.getStepZ() * i;
            int y = GROUND_Y - i;
            // Steps outside this chunk are left to the chunk that holds them.
            if (!a.in(x2, z2)) {
                continue;
            }

            /// Headroom above each step.
            for (int up = y; up <= GROUND_Y + 3 && up <= y + 3; up++) {
                // Air from the step's level up to three above it, capped at GROUND_Y + 3. At i = 0
                // this opens the house floor at 72.
                a.set(x2, up, z2, Blocks.AIR.defaultBlockState());
            }

            // The stair block is one below y, reaching floor level on the last step. Example,
            // chained: 71 at i = 0, 62 at i = 9. It faces back the way it came, toward the climb.
            a.set(x2, y - 1, z2, AosoBlocks.BLOOD_STONE_BRICKS.stairs().get().defaultBlockState().setValue(StairBlock.FACING, side.getOpposite()));

            // Fill air on either side of the stairs with runed stone.
            Direction out = side.getClockWise();
            // Checks the cells on both sides, perpendicular to the descent.
            for (int wing : new int[] { -1, 1 }) {
                int px = x2 + out.getStepX() * wing;
                int pz = z2 + out.getStepZ() * wing;
                if (!a.in(px, pz)) {
                    continue;
                }

                // Fills only air cells, from the stair level up to 71, so the stairway is walled
                // where it passes over the open cellar.
                for (int py = y - 1; py < GROUND_Y; py++) {
                    if (a.get(px, py, pz).isAir()) {
                        a.set(px, py, pz, runed());
                    }
                }
            }
        }
    }

    /** The seal altar; above ground it is ringed by skulls on fences. */
    private static void altar(Area a, BloodSectorLayout.Camp camp, Plan p) {
        // {x, y, z} from the plan.
        int[] al = p.altar();
        // Only the chunk holding the altar cell builds it, so it is placed and configured once.
        if (!a.in(al[0], al[2])) {
            return;
        }

        // Spawn offsets come from the plan; camp is passed so the altar entity knows the camp.
        placeAltar(a, al[0], al[1], al[2], camp.boss(), p.spawn()[0], p.spawn()[1], camp);
        // True for altars on the surface at y 73. The chained cellar altar at 63 gets no ring.
        if (al[1] > GROUND_Y) {
            // Ring of skulls on fences.
            for (int i = 0; i < 6; i++) {
                // Six fences 60° apart at radius 3. Rounding gives offsets such as (3, 0), (2, 3)
                // and (-1, 3).
                double angle = i * Math.PI / 3;
                int tx = al[0] + (int) Math.round(Math.cos(angle) * 3);
                int tz = al[2] + (int) Math.round(Math.sin(angle) * 3);
                // Ring cells in other chunks are skipped.
                if (a.in(tx, tz)) {
                    a.set(tx, GROUND_Y + 1, tz, fence());
                    a.set(tx, GROUND_Y + 2, tz, plain(Blocks.SKELETON_SKULL));
                }
            }
        }
    }

    /** Places the seal altar and configures its boss, spawn offset and camp. */
    static void placeAltar(
            Area a, int x, int y, int z, String boss, int spawnX, int spawnZ, @Nullable BloodSectorLayout.Camp camp
    ) {
        // The block goes in first so its block entity exists when it is read back.
        a.set(x, y, z, AosoBlocks.SEAL_ALTAR.get().defaultBlockState());
        // Stops if the block entity is missing or of another type.
        if (!(a.be(x, y, z) instanceof SealAltarBlockEntity be)) {
            return;
        }

        // Stores boss name and spawn offset on the altar's block entity.
        be.configure(boss, spawnX, spawnZ);
        if (camp != null) {
            // The dome's altar passes null and skips the camp data.
            be.configureCamp(camp.x(), camp.z(), camp.r());
        }
    }

    /** Skulls + bones beside the gate arc. */
    private static void gateTrophies(Area a, BloodSectorLayout.Camp camp) {
        // Angle of the gate from the camp centre.
        double gate = camp.gateAngle();
        // Six trophies, three on each side of the gate.
        for (int k = -3; k <= 3; k++) {
            if (k == 0) {
                continue;
            }

            // An angle step of 9 / r is about 9 blocks of arc. Trophies stand at ±9, ±18 and ±27,
            // beyond the widest opening of 7.5.
            double angle = gate + k * (9.0 / camp.r());
            // Set three blocks inside the palisade ring.
            double r = camp.r() - 3;
            int x = (int) Math.round(camp.x() + Math.cos(angle) * r);
            int z = (int) Math.round(camp.z() + Math.sin(angle) * r);
            if (!a.in(x, z)) {
                continue;
            }

            // Two fences topped with a skeleton skull, y 73..75.
            a.set(x, GROUND_Y + 1, z, fence());
            a.set(x, GROUND_Y + 2, z, fence());
            a.set(x, GROUND_Y + 3, z, plain(Blocks.SKELETON_SKULL));
            // k = ±2 get a bone block one cell east; set drops it if that cell is in another
            // chunk.
            if ((k & 1) == 0) {
                a.set(x + 1, GROUND_Y + 1, z, plain(Blocks.BONE_BLOCK));
            }
        }
    }

    /**
     * Two fences with a lantern on top, y 73..75.
     */
    private static void lampPost(Area a, int x, int z) {
        a.set(x, GROUND_Y + 1, z, fence());
        a.set(x, GROUND_Y + 2, z, fence());
        a.set(x, GROUND_Y + 3, z, lantern(false));
    }

    // --- dome -------------------------------------------------------------------------------------

    /** The grave dome at the origin: a ten-sided wall, buttresses, the dome shell and the priest's altar. */
    private static void dome(Area a) {
        // floor is 73; the wall rises to 84 with a rune course at 85.
        int floor = GROUND_Y + 1;
        int top = floor + 12;
        // Wall radius 30 with 10 facets.
        double r = 30;
        int n = 10;

        // Scans each chunk cell; the dome is centred on x = 0, z = 0.
        for (int x = a.x0; x <= a.x1; x++) {
            for (int z = a.z0; z <= a.z1; z++) {
                double dist = Math.sqrt((double) x * x + (double) z * z);
                // Cells beyond 34 lie past the buttresses.
                if (dist > r + 4) {
                    continue;
                }

                double angle = Math.atan2(z, x);
                double seg = Math.PI * 2 / n;
                // seg is 36°; nearest is the closest facet corner. across is the arc distance from
                // the middle of the facet that holds angle.
                double nearest = Math.round(angle / seg) * seg;
                // across is the arc distance from the middle of the facet, e.g. 0 at 18° and about
                // 9.4 at a corner on radius 30.
                double across = Math.abs(angDiff(angle, Math.floor(angle / seg) * seg + seg / 2)) * dist;

                /// Floor.
                if (dist < r - 1) {
                    // Ground layer: runed within 9 and on every ring where floor(dist) % 5 == 0;
                    // bricks elsewhere.
                    a.set(x, GROUND_Y, z, dist < 9 ? runed() : (int) dist % 5 == 0 ? runed() : bricks());
                }

                // Ring wall with an arched doorway in the middle of each facet.
                if (dist >= r - 1.5 && dist < r + 1) {
                    // The wall band runs from r - 1.5 to r + 1, from floor up to top - 1.
                    for (int y = floor; y < top; y++) {
                        double rise = y - floor;
                        double archR = 3.2;
                        // A round-topped arch of radius 3.2 over a 5-block straight part. At
                        // across 0 air runs up to rise 8, a 9-block opening; it gets lower toward
                        // the edges.
                        boolean arch = across < archR && rise < 5 + Math.sqrt(Math.max(0, archR * archR - across * across));
                        a.set(x, y, z, arch ? Blocks.AIR.defaultBlockState() : bricks());
                    }

                    // Rune course on top of the wall.
                    a.set(x, top, z, runed());
                }

                // Buttresses at the facet corners, sloping down outward.
                if (Math.abs(angDiff(angle, nearest)) * dist < 1.6 && dist >= r + 1 && dist < r + 3.5) {
                    // Slopes two blocks per block outward: dist 31 reaches 85, dist 33 reaches 81.
                    int col = top - (int) Math.round((dist - r - 1) * 2);
                    for (int y = floor; y <= col; y++) {
                        // Bricks from floor up to the slope height.
                        a.set(x, y, z, bricks());
                    }
                }

                /// Dome shell, open at the top, runed near the opening and along the corner seams.
                for (int y = top + 1; y <= top + (int) r + 1; y++) {
                    // Distance from (0, top, 0), so the shell is a sphere centred on the wall top.
                    double shell = Math.sqrt(dist * dist + Mth.square(y - top));

                    // Keeps a layer about two blocks thick, from r - 1.2 up to r + 0.8. The dist <
                    // 5 test leaves an opening at the crown.
                    if (shell < r - 1.2 || shell >= r + 0.8 || dist < 5) {
                        continue;
                    }

                    double rel = Math.abs(angDiff(angle, nearest)) * dist;
                    // Cells within 0.9 blocks sideways of a corner line form the seam.
                    boolean seam = rel < 0.9;

                    // Runed around the opening (dist under 6.2) and along seams; bricks elsewhere.
                    a.set(x, y, z, dist < 6.2 || seam ? runed() : bricks());
                }

                /// Stepped dais in the centre.
                if (dist < 7.5) {
                    // Three stepped tiers: bricks at 73 within 7.5, at 74 within 5, runed at 75
                    // within 2.5.
                    a.set(x, floor, z, bricks());
                }

                if (dist < 5) {
                    a.set(x, floor + 1, z, bricks());
                }

                if (dist < 2.5) {
                    a.set(x, floor + 2, z, runed());
                }

                /// Lanterns hanging on chains from the shell, one per corner line.
                if (Math.abs(dist - 16) < 0.5 && Math.abs(angDiff(angle, nearest)) * dist < 0.5) {
                    // Height of the shell's inner face above this cell. At dist 16 it is 85 +
                    // sqrt(28.8² - 16²), about 108.9.
                    double lowest = top + Math.sqrt(Math.max(0, Mth.square(r - 1.2) - dist * dist));
                    // At dist 16 the chain runs from 82 to 107.
                    for (int y = top - 3; y < (int) lowest; y++) {
                        a.set(x, y, z, chain(Direction.Axis.Y));
                    }

                    // A hanging lantern goes at 81, below the chain.
                    a.set(x, top - 4, z, lantern(true));
                }
            }
        }

        // Only the chunk holding the origin places the altar.
        if (a.in(0, 0)) {
            // The altar sits on the top tier at y 76, configured for "priest" with spawn offset
            // (0, 4) and no camp.
            placeAltar(a, 0, floor + 3, 0, "priest", 0, 4, null);
        }
    }

    // --- gate ----------------------------------------------------------------------------------------

    private static void gate(Area a) {
        int cx = 0;
        int cz = 1620;
        // Platform height comes from the terrain at the gate centre, not GROUND_Y.
        int floor = BloodSectorLayout.height(cx, cz);

        /// Platform.
        for (int x = cx - 6; x <= cx + 6; x++) {
            // The platform spans 13 blocks on x and 9 on z.
            for (int z = cz - 4; z <= cz + 4; z++) {
                // Cells in other chunks are left to their own chunk.
                if (!a.in(x, z)) {
                    continue;
                }
                // Brick surface at the terrain height.
                a.set(x, floor, z, bricks());

                /// Headroom.
                for (int y = floor + 1; y <= floor + 9; y++) {
                    // Nine blocks of air above the platform.
                    a.set(x, y, z, Blocks.AIR.defaultBlockState());
                }

                /// Fill gaps below the platform.
                for (int y = floor - 1; y > floor - 4; y--) {
                    // Only air cells in the three layers below are filled, so existing ground
                    // stays as it is.
                    if (a.get(x, y, z).isAir()) {
                        a.set(x, y, z, bricks());
                    }
                }
            }
        }

        /// Gate frame.
        for (int x = cx - 3; x <= cx + 3; x++) {
            // In this loop z is a height. The frame is a vertical wall in the plane z = cz.
            for (int z = floor + 1; z <= floor + 7; z++) {
                // Pier cells: the side posts at x = ±2 and the sill and beam rows at floor + 1 and
                // floor + 6.
                boolean pier = x == cx - 2 || x == cx + 2 || z == floor + 1 || z == floor + 6;
                // The rim is the outer posts at x = ±3 and the top row at floor + 7.
                boolean rim = x == cx - 3 || x == cx + 3 || z == floor + 7;
                // The whole frame is in the cz row, so only x decides chunk membership.
                if (!a.in(x, cz)) {
                    continue;
                }

                // Piers are runed stone, within |x| <= 2 and up to floor + 6.
                if (pier && Math.abs(x - cx) <= 2 && z <= floor + 6) {
                    a.set(x, z, cz, runed());
                } else if (rim) {
                    // Rim cells are bricks.
                    a.set(x, z, cz, bricks());
                } else if (Math.abs(x - cx) <= 1 && z > floor + 1 && z < floor + 6) {
                    /// Hardened blood fills the opening.
                    a.set(x, z, cz, plain(AosoBlocks.HARDENED_BLOOD.get()));
                }
            }
        }

        /// Lantern posts on each side.
        for (int side : new int[] { -1, 1 }) {
            // Lantern posts four blocks either side of the frame centre.
            int px = cx + side * 4;
            if (!a.in(px, cz)) {
                continue;
            }

            // Four bricks, floor + 1 to floor + 4, with a lantern on top.
            for (int y = floor + 1; y <= floor + 4; y++) {
                a.set(px, y, cz, bricks());
            }

            a.set(px, floor + 5, cz, lantern(false));
        }

        // x takes the values -1 and 1.
        for (int x = cx - 1; x <= cx + 1; x += 2) {
            // Skulls at floor + 6 on the beam's north face (cz - 1), facing north.
            if (a.in(x, cz - 1)) {
                ///Skulls set on the beam.
                a.set(x, floor + 6, cz - 1, skull(Direction.NORTH));
            }
        }
    }
}
