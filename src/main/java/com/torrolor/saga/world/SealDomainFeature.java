/*
 * Decorates the sealed domains listed in WhisperSectorLayout.DOMAINS. place finds the domain whose
 * centre lies in the origin's chunk. build then lays out that domain's decor, chosen by its boss
 * name, puts a stone base and a seal altar on the ground, and configures the altar's block entity.
 * The helpers pillars, scatter and deadTree all use ground, so every piece stands on the floor,
 * even under water.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.registry.AosoBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Équipe chaque domaine scellé du secteur Whisper de son décor et de son autel.
 * L'autel est configuré avec le boss associé au domaine :
 * <ul>
 *   <li>"ruin" → souches et troncs couchés d'épicéa, piliers, buissons morts</li>
 *   <li>"armored" → nénuphars sur l'étang et berges de pierre</li>
 *   <li>"echo" → cercle de piliers et arbres morts</li>
 *   <li>"silent" → colonnes de pierre d'obélisque, toiles et bougies noires</li>
 * </ul>
 */
public class SealDomainFeature implements Feature<Void> {
    public static final MapCodec<SealDomainFeature> CODEC = MapCodec.unit(SealDomainFeature::new);

    @Override
    public MapCodec<SealDomainFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        for (WhisperSectorLayout.Domain domain : WhisperSectorLayout.DOMAINS) {
            // The comparison is in chunk coordinates. Shifting right by 4 divides by 16 and rounds
            // toward negative infinity, so a domain at x = -5 falls in chunk -1, the same chunk as
            // origin x = -16. Only the first matching domain is built, and a chunk that holds no
            // domain centre places nothing.
            if (domain.x() >> 4 == origin.getX() >> 4 && domain.z() >> 4 == origin.getZ() >> 4) {
                build(level, random, domain);
                return true;
            }
        }
        return false;
    }

    /** Hauteur du sol, fond des eaux compris. */
    private static int ground(WorldGenLevel level, int x, int z) {
        // OCEAN_FLOOR_WG ignores water, so the returned y is the first position above the solid
        // floor, even under a pond; anything placed at this y stands on the bed.
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
    }

    private void build(WorldGenLevel level, RandomSource random, WhisperSectorLayout.Domain domain) {
        int cx = domain.x();
        int cz = domain.z();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // dz moves the altar along z, and spawnDz goes to the altar's configure call as its third
        // argument. Only the armored case changes them, to 15 and -2.
        int dz = 0;            // décalage de l'autel vers le sud
        int spawnDz = 3;

        switch (domain.boss()) {
            case "ruin" -> {
                // Souches et troncs couchés d'épicéa, piliers, buissons morts.
                for (int i = 0; i < 18; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    // Stumps land from 6 to just under 21 blocks from the centre. Each is one or
                    // two logs tall, and its top log is stripped half the time.
                    double r = 6 + random.nextDouble() * 15;
                    int lx = cx + (int) Math.round(Math.cos(a) * r);
                    int lz = cz + (int) Math.round(Math.sin(a) * r);
                    int gy = ground(level, lx, lz);
                    int h = 1 + random.nextInt(2);
                    for (int y = 0; y < h; y++) {
                        boolean stripped = y == h - 1 && random.nextBoolean();
                        level.setBlock(pos.set(lx, gy + y, lz),
                                (stripped ? Blocks.STRIPPED_SPRUCE_LOG : Blocks.SPRUCE_LOG).defaultBlockState(), 2);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = 8 + random.nextDouble() * 8;
                    int lx = cx + (int) Math.round(Math.cos(a) * r);
                    int lz = cz + (int) Math.round(Math.sin(a) * r);
                    Direction.Axis axis = random.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z;
                    // Fallen trunks are 4 to 6 logs long, with the axis property set to their
                    // direction so they lie flat. Each log reads the ground at its own column, so
                    // a trunk follows the slope.
                    int len = 4 + random.nextInt(3);
                    for (int i2 = 0; i2 < len; i2++) {
                        int x = lx + (axis == Direction.Axis.X ? i2 : 0);
                        int z = lz + (axis == Direction.Axis.Z ? i2 : 0);
                        level.setBlock(pos.set(x, ground(level, x, z), z),
                                Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis), 2);
                    }
                }
                pillars(level, random, cx, cz, 4, 4.0, 1, 3);
                scatter(level, random, cx, cz, 20, 22, Blocks.DEAD_BUSH.defaultBlockState());
            }
            case "armored" -> {
                // Nénuphars sur l'étang, berges de pierre.
                for (int x = cx - 16; x <= cx + 16; x++) {
                    for (int z = cz - 16; z <= cz + 16; z++) {
                        // The scan covers a 33 by 33 square centred on the domain. Each pond
                        // column gets a lily pad at the fixed height 64 with a 6% chance.
                        if (WhisperSectorLayout.pondDepth(x, z) > 0) {
                            if (random.nextFloat() < 0.06F) {
                                level.setBlock(pos.set(x, 64, z), Blocks.LILY_PAD.defaultBlockState(), 2);
                            }
                        } else {
                            // Berges éboulées (cobble, mossy, pierre de murmure).
                            boolean nearWater = false;
                            // A dry column becomes bank only when one of its four horizontal
                            // neighbours is pond; diagonal neighbours do not count.
                            for (Direction d : Direction.Plane.HORIZONTAL) {
                                if (WhisperSectorLayout.pondDepth(x + d.getStepX(), z + d.getStepZ()) > 0) {
                                    nearWater = true;
                                }
                            }
                            if (nearWater) {
                                float r = random.nextFloat();
                                // One draw r picks between three blocks: 40% mossy cobblestone,
                                // 35% cobblestone and 25% whisper stone.
                                BlockState berge = r < 0.4F ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                                        : r < 0.75F ? Blocks.COBBLESTONE.defaultBlockState()
                                        : AosoBlocks.WHISPER_STONE.get().defaultBlockState();
                                // ground minus one is the top floor block itself, so the bank
                                // replaces the surface instead of stacking on it. The optional
                                // slab, placed 30% of the time, sits on that block.
                                int y = ground(level, x, z) - 1;
                                level.setBlock(pos.set(x, y, z), berge, 2);
                                if (random.nextFloat() < 0.3F) {
                                    level.setBlock(pos.set(x, y + 1, z),
                                            Blocks.COBBLESTONE_SLAB.defaultBlockState(), 2);
                                }
                            }
                        }
                    }
                }
                // Autel décalé de 15 blocs vers le sud.
                dz = 15;
                spawnDz = -2;
            }
            case "echo" -> {
                // Clairière d'échos : piliers en rond, arbres morts à la périphérie.
                pillars(level, random, cx, cz, 8, 10.0, 2, 4);
                for (int i = 0; i < 7; i++) {
                    // The seven trees are spaced about 51 degrees apart, each angle pushed up to
                    // 0.3 radians further. They stand 16 to 19 blocks out, in a ring beyond the
                    // pillars at radius 10.
                    double a = i * Math.PI * 2 / 7 + random.nextDouble() * 0.3;
                    double r = 16 + random.nextDouble() * 3;
                    int lx = cx + (int) Math.round(Math.cos(a) * r);
                    int lz = cz + (int) Math.round(Math.sin(a) * r);
                    deadTree(level, random, lx, ground(level, lx, lz), lz);
                }
            }
            case "silent" -> {
                // Colonnes de pierre d'obélisque en cercle, toiles, et bougies noires
                // éteintes autour du centre.
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI * 2 / 12;
                    // The twelve columns are placed every 30 degrees, 12 to 13.5 blocks out, and
                    // are 4 to 8 blocks tall. Each has an even chance of a cobweb cap.
                    double r = 12 + random.nextDouble() * 1.5;
                    int lx = cx + (int) Math.round(Math.cos(a) * r);
                    int lz = cz + (int) Math.round(Math.sin(a) * r);
                    int gy = ground(level, lx, lz);
                    int h = 4 + random.nextInt(5);
                    for (int y = 0; y < h; y++) {
                        level.setBlock(pos.set(lx, gy + y, lz), AosoBlocks.OBELISK_STONE.get().defaultBlockState(), 2);
                    }
                    if (random.nextFloat() < 0.5F) {
                        level.setBlock(pos.set(lx, gy + h, lz), Blocks.COBWEB.defaultBlockState(), 2);
                    }
                }
                scatter(level, random, cx, cz, 16, 20, Blocks.COBWEB.defaultBlockState());
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI * 2 / 6;
                    // The six candles sit at rounded points about 3 blocks from the centre, each
                    // block holding 1 to 3 unlit candles.
                    int lx = cx + (int) Math.round(Math.cos(a) * 3);
                    int lz = cz + (int) Math.round(Math.sin(a) * 3);
                    level.setBlock(pos.set(lx, ground(level, lx, lz), lz),
                            Blocks.DYED_CANDLE.black().defaultBlockState()
                                    .setValue(CandleBlock.CANDLES, 1 + random.nextInt(3))
                                    .setValue(CandleBlock.LIT, false), 2);
                }
            }
            // Any other boss name gets no decor, but it still gets the altar below, with dz 0 and
            // spawnDz 3.
            default -> {
            }
        }

        // Un socle de pierre puis l'autel, sur le sol.
        BlockPos altar = new BlockPos(cx, ground(level, cx, cz + dz), cz + dz);
        level.setBlock(altar.below(), AosoBlocks.OBELISK_STONE.get().defaultBlockState(), 2);
        level.setBlock(altar, AosoBlocks.SEAL_ALTAR.get().defaultBlockState(), 2);
        // configure runs only if the placed block carries a SealAltarBlockEntity. It receives the
        // boss name, 0 and spawnDz.
        if (level.getBlockEntity(altar) instanceof SealAltarBlockEntity altarBe) {
            altarBe.configure(domain.boss(), 0, spawnDz);
        }
    }

    /** Colonnes de pierre en rond autour du centre. */
    private void pillars(WorldGenLevel level, RandomSource random, int cx, int cz, int count,
                         double radius, int minH, int maxH) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < count; i++) {
            // The 0.4 radian offset keeps the first column off the axes. With count 4 and radius
            // 4, i = 0 gives cos 0.4 × 4 = 3.68 and sin 0.4 × 4 = 1.56, which round to (cx+4,
            // cz+2). Heights run from minH to maxH inclusive.
            double a = i * Math.PI * 2 / count + 0.4;
            int lx = cx + (int) Math.round(Math.cos(a) * radius);
            int lz = cz + (int) Math.round(Math.sin(a) * radius);
            int gy = ground(level, lx, lz);
            int h = minH + random.nextInt(maxH - minH + 1);
            for (int y = 0; y < h; y++) {
                level.setBlock(pos.set(lx, gy + y, lz),
                        (random.nextFloat() < 0.3F ? AosoBlocks.WHISPER_STONE.get()
                                : AosoBlocks.WHISPER_STONE_BRICKS.base().get()).defaultBlockState(), 2);
            }
        }
    }

    /** Dissémine des éléments décoratifs sur le sol. */
    private void scatter(WorldGenLevel level, RandomSource random, int cx, int cz, int count, int radius,
                         BlockState state) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < count; i++) {
            // x and z are uniform over the inclusive range from c - radius to c + radius.
            int x = cx + random.nextInt(radius * 2 + 1) - radius;
            int z = cz + random.nextInt(radius * 2 + 1) - radius;
            // pos is set inside the condition and then reused by canSurvive and setBlock, so the
            // set must come first. A draw that lands on a non-air spot, such as water over a pond,
            // or on a spot where the state cannot survive is dropped without a retry, so count is
            // only an upper bound.
            if (level.getBlockState(pos.set(x, ground(level, x, z), z)).isAir()
                    && state.canSurvive(level, pos)) {
                level.setBlock(pos, state, 2);
            }
        }
    }

    /** Un arbre de whisperwood mort, à rameaux nus, pour l'écho. */
    private void deadTree(WorldGenLevel level, RandomSource random, int x, int baseY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState trunk = AosoBlocks.WHISPERWOOD.log().get().defaultBlockState();
        // The trunk is 5 to 8 blocks tall, so height - 2 is at least 3 and nextInt always gets a
        // positive bound.
        int height = 5 + random.nextInt(4);
        for (int y = 0; y < height; y++) {
            level.setBlock(pos.set(x, baseY + y, z), trunk, 2);
        }
        for (int b = 0; b < 3; b++) {
            Direction dir = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            // Branches start between baseY + 2 and baseY + height - 1, so they always leave the
            // trunk. The last block of each branch is raised by one: a two-block branch angles
            // upward, and a one-block branch sits one up, since i equals len. Directions are drawn
            // independently, so two branches may share a side.
            int by = baseY + 2 + random.nextInt(height - 2);
            int len = 1 + random.nextInt(2);
            for (int i = 1; i <= len; i++) {
                level.setBlock(pos.set(x + dir.getStepX() * i, by + (i == len ? 1 : 0), z + dir.getStepZ() * i),
                        trunk.setValue(RotatedPillarBlock.AXIS, dir.getAxis()), 2);
            }
        }
    }
}
