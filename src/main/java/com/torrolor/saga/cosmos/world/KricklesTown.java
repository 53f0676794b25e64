package com.torrolor.saga.cosmos.world;

import com.torrolor.saga.cosmos.KricklesFolk;
import com.torrolor.saga.steam.SteamCity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * The buildings of the krickles town, each written into a {@link Frame} in local coordinates.
 */
final class KricklesTown {

    private KricklesTown() {}

    static final int W = 13;
    static final int D = 13;
    /**
     * A storey is five blocks: its floor at fl * STOREY and four wall courses above it.
     */
    static final int STOREY = 5;

    // -------------------------------------------------------- the townhouse

    /** What the ground storey of a townhouse sells, if anything. */
    enum Shop { NONE, BAKER, SMITH, APOTHECARY, JEWELLER, TAILOR, BOOKS, GROCER, TAVERN }

    /**
     * A townhouse of {@code floors} storeys under a gabled roof, with a shop or a hall on the
     * ground storey and, if {@code turret} is set, a round corner tower.
     */
    static void townhouse(Frame f, int floors, Shop shop, boolean turret, long seed) {
        // With 3 floors base is 15: storey floors at y = 5 and 10, then the roof's lowest course
        // and the attic floor at 15.
        int base = floors * STOREY;                  // where the roof starts
        // plaster-and-timber or brick upper storeys, and the shutter wood, both from the seed
        boolean plaster = KMat.unit(seed, 1, 11) < 0.7;
        Block wood = KMat.unit(seed, 2, 11) < 0.5 ? Blocks.BIRCH_TRAPDOOR : Blocks.SPRUCE_TRAPDOOR;
        // clear everything above the foundation, across the whole footprint
        f.fill(0, 1, 0, W - 1, base + 9, D, KMat.AIR);
        // foundation: one block deep
        f.fill(0, 0, 0, W - 1, 0, D, KMat.polished());

        // ground-storey walls: polished corners in alternate courses and a polished bottom
        // course, bricks elsewhere
        for (int x = 0; x < W; x++) for (int z = 1; z <= W; z++) {
            boolean side = x == 0 || x == W - 1 || z == 1 || z == W;
            if (!side) continue;
            // Only the four corner columns; they take polished on even courses and bricks on odd
            // ones.
            boolean corner = (x == 0 || x == W - 1) && (z == 1 || z == W);
            for (int h = 1; h <= STOREY - 1; h++) {
                BlockState st = corner ? (h % 2 == 0 ? KMat.polished() : KMat.bricks())
                        : (h == 1 ? KMat.polished() : KMat.bricks());
                f.set(x, h, z, st);
            }
        }
        // the front door under a stepped arch with a chiseled keystone
        f.fill(5, 1, 1, 7, 3, 1, KMat.AIR);
        f.set(5, 3, 1, KMat.polishedStairs(Direction.EAST, true));
        f.set(7, 3, 1, KMat.polishedStairs(Direction.WEST, true));
        f.set(6, 4, 1, KMat.chiseled());
        f.set(6, 1, 1, KMat.AIR); f.set(5, 1, 1, KMat.AIR); f.set(7, 1, 1, KMat.AIR);
        f.set(6, 0, 0, KMat.polishedSlab(true));
        if (shop == Shop.NONE) {
            // two front windows with trapdoor sills below them
            for (int x : new int[] { 2, 3, 9, 10 }) for (int y = 2; y <= 3; y++) f.set(x, y, 1, KMat.pane(Axis.X));
            for (int x : new int[] { 2, 3, 9, 10 }) f.set(x, 1, 0, KMat.trapdoor(wood, Direction.NORTH, false, true));
        } else {
            // shopfront: wide windows, a trapdoor awning and two banners in the trade's colour
            for (int x : new int[] { 1, 2, 3, 9, 10, 11 }) for (int y = 1; y <= 3; y++)
                f.set(x, y, 1, y == 1 ? KMat.polished() : KMat.pane(Axis.X));
            for (int x = 0; x < W; x++) f.set(x, 4, 0, KMat.trapdoor(Blocks.BIRCH_TRAPDOOR, Direction.NORTH, false, true));
            f.set(4, 4, 0, KMat.banner(bannerOf(shop), Direction.NORTH));
            f.set(8, 4, 0, KMat.banner(bannerOf(shop), Direction.NORTH));
        }
        // side and back windows
        for (int z : new int[] { 4, 9 }) for (int y = 2; y <= 3; y++) {
            f.set(0, y, z, KMat.pane(Axis.Z));
            f.set(W - 1, y, z, KMat.pane(Axis.Z));
        }
        for (int x : new int[] { 3, 9 }) for (int y = 2; y <= 3; y++) f.set(x, y, D, KMat.pane(Axis.X));

        // the upper storeys: a plank floor, a log beam along the front, and the walls
        for (int fl = 1; fl < floors; fl++) {
            int y = fl * STOREY;
            int front = 1 - Math.min(fl, 1);     // always 0 here, so the upper storeys reach the front edge
            f.fill(0, y, front, W - 1, y, D, KMat.planks());
            for (int x = 0; x < W; x++) f.set(x, y, front, KMat.log(Axis.X));
            // stair-block brackets under the beam
            f.set(0, y - 1, front, KMat.woodStairs(Direction.SOUTH, true));
            f.set(W - 1, y - 1, front, KMat.woodStairs(Direction.SOUTH, true));
            for (int x = 2; x < W - 2; x += 3) f.set(x, y - 1, front, KMat.woodStairs(Direction.SOUTH, true));
            // the walls, with posts at the corners, either side of the front and mid-side
            for (int x = 0; x < W; x++) for (int z = front; z <= D; z++) {
                boolean wall = x == 0 || x == W - 1 || z == front || z == D;
                if (!wall) continue;
                // Posts stand at the four corners, at x = 4 and 8 on the front, and mid-side at z
                // = 7.
                boolean post = (x == 0 || x == W - 1) && (z == front || z == D) || z == front && (x == 4 || x == 8)
                        || (x == 0 || x == W - 1) && z == 7;
                for (int h = y + 1; h < y + STOREY; h++) {
                    BlockState st;
                    if (plaster) {
                        // timber-frame plaster: log posts and wall-plate, plaster between
                        st = post ? KMat.log() : (h == y + STOREY - 1 ? KMat.log(z == front || z == D ? Axis.X : Axis.Z) : KMat.plaster());
                    } else {
                        st = post ? KMat.polished() : KMat.bricks();
                    }
                    f.set(x, h, z, st);
                }
            }
            // front windows with shutters and a potted flower on a trapdoor sill;
            // the first upper storey sometimes gets a balcony over the middle window instead
            boolean balcony = fl == 1 && KMat.unit(seed, 3, 11) < 0.4;
            for (int x : new int[] { 2, 6, 10 }) {
                for (int h = y + 2; h <= y + 3; h++) f.set(x, h, front, KMat.pane(Axis.X));
                // The balcony window gets its panes but no sill, shutters or flower, since the
                // balcony slab and railing take that spot.
                if (balcony && x == 6) continue;
                // front - 1 is z = -1, so sills, shutters and flower pots hang one block outside
                // the front wall.
                f.set(x, y + 1, front - 1, KMat.trapdoor(wood, Direction.NORTH, false, true));
                f.set(x - 1, y + 2, front - 1, KMat.trapdoor(wood, Direction.EAST, true, false));
                f.set(x + 1, y + 2, front - 1, KMat.trapdoor(wood, Direction.WEST, true, false));
                // The seed mixes in the floor and the window's x, so neighbouring pots can differ.
                f.set(x, y + 2, front - 1, flower(seed + fl * 31 + x));
            }
            // side and back windows
            for (int z : new int[] { 4, 10 }) for (int h = y + 2; h <= y + 3; h++) {
                f.set(0, h, z, KMat.pane(Axis.Z)); f.set(W - 1, h, z, KMat.pane(Axis.Z));
            }
            for (int x : new int[] { 3, 9 }) for (int h = y + 2; h <= y + 3; h++) f.set(x, h, D, KMat.pane(Axis.X));
            if (balcony) {
                for (int x = 4; x <= 8; x++) {
                    f.set(x, y, front - 1, KMat.polishedSlab(true));
                    f.set(x, y + 1, front - 1, x == 4 || x == 8 ? KMat.brickWall() : KMat.fence());
                }
                // This runs after the walls and windows so the 3-wide, 3-high door onto the
                // balcony is not filled in again.
                f.fill(5, y + 1, front, 7, y + 3, front, KMat.AIR);
                f.set(5, y + 3, front, KMat.woodStairs(Direction.EAST, true));
                f.set(7, y + 3, front, KMat.woodStairs(Direction.WEST, true));
            }
            // a lantern in each room
            f.set(6, y + STOREY - 1, 7, KMat.lantern(true));
        }
        // the gabled roof over the top storey, with a window in the front gable
        gableRoof(f, base, floors > 1 ? 0 : 1, seed, plaster);
        // ground storey: the shop, laid out before the chimney and ladders
        if (shop != Shop.NONE) shopInside(f, shop, seed);
        // chimney up the back corner, with a furnace at its foot
        int top = base + 9;
        for (int y = 1; y <= top; y++) f.set(10, y, 11, KMat.bricks());
        f.set(10, top + 1, 11, SteamCity.chimneyPot());
        f.set(10, top + 2, 11, KMat.AIR);
        f.set(10, 1, 10, KMat.s(Blocks.FURNACE));
        if (turret) turret(f, base, seed);

        // ladders up the rear wall, including through each floor
        for (int y = 1; y < base; y++) f.set(1, y, 12, KMat.s(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.NORTH));
        for (int y = 1; y < floors; y++) f.set(1, y * STOREY, 12, KMat.s(Blocks.LADDER).setValue(LadderBlock.FACING, Direction.NORTH));

        // ground storey without a shop: the house hall
        if (shop == Shop.NONE) hall(f, seed);
        // rooms
        for (int fl = 1; fl < floors; fl++) room(f, fl * STOREY, fl, seed);
        // a lantern in the ground storey
        f.set(6, 4, 6, KMat.lantern(true));
    }

    /**
     * NONE falls to white; townhouse asks for a banner only when shop is not NONE.
     */
    private static Block bannerOf(Shop shop) {
        return switch (shop) {
            case BAKER -> Blocks.WALL_BANNER.yellow();
            case SMITH -> Blocks.WALL_BANNER.gray();
            case APOTHECARY -> Blocks.WALL_BANNER.green();
            case JEWELLER -> Blocks.WALL_BANNER.lightBlue();
            case TAILOR -> Blocks.WALL_BANNER.magenta();
            case BOOKS -> Blocks.WALL_BANNER.brown();
            case GROCER -> Blocks.WALL_BANNER.lime();
            case TAVERN -> Blocks.WALL_BANNER.red();
            default -> Blocks.WALL_BANNER.white();
        };
    }

    /** A potted flower picked from the seed. */
    private static BlockState flower(long seed) {
        Block[] pots = {
                Blocks.POTTED_AZURE_BLUET, Blocks.POTTED_CORNFLOWER,
                Blocks.POTTED_WHITE_TULIP, Blocks.POTTED_LILY_OF_THE_VALLEY,
                Blocks.POTTED_BLUE_ORCHID, Blocks.POTTED_OXEYE_DAISY,
        };
        // floorMod keeps the index in 0..5 whatever the sign of the hash.
        return KMat.s(pots[Math.floorMod(Writer.hash(seed, 7, 13), pots.length)]);
    }

    /** The gabled roof: stair tiles stepping up to a slab ridge, with filled gable ends. */
    private static void gableRoof(Frame f, int base, int clearFront, long seed, boolean plaster) {
        // the eaves project one block past the front and back gables
        int ridge = 7;
        for (int h = 0; h <= ridge; h++) {
            int y = base + h;
            // west and east are the stair columns of the two slopes. At h = 0 they are -1 and 13,
            // one block outside both side walls. They step in one per course until h = 7 puts both
            // on x = 6, where the single ridge slab goes.
            int west = h - 1, east = W - h;
            // z runs from one block before the front gable to D + 1, so the roof overhangs front
            // and back by one block.
            for (int z = clearFront - 1; z <= D + 1; z++) {
                if (west < east - 1) {
                    f.set(west, y, z, KMat.roofStairs(Direction.EAST));
                    f.set(east, y, z, KMat.roofStairs(Direction.WEST));
                } else if (west == east - 1) {
                    f.set(west, y, z, KMat.roofSlab(false)); f.set(east, y, z, KMat.roofSlab(false));
                } else { // ridge
                    f.set(west, y, z, KMat.roofSlab(false));
                }
            }
            // front and back gables - the plaster house shows its cross-timbers here
            for (int x = west + 1; x < east; x++) {
                for (int z : new int[] { clearFront, D }) {
                    f.set(x, y, z, plaster ? (x == W / 2 || x == west + 1 || x == east - 1 ? KMat.log() : KMat.plaster())
                            : KMat.bricks());
                }
            }
        }
        // a crystal on the front ridge end and a little window in the front gable
        f.set(W / 2, base + ridge + 1, clearFront - 1, KMat.crystal());
        f.set(W / 2, base + ridge + 1, D + 1, KMat.polished());
        // A cross of four panes is centred on x = W / 2 at base + 2 and base + 3.
        f.set(W / 2, base + 2, clearFront, KMat.pane(Axis.X));
        f.set(W / 2 - 1, base + 2, clearFront, KMat.pane(Axis.X));
        f.set(W / 2 + 1, base + 2, clearFront, KMat.pane(Axis.X));
        f.set(W / 2, base + 3, clearFront, KMat.pane(Axis.X));
        // the attic floor
        f.fill(1, base, clearFront + 1, W - 2, base, D - 1, KMat.planks());
    }

    /** A round corner tower rising above the roof, with a conical cap and a crystal finial. */
    private static void turret(Frame f, int base, long seed) {
        // The tower is centred on the front corner at x = W - 1, z = 0, so part of it stands
        // outside the footprint, out to x = W + 1 and z = -2.
        int cx = W - 1, cz = 0, radius = 2, height = base + 6;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            double r = Math.sqrt(x * x + z * z);
            // Cells up to 2.4 from the corner form the tower. For example, (2, 1) at about 2.24 is
            // in and (2, 2) at about 2.83 is out. Those beyond 1.4 are wall, which leaves (0, 0)
            // and its four neighbours as the inside.
            if (r > radius + 0.4) continue;
            // Interior floors at y % 5 == 0 line up with the storey floors, and the windows at y %
            // 5 == 2 face along the two axes.
            for (int y = 5; y <= height; y++) {
                boolean wall = r > radius - 0.6;
                f.set(cx + x, y, cz + z, wall
                        ? (y % 5 == 2 && (x == 0 || z == 0) ? KMat.pane(x == 0 ? Axis.X : Axis.Z)
                                : (y == height ? KMat.gilded() : KMat.polished()))
                        : (y % 5 == 0 ? KMat.planks() : KMat.AIR));
            }
        }
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            // Upside-down stairs go under the tower at y = 4 only where there is air, so the
            // awning and wall blocks already there are kept.
            if (!(Math.sqrt(x * x + z * z) > radius + 0.4) && f.air(cx + x, 4, cz + z)) f.set(cx + x, 4, cz + z, KMat.polishedStairs(Direction.SOUTH, true));
        }
        for (int h = 0; h <= radius + 2; h++) {
            // The cone's outer radius shrinks 0.8 per course, from 3.2 at h = 0 to 0 at h = 4,
            // where only the centre block is left; each ring is 1.4 thick.
            double r = radius + 1.2 - h * 0.8;
            for (int x = -radius - 1; x <= radius + 1; x++) for (int z = -radius - 1; z <= radius + 1; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > r || d < r - 1.4) continue;
                f.set(cx + x, height + 1 + h, cz + z, KMat.roof());
            }
        }
        // The cone tip sits at height + 1 + (radius + 2), so height + radius + 4 is the block
        // right above it, capped by gold and a crystal.
        f.set(cx, height + radius + 4, cz, KMat.roof());
        f.set(cx, height + radius + 5, cz, KMat.gold());
        f.set(cx, height + radius + 6, cz, KMat.crystal());
    }

    /** The ground storey of a house: a table with benches, a barrel, a workbench, shelves and a rug. */
    private static void hall(Frame f, long seed) {
        f.fill(1, 1, 2, 11, 1, 12, KMat.AIR);
        f.set(3, 1, 5, KMat.fence());           // table
        f.set(3, 2, 5, KMat.s(Blocks.CARPET.white()));
        f.set(2, 1, 5, KMat.woodStairs(Direction.EAST, false)); // benches
        f.set(4, 1, 5, KMat.woodStairs(Direction.WEST, false));
        f.set(9, 1, 10, KMat.s(Blocks.BARREL));
        f.set(10, 1, 10, KMat.s(Blocks.CRAFTING_TABLE));
        f.set(10, 1, 4, KMat.s(Blocks.BOOKSHELF)); f.set(10, 2, 4, KMat.s(Blocks.BOOKSHELF));
        // a centre rug
        for (int x = 4; x <= 8; x++) for (int z = 6; z <= 8; z++) f.set(x, 0, z, KMat.s(Blocks.WOOL.lightBlue()));
    }

    /** An upstairs room: bed, chest, a candle on a block, bookshelves and a chequered rug. */
    private static void room(Frame f, int y, int fl, long seed) {
        // floorMod keeps the index in 0..3 for a negative seed, and adding fl gives neighbouring
        // floors different bed colours.
        Block bed = new Block[] { Blocks.LIGHT_BLUE_BED, Blocks.WHITE_BED, Blocks.BLUE_BED, Blocks.YELLOW_BED }[Math.floorMod(seed + fl, 4)];
        // the bed's head and foot are set as two blocks, both facing the frame's back
        int headX = f.x(9, 12), headZ = f.z(9, 12);
        int footX = f.x(9, 11), footZ = f.z(9, 11);
        f.w.set(headX, f.oy + y + 1, headZ, KMat.s(bed).setValue(BedBlock.FACING, f.back).setValue(BedBlock.PART, BedPart.HEAD));
        f.w.set(footX, f.oy + y + 1, footZ, KMat.s(bed).setValue(BedBlock.FACING, f.back).setValue(BedBlock.PART, BedPart.FOOT));
        f.set(10, y + 1, 12, KMat.s(Blocks.CHEST));
        f.set(7, y + 1, 12, KMat.polished()); f.set(7, y + 2, 12, KMat.s(Blocks.DYED_CANDLE.white()).setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));
        f.set(1, y + 1, 3, KMat.s(Blocks.BOOKSHELF)); f.set(1, y + 2, 3, KMat.s(Blocks.BOOKSHELF));
        for (int x = 4; x <= 8; x++) for (int z = 4; z <= 7; z++) f.set(x, y + 1, z, KMat.s((x + z) % 2 == 0 ? Blocks.CARPET.lightBlue() : Blocks.CARPET.white()));
    }

    /** The ground storey of a shop: a counter with a hatch, the trade's fittings, and the
     *  owner behind the counter. */
    private static void shopInside(Frame f, Shop shop, long seed) {
        // This clears courses 1..3, where the hall clears only course 1.
        f.fill(1, 1, 2, 11, 3, 12, KMat.AIR);
        // the counter across the shop, with a hatch in the middle
        for (int x = 2; x <= W - 3; x++) if (x != W / 2) f.set(x, 1, D - 6, x == 2 || x == W - 3 ? KMat.polished() : KMat.polishedSlab(true));
        f.set(W / 2, 1, D - 6, KMat.trapdoor(Blocks.BIRCH_TRAPDOOR, Direction.NORTH, true, false));
        switch (shop) {
            case BAKER -> {
                for (int x : new int[] { 3, 5, 8 }) f.set(x, 2, D - 6, KMat.s(Blocks.CAKE));
                f.set(2, 1, D - 1, KMat.s(Blocks.SMOKER)); f.set(3, 1, D - 1, KMat.s(Blocks.SMOKER));
                f.set(10, 1, D - 1, KMat.s(Blocks.HAY_BLOCK)); f.set(10, 2, D - 1, KMat.s(Blocks.HAY_BLOCK));
                f.set(9, 1, D - 1, KMat.s(Blocks.BARREL));
                f.set(2, 1, 3, KMat.s(Blocks.HAY_BLOCK)); // flour sacks
            }
            case SMITH -> {
                f.set(3, 1, D - 3, KMat.s(Blocks.ANVIL));
                f.set(5, 1, D - 1, KMat.s(Blocks.BLAST_FURNACE)); f.set(6, 1, D - 1, KMat.s(Blocks.BLAST_FURNACE));
                f.set(8, 1, D - 3, KMat.s(Blocks.GRINDSTONE));
                f.set(10, 1, D - 1, KMat.s(Blocks.SMITHING_TABLE));
                for (int x : new int[] { 4 }) f.set(x, 2, D - 6, KMat.s(Blocks.IRON_BLOCK));
                f.set(9, 2, D - 6, KMat.s(Blocks.IRON_CHAIN));
                f.set(2, 1, 3, KMat.s(Blocks.ANVIL));
            }
            case APOTHECARY -> {
                f.set(3, 2, D - 6, KMat.s(Blocks.BREWING_STAND)); f.set(8, 2, D - 6, KMat.s(Blocks.BREWING_STAND));
                f.set(5, 1, D - 3, KMat.s(Blocks.WATER_CAULDRON));
                for (int x = 2; x <= W - 3; x += 2) f.set(x, 1, D - 1, KMat.s(Blocks.BARREL));
                for (int x = 3; x <= W - 4; x += 2) f.set(x, 1, D - 1, KMat.s(Blocks.POTTED_BLUE_ORCHID));
                f.set(2, 1, 3, KMat.s(Blocks.POTTED_FERN));
            }
            case JEWELLER -> {
                f.set(3, 2, D - 6, KMat.shard()); f.set(5, 2, D - 6, KMat.s(Blocks.AMETHYST_CLUSTER)); f.set(8, 2, D - 6, KMat.shard());
                f.set(4, 1, D - 1, KMat.crystal());
                f.set(8, 1, D - 1, KMat.s(Blocks.GOLD_BLOCK));
                f.set(6, 1, D - 1, KMat.s(Blocks.LAPIS_BLOCK));
                f.set(2, 1, 3, KMat.gilded()); f.set(W - 3, 1, 3, KMat.gilded());
            }
            case TAILOR -> {
                f.set(3, 1, D - 3, KMat.s(Blocks.LOOM)); f.set(5, 1, D - 3, KMat.s(Blocks.LOOM));
                Block[] wool = { Blocks.WOOL.lightBlue(), Blocks.WOOL.white(), Blocks.WOOL.blue(), Blocks.WOOL.yellow(), Blocks.WOOL.magenta() };
                for (int x = 2; x <= W - 3; x++) for (int y = 1; y <= 2; y++)
                    f.set(x, y, D - 1, KMat.s(wool[(x + y) % wool.length]));
                f.set(4, 2, D - 6, KMat.s(Blocks.CARPET.white()));
            }
            case BOOKS -> {
                for (int x = 2; x <= W - 3; x++) for (int y = 1; y <= 3; y++) f.set(x, y, D - 1, KMat.s(Blocks.BOOKSHELF));
                f.set(4, 1, D - 3, KMat.s(Blocks.LECTERN));
                f.set(8, 1, D - 3, KMat.s(Blocks.ENCHANTING_TABLE));
                f.set(3, 2, D - 6, KMat.s(Blocks.CHISELED_BOOKSHELF));
            }
            case GROCER -> {
                f.set(3, 2, D - 6, KMat.s(Blocks.MELON)); f.set(5, 2, D - 6, KMat.s(Blocks.PUMPKIN)); f.set(8, 2, D - 6, KMat.s(Blocks.HAY_BLOCK));
                for (int x = 2; x <= W - 3; x++) f.set(x, 1, D - 1, KMat.s(x % 3 == 0 ? Blocks.COMPOSTER : Blocks.BARREL));
                f.set(2, 1, 3, KMat.s(Blocks.MELON));
            }
            case TAVERN -> {
                for (int x = 2; x <= W - 3; x++) { f.set(x, 1, D - 1, KMat.s(Blocks.BARREL)); f.set(x, 2, D - 1, x % 2 == 0 ? KMat.s(Blocks.BARREL) : KMat.AIR); }
                for (int[] t : new int[][] { { 3, 3 }, { 9, 3 } }) {
                    f.set(t[0], 1, t[1], KMat.fence());
                    f.set(t[0], 2, t[1], KMat.woodSlab(false));
                    f.set(t[0] - 1, 1, t[1], KMat.woodStairs(Direction.EAST, false));
                    f.set(t[0] + 1, 1, t[1], KMat.woodStairs(Direction.WEST, false));
                    f.set(t[0], 3, t[1], KMat.s(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
                }
            }
            default -> {}
        }
        // and the owner behind the counter
        if (f.w.in(f.x(6, D - 4), f.z(6, D - 4))) {
            // floorMod keeps this in 0..4 for a negative seed.
            f.w.add(KricklesFolk.make(f.w.level.getLevel(), (byte) 0, Math.floorMod(seed, 5),
                    f.x(6, D - 4) + 0.5, f.oy + 1, f.z(6, D - 4) + 0.5, f.yaw(Direction.NORTH),
                    new BlockPos(f.x(6, D - 4), f.oy + 1, f.z(6, D - 4)), 2));
        }
    }

    // ------------------------------------------------------- mansion + garden

    /**
     * A mansion: two side wings and a back block, each with a hipped roof, a gilded spire
     * over the back block, an iron fence along the front, a fountain in the court between the
     * wings and four trees.
     */
    static void mansion(Frame f, int w, int d, long seed) {
        int floors = 3, storey = floors * STOREY;
        f.fill(0, 1, 0, w - 1, storey + 10, d - 1, KMat.AIR);
        f.fill(0, 0, 0, w - 1, 0, d - 1, KMat.grass());     // lawn
        // the wings and the back block: pillar corners, windows, gilded bands at each floor
        int wings = 9;
        // There are three blocks. The left wing covers x 0..8, the right wing the last nine
        // columns, and the back block lies between them from z = d - 11. z0 adds 2, so all three
        // stand back from the fence line at z = 0.
        for (int[] wg : new int[][] { { 0, 0, wings - 1, d - 1 }, { w - wings, 0, w - 1, d - 1 }, { wings, d - 11, w - wings - 1, d - 1 } }) {
            int x0 = wg[0], z0 = wg[1] + 2, x1 = wg[2], z1 = wg[3];
            f.fill(x0, 0, z0, x1, 0, z1, KMat.polished());
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                if (!wall) { for (int fl = 1; fl < floors; fl++) f.set(x, fl * STOREY, z, KMat.planks()); continue; }
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                for (int y = 1; y <= storey; y++) {
                    // y % STOREY == 0 puts a gilded band at each floor level and the wall top.
                    // Windows open on courses 2 and 3 where (x + z) % 3 == 0, every third block
                    // along a wall.
                    BlockState st = corner ? KMat.pillar() : (y % STOREY == 0 ? KMat.gilded()
                            : (y % STOREY == 2 || y % STOREY == 3) && (x + z) % 3 == 0 ? KMat.pane(x == x0 || x == x1 ? Axis.Z : Axis.X)
                            : KMat.bricks());
                    f.set(x, y, z, st);
                }
            }
            // hipped roof out over the top of each block
            for (int up = 0, ax0 = x0 - 1, ax1 = x1 + 1, az0 = z0 - 1, az1 = z1 + 1;
                 ax0 <= ax1 && az0 <= az1; up++, ax0++, ax1--, az0++, az1--) {
                int y = storey + 1 + up;
                for (int x = ax0; x <= ax1; x++) for (int z = az0; z <= az1; z++) {
                    if (x != ax0 && x != ax1 && z != az0 && z != az1) continue;
                    Direction dd = x == ax0 ? Direction.EAST : x == ax1 ? Direction.WEST : z == az0 ? Direction.SOUTH : Direction.NORTH;
                    f.set(x, y, z, ax1 - ax0 > 1 && az1 - az0 > 1 ? KMat.roofStairs(dd) : KMat.roofSlab(false));
                }
            }
        }
        // With d = 40 this is 31, the z0 of the back block.
        int door = d - 11 + 2;     // the front wall of the back block
        // the doorway into the back block, and a gilded spire topped with crystal
        {
            int cx = w / 2, tw = 1;
            f.fill(cx - tw, 1, door, cx + tw, 4, door, KMat.AIR);
            f.set(cx, 5, door, KMat.chiseled());
            int spire = storey + 7;
            // The spire rises from storey + 1 to storey + 7, overwriting the roof blocks it
            // passes; its top two blocks are crystal.
            for (int y = storey + 1; y <= spire; y++) {
                BlockState st = y < spire - 1 ? KMat.gilded() : KMat.crystal();
                f.set(cx, y, d - 6, st);
            }
        }

        // the iron fence with a gap for the gate, and the walk in
        int gate = w / 2;
        // The fence spans only the court between the wings. x = gate - 1..gate + 1 is the gap,
        // with a brick-wall post every third block from the wing.
        for (int x = wings; x < w - wings; x++) {
            f.set(x, 0, 0, KMat.polished());
            f.set(x, 1, 0, x == gate || x == gate - 1 || x == gate + 1 ? KMat.AIR
                    : ((x - wings) % 3 == 0 ? KMat.brickWall() : KMat.s(Blocks.IRON_BARS)));
        }
        for (int z = 0; z < door; z++) f.set(gate, 0, z, KMat.polished());

        // the courtyard fountain: a shallow pool with a crystal on a chiseled plinth
        int fy = door / 2;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
            f.set(gate + x, 0, fy + z, rim ? KMat.polished() : KMat.s(Blocks.WATER));
            if (rim) f.set(gate + x, 1, fy + z, KMat.polishedSlab(false));
        }
        f.set(gate, 1, fy, KMat.chiseled()); f.set(gate, 2, fy, KMat.crystal());
        // trees in the court
        for (int[] tr : new int[][] { { wings + 2, 3 }, { w - wings - 3, 3 }, { wings + 2, door - 3 }, { w - wings - 3, door - 3 } }) {
            tree(f, tr[0], tr[1], seed + tr[0]);
        }
        // an inhabitant by the fountain, added once the shell is laid out
        if (f.w.in(f.x(gate + 3, fy), f.z(gate + 3, fy)))
            f.w.add(KricklesFolk.make(f.w.level.getLevel(), (byte) 0, Math.floorMod(seed * 7L, 5),
                    f.x(gate + 3, fy) + 0.5, f.oy + 1, f.z(gate + 3, fy) + 0.5,
                    f.yaw(Direction.NORTH), new BlockPos(f.x(gate, fy), f.oy + 1, f.z(gate, fy)), 6));
    }

    /** A small tree: a round leaf canopy on a short trunk. */
    static void tree(Frame f, int cx, int cz, long seed) {
        int trunk = 5 + (int) (KMat.unit(seed, 0, 3) * 3), top = trunk;
        for (int y = 1; y <= trunk; y++) f.set(cx, y, cz, KMat.log());
        for (int x = -3; x <= 3; x++) for (int y = -2; y <= 2; y++) for (int z = -3; z <= 3; z++) {
            // The canopy is an ellipsoid squashed vertically by 1.8 and centred half a block below
            // the trunk top. Cells within 2.3 are always leaves, and those out to 3.0 only by the
            // seeded draw, which frays the edge. Only air is filled, so the trunk is kept.
            double r = Math.sqrt(x * x + (y + 0.5) * (y + 0.5) * 1.8 + z * z);
            if (r <= 3.0 && (r <= 2.3 || KMat.unit(seed + x * 7 + y, z, 4) >= 0.4) && f.air(cx + x, top + y, cz + z))
                f.set(cx + x, top + y, cz + z, KMat.leaves());
        }
        f.set(cx, top + 1, cz, KMat.leaves());
    }

    // ----------------------------------------------------------- market square

    /** The village green: a polished flagstone plaza around a central well, with stalls. */
    static void market(Frame f, int w, int d, long seed) {
        f.fill(0, 1, 0, w - 1, 8, d - 1, KMat.AIR);
        // flagstones in a chequer
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) f.set(x, 0, z, (x / 3 + z / 3) % 2 == 0 ? KMat.polished() : KMat.bricks());
        // the well at the centre: a round pool with a pillar and a crystal
        int cx = w / 2, cz = d / 2;
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            double r = Math.sqrt(x * x + z * z);
            // Out to 3.4 is the well; the ring beyond 2.4 is a polished rim with a slab on top,
            // and the inside is water.
            if (r > 3.4) continue;
            f.set(cx + x, 0, cz + z, r > 2.4 ? KMat.polished() : KMat.s(Blocks.WATER));
            if (r > 2.4) f.set(cx + x, 1, cz + z, KMat.polishedSlab(false));
        }
        for (int y = 1; y <= 3; y++) f.set(cx, y, cz, y == 3 ? KMat.chiseled() : KMat.pillar());
        f.set(cx, 4, cz, KMat.crystal());
        // six stalls around the plaza: a striped wool roof on posts, goods under it
        Block[] awning = { Blocks.WOOL.lightBlue(), Blocks.WOOL.yellow(), Blocks.WOOL.white(), Blocks.WOOL.blue(), Blocks.WOOL.red(), Blocks.WOOL.lime() };
        Block[][] wares = { { Blocks.MELON, Blocks.PUMPKIN }, { Blocks.CAKE, Blocks.HAY_BLOCK }, { Blocks.BARREL, Blocks.BARREL },
                { Blocks.AMETHYST_CLUSTER, Blocks.GOLD_BLOCK }, { Blocks.WOOL.white(), Blocks.WOOL.lightBlue() }, { Blocks.BOOKSHELF, Blocks.LANTERN } };
        int stall = 0;
        // Each stall covers 5 by 4 blocks from its corner, x0..x0+4 and z0..z0+3, with fence posts
        // at the four corners.
        for (int[] c : new int[][] { { 3, 3 }, { w - 8, 3 }, { 3, d - 8 }, { w - 8, d - 8 }, { 3, cz - 2 }, { w - 8, cz - 2 } }) {
            int x0 = c[0], z0 = c[1];
            Block roof = awning[stall % awning.length];
            Block pattern = Blocks.WOOL.white();
            for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 4; z++) {
                boolean column = (x == x0 || x == x0 + 4) && (z == z0 || z == z0 + 3);
                if (column) for (int y = 1; y <= 3; y++) f.set(x, y, z, KMat.fence());
                f.set(x, 4, z, KMat.s((x - x0) % 2 == 0 ? roof : pattern));
            }
            // counter and goods
            for (int x = x0 + 1; x <= x0 + 3; x++) f.set(x, 1, z0, KMat.s(Blocks.BARREL));
            f.set(x0 + 1, 2, z0, KMat.s(wares[stall % wares.length][0]));
            f.set(x0 + 3, 2, z0, KMat.s(wares[stall % wares.length][1]));
            // the stall-keeper behind the counter
            int kx = x0 + 2, kz = z0 + 2;
            if (f.w.in(f.x(kx, kz), f.z(kx, kz)))
                f.w.add(KricklesFolk.make(f.w.level.getLevel(), (byte) 0, Math.floorMod(seed + stall, 5),
                        f.x(kx, kz) + 0.5, f.oy + 1, f.z(kx, kz) + 0.5, f.yaw(Direction.NORTH),
                        new BlockPos(f.x(kx, kz), f.oy + 1, f.z(kx, kz)), 2));
            stall++;
        }
        // four folk loitering around the well
        for (int s = 0; s < 4; s++) {
            // s = 0..3 gives the four diagonal points five blocks out from the well: (-5,-5),
            // (5,-5), (-5,5), (5,5).
            int lx = cx + (s % 2 == 0 ? -5 : 5), lz = cz + (s < 2 ? -5 : 5);
            if (f.w.in(f.x(lx, lz), f.z(lx, lz)))
                f.w.add(KricklesFolk.make(f.w.level.getLevel(), (byte) 0,
                        Math.floorMod(seed + 3 * s + 1L, 5), f.x(lx, lz) + 0.5, f.oy + 1, f.z(lx, lz) + 0.5,
                        f.yaw(Direction.SOUTH), new BlockPos(f.x(cx, cz), f.oy + 1, f.z(cx, cz)), 10));
        }
        // lanterns on the corner posts
        for (int[] c : new int[][] { { 1, 1 }, { w - 2, 1 }, { 1, d - 2 }, { w - 2, d - 2 } }) {
            f.set(c[0], 1, c[1], KMat.polished()); f.set(c[0], 2, c[1], KMat.fence()); f.set(c[0], 3, c[1], KMat.fence()); f.set(c[0], 4, c[1], KMat.lantern(false));
        }
    }

    // ------------------------------------------------------------------ park

    /** A small park: a round pavilion in a grass plot, a cross of paths, benches, trees. */
    static void park(Frame f, int w, int d, long seed) {
        f.fill(0, 1, 0, w - 1, 10, d - 1, KMat.AIR);
        f.fill(0, 0, 0, w - 1, 0, d - 1, KMat.grass());
        // the paths: a cross of flagstone through the plot
        int cx = w / 2, cz = d / 2;
        for (int x = 0; x < w; x++) f.set(x, 0, cz, KMat.polished());
        for (int z = 0; z < d; z++) f.set(cx, 0, z, KMat.polished());
        // the pavilion: eight columns on a paved floor under a conical roof
        for (int k = 0; k < 8; k++) {
            double a = Math.PI * k / 4;
            // Columns stand at radius 4 every 45 degrees; the diagonals round from 2.83 to (3, 3).
            int px = cx + (int) Math.round(Math.cos(a) * 4), pz = cz + (int) Math.round(Math.sin(a) * 4);
            for (int y = 1; y <= 5; y++) f.set(px, y, pz, KMat.pillar());
            f.set(px, 6, pz, KMat.gilded());
        }
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
            double r = Math.sqrt(x * x + z * z);
            if (r > 5.2) continue;
            // The slab ring at y = 7 covers 4.2 < r <= 5.2 and the inside is cleared; the floor is
            // paved out to 4.6.
            f.set(cx + x, 7, cz + z, r > 4.2 ? KMat.polishedSlab(false) : KMat.AIR);
            if (r <= 4.6) f.set(cx + x, 0, cz + z, KMat.polished());
        }
        for (int k = 0; k <= 3; k++) {
            // Rings of radius 4, 3, 2 and 1, about 1.3 thick, go at y = 8..11. The last covers the
            // centre and its four neighbours, and the crystal sits on it at y = 12.
            double r = 4.0 - k;
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
                double dd = Math.sqrt(x * x + z * z);
                if (dd > r || dd <= r - 1.3) continue;
                f.set(cx + x, 8 + k, cz + z, KMat.roof());
            }
        }
        f.set(cx, 12, cz, KMat.crystal());
        f.set(cx, 1, cz, KMat.chiseled());
        f.set(cx, 2, cz, KMat.crystal());
        // trees dotted about; two benches facing the pavilion
        for (int[] t : new int[][] { { 4, 4 }, { w - 5, 4 }, { 4, d - 5 }, { w - 5, d - 5 }, { cx - 9, cz + 6 }, { cx + 9, cz - 6 } })
            tree(f, t[0], t[1], seed + t[0] * 13 + t[1]);
        for (int[] b : new int[][] { { cx - 3, cz - 7, 0 }, { cx + 3, cz + 7, 1 } }) {
            Direction face = b[2] == 0 ? Direction.SOUTH : Direction.NORTH;
            for (int k = 0; k < 3; k++) f.set(b[0] + k - 1, 1, b[1], KMat.woodStairs(face, false));
        }
    }
}
