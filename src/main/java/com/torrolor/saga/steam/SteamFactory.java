package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A factory hall on a lot: masonry walls between piers, a glazed sawtooth copper roof, one or
 * two smoking stacks at the back, and a row of engines, shafts and gears inside.
 */
final class SteamFactory {

    // Long axis along Z.
    static final int SH = 5;
    static final int F = 3;

    private final Writer w;
    private final long seed;
    private final int baseY;
    private final int topY;
    private final int side, frontX, zStart, wid, len;
    private final BlockState wall, pier;

    /**
     * Each lot gets its own seed from k, t and side, so the same lot always builds the same hall.
     */
    private SteamFactory(Writer w, SteamLayout.Lot lot) {
        this.w = w;
        side = lot.side();
        seed = Writer.hash(lot.k() * 7L + lot.t(), lot.side(), 913L);

        // Everything below is laid out for an 11 by 31 hall: pier spacing, door and engine
        // positions all assume these sizes.
        wid = 11;
        len = 31;
        zStart = lot.z0() + 1;
        frontX = lot.frontX();
        baseY = lot.y() + 1;
        // Walls rise 15 blocks, baseY to topY inclusive, and the floor sits one below baseY, on
        // lot.y().
        topY = baseY + 15 - 1;

        double r = SteamBuild.unit(seed, 1, 1);
        // About 55% brick, 25% mud brick and 20% deepslate brick.
        Block wallK = r < .55 ? Blocks.BRICKS : r < .8 ? Blocks.MUD_BRICKS : Blocks.DEEPSLATE_BRICKS;
        this.wall = wallK.defaultBlockState();
        // Piers are rusted plating 60% of the time, else tuff brick.
        this.pier = (SteamBuild.unit(seed, 2, 1) < .6 ? SteamCity.RUSTED_PLATING.get()
                : Blocks.TUFF_BRICKS).defaultBlockState();
    }

    static void build(Writer w, SteamLayout.Lot lot) {
        new SteamFactory(w, lot).build();
    }

    /**
     * lat grows away from the street by side, so lat 0 is the street wall, wid - 1 the back wall,
     * and -1 and -2 lie outside.
     */
    private int wx(int lat) {
        return frontX + side * lat;
    }

    private void set(int z, int y, int lat, BlockState s) {
        w.set(wx(lat), y, zStart + z, s);
    }

    /**
     * The direction of growing lat, into the hall; out() faces the street.
     */
    private Direction in() {
        return side > 0 ? Direction.EAST : Direction.WEST;
    }

    private Direction out() {
        return in().getOpposite();
    }

    private static BlockState st(Block b) {
        return b.defaultBlockState();
    }

    private void build() {
        // Order matters where steps share positions: chimneys and pipes come after the shell and
        // roof they pass through, and front() cuts its doorways into the finished street wall
        // last.
        shell();
        roof();
        chimneys();
        inside();
        front();
        // Workers on the hall floor.
        for (int z : new int[]{6, 16, 26}) {
            // Each spot has a 75% chance of a worker, with a random yaw, a wander range of 8 and a
            // look from 0 to 7.
            if (SteamBuild.unit(seed, 30, z) < .75)
                SteamFolk.citizen(w, wx(4), baseY, zStart + z,
                        (float) (SteamBuild.unit(seed, 31, z) * 360), 8, 0, 1, 2, 3, 4, 5, 6, 7);
        }
    }

    // ---- Shell --------------------------------------------------------------------------

    private boolean pierAt(int z) {
        // Every fourth block, and at the far end.
        return z % 4 == 0 || z == len - 1;
    }

    /**
     * Lays a checkered floor, empties the inside from baseY to topY, and builds four walls of
     * piers and glass.
     */
    private void shell() {
        for (int z = 0; z < len; z++)
            for (int lat = 0; lat < wid; lat++) {
                boolean edgeZ = z == 0 || z == len - 1, edgeL = lat == 0 || lat == wid - 1;
                set(z, baseY - 1, lat, (z + lat) % 2 == 0 ? st(Blocks.POLISHED_TUFF) : st(Blocks.STONE_BRICKS));
                for (int y = baseY; y <= topY; y++) {
                    int dy = y - baseY;
                    if (!edgeZ && !edgeL) {
                        set(z, y, lat, SteamBuild.AIR);
                        continue;
                    }
                    // The long walls carry piers every fourth block; the end walls at the
                    // corners and the middle.
                    boolean front = edgeL;
                    int along = front ? z : lat;
                    // Long-wall piers fall at z 0, 4, ..., 28 and 30; corner cells count as
                    // long-wall cells.
                    boolean atPier = front ? pierAt(z) : (lat == 0 || lat == wid - 1 || lat == wid / 2);
                    // The bottom two courses are pier all round, and copper bands run at dy 7 and
                    // at the top course, dy 14.
                    BlockState surf = dy < 2 ? pier : (atPier ? pier : wall);
                    if (dy == 7 || dy == topY - baseY) surf = st(Blocks.CUT_COPPER.waxed().unaffected());
                    // Glass fills dy 2 to 6 and 8 to 12 between piers; dy 13 stays solid under the
                    // top band.
                    if (!atPier && (dy >= 2 && dy <= 6 || dy >= 8 && dy <= 12)) {
                        // Glazing between the piers, yellow below the band and orange above,
                        // with a copper panel now and then on the long walls.
                        boolean arch = front && ((z % 4) == 2) && (dy % 6) == 4;
                        // arch hits the middle of each long-wall bay, z % 4 == 2, at dy 4 and 10:
                        // one panel per glazed band.
                        surf = arch ? st(Blocks.CUT_COPPER.waxed().exposed())
                                : SteamBuild.pane(dy > 7 ? Blocks.STAINED_GLASS_PANE.orange()
                                : Blocks.STAINED_GLASS_PANE.yellow(), front ? Direction.Axis.Z : in().getAxis());
                    }
                    set(z, y, lat, surf);
                }
            }
        // Buttresses along the street face, with a lamp on every other one.
        for (int z = 0; z < len; z += 4) {
            // Buttresses at z 0, 4, ..., 28 stand one block outside the street wall, full height
            // with a copper cap.
            for (int y = baseY; y <= topY; y++)
                set(z, y, -1, y == topY ? st(Blocks.CUT_COPPER.waxed().unaffected()) : pier);
            // Lamps go on z 4, 12, 20 and 28, two blocks out, under a fence.
            if (z % 8 == 4) {
                set(z, baseY + 9, -2, SteamBuild.lantern(true));
                set(z, baseY + 10, -2, SteamBuild.fence(Blocks.DARK_OAK_FENCE, out().getAxis()));
            }
        }
        // Light blocks down the middle of the hall, low and high.
        for (int z = 3; z < len - 2; z += 6) {
            set(z, baseY + 4, wid / 2, SteamBuild.light(15));
            set(z, baseY + 11, wid / 2, SteamBuild.light(14));
        }
    }

    // ---- Roof, chimneys, inside ---------------------------------------------------------

    private void roof() {
        // A sawtooth roof: each tooth climbs one block per step and ends in a glazed face.
        int period = 6;
        // The roof overhangs one block on every side: z from -1 to len, lat from -1 to wid.
        for (int z = -1; z <= len; z++) {
            // floorMod keeps t in 0..5 at z = -1, so tooth faces fall at z -1, 5, 11, 17, 23 and
            // 29.
            int t = Math.floorMod(z, period);
            // Stairs climb from topY + 1 at t = 0 to topY + 5 at t = 4; the face at t = 5 is
            // glazed up to topY + 6 and capped at topY + 7.
            int y = topY + 1 + t;
            for (int lat = -1; lat <= wid; lat++) {
                if (t == period - 1) {
                    // The tall face of the tooth: glazed, with copper at the gable ends.
                    for (int yy = topY + 1; yy <= y; yy++)
                        set(z, yy, lat, lat == -1 || lat == wid ? st(Blocks.CUT_COPPER.waxed().unaffected())
                                : SteamBuild.pane(Blocks.STAINED_GLASS_PANE.lightGray(), in().getAxis()));
                    set(z, y + 1, lat, st(Blocks.CUT_COPPER.waxed().oxidized()));
                    continue;
                }
                set(z, y, lat, SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().oxidized(),
                        Direction.SOUTH, false));
                // At the overhang edges the gable under each stair is filled with wall down to
                // topY + 1.
                if (lat == -1 || lat == wid)
                    for (int yy = topY + 1; yy < y; yy++) set(z, yy, lat, wall);
            }
        }
    }

    private void chimneys() {
        // Half the halls get one stack, half two.
        int stacks = SteamBuild.unit(seed, 3, 1) < .5 ? 1 : 2;
        for (int s = 0; s < stacks; s++) {
            // Stacks stand at z 27 and z 4 on lat 9, so each 3x3 shaft takes in the back wall.
            int z = s == 0 ? len - 4 : 4, lat = wid - 2;
            // The stack top ranges from topY + 18 to topY + 27.
            int top = topY + 18 + (int) (SteamBuild.unit(seed, 4, s) * 10);
            // A brick stack, hollow above the roof, with a copper collar every ninth block.
            for (int dz = -1; dz <= 1; dz++)
                for (int dl = -1; dl <= 1; dl++) {
                    // Outer blocks get a copper collar where y - baseY is a multiple of nine; the
                    // core is solid up to topY and open above.
                    for (int y = baseY; y <= top; y++) {
                        boolean core = dz == 0 && dl == 0;
                        set(z + dz, y, lat + dl, core
                                ? (y > topY ? SteamBuild.AIR : st(Blocks.BRICKS))
                                : (Math.floorMod(y - baseY, 9) == 0
                                ? st(Blocks.CUT_COPPER.waxed().exposed()) : st(Blocks.BRICKS)));
                    }
                    // A lip and a fire at the mouth — the stack smokes.
                    set(z + dz, top + 1, lat + dl, dz == 0 && dl == 0 ? SteamBuild.campfire(true)
                            : SteamBuild.slab(Blocks.BRICK_SLAB, false));
                }
            // Hay under the fire sends the smoke higher.
            set(z, top, lat, st(Blocks.HAY_BLOCK));
            // A ring of upturned stairs just under the mouth.
            for (int dz = -2; dz <= 2; dz++)
                for (int dl = -2; dl <= 2; dl++) {
                    // Only the outer ring of the 5x5 gets a stair, 16 in all.
                    if (Math.abs(dz) < 2 && Math.abs(dl) < 2) continue;
                    // Every stair faces the stack: the rows at dz = -2 and 2, corners included,
                    // face along Z, and the two sides face along lat.
                    Direction d = Math.abs(dz) == 2 ? (dz < 0 ? Direction.SOUTH : Direction.NORTH)
                            : (dl < 0 ? in() : out());
                    set(z + dz, top - 1, lat + dl, SteamBuild.stair(Blocks.BRICK_STAIRS, d, true));
                }
        }
        // Pipes up the street face, each standing on a grate.
        for (int z : new int[]{2, len - 3}) {
            // Pipes at z 2 and 28 rise from baseY to two above topY, past the roof edge.
            for (int y = baseY; y <= topY + 2; y++)
                set(z, y, -1, SteamCity.COPPER_PIPE.get().defaultBlockState());
            set(z, baseY - 1, -1, st(Blocks.COPPER_GRATE.waxed().unaffected()));
        }
    }

    /**
     * Engines go at z 3, 8, 13, 18 and 23, facing the street.
     */
    private void inside() {
        BlockState engIn = SteamCity.STEAM_ENGINE.get().defaultBlockState()
                .setValue(SteamEngineBlock.FACING, out());

        // A row of engines along the back wall, each with a workstation beside it.
        for (int z = 3; z < len - 3; z += 5) {
            // Engines on a plinth, with a pipe up to the shaft.
            set(z, baseY, wid - 3, st(Blocks.POLISHED_DEEPSLATE));
            set(z, baseY + 1, wid - 3, engIn);
            set(z, baseY + 1, wid - 2, engIn);
            // The pipe's top block at topY - 1 is taken by the drive shaft laid after this loop.
            for (int y = baseY + 2; y <= topY - 1; y++)
                set(z, y, wid - 2, SteamCity.COPPER_PIPE.get().defaultBlockState());

            // The workstation sits two past the engine and its partner one further, so the last
            // bay reaches z 26.
            int bz = z + 2;
            // 30% blast furnace, 20% anvil, 20% smithing table, 30% cauldron; the first two get a
            // barrel beside them, the others a chain.
            double t = SteamBuild.unit(seed, 10, z);
            set(bz, baseY, wid - 2, t < .3 ? Blocks.BLAST_FURNACE.defaultBlockState()
                    : t < .5 ? Blocks.ANVIL.defaultBlockState() : t < .7
                    ? Blocks.SMITHING_TABLE.defaultBlockState() : Blocks.CAULDRON.defaultBlockState());
            set(bz + 1, baseY, wid - 2, (t < .5 ? Blocks.BARREL : Blocks.IRON_CHAIN).defaultBlockState());
            // A lantern hung on a chain from the roof.
            for (int y = topY - 3; y <= topY; y++)
                set(z + 1, y, wid / 2, SteamBuild.chain(Direction.Axis.Y));
            set(z + 1, topY - 4, wid / 2, SteamBuild.lantern(true));
        }
        // Horizontal drive shaft running the line.
        BlockState shaft = SteamCity.COPPER_PIPE.get().defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        // The shaft runs z 1 to 29 at topY - 1, over the engine pipes.
        for (int z = 1; z < len - 1; z++) set(z, topY - 1, wid - 2, shaft);
        // Gears along the back wall, staggered in height.
        for (int z = 2; z < len - 2; z += 3) set(z, baseY + 9 + (z / 3) % 2, wid - 2, SteamBuild.gear(out()));
        // A mezzanine catwalk along the wall with a rail.
        for (int z = 1; z < len - 1; z++) {
            set(z, baseY + 6, wid - 4, SteamBuild.slab(Blocks.SPRUCE_SLAB, true));
            set(z, baseY + 7, wid - 5, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Z));
        }
    }

    // ---- The street face -----------------------------------------------------------------

    private void front() {
        // Two doorways in the street wall, framed in copper, with a paved step and crates
        // outside.
        for (int zc : new int[]{10, len - 11}) {
            // Each frame covers zc - 2 to zc + 2, doors centred on z 10 and 20, and paves lat -1
            // under it.
            for (int z = zc - 2; z <= zc + 2; z++) {
                for (int y = baseY; y <= baseY + 6; y++) {
                    // The opening is three wide and five high, with one more block in the middle
                    // at dy 5; the rest of the 5x7 frame is copper.
                    boolean jamb = Math.abs(z - zc) <= 1 && y <= baseY + 4
                            || Math.abs(z - zc) == 0 && y == baseY + 5;
                    if (jamb) set(z, y, 0, SteamBuild.AIR);
                    else if (Math.abs(z - zc) <= 2 && y <= baseY + 6)
                        set(z, y, 0, y == baseY + 6 || Math.abs(z - zc) == 2
                                ? st(Blocks.CUT_COPPER.waxed().unaffected())
                                : st(Blocks.CUT_COPPER.waxed().exposed()));
                }
                set(z, baseY - 1, -1, st(Blocks.POLISHED_TUFF));
            }
            // Where a buttress stands on the door's centre, its foot is cut away to keep the
            // entrance open.
            if (zc % 4 == 0)
                for (int y = baseY; y <= baseY + 4; y++) set(zc, y, -1, SteamBuild.AIR);
            // Light over the door.
            set(zc, baseY + 5, -1, SteamBuild.lantern(true));
            set(zc, baseY + 6, -1, SteamBuild.fence(Blocks.DARK_OAK_FENCE, out().getAxis()));
            // Loading gear in front.
            set(zc - 2, baseY, -2, st(Blocks.BARREL));
            set(zc + 2, baseY, -2, SteamBuild.unit(seed, 20, zc) < .5
                    ? st(Blocks.CHEST) : st(Blocks.BARREL));
            set(zc + 2, baseY + 1, -2, st(Blocks.BARREL));
        }
    }

}
