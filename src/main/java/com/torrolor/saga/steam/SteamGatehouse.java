/*
 * Lays out the blocks of the city's south plaza and the gatehouse behind it, all at absolute block
 * coordinates, through a Writer whose bounds x0..x1 and z0..z1 limit the plaza paving loop. Most
 * other loops skip columns that fail w.in, and whole features are skipped unless w.near reports
 * them close, so a pass writes only around its area. build always runs the plaza pass, then the
 * gatehouse only near x 0, z 222. The plaza pass paves rings and sectors around the centre (0,
 * FZ), cuts side stairs and water channels, and hands lamps, stalls, people, trees, obelisks and
 * palaces to other builders. The gatehouse pass raises the facade, arch, clock and two towers.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;
import com.torrolor.saga.underworld.Underworld;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class SteamGatehouse {

  /**
   * Z of the plaza centre. The paving rings, the gate disk, the vent posts and the lamp circle are
   * all measured from (0, FZ).
   */
  public static final int FZ = 206;

  private SteamGatehouse() {
  }

  /**
   * Shorthand for a block's default state, used for every plain block below.
   */
  private static BlockState st(Block b) {
    return b.defaultBlockState();
  }

  static void build(Writer w) {
    plaza(w);
    // Radius 40 around (0, 222) covers the gatehouse, whose front row starts at z 225 and whose
    // mass runs back to z 239.
    if (w.near(0, 222, 40)) {
      gatehouse(w);
    }
  }

  private static void plaza(Writer w) {
    final int Y = 48;
    for (int x = w.x0; x <= w.x1; x++)
      for (int z = w.z0; z <= w.z1; z++) {
        // Only columns that pass both layout tests are paved. Every other column in the bounds is
        // left untouched.
        if (!SteamLayout.southPlaza(x, z) || !SteamLayout.inside(x, z)) continue;
        // Polar coordinates about the centre. Here r is the distance and a is the angle from
        // atan2, in the range -π..π.
        double r = Math.hypot(x, z - FZ);
        double a = Math.atan2(z - FZ, x);
        BlockState ground;
        // Tests run in order. Bands within 0.6 of radius 9, 18 or 27 become rings. Inside 18,
        // a*8/π cuts 16 sectors and the even ones get granite. Between 18 and 27, the ring index
        // plus the parity of 32 sectors makes a checker. Outside that, a 2x2 checkerboard.
        // Example: (5, 206) gives r 5 and a 0, so sector 0 is even and the block is granite.
        if (Math.abs(r - 9) < 0.6 || Math.abs(r - 18) < 0.6 || Math.abs(r - 27) < 0.6) ground = st(Blocks.CHISELED_TUFF_BRICKS);
        else if (r < 18 && Math.floorMod((int) Math.floor(a * 8 / Math.PI), 2) == 0) ground = st(Blocks.POLISHED_GRANITE);
        else if (r < 27 && r > 18 && (((int) Math.floor(r) + Math.floorMod((int) Math.floor(a * 16 / Math.PI), 2)) % 2 == 0)) ground = st(Blocks.TUFF_BRICKS);
        else ground = ((Math.floorMod(x, 4) < 2) ^ (Math.floorMod(z, 4) < 2)) ? st(Blocks.POLISHED_TUFF) : st(Blocks.TUFF_BRICKS);
        w.set(x, Y, z, ground);
        // The row z 187 with |x| < 15 is a balustrade. x -10, -5, 0, 5 and 10 get a chiselled
        // base, a fence and a bulb; the other columns get a wall block.
        if (z == 187 && Math.abs(x) < 15 && Math.floorMod(x, 5) == 0) {
          w.set(x, Y + 1, z, st(Blocks.CHISELED_TUFF_BRICKS));
          w.set(x, Y + 2, z, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
          w.set(x, Y + 3, z, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
        } else if (z == 187 && Math.abs(x) < 15) {
          w.set(x, Y + 1, z, st(Blocks.TUFF_BRICK_WALL));
        }
      }
    // side staircases down to the lower level
    for (int side : new int[] {-1, 1})
      for (int k = 0; k <= 17; k++) {
        // Each step k moves one block south and one up. z runs 169..186 and the tread top rises
        // 31..48, so the last tread reaches the plaza level Y. k 0 is a flat landing.
        int z = 169 + k, top = 31 + k;
        for (int dx = 15; dx <= 17; dx++) {
          int x = side * dx;
          if (!w.in(x, z)) continue;
          // Fills solid brick under the tread, so the flight is a solid ramp.
          for (int y = 31; y < top; y++) w.set(x, y, z, st(Blocks.STONE_BRICKS));
          w.set(x, top, z, k == 0 ? st(Blocks.POLISHED_TUFF) : SteamBuild.stair(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, false));
          // Clears four blocks of headroom above each tread.
          for (int y = top + 1; y <= top + 4; y++) w.set(x, y, z, SteamBuild.AIR);
        }
        // x ±14 is the inner rail beside each flight. A lantern post stands at k 3, 9 and 15.
        int out = side * 14;
        if (w.in(out, z)) {
          for (int y = 31; y <= top; y++) w.set(out, y, z, st(Blocks.STONE_BRICKS));
          w.set(out, top + 1, z, st(Blocks.TUFF_BRICK_WALL));
          if (k % 6 == 3) {
            w.set(out, top + 2, z, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Direction.Axis.Y));
            w.set(out, top + 3, z, SteamBuild.lantern(false));
          }
        }
      }
    // arched water channels under the plaza edge, barred at the far end
    for (int x = -14; x <= 14; x++) {
      // d is the offset within a 9-wide bay, -4..4. Bay centres (d 0) fall at x -7, 2 and 11; d ±4
      // marks the piers. Example: x 2 gives floorMod(4, 9) - 4 = 0.
      int d = Math.floorMod(x + 2, 9) - 4;
      for (int z = 186; z <= 191; z++) {
        if (!w.in(x, z)) continue;
        for (int y = 28; y <= 47; y++) {
          // The channel is the bay's inner 7 columns, straight up to y 32 and then a round arch of
          // radius 3.4 centred at y 32. Only y ≤ 30 holds water; the rest is air.
          boolean water = Math.abs(d) <= 3 && (y <= 32 || Math.hypot(d, y - 32) < 3.4);
          // The far row z 191 closes each arch with bars joined east–west above the water line.
          if (z == 191) {
            if (water) w.set(x, y, z, y <= 30 ? st(Blocks.WATER)
                : st(Blocks.IRON_BARS).setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true));
            continue;
          }
          if (water) {
            w.set(x, y, z, y <= 30 ? st(Blocks.WATER) : SteamBuild.AIR);
            continue;
          }
          // The near face z 186 is solid, with chiselled piers at d ±4 and a copper coping at y 47
          // just under the paving. Non-channel blocks in rows 187–190 are not written.
          if (z == 186) {
            if (y == 47) w.set(x, y, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
            else if (Math.abs(d) == 4) w.set(x, y, z, st(Blocks.CHISELED_TUFF_BRICKS));
            else w.set(x, y, z, st(Blocks.TUFF_BRICKS));
          }
        }
      }
    }
    // underworld gate disk in the plaza centre
    if (w.near(0, FZ, 8)) {
      BlockState gate = Underworld.GATE.get().defaultBlockState();
      for (int x = -6; x <= 6; x++)
        for (int z = 200; z <= 212; z++) {
          double r = Math.hypot(x, z - FZ);
          if (r > 6.3) continue;
          // Rings by radius: gate blocks on magma inside 3.5, a copper ring with a slab rim up to
          // 4.5, then alternating tuff by rounded sector up to 6.3.
          if (r < 3.5) {
            w.set(x, Y - 1, z, st(Blocks.MAGMA_BLOCK));
            w.set(x, Y, z, gate);
          } else if (r < 4.5) {
            w.set(x, Y, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
            w.set(x, Y + 1, z, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
          } else {
            w.set(x, Y, z, Math.floorMod((int) Math.round(Math.atan2(z - FZ, x) * 8 / Math.PI), 2) == 0
                ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.POLISHED_TUFF));
          }
        }
      // Four vent posts at 45°, 135°, 225° and 315°, radius 5. Example: k 0 gives round(3.54) = 4,
      // so the post stands at (4, 210). Each post has copper up to a vent at Y+5, an exposed band
      // at Y+3 and a gear on each of its four sides.
      for (int k = 0; k < 4; k++) {
        double ang = Math.PI / 4 + k * Math.PI / 2;
        int vx = (int) Math.round(Math.cos(ang) * 5);
        int vz = FZ + (int) Math.round(Math.sin(ang) * 5);
        for (int y = Y + 1; y <= Y + 5; y++)
          w.set(vx, y, vz, y == Y + 5 ? SteamBuild.vent()
              : y == Y + 3 ? st(Blocks.CUT_COPPER.waxed().exposed()) : st(Blocks.CUT_COPPER.waxed().unaffected()));
        for (Direction dir : Direction.Plane.HORIZONTAL)
          w.set(vx + dir.getStepX(), Y + 3, vz + dir.getStepZ(), SteamBuild.gear(dir));
      }
    }
    for (int k = 0; k < 8; k++) {
      // The π/8 offset puts the eight lamps between axes. Example: k 0 lands at round(12.01), FZ +
      // round(4.97) = (12, 211).
      double ang = k * Math.PI / 4 + Math.PI / 8;
      int lx = (int) Math.round(Math.cos(ang) * 13);
      int lz = FZ + (int) Math.round(Math.sin(ang) * 13);
      if (w.near(lx, lz, 2)) SteamHall.greatLamp(w, lx, Y, lz);
    }
    // The counter advances even when a stall is skipped. Stalls (-15, 192), (-15, 199), (15, 192),
    // (15, 199) therefore keep palette indices 0–3 whichever stalls a pass builds.
    int stall = 0;
    for (int side : new int[] {-1, 1})
      for (int z : new int[] {192, 199}) {
        if (w.near(side * 15, z, 6)) stall(w, side * 15, Y, z, side, stall);
        stall++;
      }
    for (int[] sp : new int[][] {{-10, 195}, {10, 197}, {-11, 201}, {11, 191},
        {-4, 214}, {5, 213}, {-20, 205}, {19, 207}, {0, 196}}) {
      // The fifth argument, a value in 0..359, comes only from the spot. Example: (-10, 195) gives
      // floorMod(-175, 360) = 185, the same on every pass.
      if (w.near(sp[0], sp[1], 1)) SteamFolk.citizen(w, sp[0], Y + 1, sp[1], Math.floorMod(sp[0] * 37 + sp[1], 360), 10);
    }
    for (int side : new int[] {-1, 1}) {
      for (int z : new int[] {195, 215}) {
        int bx = side * 26;
        // The seed is a hash of side and z, so each tree is built from the same seed on every
        // pass.
        if (w.near(bx, z, 10)) SteamHall.copperTree(w, bx, Y, z, Writer.hash(side, z, 78L));
      }
      if (w.near(side * 21, 190, 6)) SteamHall.obelisk(w, side * 21, Y, 190);
    }
    if (w.near(42, 200, 22)) SteamPalace.build(w, 36, Y, 190, Direction.WEST, 1);
    if (w.near(-42, 200, 22)) SteamPalace.build(w, -36, Y, 210, Direction.EAST, 0);
  }

  /**
   * Builds a 5x5 market stall centred on (cx, cz). Posts stand at the four corners. The cloth
   * canopy alternates colour by dz parity and sits one block higher on the half where side*dx > 0.
   * A carpet fringe lies one column beyond its edge toward x 0. The counter row with two pots is
   * at cx - side, the barrel, chest and hay at cx + side, and a lantern and a merchant sit at the
   * centre. f picks one of the four palettes modulo 4.
   */
  private static void stall(Writer w, int cx, int Y, int cz, int side, int f) {
    Block[][] palette = {{Blocks.WOOL.orange(), Blocks.WOOL.white()}, {Blocks.WOOL.red(), Blocks.WOOL.white()},
        {Blocks.WOOL.brown(), Blocks.WOOL.yellow()}, {Blocks.WOOL.cyan(), Blocks.WOOL.white()}};
    Block[] cloth = palette[f % palette.length];
    // Chests face toward x 0: west on the east stalls, east on the west ones.
    Direction face = side > 0 ? Direction.WEST : Direction.EAST;
    for (int dx = -2; dx <= 2; dx++)
      for (int dz = -2; dz <= 2; dz++) {
        boolean pillar = Math.abs(dx) == 2 && Math.abs(dz) == 2;
        if (pillar) for (int y = Y + 1; y <= Y + 3; y++)
            w.set(cx + dx, y, cz + dz, SteamBuild.fence(Blocks.SPRUCE_FENCE, Direction.Axis.Y));
        w.set(cx + dx, Y + 4 + (side * dx > 0 ? 1 : 0), cz + dz, st(cloth[Math.floorMod(dz, 2)]));
        if (side * dx == -2) w.set(cx + dx - side, Y + 4, cz + dz, Blocks.CARPET.white().defaultBlockState());
      }
    int inner = cx - side;
    for (int dz = -1; dz <= 1; dz++) w.set(inner, Y + 1, cz + dz, SteamBuild.slab(Blocks.SPRUCE_SLAB, true));
    w.set(inner, Y + 2, cz - 1, Blocks.DECORATED_POT.defaultBlockState());
    w.set(inner, Y + 2, cz + 1, Blocks.FLOWER_POT.defaultBlockState());
    w.set(cx + side, Y + 1, cz, Blocks.BARREL.defaultBlockState());
    w.set(cx + side, Y + 1, cz + 1, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, face));
    w.set(cx + side, Y + 1, cz - 1, st(Blocks.HAY_BLOCK));
    w.set(cx, Y + 3, cz, SteamBuild.lantern(true));
    SteamFolk.merchant(w, cx, Y + 1, cz, side > 0 ? 90f : -90f);
  }

  private static void gatehouse(Writer w) {
    // One above the plaza level 48.
    int Y = 49;
    int frontZ = 225;
    int top = Y + 30;
    int eaveTop = Y + 22;
    for (int x = -24; x <= 24; x++) {
      // The central block |x| ≤ 17 rises to Y+30; the wings out to |x| 24 stop at Y+22.
      int top0 = Math.abs(x) <= 17 ? top : eaveTop;
      for (int z = frontZ; z <= frontZ + 14; z++) {
        if (!w.in(x, z)) continue;
        // Rows behind the front are kept inside the layout ellipse. Those rows are a solid brick
        // mass capped with polished tuff.
        if (z > frontZ && SteamLayout.ellipse(x, z) >= 1) continue;
        for (int y = Y; y <= top0; y++) {
          if (z > frontZ) {
            w.set(x, y, z, y == top0 ? st(Blocks.POLISHED_TUFF) : st(Blocks.BRICKS));
            continue;
          }
          // Front row: a two-high tuff plinth, chiselled pillars at |x| 8, 17 and 24, copper bands
          // at dy 11 and 22, and yellow pane windows at |x| 19, 21 and 22 in two storeys.
          int dy = y - Y, ax = Math.abs(x);
          boolean pillar = ax == 8 || ax == 17 || ax == 24;
          BlockState hide = dy <= 1 ? st(Blocks.POLISHED_TUFF)
              : pillar ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.BRICKS);
          if (dy == 11 || dy == 22) hide = st(Blocks.CUT_COPPER.waxed().unaffected());
          boolean win = ax >= 19 && ax <= 22 && ax != 20
              && (dy >= 4 && dy <= 8 || dy >= 14 && dy <= 19);
          if (win) hide = SteamBuild.pane(Blocks.STAINED_GLASS_PANE.yellow(), Direction.Axis.X);
          w.set(x, y, z, hide);
        }
        // Light blocks sit just behind each wing window, at dy 6 and 16 in row frontZ + 1.
        if (z == frontZ + 1 && Math.abs(x) >= 19 && Math.abs(x) <= 22)
          for (int dy : new int[] {6, 16}) w.set(x, Y + dy, z, SteamBuild.light(13));
      }
    }
    for (int x = -24; x <= 24; x++) {
      int ax = Math.abs(x);
      int t = ax <= 17 ? top : eaveTop;
      // Cornice: an upside-down stair overhangs the front by one block, under copper on the top
      // course. The wings add an alternating parapet and two bulbs.
      w.set(x, t + 1, frontZ - 1, SteamBuild.stair(Blocks.POLISHED_TUFF_STAIRS, Direction.SOUTH, true));
      w.set(x, t + 1, frontZ, st(Blocks.CUT_COPPER.waxed().unaffected()));
      if (ax > 17) {
        w.set(x, eaveTop + 2, frontZ, Math.floorMod(x, 2) == 0 ? st(Blocks.TUFF_BRICK_WALL) : st(Blocks.TUFF_BRICKS));
        if (ax == 22 || ax == 19) w.set(x, eaveTop + 3, frontZ, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().unaffected()));
      }
    }
    // stepped gable over the central block
    for (int x = -9; x <= 9; x++) {
      // Integer halving makes steps two columns wide: x 0 and ±1 give h 4, x ±9 gives 0. Each
      // stack is bricks topped by an oxidised copper stair facing the centre, with a full block at
      // x 0.
      int h = (9 - Math.abs(x)) / 2;
      for (int dy = 0; dy <= h; dy++)
        w.set(x, top + 2 + dy,
            frontZ,
            dy == h
                ? (x == 0 ? st(Blocks.CUT_COPPER.waxed().oxidized())
                    : SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().oxidized(),
                        x < 0 ? Direction.EAST : Direction.WEST, false))
                : st(Blocks.BRICKS));
    }
    w.set(0, top + 3, frontZ - 1, SteamBuild.gear(Direction.NORTH));
    w.set(0, top + 7, frontZ, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
    for (int x = -6; x <= 6; x++)
      for (int y = Y; y <= Y + 14; y++) {
        // Distance used for the arch: x across, and height only above Y+7. Example: (0, Y+10)
        // gives 3 < 3.6, so it lies in the opening.
        double arch = Math.hypot(x, Math.max(0, y - (Y + 7)));
        // The opening is |x| ≤ 3, straight to Y+7 and then rounded to radius 3.6. The ring out to
        // 5.8 is faced only on the front row, copper beyond 4.8 and alternating voussoirs inside.
        boolean opening = Math.abs(x) <= 3 && (y <= Y + 7 || arch < 3.6);
        boolean archline = !opening && arch < 5.8 && Math.abs(x) <= 6;
        for (int z = frontZ; z <= frontZ + 3; z++) {
          // Through the opening, rows 225–226 are cleared, the steam gate stands at 227 on the X
          // axis, and copper closes row 228.
          if (opening) w.set(x, y, z,
              z == frontZ + 2 ? SteamCity.STEAM_GATE.get().defaultBlockState().setValue(SteamGateBlock.AXIS, Direction.Axis.X)
                  : z == frontZ + 3 ? st(Blocks.COPPER_BLOCK.waxed().exposed()) : SteamBuild.AIR);
          else if (archline && z == frontZ) w.set(x, y, z,
                arch > 4.8 ? st(Blocks.CUT_COPPER.waxed().exposed())
                    : (Math.floorMod((int) Math.round(Math.atan2(y - Y - 7, x) * 7 / Math.PI), 2) == 0
                        ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.TUFF_BRICKS)));
        }
      }
    // Copper threshold at plaza level under the passage.
    for (int x = -3; x <= 3; x++)
      for (int z = frontZ; z <= frontZ + 2; z++) w.set(x, Y - 1, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
    for (int ax : new int[] {-5, 5}) {
      w.set(ax, Y + 9, frontZ - 1, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
      w.set(ax, Y + 8, frontZ - 1, SteamBuild.stair(Blocks.CUT_COPPER_STAIRS.waxed().unaffected(), Direction.SOUTH, true));
    }

    // clock face
    int gy = Y + 19;
    // A 9x9 clock panel centred at gy: a copper frame with bulbs at the four corners around a
    // weathered face. The clock block hangs one row in front, facing north.
    for (int x = -4; x <= 4; x++)
      for (int y = gy - 4; y <= gy + 4; y++) {
        boolean face = Math.abs(x) == 4 || Math.abs(y - gy) == 4;
        w.set(x, y, frontZ, face ? (Math.abs(x) == 4 && Math.abs(y - gy) == 4
              ? SteamBuild.bulb(Blocks.COPPER_BULB.waxed().unaffected()) : st(Blocks.CUT_COPPER.waxed().unaffected()))
            : st(Blocks.CUT_COPPER.waxed().weathered()));
      }
    w.set(0, gy, frontZ - 1, SteamCity.GREAT_CLOCK.get().defaultBlockState().setValue(GreatClockBlock.FACING, Direction.NORTH));
    for (int fx : new int[] {-6, 6}) {
      w.set(fx, gy + 2, frontZ - 1, st(Blocks.WALL_BANNER.orange()).setValue(WallBannerBlock.FACING, Direction.NORTH));
    }

    // Towers at x ±13 run from z 218 to 225, jutting seven blocks in front of the facade.
    for (int side : new int[] {-1, 1})
      tower(w, side * 13, Y, frontZ - 7, frontZ);
  }

  /**
   * Builds a 7-wide, 41-high tower from z0 to z1. The walls are banded like the facade, and a
   * spruce floor sits every ten levels. Windows appear only in the centre column of the front end
   * wall or the centre row of the side walls, rising 3–8 within each 11-level band. Example: z0
   * 218, z1 225 puts the side windows at z 221.
   */
  private static void tower(Writer w, int cx, int Y, int z0, int z1) {
    int top = Y + 40;
    for (int x = cx - 3; x <= cx + 3; x++)
      for (int z = z0; z <= z1; z++) {
        if (!w.in(x, z)) continue;
        boolean side = Math.abs(x - cx) == 3, endwall = z == z0 || z == z1;
        for (int y = Y; y <= top; y++) {
          int hh = y - Y;
          if (side || endwall) {
            boolean P = side && endwall;
            BlockState hide = hh <= 1 ? st(Blocks.POLISHED_TUFF)
                : P ? st(Blocks.CHISELED_TUFF_BRICKS) : st(Blocks.BRICKS);
            if (hh == 11 || hh == 22 || hh == 33) hide = st(Blocks.CUT_COPPER.waxed().unaffected());
            boolean winOk = z == z0 || (side && z < z1 - 1);
            boolean win = !P && winOk
                && Math.abs(endwall ? x - cx : z - (z0 + z1) / 2) <= 0
                && hh % 11 >= 3 && hh % 11 <= 8 && hh > 2;
            if (win) hide = SteamBuild.pane(Blocks.STAINED_GLASS_PANE.orange(),
                endwall ? Direction.Axis.X : Direction.Axis.Z);
            // Leaves a two-high gap at the front centre for the door placed just after the walls.
            if (z == z0 && x == cx && (hh == 0 || hh == 1)) hide = SteamBuild.AIR;
            w.set(x, y, z, hide);
          } else w.set(x, y, z, hh % 10 == 9 ? st(Blocks.SPRUCE_PLANKS) : SteamBuild.AIR);
        }
      }
    SteamBuild.door(w, cx, Y, z0, Blocks.DARK_OAK_DOOR, Direction.NORTH);
    for (int ly = 4; ly <= 36; ly += 10) w.set(cx, Y + ly, (z0 + z1) / 2, SteamBuild.light(14));
    int cap = top + 1;
    for (int x = cx - 4; x <= cx + 4; x++)
      for (int z = z0 - 1; z <= z1; z++) {
        // The roof edge reaches one block out on the sides and front, but not past z1. It carries
        // an upside-down stair below and a fence rail above.
        boolean edge = Math.abs(x - cx) == 4 || z == z0 - 1;
        if (edge) { w.set(x, cap, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
          w.set(x, cap - 1, z, SteamBuild.stair(Blocks.POLISHED_TUFF_STAIRS, Math.abs(x - cx) == 4 ? (x > cx ? Direction.WEST : Direction.EAST) : Direction.SOUTH, true));
          w.set(x, cap + 1, z, SteamBuild.fence(Blocks.DARK_OAK_FENCE, Math.abs(x - cx) == 4 ? Direction.Axis.Z : Direction.Axis.X));
        } else if (Math.abs(x - cx) <= 3 && z >= z0 && z <= z1)
          w.set(x, cap, z, st(Blocks.CUT_COPPER.waxed().unaffected()));
      }
    // The lantern room is centred one row ahead of the tower middle. Example: 220 for z 218..225.
    // It has log corners, yellow glass walls and a shroomlight on its floor.
    int mz = (z0 + z1) / 2 - 1;
    for (int x = cx - 2; x <= cx + 2; x++)
      for (int z = mz - 2; z <= mz + 2; z++) {
        boolean post = Math.abs(x - cx) == 2 || Math.abs(z - mz) == 2,
            corner = Math.abs(x - cx) == 2 && Math.abs(z - mz) == 2;
        for (int k = 1; k <= 3; k++) {
          if (!post) w.set(x, cap + k, z,
              x == cx && z == mz && k == 1 ? st(Blocks.SHROOMLIGHT) : SteamBuild.AIR);
          else if (corner) w.set(x, cap + k, z, SteamBuild.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y));
          else w.set(x, cap + k, z, st(Blocks.STAINED_GLASS.yellow()));
        }
      }
    // copper dome, hollow inside
    for (int x = cx - 3; x <= cx + 3; x++)
      for (int z = mz - 3; z <= mz + 3; z++) {
        double ar = Math.hypot(x - cx, z - mz);
        if (ar > 3.3) continue;
        // Dome height per column is round(sqrt(11 - ar²)). Example: ar 0 gives 3, so copper runs
        // cap+4..cap+7; ar 3 gives 1. Columns within 2.3 are hollow below their top block.
        int tip = (int) Math.round(Math.sqrt(Math.max(0, 11 - ar * ar)));
        for (int k = 4; k <= 4 + tip; k++)
          w.set(x, cap + k, z, ar <= 2.3 && k != 4 + tip ? SteamBuild.AIR : st(Blocks.COPPER_BLOCK.waxed().oxidized()));
      }
    // Sits on the dome peak at cap+8, carrying the rod and a bulb.
    w.set(cx, cap + 8, mz, st(Blocks.CUT_COPPER.waxed().unaffected()));
    w.set(cx, cap + 9, mz, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
    w.set(cx, cap + 10, mz, SteamBuild.bulb(Blocks.COPPER_BULB.waxed().exposed()));
  }
}
