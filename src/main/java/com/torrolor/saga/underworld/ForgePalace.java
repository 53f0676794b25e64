/*
 * Generates a fixed landmark in the Nether centred at (PX, F, PZ). It hollows a cavern with a lava
 * moat, then builds a walled court of forges, barracks and gardens around a domed hall with a
 * throne. Only the chunk holding the centre starts the structure; its single piece asks build to
 * write whatever falls in the chunk being processed. build runs its stages in a fixed order, so
 * later stages overwrite earlier ones where they overlap. Block choices come from position hashes
 * rather than the random source, so a chunk built again gets the same layout. Newly generated
 * chunks near the centre are queued on load and rebuilt a few per tick without guards.
 */
package com.torrolor.saga.underworld;

import com.torrolor.saga.cosmos.world.Writer;
import com.torrolor.saga.underworld.life.Legionnaire;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.lords.UnderworldLords;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The Forge Palace: a walled court with forges, barracks, gardens and a great hall,
 * built into a cavern hollowed around a fixed point in the Nether.
 */
public class ForgePalace extends Structure
{
    /**
     * simpleCodec reads only the common structure settings and hands them to the constructor; the
     * structure has no fields of its own to encode.
     */
    public static final MapCodec<ForgePalace> CODEC = simpleCodec(ForgePalace::new);

    /**
     * Horizontal centre of the palace; with PZ it fixes the chunk that starts the structure and
     * the point every dist() call measures from.
     */
    public static final int PX = 0;
    public static final int PZ = -360;
    /**
     * Floor level: the plateau surface is at y = F and every stage builds upward from F + 1.
     */
    public static final int F = 64;
    /**
     * Radius of the hollowed cavern; ground() seals a three-block rim beyond it, and roofY reaches
     * its lowest value here.
     */
    public static final int HOLLOW_R = 112;
    /**
     * The radii nest as 74 < 84 < 98 < 112, so the wall stands on the plateau and the moat runs
     * between the plateau and the outer ring.
     */
    public static final int PLATEAU_R = 84;
    /**
     * On the road axis the moat band from 84 to 98 spans z −276 to −262, the stretch the causeway
     * bridges.
     */
    public static final int MOAT_OUT = 98;
    /**
     * Centre line of the curtain wall; the towers and the gate arch sit on this ring.
     */
    public static final int WALL_R = 74;
    /* Half-width, half-depth and wall height of the great hall. */
    public static final int HW = 36;
    public static final int HD = 32;
    /**
     * The dome rises from F + HH at the walls to F + HH + 14 at the middle.
     */
    public static final int HH = 30;
    /**
     * The pool centre is 10 blocks north of PZ, between the anvil 2 blocks north and the throne
     * dais that starts 30 blocks north.
     */
    public static final int POOL_Z = -370;
    public static final int ANVIL_Z = -362;
    /**
     * The gate pool centre is 105 blocks south of PZ, past the moat's outer edge at 98 and on the
     * one bearing that columns() skips.
     */
    public static final int GATE_Z = -255;

    public ForgePalace(Structure.StructureSettings settings)
    {
        super(settings);
    }

    /** Where arrivals are placed, on the road just inside the gate pool. */
    public static Vec3 arrival()
    {
        // Gives (0.5, 65, −260.5): centred on a block, one above the floor, 5.5 blocks north of
        // the pool centre on the chiseled ring between two of its posts.
        return new Vec3(PX + 0.5D, F + 1D, GATE_Z - 5.5D);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context)
    {
        /* Only the chunk holding the palace centre starts the structure. */
        final ChunkPos chunk = context.chunkPos();

        // The shifts are arithmetic, so PZ = −360 maps to chunk z −23, whose blocks run from −368
        // to −353 and contain the centre.
        if(chunk.x() != (PX >> 4) || chunk.z() != (PZ >> 4)) return Optional.empty();

        final BlockPos origin = new BlockPos(PX, F, PZ);
        // One piece covers the whole palace; the stub sits at the centre, at floor level.
        return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(new Piece())));
    }

    @Override
    public StructureType<?> type()
    {
        return Underworld.FORGE_PALACE_TYPE.get();
    }

    /**
     * The single piece of the structure; it holds no data beyond the base fields.
     */
    public static class Piece extends StructurePiece
    {
        public Piece()
        {
            // The box reaches 116 blocks from the centre horizontally (2·36 + 44), matching the
            // distance check at the start of build, and spans y 26 to 124.
            super(Underworld.FORGE_PALACE_PIECE.get(), 0, new BoundingBox(
                PX - (2 * HW + 44), F - 38, PZ - (2 * HW + 44),
                PX + (2 * HW + 44), F + 60, PZ + (2 * HW + 44)));
        }

        public Piece(CompoundTag tag)
        {
            // All geometry comes from the constants, so only the base fields are read back from
            // the tag.
            super(Underworld.FORGE_PALACE_PIECE.get(), tag);
        }

        /**
         * Writes nothing because the piece has no per-instance state to restore.
         */
        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag)
        {
        }

        /**
         * Ignores the supplied box and random source; the Writer over the chunk at chunkPos sets
         * the columns that get touched, and this path builds with guards.
         */
        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin)
        {
            /* Builds the part of the palace inside this chunk. */
            build(new Writer(level, level.getChunk(chunkPos.x(), chunkPos.z())));
        }
    }

    /* ------------------------------------------------------------------ deferred builder */

    private static final ArrayDeque<Long> AGAIN = new ArrayDeque<>();

    /** Queues newly generated Nether chunks near the palace to be built again. */
    public static void onChunkLoad(ChunkEvent.Load event)
    {
        // Only chunks generated for the first time in the Nether are queued; loading a saved chunk
        // leaves the queue alone.
        if(!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)
            || level.dimension() != Level.NETHER) return;

        final ChunkPos pos = event.getChunk().getPos();

        // Distance is measured from the chunk's middle block; the 126 limit is wider than build's
        // own 116-block check, which still decides what gets written.
        final double dx = pos.getMiddleBlockX() - PX, dz = pos.getMiddleBlockZ() - PZ;
        if(Math.hypot(dx, dz) > 126D) return;

        // Both handlers use the deque, so every access locks on it; the position is packed into
        // one long.
        synchronized(AGAIN) { AGAIN.add(ChunkPos.pack(pos.x(), pos.z())); }
    }

    /** Rebuilds up to four queued chunks per tick, without spawning guards. */
    public static void onLevelTick(LevelTickEvent.Post event)
    {
        // Only the Nether's server level drains the queue, so ticks in other dimensions never take
        // entries.
        if(!(event.getLevel() instanceof ServerLevel level)
            || level.dimension() != Level.NETHER) return;
        // At most four chunks are rebuilt per tick, so a burst of chunk loads is spread over later
        // ticks.
        for(int done = 0; done < 4; done++)
        {
            final Long chunk;
            synchronized(AGAIN) { chunk = AGAIN.poll(); }

            // An empty queue ends this tick's work early.
            if(chunk == null) break;

            // Takes x from the low 32 bits and z from the high 32 bits.
            final int cx = (int) chunk.longValue(), cz = (int) (chunk >>> 32);

            // A chunk that is no longer loaded is dropped, not requeued. Guards are off, so a
            // rebuild never adds a second set of legionnaires.
            if(level.hasChunk(cx, cz)) build(new Writer(level, level.getChunk(cx, cz)), false);
        }
    }

    /* ---------------------------------------------------------------- materials/helpers */

    static BlockState st(Block block)
    {
        // Material helpers below build their state on each call rather than caching it.
        return block.defaultBlockState();
    }

    static BlockState rock()
    {
        // Each registry-backed helper calls get() on its holder every time, so no holder is
        // resolved when the class loads.
        return Underworld.INFERNAL_ROCK.get().defaultBlockState();
    }

    static BlockState bricks()
    {
        return Underworld.INFERNAL_BRICKS.base().get().defaultBlockState();
    }

    static BlockState cracked()
    {
        return Underworld.CRACKED_INFERNAL_BRICKS.get().defaultBlockState();
    }

    static BlockState horned()
    {
        return Underworld.HORNED_INFERNAL_BRICKS.get().defaultBlockState();
    }

    static BlockState polished()
    {
        return Underworld.POLISHED_INFERNAL_ROCK.base().get().defaultBlockState();
    }

    static BlockState pillar()
    {
        return Underworld.INFERNAL_PILLAR.get().defaultBlockState();
    }

    static BlockState smolder()
    {
        return Underworld.SMOLDERING_ROCK.get().defaultBlockState();
    }

    static BlockState ash()
    {
        return Underworld.ASH.get().defaultBlockState();
    }

    static BlockState emberAsh()
    {
        return Underworld.EMBER_ASH.get().defaultBlockState();
    }

    /**
     * Shared constant: tower() and throne() compare states against it with == to spot cells left
     * empty.
     */
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    static BlockState brickWall()
    {
        return Underworld.INFERNAL_BRICKS.wall().get().defaultBlockState();
    }

    static BlockState brickSlab(boolean top)
    {
        // top selects the upper half of the block.
        return Underworld.INFERNAL_BRICKS.slab().get().defaultBlockState()
            .setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    static BlockState brickStair(Direction facing, boolean top)
    {
        return Underworld.INFERNAL_BRICKS.stairs().get().defaultBlockState()
            .setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    static BlockState chainY()
    {
        return Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y);
    }

    static BlockState soulLantern(boolean hanging)
    {
        return Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, hanging);
    }

    static BlockState soulCampfire()
    {
        return Blocks.SOUL_CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
    }

    /**
     * Placed lit; signal gives the campfire its tall smoke column.
     */
    static BlockState campfire(boolean signal)
    {
        return Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true)
            .setValue(CampfireBlock.SIGNAL_FIRE, signal);
    }

    static long hash(int x, int y, int z)
    {
        // Folds y into x so three coordinates fit Writer's two-coordinate hash. The inputs are
        // only the position and a fixed salt, so a rebuilt chunk picks the same variants.
        return Writer.hash(x * 31L + y, z, 4401L);
    }

    static double unit(long x, long y, long salt)
    {
        // Callers treat the result as a fraction, scaling it to cell sizes or comparing it to
        // probability thresholds.
        return Writer.unit(x, y, salt);
    }

    /** Height of the cavern roof at distance r from the centre. */
    static int roofY(double r)
    {
        // u is clamped to 1, so columns beyond the cavern rim get the rim height.
        double u = Math.min(1D, r / HOLLOW_R);

        // The roof falls quadratically with r. At the centre it is 122, capped to 121; at r = 56
        // it is 122 − 7.5, cut to 114; at the rim it is 92.
        return Math.min(121, (int) (122D - 30D * u * u));
    }

    static double dist(int x, int z)
    {
        // Horizontal distance from the palace centre; y plays no part.
        return Math.hypot(x - PX, z - PZ);
    }

    /** The road from the gate plus the paved ring around the hall. */
    static boolean road(int x, int z)
    {
        final int dx = x - PX, dz = z - PZ;

        // The first clause is the straight road, 9 wide (dx −4..4), from the hall front at dz = 32
        // to dz = 100, just past the moat. The second is a 4-block band around the hall: inside
        // |dx| ≤ 40 and |dz| ≤ 36 but outside the hall rectangle.
        return (Math.abs(dx) <= 4 && dz >= HD && dz <= 100)
            || (Math.abs(dx) <= HW + 4 && Math.abs(dz) <= HD + 4 && (Math.abs(dx) > HW || Math.abs(dz) > HD));
    }

    /* --------------------------------------------------------------------------- terrain */

    public static void build(Writer w)
    {
        // Structure generation uses this overload, which builds with guards.
        build(w, true);
    }

    public static void build(Writer w, boolean withGuards)
    {
        /* Only chunks near the palace are touched. */
        if(!w.near(PX, PZ, 116D)) return;

        // ground goes first because it clears the cavern and lays the floor that later stages
        // build on or replace.
        ground(w);
        causeway(w);
        columns(w);
        roofFire(w);
        wall(w);
        // Eight towers at 22.5° + 45°·i; none falls on the gate axis at 90°.
        for(int i = 0; i < 8; i++)
        {
            final double a = Math.toRadians(i * 45D + 22.5D);
            // Rounding puts each tower centre on the nearest block of the wall circle.
            tower(w, PX + (int) Math.round(Math.cos(a) * WALL_R),
                PZ + (int) Math.round(Math.sin(a) * WALL_R), i);
        }
        // The horns stand 76 blocks south of the centre, just outside the wall line at 74, nine
        // blocks either side of the road.
        horns(w, PX, PZ + 76, 9D, 36D, 3D);
        court(w);
        hall(w);
        gatePool(w);
        // Guards come last so they stand on finished blocks.
        if(withGuards) guards(w);
    }

    private static void ground(Writer w)
    {
        // Walks every column the writer covers and sorts it by its distance r into rim, plateau,
        // moat or outer ring.
        for(int x = w.x0; x <= w.x1; x++)
        for(int z = w.z0; z <= w.z1; z++)
        {
            final double r = dist(x, z);

            // Columns three or more blocks beyond the cavern are left untouched.
            if(r >= HOLLOW_R + 3D) continue;
            // The rim band uses the rim radius, so its sealing reaches from F − 8 to six above the
            // lowest roof.
            final int roof = roofY(Math.min(r, HOLLOW_R));
            // In the rim band 112 ≤ r < 115 only blocks holding fluid or fire become basalt; solid
            // rock there is kept.
            if(r >= HOLLOW_R)
            {
                /* seal fluids and fire along the rim of the cavern */
                for(int y = F - 8; y <= roof + 6; y++)
                {
                    final BlockState state = w.get(x, y, z);

                    if(!state.getFluidState().isEmpty() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE))
                        w.set(x, y, z, st(Blocks.BASALT));
                }
                continue;
            }
            /* clear the cavern up to the roof */
            for(int y = F + 1; y <= roof; y++) w.set(x, y, z, AIR);

            /* seal the roof against fluids and open air above it */
            for(int y = roof + 1; y <= roof + 4; y++)
            {
                final BlockState state = w.get(x, y, z);

                if(!state.getFluidState().isEmpty() || state.isAir() || state.is(Blocks.FIRE))
                    w.set(x, y, z, y == roof + 1 ? st(Blocks.BASALT) : rock());
            }

            // One hash per column, shared by the floor pattern, the ember grass and the outer-ring
            // mix.
            final long h = hash(x, 0, z);

            if(r < PLATEAU_R)
            {
                /* solid shelf under the plateau */
                for(int y = F - 32; y < F - 5; y++)
                {
                    // From F − 32 to F − 6 only air or fluid is filled, so solid stone under the
                    // plateau stays as it was.
                    BlockState s = w.get(x, y, z);

                    if(s.isAir() || !s.getFluidState().isEmpty()) w.set(x, y, z, st(Blocks.BLACKSTONE));
                }
                // The five layers right under the floor are always replaced, whatever was there.
                for(int y = F - 5; y < F; y++) w.set(x, y, z, rock());

                // floor() picks the surface block for this column.
                w.set(x, F, z, floor(x, z, r, h));

                // Ember grass grows only in the band 76 < r < 83 near the plateau edge, on about
                // one column in 32 (h & 31 equal to 3).
                if(r > PLATEAU_R - 8D && r < PLATEAU_R - 1D && (h & 31L) == 3L)
                    w.set(x, F + 1, z, Underworld.EMBER_GRASS.get().defaultBlockState());
            }
            else if(r < MOAT_OUT)
            {
                /* lava moat with basalt ledges along both edges */
                final int step = r < PLATEAU_R + 1.2D || r >= MOAT_OUT - 1.2D ? 1 : 0;

                // The deeper fill stops at F − 9 because the moat profile below writes F − 8 up to
                // F.
                for(int y = F - 32; y < F - 8; y++)
                {
                    BlockState s = w.get(x, y, z);

                    if(s.isAir() || !s.getFluidState().isEmpty()) w.set(x, y, z, st(Blocks.BLACKSTONE));
                }
                for(int y = F - 8; y <= F; y++)
                {
                    // Moat profile: rock at F − 8..F − 6, magma at F − 5, lava at F − 4 and F − 3,
                    // and air from F − 2 up to F, leaving the lava below the plateau.
                    final BlockState s = step != 0
                        ? y == F ? st(Blocks.POLISHED_BASALT) : st(Blocks.BASALT)
                        : y < F - 4 ? y == F - 5 ? st(Blocks.MAGMA_BLOCK) : rock()
                        : y <= F - 3 ? st(Blocks.LAVA) : AIR;

                    w.set(x, y, z, s);
                }
            }
            else
            {
                /* outer ring of ash and rock */
                for(int y = F - 32; y < F - 5; y++)
                {
                    BlockState s = w.get(x, y, z);

                    if(s.isAir() || !s.getFluidState().isEmpty()) w.set(x, y, z, st(Blocks.BLACKSTONE));
                }
                // Same five rock layers under the floor as on the plateau.
                for(int y = F - 5; y < F; y++) w.set(x, y, z, rock());
                // The low four hash bits pick the surface: 7 of 16 ash, 3 basalt, 3 blackstone, 3
                // ember ash.
                final int f = (int) (h & 15);
                w.set(x, F, z, f < 7 ? ash() : f < 10 ? st(Blocks.BASALT) : f < 13
                    ? st(Blocks.BLACKSTONE) : emberAsh());
                // Only f = 15, a sixteenth of columns, gets ember grass, always on ember ash.
                if(f == 15) w.set(x, F + 1, z, Underworld.EMBER_GRASS.get().defaultBlockState());
            }
        }
    }

    /**
     * Returns the surface block at y = F for a plateau column. Zones are tested as hall, road,
     * wall band, then open court, and the first match wins.
     */
    private static BlockState floor(int x, int z, double r, long h)
    {
        final int dx = x - PX, dz = z - PZ;

        if(Math.abs(dx) <= HW && Math.abs(dz) <= HD)
        {
            /* Smoldering rays and two brick rings around the pool. */
            final double a = Math.atan2(z - POOL_Z, dx);
            // Distance to the pool centre, with z scaled by 1.25; rings are therefore ellipses
            // shorter north–south than east–west.
            final double d = Math.hypot(dx, (z - POOL_Z) * 1.25D);

            // sin(6a) is zero every 30°, giving twelve rays. The tolerance 0.05 + 0.5/d narrows
            // with distance: 0.1 at d = 10, 0.075 at d = 20. Rays start only past d = 10.
            if(d > 10D && Math.abs(Math.sin(a * 6D)) < 0.05D + 0.5D / d) return smolder();
            // Rings at elliptical distances 15 and 24, each about 1.2 wide.
            if(Math.abs(d - 15D) < 0.6D || Math.abs(d - 24D) < 0.6D) return bricks();

            // One floor block in eight is cracked (low three hash bits zero).
            return (h & 7L) == 0L ? st(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
                : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
        }
        if(road(x, z))
        {
            // Past the band around the hall (dz > 36), the road's outer lines dx = ±4 are polished
            // rock.
            if(Math.abs(dx) == 4 && dz > HD + 4) return polished();
            return (h & 7L) == 0L ? st(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
                : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
        }
        // A brick band from r 71.5 to 76.5 under the curtain wall.
        if(r > WALL_R - 2.5D && r < WALL_R + 2.5D) return bricks();
        final int f = (int) (h & 15);

        // The open court mixes four hash bits: 6/16 ash, 4/16 ember ash, 3/16 blackstone, 3/16
        // rock.
        return f < 6 ? ash() : f < 10 ? emberAsh() : f < 13 ? st(Blocks.BLACKSTONE) : rock();
    }

    /** Arched bridge carrying the road across the lava moat. */
    private static void causeway(Writer w)
    {
        // Spans z −279 to −260, covering the moat crossing at −276 to −262 with three blocks to
        // spare on the inner side and two on the outer.
        final int z0 = GATE_Z - 24, z1 = GATE_Z - 5;

        if(!w.near(PX, (z0 + z1) / 2D, 14D)) return;
        final int half = 5;

        for(int dx = -half; dx <= half; dx++)
        for(int z = z0; z <= z1; z++)
        {
            final int x = PX + dx;
            // The two outer lines dx = ±5 carry the parapets.
            final boolean side = Math.abs(dx) == half;

            for(int y = F - 9; y < F; y++)
            {
                // phase repeats every 6 blocks of z. Phase 0 is a full pillar from F − 9 up; the
                // other phases keep only the deck under the road.
                final int phase = Math.floorMod(z - z0, 6);
                final int drop = phase == 1 || phase == 5 ? 1 : 0;
                // Phases 1, 3 and 5 fill F − 2 and F − 1, while phases 2 and 4 fill only F − 1.
                // Between piers at z −279, −273, −267 and −261 the underside steps between these
                // two heights.
                if(phase != 0 && y < F - 2 + (phase == 3 ? 0 : 1) - drop)
                    continue;
                w.set(x, y, z, phase == 0 ? pillar() : bricks());
            }
            // Polished rock on the outer lines; the deck between uses the road's one-in-eight
            // cracked bricks.
            w.set(x, F, z, side ? polished()
                : (hash(x, 1, z) & 7L) == 0L ? st(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
                : st(Blocks.POLISHED_BLACKSTONE_BRICKS));

            if(side)
            {
                // Every fourth block along each parapet is a brick post with a wall and a standing
                // lantern; the rest is a single wall block.
                final boolean bay = Math.floorMod(z - z0, 4) == 0;

                w.set(x, F + 1, z, bay ? bricks() : brickWall());
                if(bay)
                {
                    w.set(x, F + 2, z, brickWall());
                    w.set(x, F + 3, z, soulLantern(false));
                }
            }
        }
    }

    /** Basalt columns around the rim, holding up the cavern roof. */
    private static void columns(Writer w)
    {
        // Eight bearings at 45° steps on radius 105. i = 2 is 90°, which would land at (0, PZ +
        // 105), the gate pool centre.
        for(int i = 0; i < 8; i++)
        {
            if(i == 2) continue;   /* the gate pool owns this bearing */
            final double a = Math.toRadians(i * 45D);
            final int cx = PX + (int) Math.round(Math.cos(a) * (MOAT_OUT + 7D));
            final int cz = PZ + (int) Math.round(Math.sin(a) * (MOAT_OUT + 7D));

            if(!w.near(cx, cz, 9D)) continue;
            final double base = 3.6D, reach = 2.6D;
            // All columns share one height: roofY(105) is 95, so they run from F to 101, six into
            // the rock above the roof.
            final int top = roofY(MOAT_OUT + 7D) + 6;

            for(int x = -8; x <= 8; x++)
            for(int z = -8; z <= 8; z++)
            for(int y = F; y <= top; y++)
            {
                /* flared at the foot and where it meets the roof */
                final double t = (y - F) / (double) (top - F);
                // Radius 6.2 at the foot (t = 0), about 3.8 at mid-height (t = 0.5) and 7.8 at the
                // top (t = 1); the loop's ±8 reach covers the widest point.
                final double local = base + reach * Math.pow(1D - t, 6D) + 4.2D * Math.pow(t, 5D);
                final double d = Math.hypot(x, z);

                if(d > local) continue;
                // The outer 1.2 blocks are basalt with a smoldering band every nine blocks (y − F
                // ≡ 4 mod 9); the core is blackstone.
                w.set(cx + x, y, cz + z, Math.floorMod(y - F, 9) == 4 && d > local - 1.2D
                    ? smolder() : d > local - 1.2D ? st(Blocks.BASALT) : st(Blocks.BLACKSTONE));
            }
        }
    }

    /** Ember clusters and basalt stalactites scattered under the roof. */
    private static void roofFire(Writer w)
    {
        // One candidate point per 6×6 cell of a world-wide grid, jittered inside its cell by salts
        // 901 and 902. floorDiv keeps the cells aligned across negative coordinates.
        final int cell = 6;

        for(int gx = Math.floorDiv(w.x0, cell); gx <= Math.floorDiv(w.x1, cell); gx++)
        for(int gz = Math.floorDiv(w.z0, cell); gz <= Math.floorDiv(w.z1, cell); gz++)
        {
            final int x = gx * cell + (int) (unit(gx, gz, 901) * cell);
            final int z = gz * cell + (int) (unit(gx, gz, 902) * cell);

            // Only the writer whose columns contain the point builds it; each spike is a single
            // column, so it never needs a neighbouring chunk.
            if(!w.in(x, z)) continue;
            double r = dist(x, z);

            // Points within three blocks of the rim are skipped, and cells whose salt-903 value is
            // above 0.55 (45%) get nothing.
            if(r > HOLLOW_R - 3D || unit(gx, gz, 903) > 0.55D) continue;
            int roof = roofY(r);

            // The same salt-903 value is reused: below 0.12 gives a hanging spike, 0.12 to 0.55 a
            // lone cluster.
            if(unit(gx, gz, 903) < 0.12D)
            {
                // Length 3 to 11: basalt runs down from the roof, the lowest block is smoldering
                // rock, and a downward-facing ember cluster hangs one below it.
                int len = 3 + (int) (unit(gx, gz, 904) * 9D);

                for(int i = 0; i < len; i++)
                    w.set(x, roof - i, z, i == len - 1 ? smolder() : st(Blocks.BASALT));
                w.set(x, roof - len, z, Underworld.EMBER_CLUSTER.get().defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, Direction.DOWN));
            }
            else
            {
                /* glowing seed under the vault */
                w.set(x, roof + 1, z, smolder());
                // The smoldering rock at roof + 1 replaces the seal layer right above this
                // cluster.
                w.set(x, roof, z, Underworld.EMBER_CLUSTER.get().defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, Direction.DOWN));
            }
        }
    }

    /** Curtain wall around the court, with a barred gate where the road passes. */
    private static void wall(Writer w)
    {
        final double r = WALL_R;
        final int crest = 16;

        for(int x = w.x0; x <= w.x1; x++)
        for(int z = w.z0; z <= w.z1; z++)
        {
            final double d = dist(x, z);

            // Keeps columns within 1.6 blocks of radius 74, a band about three blocks thick.
            if(Math.abs(d - r) > 1.6D) continue;
            final int lx = x - PX, lz = z - PZ;
            // Gate columns are on the south side (lz > 0), within five blocks of the road axis.
            final boolean gate = lz > 0 && Math.abs(lx) <= 5;
            // ang·r approximates arc length along the wall; merlons and slits are spaced along it
            // below.
            final double ang = Math.atan2(lz, lx);
            final long h = hash(x, 2, z);

            for(int y = F + 1; y <= F + crest + 1; y++)
            {
                // + binds tighter than &, so this is (h + y) & 7 and the cracks vary up the wall.
                BlockState s = (h + y & 7L) == 0L ? cracked() : bricks();
                // Horned band two below the crest, at F + 14.
                if(y == F + crest - 2) s = horned();

                // Top row F + 17 keeps bricks only on the outer edge (d ≥ r + 0.6), two on and two
                // off along the arc; just below, the inner side at F + 16 becomes a bottom-slab
                // walk.
                if(y == F + crest + 1)
                    /* merlons on the outer edge, in alternating pairs */
                    s = d < r + 0.6D || Math.floorMod((int) Math.round(ang * r), 4) >= 2 ? AIR : s;
                else if(y == F + crest && d < r - 0.6D)
                    s = brickSlab(false);
                // The arch top is F + 12 for |lx| ≤ 3, F + 10 at 4 and F + 8 at 5. Below it is
                // air, with a horned block just above.
                if(gate)
                {
                    /* stepped arch over the gate */
                    final int arch = F + 12 - Math.max(0, Math.abs(lx) - 3) * 2;

                    if(y <= arch) s = AIR;
                    else if(y == arch + 1) s = horned();
                }

                w.set(x, y, z, s);
            }

            // Barred slits at F + 6 and F + 7 every 12 blocks of arc, only on the wall's centre
            // line.
            if(!gate && Math.floorMod((int) Math.round(ang * r), 12) == 0 && Math.abs(d - r) < 0.6D)
            {
                w.set(x, F + 6, z, Blocks.IRON_BARS.defaultBlockState());
                w.set(x, F + 7, z, Blocks.IRON_BARS.defaultBlockState());
            }
        }

        // Portcullis across the arch at z = PZ + 74: a full row of bars at F + 11 and every other
        // block at F + 10, leaving F + 1..F + 9 open.
        for(int lx = -4; lx <= 4; lx++)
        {
            final int x = PX + lx, z = PZ + WALL_R;

            w.set(x, F + 11, z, Blocks.IRON_BARS.defaultBlockState());
            if((lx & 1) == 0) w.set(x, F + 10, z, Blocks.IRON_BARS.defaultBlockState());
        }

        // Four braziers at x = ±7, four blocks inside and outside the wall line (z = PZ + 70 and
        // PZ + 78).
        for(int s : new int[]{-1, 1}) for(int go : new int[]{-4, 4})
        {
            int x = PX + s * 7, z = PZ + WALL_R + go;

            w.set(x, F + 1, z, bricks());
            w.set(x, F + 2, z, brickWall());
            w.set(x, F + 3, z, campfire(false));
        }
    }

    /** Round wall tower with a fire burning on its roof. */
    private static void tower(Writer w, int cx, int cz, int index)
    {
        if(!w.near(cx, cz, 8D)) return;
        final int ht = 28;
        final double r = 5.5D;

        for(int x = -7; x <= 7; x++)
        for(int z = -7; z <= 7; z++)
        {
            final double d = Math.hypot(x, z);

            if(d > r + 1.2D) continue;
            // band is the shell, d from 4.5 to 5.5; the loop's d ≤ 6.7 also covers a one-block
            // skirt for the ledge and crenels.
            final boolean band = d > r - 1.0D;

            for(int y = F + 1; y <= F + ht + 2; y++)
            {
                BlockState s = AIR;

                if(y <= F + ht)
                {
                    // Inside the shell only F + 12 and the roof at F + 28 are floored with
                    // polished rock; the other interior cells are air.
                    if(d <= r) s = band ? ((hash(cx + x, y, cz + z) & 7L) == 0L ? cracked() : bricks())
                        : (y == F + ht || y == F + 12 ? polished() : AIR);
                    // Horned bands at F + 10 and F + 24.
                    if(band && (y == F + 10 || y == F + ht - 4) && d <= r) s = horned();
                    /* barred window slits on the four axes */
                    if(band && y > F + 14 && y < F + ht - 6 && Math.floorMod(y, 5) == 0
                        && (Math.abs(x) < 1 || Math.abs(z) < 1)) s = Blocks.IRON_BARS.defaultBlockState();
                    /* outer ring just below the roof */
                    if(y == F + ht - 1 && d > r && d <= r + 1.2D) s = bricks();
                }
                else if(y == F + ht + 1 && d > r - 0.4D && d <= r + 1.2D)
                    s = Math.floorMod((int) Math.round(Math.atan2(z, x) * 6D), 2) == 0 ? bricks() : AIR;

                // Below the roof, air is written only inside the shell, and skirt cells keep what
                // stands there. Since the wall is built first, this interior air also clears the
                // curtain wall running through the tower centre.
                if(s == AIR && y <= F + ht) { /* air below the roof only inside the tower */ if(d <= r) w.set(cx + x, y, cz + z, s); }
                else w.set(cx + x, y, cz + z, s);
            }
        }

        // 3×3 pit at F + 29, netherrack at the centre under the fire.
        for(int x = -1; x <= 1; x++) for(int z = -1; z <= 1; z++)
        {
            /* fire pit on the roof: netherrack framed by bricks */
            w.set(cx + x, F + ht + 1, cz + z, (x == 0 && z == 0) ? st(Blocks.NETHERRACK) : bricks());
        }
        w.set(cx, F + ht + 2, cz, Blocks.FIRE.defaultBlockState());
        // The lantern hangs from the underside of the floor at F + 12.
        w.set(cx, F + 11, cz, soulLantern(true));
        /* clear the shaft under the lantern */
        for(int y = F + 2; y <= F + 10; y++) w.set(cx, y, cz, AIR);
    }

    /** A pair of curved horns rising from the ground, with bone tips. */
    static void horns(Writer w, int cx, int cz, double root, double length, double girth)
    {
        // The reach is root plus half the length plus 8; for the gate horns that is 9 + 18 + 8 =
        // 35.
        if(!w.near(cx, cz, root + length * 0.5D + 8D)) return;

        for(int s : new int[]{-1, 1})
        {
            // Each horn starts root blocks to one side of the centre and 1.5 blocks south of it.
            final double sx = cx + s * root, sz = cz + 1.5D;
            // About 1.2 centre points per block of length (43 for length 36), so neighbouring
            // balls overlap.
            final int steps = (int) (length * 1.2D);

            for(int i = 0; i < steps; i++)
            {
                /* centre line bows outwards and tapers as it climbs */
                final double t = i / (double) (steps - 1);
                // For length 36 the tip ends about 3.3 further out (sin 162° · 10.8) and about
                // 32.7 above F (1 + 36 − 4.3); the t³ term lowers the tip by 0.12·length.
                final double px = sx + s * (Math.sin(t * Math.PI * 0.9D) * length * 0.3D);
                final double py = F + 1D + t * length - Math.pow(t, 3D) * length * 0.12D;
                // z bulges up to 2.5 blocks at mid-length and comes back at the tip.
                final double pz = sz + Math.sin(t * Math.PI) * 2.5D;
                // The radius tapers from girth + 0.5 at the root to 0.5 at the tip.
                final double rr = girth * (1D - t) + 0.5D;

                for(int x = -(int) Math.ceil(rr); x <= (int) Math.ceil(rr); x++)
                for(int y = -(int) Math.ceil(rr); y <= (int) Math.ceil(rr); y++)
                for(int z = -(int) Math.ceil(rr); z <= (int) Math.ceil(rr); z++)
                {
                    // Each centre point stamps a ball of radius rr.
                    if(x * x + y * y + z * z > rr * rr) continue;
                    /* bone at the tip, basalt bands on blackstone below */
                    BlockState state = t > 0.85D ? st(Blocks.BONE_BLOCK)
                        : Math.floorMod(Mth.floor(py), 5) == 0 ? st(Blocks.BASALT) : st(Blocks.BLACKSTONE);

                    // Material is chosen per centre point, not per block: bone over the last 15%
                    // of the length, basalt when the centre's floored height is a multiple of 5,
                    // otherwise blackstone.
                    w.set(Mth.floor(px) + x, Mth.floor(py) + y, Mth.floor(pz) + z, state);
                }
            }
        }
    }

    /** The courtyard: six forges, two barracks and two gardens. */
    private static void court(Writer w)
    {
        // Six forges at radius 58. Angles 35 and 145 lie south of the centre and the other four
        // north, keeping 90° (the road) and 0°/180° (the barracks) clear.
        final double[] angles = {35, 145, 215, 250, 290, 325};

        for(int i = 0; i < angles.length; i++)
        {
            final double a = Math.toRadians(angles[i]);
            final int x = PX + (int) Math.round(Math.cos(a) * 58D);
            final int z = PZ + (int) Math.round(Math.sin(a) * 58D);

            // facing points from the forge toward the centre. At 35° the forge is at (48, PZ +
            // 33), so dx −48 outweighs dz −33 and it faces WEST.
            if(w.near(x, z, 16D)) forge(w, x, z, facing(PX - x, PZ - z), i);
        }
        // Barracks on the east and west axes, each facing the centre.
        barracks(w, PX + 58, PZ, Direction.WEST, 0);
        barracks(w, PX - 58, PZ, Direction.EAST, 1);

        /* two gardens either side of the road */
        garden(w, PX + (int) Math.round(Math.cos(Math.toRadians(62)) * 54D),
            PZ + (int) Math.round(Math.sin(Math.toRadians(62)) * 54D), 0);
        // At 62° and 118° on radius 54 the gardens land at (25, PZ + 48) and (−25, PZ + 48),
        // either side of the road.
        garden(w, PX + (int) Math.round(Math.cos(Math.toRadians(118)) * 54D),
            PZ + (int) Math.round(Math.sin(Math.toRadians(118)) * 54D), 1);

        /* braziers lining the road to the hall */
        for(int z = PZ + HD + 8; z <= PZ + HD + 36; z += 8)
        for(int s : new int[]{-1, 1})
        {
            // Braziers at x = ±6, two outside the road edge, at z = PZ + 40, 48, 56 and 64.
            final int x = PX + s * 6;

            w.set(x, F + 1, z, bricks());
            w.set(x, F + 2, z, brickWall());
            w.set(x, F + 3, z, brickWall());
            w.set(x, F + 4, z, soulCampfire());
        }
    }

    static Direction facing(double dx, double dz)
    {
        // Picks the dominant axis; a tie (|dx| = |dz|) goes to north or south.
        return Math.abs(dx) > Math.abs(dz)
            ? dx > 0 ? Direction.EAST : Direction.WEST
            : dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Open-fronted smithy with a blast furnace, chimney, anvil and lava cauldrons. */
    static void forge(Writer w, int cx, int cz, Direction facing, int flavour)
    {
        /* 9×9 hall, walls six high, open towards facing */
        final int y0 = F, w2 = 4, d2 = 4, wh = 6;
        final BlockState hall = st(Blocks.POLISHED_BLACKSTONE_BRICKS);
        final BlockState cr = st(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
        // Local frame: v runs along facing toward the open front and u along right, which is
        // facing turned clockwise. Every offset below becomes world x and z through these two
        // steps.
        final Direction right = facing.getClockWise();

        for(int u = -w2; u <= w2; u++) for(int v = -d2; v <= d2; v++)
        {
            final int x = cx + right.getStepX() * u + facing.getStepX() * v;
            final int z = cz + right.getStepZ() * u + facing.getStepZ() * v;

            w.set(x, y0, z, st(Blocks.POLISHED_BLACKSTONE)); /* swept floor */
            final boolean wall = Math.abs(u) == w2 || Math.abs(v) == d2;

            for(int y = y0 + 1; y <= y0 + wh; y++)
            {
                BlockState s = AIR;
                if(wall)
                    /* back wall + side walls; front (v == d2) left open except pillars */
                    s = v == d2 && Math.abs(u) < w2 ? AIR : (hash(x, y, z) & 7L) == 0L ? cr : hall;
                // Corners are pillars for the full height, including the two at the open front.
                if(Math.abs(u) == w2 && Math.abs(v) == d2) s = pillar();
                /* lintel slab over the open front */
                if(v == d2 && Math.abs(u) < w2 && y == y0 + wh) s = brickSlab(true);
                w.set(x, y, z, s);
            }

            // The roof at y0 + 7 is slabs over the wall ring and full bricks over the interior.
            w.set(x, y0 + wh + 1, z, wall
                ? st(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB) : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
        }

        /* blast furnace towards the back wall */
        final int fr = cx - facing.getStepX() * (d2 - 3), fq = cz - facing.getStepZ() * (d2 - 3);

        // The furnace sits one block behind the centre (v = −1), faces the front and has a brick
        // on each side.
        for(int u = -1; u <= 1; u++)
        {
            w.set(fr + right.getStepX() * u, y0 + 1, fq + right.getStepZ() * u,
                u == 0
                    ? st(Blocks.BLAST_FURNACE).setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                        .setValue(BlockStateProperties.LIT, true)
                    : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
        }

        /* chimney rising above the roof */
        final int sx = fr - facing.getStepX() * 2, sz = fq - facing.getStepZ() * 2;
        // The chimney is 3×3, centred at v = −3, so its back row merges with the back wall. Its
        // top is 15 to 18 above the floor, set by flavour % 4.
        final int ht = y0 + wh + 9 + flavour % 4;

        for(int y = y0 + 1; y <= ht; y++) for(int u = -1; u <= 1; u++) for(int v = -1; v <= 1; v++)
        {
            final int x = sx + right.getStepX() * u + facing.getStepX() * v;
            final int z = sz + right.getStepZ() * u + facing.getStepZ() * v;

            // For ht = y0 + 15 the centre column has magma at y0 + 1, air from y0 + 2 to y0 + 13,
            // a signal campfire at y0 + 14 and magma again at y0 + 15. The surround is polished
            // blackstone bricks up to the wall top and infernal bricks above.
            if(u == 0 && v == 0)
            {
                /* magma at the foot and top, hollow flue, campfire just below the top */
                w.set(x, y, z, y == ht - 1 ? campfire(true) : y > y0 + 1 && y < ht - 1 ? AIR : st(Blocks.MAGMA_BLOCK));
            }
            else w.set(x, y, z, y > y0 + wh ? bricks() : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
        }

        /* anvil on one side, two lava cauldrons on the other */
        w.set(cx + right.getStepX() * -2, y0 + 1, cz + right.getStepZ() * -2,
            ((flavour & 1) == 0 ? Blocks.ANVIL : Blocks.CHIPPED_ANVIL)
                .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, right));
        {
            // Cauldrons at u = 2, on the centre row and one step toward the front. The anvil
            // opposite at u = −2 is chipped for odd flavour.
            final int vx = cx + right.getStepX() * 2, vz = cz + right.getStepZ() * 2;

            w.set(vx, y0 + 1, vz, st(Blocks.LAVA_CAULDRON));
            w.set(vx + facing.getStepX(), y0 + 1, vz + facing.getStepZ(), st(Blocks.LAVA_CAULDRON));
        }

        /* hanging chain and lantern */
        for(int y = y0 + wh - 1; y >= y0 + 3; y--)
            w.set(cx + right.getStepX() * 3, y, cz + right.getStepZ() * 3, chainY());
        // The lantern hangs under the roof at the centre; the chain beside the right wall spans y0
        // + 3 to y0 + 5.
        w.set(cx, y0 + wh, cz, soulLantern(true));

        /* iron bars and a chain outside the front */
        final int tx = cx + facing.getStepX() * (d2 + 2) + right.getStepX() * 3;
        final int tz = cz + facing.getStepZ() * (d2 + 2) + right.getStepZ() * 3;

        // Outside marker two blocks beyond the open front at u = 3: two bars, with a chain laid
        // along the right axis beside them.
        w.set(tx, y0 + 1, tz, Blocks.IRON_BARS.defaultBlockState());
        w.set(tx, y0 + 2, tz, Blocks.IRON_BARS.defaultBlockState());
        w.set(tx + right.getStepX(), y0 + 1, tz + right.getStepZ(),
            Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, right.getAxis()));
    }

    /** Long barracks with a pitched roof, bunks inside and two posts before the door. */
    static void barracks(Writer w, int cx, int cz, Direction facing, int flavour)
    {
        if(!w.near(cx, cz, 18D)) return;
        final Direction right = facing.getClockWise();
        // Footprint 21 long (f from −10 to 10) and 9 wide with the one-block eaves (s from −4 to
        // 4); walls 4 high.
        final int len = 10, wid = 3, wh = 4;
        final int y0 = F;
        final BlockState wall = bricks(), stair = st(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS);

        for(int f = -len; f <= len; f++) for(int s = -wid - 1; s <= wid + 1; s++)
        {
            final int x = cx + facing.getStepX() * f + right.getStepX() * s;
            final int z = cz + facing.getStepZ() * f + right.getStepZ() * s;

            w.set(x, y0, z, st(Blocks.POLISHED_BLACKSTONE)); /* swept floor */
            // Eave cells get only the floor and a stair at y0 + 4 facing the mid-line; no wall or
            // roof is built on them.
            if(Math.abs(s) == wid + 1)
            {
                /* eave stairs along the long sides */
                w.set(x, y0 + wh, z, stair.setValue(StairBlock.FACING, s > 0 ? right.getOpposite() : right));
                continue;
            }

            /* walls with pillars every four blocks and barred windows between */
            final boolean edge = Math.abs(s) == wid || Math.abs(f) == len;

            for(int y = y0 + 1; y <= y0 + wh; y++)
            {
                BlockState st = AIR;

                // Long walls have pillars where |f| is a multiple of 4 and at the corners, with
                // bars at y0 + 2 midway between (|f| ≡ 2 mod 4). End walls are plain brick.
                if(edge)
                    st = Math.abs(f) % 4 == 0 && Math.abs(s) == wid || Math.abs(f) == len && Math.abs(s) == wid
                        ? pillar()
                        : y == y0 + 2 && Math.abs(s) == wid && Math.abs(f) % 4 == 2
                            ? Blocks.IRON_BARS.defaultBlockState() : wall;

                w.set(x, y, z, st);
            }

            /* pitched roof: rise from the wall line to a ridge above the mid-line */
            final int rise = wid - Math.abs(s);

            // rise is 3 − |s|. The ridge at s = 0 stacks three bricks and a slab at y0 + 8, and
            // the wall lines s = ±3 get a single stair at y0 + 5.
            for(int i = 0; i <= rise; i++)
            {
                BlockState st = i == rise
                    ? s == 0 ? st(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB)
                        : stair.setValue(StairBlock.FACING, s > 0 ? right.getOpposite() : right)
                    : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                /* gable ends filled with brick */
                if(Math.abs(f) == len && i < rise) st = wall;
                // In the gable ends the bricks under the top block are infernal rather than
                // polished.
                w.set(x, y0 + wh + 1 + i, z, st);
            }
        }

        /* doorway at the front end */
        final int ex = cx + facing.getStepX() * len, ez = cz + facing.getStepZ() * len;

        // A doorway two high in the front end wall on the mid-line, with a horned lintel at y0 +
        // 3.
        w.set(ex, y0 + 1, ez, AIR);
        w.set(ex, y0 + 2, ez, AIR);
        w.set(ex, y0 + 3, ez, horned());

        /* rows of wool bundles (sleeping pallets) either side of the aisle */
        for(int f = -len + 2; f <= len - 2; f += 3) for(int s : new int[]{-wid + 1, wid - 1})
            w.set(cx + facing.getStepX() * f + right.getStepX() * s, y0 + 1,
                cz + facing.getStepZ() * f + right.getStepZ() * s, st(Blocks.WOOL.black()));

        // The pallet loop above puts six bundles per side, at f = −8, −5, −2, 1, 4, 7. The lantern
        // hangs at y0 + 4, the top of the interior.
        w.set(cx, y0 + wh, cz, soulLantern(true));

        /* two posts before the door, each with a soul campfire and a banner */
        for(int s : new int[]{-2, 2})
        {
            // Posts three blocks beyond the front wall (f = 13) at s = ±2: six wall blocks, a soul
            // campfire at y0 + 7 and a banner at y0 + 5 on the outer face, black for even flavour
            // and red for odd.
            final int tx = cx + facing.getStepX() * (len + 3) + right.getStepX() * s;
            final int tz = cz + facing.getStepZ() * (len + 3) + right.getStepZ() * s;

            for(int y = y0 + 1; y <= y0 + 6; y++) w.set(tx, y, tz, st(Blocks.POLISHED_BLACKSTONE_WALL));
            w.set(tx, y0 + 7, tz, soulCampfire());
            w.set(tx + facing.getStepX(), y0 + 5, tz + facing.getStepZ(),
                ((flavour & 1) == 0 ? Blocks.WALL_BANNER.black() : Blocks.WALL_BANNER.red())
                    .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        }
    }

    /** Round garden of asphodel and pomegranates around a charred tree. */
    static void garden(Writer w, int cx, int cz, int flavour)
    {
        if(!w.near(cx, cz, 10D)) return;
        final double R = 8D;

        for(int x = -(int) R; x <= (int) R; x++) for(int z = -(int) R; z <= (int) R; z++)
        {
            final double d = Math.hypot(x, z);

            // The 8.2 limit keeps a round disc of radius about 8.
            if(d > R + 0.2D) continue;
            final long h = hash(cx + x, 5, cz + z);

            // The rim band 7.2 < d ≤ 8.2 is polished rock with a slab on about a quarter of it.
            if(d > R - 0.8D)
            {
                /* polished rim with scattered slabs */
                w.set(cx + x, F, cz + z, polished());
                if((h & 3L) == 0L) w.set(cx + x, F + 1, cz + z, Underworld.POLISHED_INFERNAL_ROCK.slab().get().defaultBlockState());
            }
            else
            {
                /* ash bed with asphodel and ripe pomegranate bushes */
                w.set(cx + x, F, cz + z, (h & 3L) == 0L ? emberAsh() : ash());
                // Plants use hash bits 3–6, apart from the ground's bits 0–1: 5 of 16 asphodel, 2
                // of 16 ripe bushes, and none within 2 of the trunk.
                final int g = (int) ((h >> 3) & 15);
                if(d > 2D && g < 5) w.set(cx + x, F + 1, cz + z, UnderworldLife.ASPHODEL.get().defaultBlockState());
                else if(d > 2D && g < 7) w.set(cx + x, F + 1, cz + z,
                    UnderworldLife.POMEGRANATE_BUSH.get().defaultBlockState()
                        .setValue(BlockStateProperties.AGE_3, 3));
            }
        }

        /* charred trunk with four branches */
        final BlockState trunk = Underworld.CHARRED.log().get().defaultBlockState();
        // The trunk is 7 tall for flavour 0 and 8 for flavour 1.
        final int th = 7 + flavour;

        for(int y = F + 1; y <= F + th; y++) w.set(cx, y, cz, trunk);

        for(int i = 0; i < 4; i++)
        {
            final Direction d = Direction.from2DDataValue(i);
            // Lengths 2 to 4 shift with flavour, and odd-numbered branches start two lower. Each
            // branch climbs one block every two steps (t / 2), with the log axis along the branch.
            final int len = 2 + ((i + flavour) % 3), ry = F + th - 2 - (i & 1) * 2;

            for(int t = 1; t <= len; t++)
                w.set(cx + d.getStepX() * t, ry + t / 2, cz + d.getStepZ() * t,
                    trunk.setValue(RotatedPillarBlock.AXIS, d.getAxis()));
        }
    }

    /* -------------------------------------------------------------------------- the hall */

    private static void hall(Writer w)
    {
        // Reach is 50, the larger half-size 36 plus 14.
        if(!w.near(PX, PZ, Math.max(HW, HD) + 14D)) return;
        final int y0 = F, cx = PX, cz = PZ;
        final BlockState stone = Underworld.INFERNAL_BRICKS.base().get().defaultBlockState();
        final BlockState cr = Underworld.CRACKED_INFERNAL_BRICKS.get().defaultBlockState();
        final BlockState hd = Underworld.HORNED_INFERNAL_BRICKS.get().defaultBlockState();

        // Walks the hall rectangle clipped to the writer's columns.
        for(int x = Math.max(w.x0, cx - HW); x <= Math.min(w.x1, cx + HW); x++)
        for(int z = Math.max(w.z0, cz - HD); z <= Math.min(w.z1, cz + HD); z++)
        {
            // The roof is F + 30 on and beyond the ellipse through the wall midpoints, rising to F
            // + 44 at the centre. Halfway out (ellipse radius 0.5) it is F + 37.
            final int rx = x - cx, rz = z - cz;

            /* domed roof, up to 14 above the walls at the centre */
            final int roof = y0 + HH + (int) (14D
                * (1D - Math.min(1D, Math.sqrt(Math.pow(rx / (double) HW, 2) + Math.pow(rz / (double) HD, 2)))));

            // shell is the outer two rings (|rx| ≥ 35 or |rz| ≥ 31); edge is only the outermost
            // ring.
            boolean shell = Math.abs(rx) >= HW - 1 || Math.abs(rz) >= HD - 1;
            final boolean edge = Math.abs(rx) == HW || Math.abs(rz) == HD;

            for(int y = y0 + 1; y <= roof; y++)
            {
                BlockState here = AIR;

                if(shell)
                {
                    /* pillars every eight blocks and two horned bands */
                    here = (hash(x, y, z) & 7L) == 0L ? cr : stone;
                    // A post is any shell cell with rx or rz a multiple of 8; because rz = ±32 is
                    // one, the whole north and south outer faces are pillar. On the east and west
                    // faces rx = ±36 gives floorMod 4, so there every non-post cell from y0 + 15
                    // to y0 + 21 becomes bars.
                    final boolean post = Math.floorMod(rx, 8) == 0 || Math.floorMod(rz, 8) == 0;
                    if(post) here = pillar();
                    if(y == y0 + 10 || y == y0 + HH - 3) here = hd;
                    /* barred windows on the outer face between the pillars */
                    if(edge && !post && y > y0 + 14 && y < y0 + 22
                        && (Math.floorMod(rx, 8) == 4 || Math.floorMod(rz, 8) == 4)) here = Blocks.IRON_BARS.defaultBlockState();
                }
                /* pilasters just inside the walls */
                if(!shell && (Math.abs(rx) == HW - 2 || Math.abs(rz) == HD - 2))
                    if(Math.floorMod(rx, 8) == 0 || Math.floorMod(rz, 8) == 0)
                        if((Math.abs(rx) == HW - 2) != (Math.abs(rz) == HD - 2)) here = pillar();
                // The roof cell overrides any shell or pilaster choice at that height. It is
                // polished blackstone bricks where it stands more than 6 above the wall top and
                // infernal bricks lower down.
                if(y == roof) here = y > y0 + HH + 6 ? st(Blocks.POLISHED_BLACKSTONE_BRICKS) : bricks();
                w.set(x, y, z, here);
            }
            // The cap one above the roof is a polished blackstone slab over the raised dome and an
            // infernal bottom slab where the roof is at wall height.
            w.set(x, roof + 1, z, roof > y0 + HH
                ? st(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB) : brickSlab(false));
        }

        /* the front doorway, with a stepped top */
        for(int rx = -6; rx <= 6; rx++) for(int y = y0 + 1; y <= y0 + 17; y++) for(int n = 0; n <= 1; n++)
        {
            // Cuts through both front rows (rz 32 and 31). The opening is 13 wide up to y0 + 12,
            // then 11, 7 and 3 wide at y0 + 13, 14 and 15; nothing is cut at y0 + 16 or 17.
            if(y >= y0 + 13 && Math.abs(rx) >= 6 - (y - y0 - 13) * 2) continue;
            w.set(cx + rx, y, cz + HD - n, AIR);
        }
        // Horned lintel above the stepped top.
        for(int rx = -1; rx <= 1; rx++) w.set(cx + rx, y0 + 18, cz + HD, horned());
        // The hall's own horns stand 10.5 to either side of the door.
        horns(w, cx, cz + HD, 10.5D, 32D, 2.6D);

        /* four corner chimneys */
        for(int sx : new int[]{-1, 1}) for(int sz : new int[]{-1, 1})
        {
            // Chimneys at (±33, ±29) from the centre, inside the corner shell, where the roof is
            // at F + 30.
            final int qx = cx + sx * (HW - 3), qz = cz + sz * (HD - 3);

            /* magma at the foot, a signal fire at the top */
            for(int y = y0 + 1; y <= y0 + HH + 22; y++)
            for(int u = -1; u <= 1; u++) for(int v = -1; v <= 1; v++)
            {
                // The centre flue has magma at y0 + 1 and y0 + 2, a signal campfire at y0 + 51 and
                // air elsewhere. The surround turns horned above y0 + 48.
                if(u == 0 && v == 0)
                    w.set(qx, y, qz, y == y0 + HH + 21 ? campfire(true)
                        : y < y0 + 3 ? st(Blocks.MAGMA_BLOCK) : AIR);
                else w.set(qx + u, y, qz + v, y > y0 + HH + 18 ? horned() : bricks());
            }
        }

        /* the lava pool before the throne */
        for(int x = -9; x <= 9; x++) for(int z = -6; z <= 6; z++)
        {
            // An ellipse 19 by 13 around (0, POOL_Z). Cells with e > 0.78 form the horned rim;
            // inside, lava lies over two magma layers.
            final double e = Math.pow(x / 9.5D, 2) + Math.pow(z / 6.5D, 2);

            if(e > 1D) continue;
            /* horned brick rim, magma under the lava */
            w.set(cx + x, y0, POOL_Z + z, e > 0.78D ? horned() : st(Blocks.LAVA));
            if(e <= 0.78D)
            {
                w.set(cx + x, y0 - 1, POOL_Z + z, st(Blocks.MAGMA_BLOCK));
                w.set(cx + x, y0 - 2, POOL_Z + z, st(Blocks.MAGMA_BLOCK));
            }
        }

        /* the Great Anvil on a brick plinth */
        for(int x = -2; x <= 2; x++) for(int z = -1; z <= 2; z++)
            w.set(cx + x, y0 + 1, ANVIL_Z + z, st(Blocks.POLISHED_BLACKSTONE_BRICKS));
        // The plinth above is 5 by 4 at y0 + 1, running from ANVIL_Z − 1 to ANVIL_Z + 2; the Great
        // Anvil on top faces east.
        w.set(PX, y0 + 2, ANVIL_Z, UnderworldLords.GREAT_ANVIL.get().defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));

        /* the throne dais against the north wall */
        throne(w, cx, cz - HD + 2);

        /* ten soul lanterns hanging on chains */
        for(int c = 0; c < 10; c++)
        {
            // Ten lanterns in two rows at z = ±22, with x from −28 to 28 every 14.
            final int x = cx - 28 + (c % 5) * 14, z = cz + (c < 5 ? -22 : 22);

            // Chains run from y0 + 29 down to just above the lantern; c % 3 sets the lantern at y0
            // + 13, 15 or 17.
            for(int y = y0 + HH - 1; y >= y0 + 14 + (c % 3) * 2; y--) w.set(x, y, z, chainY());
            w.set(x, y0 + 13 + (c % 3) * 2, z, soulLantern(true));
        }

        /* campfires on posts along the side walls */
        for(int s : new int[]{-1, 1}) for(int t = -2; t <= 2; t++)
        {
            // Posts at x = ±33 with z offsets −16, −6, 4, 14 and 24, each a wall block under a
            // campfire.
            final int x = cx + s * (HW - 3), z = cz + t * 10 + 4;

            if(Math.abs(z - cz) > 26) continue;
            w.set(x, y0 + 1, z, st(Blocks.POLISHED_BLACKSTONE_WALL));
            w.set(x, y0 + 2, z, campfire(false));
        }
    }

    /**
     * The throne dais: a tall stepped back, a raised seat with side arms,
     * and stairs running down towards the hall.
     */
    private static void throne(Writer w, int cx, int cz)
    {
        // The dais is 15 wide (x −7..7) and 8 deep, running south from cz = PZ − 30 into the hall.
        final int dept = 7;

        for(int x = -dept; x <= dept; x++)
        {
            final int px = cx + x;

            for(int z = 0; z <= dept; z++)
            {
                final int pz = cz + z;
                final int deck = F + 5;
                final boolean wing = Math.abs(x) >= dept - 1;

                for(int y = F + 1; y <= F + 24; y++)
                {
                    BlockState s = AIR;

                    // In back rows z = 0 and 1 the span is 7 up to F + 15, then narrows by one
                    // every two blocks (integer division) to 2 at F + 24. Pillars stand at each
                    // span edge, with a horned band at F + 12.
                    if(z <= 1)
                    {
                        final int span = dept - Math.max(0, (y - F - 14) / 2);

                        if(Math.abs(x) <= span) s = y == F + 12 ? horned()
                            : Math.abs(x) == span ? pillar() : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                    }
                    else if(z <= 5)
                    {
                        // Rows z 2 to 5 form a solid deck up to F + 5. The outer columns (|x| ≥ 6)
                        // rise to F + 8 as arms capped with infernal bricks.
                        if(y <= deck) s = st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                        if(wing && y <= deck + 3) s = y == deck + 3 ? bricks()
                            : st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                    }
                    else
                    {
                        // Front rows z = 6 and 7 step down to F + 3 and then F + 1, each topped by
                        // a north-facing stair except in the arm columns.
                        final int summit = F + 5 - (z - 5) * 2;

                        if(y <= summit) s = st(Blocks.POLISHED_BLACKSTONE_BRICKS);
                        else if(y == summit + 1 && !wing)
                            s = st(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS).setValue(StairBlock.FACING, Direction.NORTH);
                    }
                    // Only solid cells are written, so empty cells keep whatever the hall put
                    // there.
                    if(s != AIR) w.set(px, y, pz, s);
                }
            }
        }

        /* a curved horn over each side of the back, bone at the tip */
        for(int side : new int[]{-1, 1}) for(int t = 0; t < 10; t++)
        {
            final double u = t / 9D;
            // Each horn is ten single blocks on the back row z = 1. It starts at x = ±4, y = F +
            // 22, bows out to ±8 and ends at ±6, F + 31; the last two (u > 0.8) are bone.
            final int hx = cx + side * (dept - 3 + (int) Math.round(Math.sin(u * Math.PI * 0.8D) * (dept - 3))),
                hy = F + 22 + (int) Math.round(u * 9D);

            w.set(hx, hy, cz + 1, u > 0.8D ? st(Blocks.BONE_BLOCK) : st(Blocks.BLACKSTONE));
        }
        /* a fire on each side of the dais */
        for(int side : new int[]{-1, 1})
        {
            // Fires on brick and netherrack stands 10 blocks to each side and 4 rows into the
            // dais.
            final int bx = cx + side * 10, bz = cz + 4;

            w.set(bx, F + 1, bz, bricks());
            w.set(bx, F + 2, bz, st(Blocks.NETHERRACK));
            w.set(bx, F + 3, bz, Blocks.FIRE.defaultBlockState());
        }
    }

    /** The gate pool at the outer end of the road. */
    private static void gatePool(Writer w)
    {
        final int cx = PX, cz = GATE_Z, y = F;

        if(!w.near(cx, cz, 8D)) return;
        final BlockState gate = Underworld.GATE.get().defaultBlockState();

        /* gate blocks over magma, a brick rim with slabs, a chiseled outer ring */
        for(int x = -6; x <= 6; x++) for(int z = -6; z <= 6; z++)
        {
            final double d = Math.hypot(x, z);

            // A disc of radius 6.4: gate blocks over magma inside 2.6, a brick ring with slabs out
            // to 3.6, chiseled polished blackstone beyond.
            if(d > 6.4D) continue;
            if(d < 2.6D)
            {
                w.set(cx + x, y - 1, cz + z, st(Blocks.MAGMA_BLOCK));
                w.set(cx + x, y, cz + z, gate);
            }
            else if(d < 3.6D)
            {
                w.set(cx + x, y, cz + z, st(Blocks.POLISHED_BLACKSTONE_BRICKS));
                w.set(cx + x, y + 1, cz + z, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState());
            }
            else w.set(cx + x, y, cz + z, st(Blocks.CHISELED_POLISHED_BLACKSTONE));
        }

        /* six brick posts around the pool, each topped with a campfire */
        for(int t = 0; t < 6; t++)
        {
            // Posts every 60° on radius 5.5. Math.round(5.5) is 6, so t = 0 gives offset (6, 0); t
            // = 1 gives (3, 5).
            final double a = t * Math.PI / 3D;
            final int sx = cx + (int) Math.round(Math.cos(a) * 5.5D),
                sz = cz + (int) Math.round(Math.sin(a) * 5.5D);

            // Each post is seven blocks high with a horned block at F + 5 and a campfire at F + 8.
            for(int hy = y + 1; hy <= y + 7; hy++)
                w.set(sx, hy, sz, hy == y + 5 ? horned() : st(Blocks.POLISHED_BLACKSTONE_BRICKS));
            w.set(sx, y + 8, sz, campfire(false));
        }
    }

    /** Legionnaires posted at the barracks doors and along the road. */
    private static void guards(Writer w)
    {
        // Guards stand one above the floor. The door guards at x = ±46, z = PZ ± 2 sit between
        // each barracks door (x = ±48) and its posts (x = ±45), with yaw 90 on the east side and
        // −90 on the west.
        final int y = F + 1;

        /* two at each barracks door */
        for(int[] g : new int[][]{
            {PX + HW + 10, y, PZ - 2, 90}, {PX + HW + 10, y, PZ + 2, 90},
            {PX - HW - 10, y, PZ - 2, -90}, {PX - HW - 10, y, PZ + 2, -90}})
            guard(w, g[0], g[1], g[2], g[3]);
        // Road guards stand in pairs at x = ±3. Those at PZ + 69 and PZ + 79, inside and outside
        // the gate, face south with yaw 0; those at PZ + 46 and PZ + 62 turn toward the road's
        // centre line.
        for(int s : new int[]{-1, 1})
        {
            guard(w, PX + s * 3, y, PZ + 79, 0);
            guard(w, PX + s * 3, y, PZ + 69, 0);
            guard(w, PX + s * 3, y, PZ + 46, s > 0 ? 90F : -90F);
            guard(w, PX + s * 3, y, PZ + 62, s > 0 ? 90F : -90F);
        }
    }

    static void guard(Writer w, int x, int y, int z, float yaw)
    {
        // Only the writer whose columns contain the spot spawns the guard, so it is made by one
        // chunk rather than by every chunk that runs build.
        if(!w.in(x, z)) return;
        final Legionnaire g = UnderworldLife.LEGIONNAIRE.get().create(w.level.getLevel(), EntitySpawnReason.STRUCTURE);

        // Creation can return null; the guard is then skipped.
        if(g == null) return;
        // Centred on the block, with head and body yaw set to the same facing.
        g.snapTo(x + 0.5D, y, z + 0.5D, yaw, 0F);
        g.setYHeadRot(yaw);
        g.setYBodyRot(yaw);
        // finalizeSpawn uses the structure spawn reason and the local difficulty at the guard's
        // block.
        g.finalizeSpawn(w.level, w.level.getCurrentDifficultyAt(new BlockPos(x, y, z)), EntitySpawnReason.STRUCTURE, null);
        // Persistence keeps the guard from despawning when players are far away.
        g.setPersistenceRequired();
        g.setPost(new BlockPos(x, y, z));
        w.add(g);
    }
}
