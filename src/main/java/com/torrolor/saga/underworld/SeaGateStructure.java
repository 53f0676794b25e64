/*
 * Places one round stone platform with a gate at its centre on the ocean floor, using the middle
 * block of each chunk the structure is given as the centre and the world-gen ocean-floor heightmap
 * for its height. The structure returns a single Piece that keeps only that centre, saved to and
 * read back from NBT under CX, CY and CZ. The world generator calls postProcess once per chunk the
 * piece overlaps, and every write goes through put, which drops blocks outside that chunk's box,
 * so the platform is built in slices. Block variations come from a hash of the coordinates rather
 * than the random source, so neighbouring chunks agree on patterns and pillar heights.
 */
package com.torrolor.saga.underworld;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Sea Gate — a round platform of infernal stone on the sea floor with the underworld gate at its
 * centre, ringed by six pillars hung with soul lanterns. It is placed at the middle of its chunk,
 * on the ocean floor.
 */
public class SeaGateStructure extends Structure {

    /**
     * Built from the standard structure settings alone; the structure has no extra configuration
     * fields.
     */
    public static final MapCodec<SeaGateStructure> CODEC =
            simpleCodec(SeaGateStructure::new);

    /** Footprint radius. */
    static final int R = 13;

    public SeaGateStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // The ocean floor at the middle of the chunk.
        int deck = context.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState());
        BlockPos origin = new BlockPos(x, deck, z);
        // Always returns a stub, so this method itself never rejects a candidate chunk.
        return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(new Piece(origin))));
    }

    @Override
    public StructureType<?> type() {
        return Underworld.SEA_GATE_TYPE.get();
    }

    public static class Piece extends StructurePiece {
        private final BlockPos centre;

        public Piece(BlockPos centre) {
            // The box reaches R blocks each way horizontally (27 across) and runs from 8 below to
            // 20 above the centre; with a centre at y 40 it covers y 32 to 60. The tallest pillar
            // tops out at cy + 14, inside that range.
            super(Underworld.SEA_GATE_PIECE.get(), 0, new BoundingBox(
                    centre.getX() - R, centre.getY() - 8, centre.getZ() - R,
                    centre.getX() + R, centre.getY() + 20, centre.getZ() + R));
            this.centre = centre;
        }

        public BlockPos centre() { return centre; }

        /**
         * Rebuilds a saved piece; the bounding box comes from the tag through the superclass, and
         * any missing coordinate key reads as 0.
         */
        public Piece(CompoundTag tag) {
            super(Underworld.SEA_GATE_PIECE.get(), tag);
            this.centre = new BlockPos(tag.getIntOr("CX", 0), tag.getIntOr("CY", 0), tag.getIntOr("CZ", 0));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            // These keys must match the ones read by the tag constructor, or a reloaded piece
            // would lose its centre.
            tag.putInt("CX", centre.getX());
            tag.putInt("CY", centre.getY());
            tag.putInt("CZ", centre.getZ());
        }

        /**
         * Clipping to the box keeps each postProcess call inside its own chunk. The flag only
         * notifies clients, so neighbouring blocks are not updated.
         */
        private static void put(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
            if (box.isInside(x, y, z)) {
                level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
            }
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin) {
            int cx = centre.getX();
            int cy = centre.getY();
            int cz = centre.getZ();
            BlockState water = Blocks.WATER.defaultBlockState();   // immutable — safe to share
            BlockState bricks = Underworld.INFERNAL_BRICKS.base().get().defaultBlockState();
            BlockState cracked = Underworld.CRACKED_INFERNAL_BRICKS.get().defaultBlockState();
            BlockState polished = Underworld.POLISHED_INFERNAL_ROCK.base().get().defaultBlockState();
            BlockState horned = Underworld.HORNED_INFERNAL_BRICKS.get().defaultBlockState();
            BlockState rock = Underworld.INFERNAL_ROCK.get().defaultBlockState();
            BlockState basalt = Blocks.POLISHED_BASALT.defaultBlockState();
            BlockState blackstone = Blocks.BLACKSTONE.defaultBlockState();
            BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
            BlockState gate = Underworld.GATE.get().defaultBlockState();
            // Sea level decides how high the water column above the platform reaches.
            int seaLevel = generator.getSeaLevel();

            // Scans the square around the centre and keeps only the columns inside the disc.
            for (int dx = -R; dx <= R; dx++) {
                for (int dz = -R; dz <= R; dz++) {
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // The 0.3 slack rounds the rim off: offset (13, 2) has a distance of about
                    // 13.15 and is kept, while (13, 3) at about 13.34 is dropped.
                    if (dist > R + 0.3) {
                        continue;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    // A column is skipped only when neither the platform level nor six blocks
                    // below it lies in this chunk's box.
                    if (!chunkBox.isInside(x, cy, z) && !chunkBox.isInside(x, cy - 6, z)) {
                        continue;
                    }
                    long hash = hash(x, z);
                    // The topmost block of the sea floor in this column.
                    int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                    // Footing: solid rock from a little below the sea floor up to the platform.
                    for (int yy = Math.min(floor, cy - 1) - 3; yy < cy; yy++) {
                        put(level, chunkBox, x, yy, z, dist > R - 2 ? blackstone : rock);
                    }
                    // Water from the platform up to sea level: replaces ground near the floor and
                    // any solid block higher up, leaving existing water and air alone.
                    for (int yy = cy + 1; yy <= seaLevel - 1; yy++) {
                        BlockState existing = level.getBlockState(new BlockPos(x, yy, z));
                        // Within two blocks of the floor every block becomes water. Higher up,
                        // only solid blocks are replaced, so open water and air pockets stay as
                        // they are.
                        if (yy > floor + 2 && (existing.is(Blocks.WATER) || existing.isAir())) {
                            continue;
                        }
                        put(level, chunkBox, x, yy, z, water);
                    }

                    BlockState state;
                    // The rings by distance are: gate below 3.6, horned bricks to 4.6, the inner
                    // ring to 6.6, a magma band 6.55 to 7.65, the walkway to 11.5, then the rim.
                    if (dist < 3.6) {
                        state = gate;                       // the gate in the centre
                        put(level, chunkBox, x, cy - 1, z, rock);
                    } else if (dist < 4.6) {
                        state = horned;
                    } else if (dist < 6.6) {                // the inner ring
                        // About one block in eight of the inner ring is cracked.
                        state = (hash & 7) == 0 ? cracked : polished;
                    } else if (Math.abs(dist - 7.1) < 0.55
                            && (Math.round(Math.atan2(dz, dx) / (Math.PI / 4)) & 1) == 0) {
                        state = magma;                      // magma in every other eighth of this ring
                    } else if (dist < R - 1.5) {            // the walkway annulus
                        // About one walkway block in sixteen is cracked.
                        state = (hash & 0xF) == 0 ? cracked : bricks;
                    } else {                                // the outer rim
                        // About a quarter of the rim is blackstone; the rest is upright polished
                        // basalt.
                        state = (hash & 3) == 0
                                ? blackstone
                                : basalt.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
                    }
                    put(level, chunkBox, x, cy, z, state);
                    // The tick is scheduled only where put actually placed the magma, using the
                    // same box test.
                    if (state == magma && chunkBox.isInside(x, cy, z)) {
                        level.scheduleTick(new BlockPos(x, cy, z), Blocks.MAGMA_BLOCK, 20);
                    }

                    // A ring of waterlogged slabs on the horned bricks.
                    if (dist >= 3.6 && dist < 4.6) {
                        put(level, chunkBox, x, cy + 1, z, Underworld.POLISHED_INFERNAL_ROCK.slab()
                                .get().defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true));
                    }
                }
            }

            // ------- pillars: six of them at radius 10 -------
            for (int i = 0; i < 6; i++) {
                // Pillars stand at 30, 90, 150, 210, 270 and 330 degrees. At 30 degrees the offset
                // rounds to (9, 5), and at 90 degrees to (0, 10).
                double angle = i * Math.PI / 3 + Math.PI / 6;
                int px = cx + Mth.floor(Math.cos(angle) * 10 + 0.5);
                int pz = cz + Mth.floor(Math.sin(angle) * 10 + 0.5);
                // Heights run from 9 to 12, fixed by the pillar's own position.
                int height = 9 + (int) (hash(px, pz) & 3);
                for (int y = cy + 1; y <= cy + height; y++) {
                    // Bricks go at the foot and the top, with horned bricks three below the top.
                    // For height 9 that is bricks at cy+1 and cy+9 and horned bricks at cy+6.
                    BlockState s = (y == cy + 1 || y == cy + height)
                            ? bricks : Underworld.INFERNAL_PILLAR.get().defaultBlockState();
                    if (y == cy + height - 3) {
                        s = horned;
                    }
                    put(level, chunkBox, px, y, pz, s);
                }
                // Blackstone stairs and a wall flaring out to both sides at the top.
                Direction outward = Direction.fromYRot(Math.toDegrees(angle) - 90);
                Direction side = outward.getClockWise();
                // On each side, one stair sits level with the top and one steps a block higher and
                // further out, with a wall above that. Both stairs face back toward the pillar.
                for (int s : new int[] {-1, 1}) {
                    Direction d = s > 0 ? side : side.getOpposite();
                    int bx = px + d.getStepX();
                    int bz = pz + d.getStepZ();
                    put(level, chunkBox, bx, cy + height, bz, stair(blackstone, d.getOpposite(), false));
                    put(level, chunkBox, bx + d.getStepX(), cy + height + 1, bz + d.getStepZ(),
                            stair(blackstone, d.getOpposite(), false));
                    put(level, chunkBox, bx + d.getStepX(), cy + height + 2, bz + d.getStepZ(),
                            Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()
                                    .setValue(BlockStateProperties.WATERLOGGED, true));
                }
                // A brick slab hood with a soul lantern hanging on a short chain.
                Direction front = outward.getOpposite();
                // The hood hangs one block toward the centre, at one below the top. Three chain
                // links follow, then the lantern. For height 9 that puts the slab at cy+8, the
                // chain at cy+7 to cy+5 and the lantern at cy+4.
                int fx = px + front.getStepX();
                int fz = pz + front.getStepZ();
                put(level, chunkBox, fx, cy + height - 1, fz,
                        Underworld.INFERNAL_BRICKS.slab().get().defaultBlockState()
                                .setValue(SlabBlock.TYPE, SlabType.TOP)
                                .setValue(BlockStateProperties.WATERLOGGED, true));
                for (int y = cy + height - 2; y >= cy + height - 4; y--) {
                    put(level, chunkBox, fx, y, fz,
                            Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y)
                                    .setValue(BlockStateProperties.WATERLOGGED, true));
                }
                put(level, chunkBox, fx, cy + height - 5, fz,
                        Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)
                                .setValue(BlockStateProperties.WATERLOGGED, true));

                // A skull and a bone block at the foot of some pillars.
                if ((hash(px, pz) >> 4 & 1) == 0) {
                    int skullX = px + outward.getStepX();
                    int skullZ = pz + outward.getStepZ();
                    put(level, chunkBox, skullX, cy + 1, skullZ,
                            Blocks.SKELETON_SKULL.defaultBlockState()
                                    .setValue(SkullBlock.ROTATION, (int) (hash(skullX, skullZ) & 15)));
                }
                // Bit 6 decides the bone block, placed diagonally one step to the side and one
                // step outward. Its axis is X or Z from its own hash.
                if ((hash(px, pz) >> 6 & 1) == 0) {
                    int bx = px + side.getStepX() + outward.getStepX();
                    int bz = pz + side.getStepZ() + outward.getStepZ();
                    put(level, chunkBox, bx, cy + 1, bz,
                            Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                                    (hash(bx, bz) & 1) == 0 ? Direction.Axis.X : Direction.Axis.Z));
                }
            }
        }

        /**
         * Gives a bottom- or top-half waterlogged blackstone stair facing the given way.
         */
        private static BlockState stair(BlockState base, Direction facing, boolean top) {
            return Blocks.BLACKSTONE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, facing)
                    .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM)
                    .setValue(BlockStateProperties.WATERLOGGED, true);
        }

        /**
         * Mixes the two coordinates through multiplications and xor-shifts into 64 bits. Callers
         * read its low bits or shifted bits. The result depends only on x and z, so the same spot
         * looks the same in every world.
         */
        private static long hash(int x, int z) {
            long h = (long) x * -7046029254386353131L ^ (long) z * -4417276706812531889L;
            h = (h ^ (h >>> 31)) * -4658895280553007687L;
            return h ^ (h >>> 29);
        }
    }
}
