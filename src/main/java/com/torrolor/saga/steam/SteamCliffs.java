package com.torrolor.saga.steam;

import com.torrolor.saga.cosmos.world.Writer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dwellings set into the cliff wall around the city's rim, facing back
 * toward the city.
 */
final class SteamCliffs {
	private SteamCliffs() {}

	private record Site(int x, int y, int z, Direction face, long seed) {}

	/**
	 * Holder class: ALL is computed once, on first use, and class initialisation runs it only once
	 * even if several threads call build.
	 */
	private static final class Sites {
		static final List<Site> ALL = compute();
	}

	private static List<Site> compute() {
		var sites = new ArrayList<Site>();
		// There is one candidate column of dwellings per bearing. Every seed comes from the index,
		// so the layout is the same on every run.
		int holders = 96;
		for (int i = 0; i < holders; i++) {
			// Walk out along this bearing until it leaves the ellipse.
			double angle = (i + 0.5) * 2 * Math.PI / holders;
			double reach = 0.8;
			// This scales the 156 by 236 ellipse outward from 0.8 in steps of 0.004, at most 100
			// steps. If the ellipse value never reaches 1.0, reach stops at 1.2.
			while (reach < 1.2 && SteamLayout.ellipse(SteamLayout.RX * reach * Math.cos(angle), SteamLayout.RZ * reach * Math.sin(angle)) < 1.0) {
				reach += 0.004;
			}
			// Face back toward the city.
			double x = SteamLayout.RX * reach * Math.cos(angle);
			double z = SteamLayout.RZ * reach * Math.sin(angle);
			// This vector points from the rim back toward the centre. Dividing by the semi-axes
			// picks the side the ellipse normal favours; at angle 0 it is (-1, 0), which gives
			// WEST.
			var outward = new double[] { -Math.cos(angle), -Math.sin(angle) };
			Direction face = Math.abs(outward[0] / SteamLayout.RX) > Math.abs(outward[1] / SteamLayout.RZ)
				? (outward[0] > 0 ? Direction.EAST : Direction.WEST)
				: (outward[1] > 0 ? Direction.SOUTH : Direction.NORTH);
			long seed = Writer.hash(i, 7L, 3301L);
			// A sideways shift of -3 to 3 blocks, after which the site moves 4 blocks off the rim
			// toward the city.
			int lateral = (int) Math.round((Writer.unit(seed, 1, 1) - 0.5) * 6);
			Direction side = face.getCounterClockWise();
			int sx = (int) Math.round(x) + face.getStepX() * 4 + side.getStepX() * lateral,
				sz = (int) Math.round(z) + face.getStepZ() * 4 + side.getStepZ() * lateral;
			// Skip sites too close to the edge of the ellipse.
			if (SteamLayout.ellipse(sx, sz) > 0.985) continue;
			int ground = SteamLayout.floor(sx, sz);
			// Start just above the terrace, higher above the plazas, and
			// higher still elsewhere; stop short of the ceiling.
			boolean court = SteamLayout.northPlaza(sx, sz) || SteamLayout.southPlaza(sx, sz);
			// This is an exact match: only columns whose floor is precisely terraceY(4) + 24 count
			// as terrace.
			boolean terrace = ground == SteamLayout.terraceY(4) + 24;
			int low = terrace ? ground + 1
				: ground + (court ? 36 : 26);
			// If low is above high, the column gets no dwellings.
			int high = SteamLayout.ceiling(sx, sz) - 16;
			int steps = 0;
			// Rungs are 10 to 14 apart. steps has to rise before the continue below, so an empty
			// slot still changes the next spacing.
			for (int hy = low + (terrace ? 0 : (int) (Writer.unit(seed, 2, 1) * 6));
				hy <= high;
				hy += 10 + (int) (Writer.unit(seed, 3, steps) * 5)) {
				// Each rung's seed depends on its height, so moving low re-rolls every dwelling
				// above it.
				long s = Writer.hash(i, hy, 3302L);
				steps++;
				// Leave some slots empty.
				if (Writer.unit(s, 4, 1) < 0.3) continue;
				// A slide of -2 to 2 along the wall keeps stacked dwellings from lining up
				// exactly.
				int slide = (int) Math.round((Writer.unit(s, 5, 1) - 0.5) * 4);
				sites.add(new Site(sx + side.getStepX() * slide, hy,
					sz + side.getStepZ() * slide, face, s));
			}
		}
		return sites;
	}

	static void build(Writer out) {
		List<Site> sites = Sites.ALL;
		for (Site site : sites) {
			// A dwelling reaches at most 11 blocks inward from its site (d up to DEPTH + 3) and 5
			// sideways, which is inside the 16-block margin.
			if (!out.near(site.x, site.z, 16)) continue;
			new Dwelling(out, site).build();
		}
	}

	/* =================================================================== */

	private static final class Dwelling {
		final Writer writer;
		final Site site;
		final Direction face; // front; in = opposite; along = counterclockwise
		final Direction in;
		final Direction along;
		final int width, floors, height, top;
		final BlockState wall, frame, trim, base;
		final Block roofStairs, roofFull;

		/** Depth of the living space, along the face normal. */
		static final int DEPTH = 8;
		/** Porch out past the face. */
		static final int OUT = 4;

		Dwelling(Writer writer, Site site) {
			this.writer = writer;
			this.site = site;
			face = site.face;
			in = site.face.getOpposite();
			along = site.face.getCounterClockWise();
			// Width is 7 or 9, so span in build is 3 or 4. Each floor is 5 high: a two-floor
			// dwelling at y 100 has top 109.
			width = Writer.unit(site.seed, 6, 1) < 0.5 ? 7 : 9;
			floors = Writer.unit(site.seed, 7, 1) < 0.55 ? 1 : 2;
			height = floors * 5;
			top = site.y + height - 1;
			double w = Writer.unit(site.seed, 8, 1);
			// The palettes split the roll 30, 25, 25 and 20 percent.
			if (w < 0.3) {
				wall = Blocks.TERRACOTTA.defaultBlockState();
				frame = SteamBuild.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y);
				trim = Blocks.DARK_OAK_PLANKS.defaultBlockState();
			} else if (w < 0.55) {
				wall = Blocks.BRICKS.defaultBlockState();
				frame = Blocks.TUFF_BRICKS.defaultBlockState();
				trim = Blocks.POLISHED_TUFF.defaultBlockState();
			} else if (w < 0.8) {
				wall = Blocks.CALCITE.defaultBlockState();
				frame = SteamBuild.log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y);
				trim = Blocks.SPRUCE_PLANKS.defaultBlockState();
			} else {
				// Copper walls.
				wall = Blocks.COPPER_BLOCK.waxed().exposed().defaultBlockState();
				frame = Blocks.CUT_COPPER.waxed().weathered().defaultBlockState();
				trim = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
			}
			base = Blocks.STONE_BRICKS.defaultBlockState();
			double r = Writer.unit(site.seed, 9, 1);
			// roofStairs and roofFull share the roll r, so the slope and the ridge always match.
			roofStairs = r < 0.35 ? Blocks.CUT_COPPER_STAIRS.waxed().oxidized()
				: r < 0.6 ? Blocks.DEEPSLATE_TILE_STAIRS
				: r < 0.8 ? Blocks.CUT_COPPER_STAIRS.waxed().weathered()
				: Blocks.CUT_COPPER_STAIRS.waxed().exposed();
			roofFull = r < 0.35 ? Blocks.CUT_COPPER.waxed().oxidized()
				: r < 0.6 ? Blocks.DEEPSLATE_TILES
				: r < 0.8 ? Blocks.CUT_COPPER.waxed().weathered()
				: Blocks.CUT_COPPER.waxed().exposed();
		}

		/* Local to world: u across the face, d into the rock from the front wall. */

		void set(int u, int dy, int d, BlockState state) {
			// dy is passed through as the world height, not as an offset from site.y; callers add
			// site.y themselves.
			writer.set(site.x + along.getStepX() * u + in.getStepX() * d, dy,
				site.z + along.getStepZ() * u + in.getStepZ() * d, state);
		}

		/** The wall's orientation, as fences expect it. */
		Direction.Axis frontAxis() {
			return along.getAxis();
		}

		void build() {
			int span = width / 2;
			// Rock beside and behind the dwelling.
			for (int u = -span - 1; u <= span + 1; u++)
				for (int d = DEPTH - 2; d <= DEPTH + 3; d++)
					for (int dy = site.y - 3; dy <= top + 6; dy++) {
						// Rock fills d from DEPTH to DEPTH + 3 behind the back wall, plus the
						// columns beside the walls from DEPTH - 2. Nothing inside the walls is
						// touched. About one block in four is tuff.
						if (d >= DEPTH || Math.abs(u) > span)
							set(u, dy, d, (Writer.hash(u * 31L + dy, d, site.seed) & 3) == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.DRIPSTONE_BLOCK.defaultBlockState());
					}
			// Walls, floors and interior, face to back.
			for (int u = -span; u <= span; u++)
				for (int d = 0; d < DEPTH; d++) {
					boolean corner = Math.abs(u) == span, face = d == 0 || d == DEPTH - 1;
					set(u, site.y - 1, d, base);
					for (int y = site.y; y <= top; y++) {
						// f is the course within a floor. f == 4 is the floor above: trim in the
						// walls and planks inside, except at top, where the roof covers it.
						int f = (y - site.y) % 5;
						if (corner || face) {
							BlockState state = corner && face ? frame : f == 4 ? trim : wall;
							// Windows on the front and sides; most are lit.
							if ((f == 1 || f == 2) && !(corner && face)) {
								// Front windows sit at u = ±2, also at ±3 when the dwelling is
								// nine wide, and at the centre of single-floor dwellings.
								if (d == 0 && (Math.abs(u) == 2 || (width == 9 && Math.abs(u) == 3) || (floors == 1 && u == 0)))
									state = SteamBuild.pane(lit(u, y) ? Blocks.STAINED_GLASS_PANE.yellow() : Blocks.STAINED_GLASS_PANE.brown(), frontAxis());
								if (corner && d == 2)
									state = SteamBuild.pane(lit(u, y) ? Blocks.STAINED_GLASS_PANE.orange() : Blocks.STAINED_GLASS_PANE.brown(), in.getAxis());
							}
							set(u, y, d, state);
						} else
							set(u, y, d, f == 4 && y < top ? Blocks.SPRUCE_PLANKS.defaultBlockState() : SteamBuild.AIR);
					}
				}
			for (int f = 0; f < floors; f++)
				set(0, site.y + f * 5 + 3, DEPTH / 2, SteamBuild.light(13));
			// The door on the top floor, with a porch of slabs, fence rails and a lantern.
			int door = site.y + (floors - 1) * 5;
			if (Writer.unit(site.seed, 10, 1) < 0.6) {
				// SteamBuild.door takes world coordinates, hence wx and wz instead of set.
				SteamBuild.door(writer, wx(0, 0), door, wz(0, 0), Blocks.SPRUCE_DOOR, face);
				for (int u = -2; u <= 2; u++) {
					set(u, door - 1, -1, SteamBuild.slab(Blocks.DARK_OAK_SLAB, true));
					set(u, door, -2, SteamBuild.fence(Blocks.DARK_OAK_FENCE, frontAxis()));
					set(u, door - 1, -2, SteamBuild.slab(Blocks.DARK_OAK_SLAB, true));
				}
				for (int u : new int[] { -2, 2 })
					set(u, door, -1, SteamBuild.fence(Blocks.DARK_OAK_FENCE, in.getAxis()));
				set(-2, door + 1, -2, SteamBuild.lantern(false));
			}
			// The foundation: three stepped-in courses with upside-down stairs on the front edge.
			for (int u = -span; u <= span; u++) {
				// Each course is one block lower and starts one further back, with d running from
				// lift to OUT and an upside-down stair on the front edge.
				for (int lift = 0; lift < 3; lift++) {
					int y = site.y - 2 - lift;
					for (int d = lift; d < OUT + 1; d++) {
						boolean edge = d == lift;
						set(u, y, d, edge ? SteamBuild.stair(Blocks.STONE_BRICK_STAIRS, in, true) : base);
					}
				}
			}
			// A lantern hanging on a chain below the front.
			set(0, site.y - 3 + 1, -1, SteamBuild.chain(Direction.Axis.Y));
			set(0, site.y - 3, -1, SteamBuild.lantern(true));
			set(0, site.y - 1, -1, Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState());
			// Pitched roof with a slab ridge and eaves past the walls.
			for (int u = -span - 1; u <= span + 1; u++) {
				// For span 4 the rise is 1 at the eaves (u = ±5) and 5 at the ridge. d runs one
				// block past the front and back walls.
				int rise = span + 1 - Math.abs(u);
				for (int d = -1; d <= DEPTH; d++) {
					int y = top + rise;
					if (u == 0) {
						set(u, y - 1, d, roofFull.defaultBlockState());
						set(u, y, d, SteamBuild.slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected(), false));
					} else
						set(u, y, d, SteamBuild.stair(roofStairs, u < 0 ? along : along.getOpposite(), false));
					// Front gable wall under the slope.
					if (d == 0 && Math.abs(u) < span + 1) {
						// At the ridge the fill stops under roofFull; everywhere else it stops
						// under the stair.
						for (int fill = top + 1; fill < (u == 0 ? y - 1 : y); fill++)
							set(u, fill, d, wall);
					}
				}
			}
			// A window in the gable.
			if (span >= 3) {
				set(0, top + 2, 0, SteamBuild.pane(Blocks.STAINED_GLASS_PANE.orange(), frontAxis()));
				set(0, top + 2, 1, SteamBuild.light(11));
			}
			if (Writer.unit(site.seed, 11, 1) < 0.5) {
				int cu = span - 1, cd = DEPTH - 3;
				// At cu = span - 1 the roof rises 2, so the bricks end at top + 3, one block above
				// the stairs, and the cap sits on top of them.
				int crest = top + (span + 1 - cu) + 1;
				for (int y = top; y <= crest; y++)
					set(cu, y, cd, Blocks.BRICKS.defaultBlockState());
				// The chimney is topped with a vent or a chimney pot.
				set(cu, crest + 1, cd, Writer.unit(site.seed, 12, 1) < 0.5 ? SteamBuild.vent() : SteamCity.chimneyPot());
			}
			// Sometimes a lightning rod runs down one side.
			if (Writer.unit(site.seed, 13, 1) < 0.5) {
				int shaft = span + 1;
				// The rod stands outside the side wall at u = ±(span + 1), one row in, running
				// from four below the floor up to top.
				int u = shaft * (Writer.unit(site.seed, 14, 1) < 0.5 ? -1 : 1);
				for (int y = site.y - 4; y <= top; y++)
					set(u, y, 1, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
			}
		}

		int wx(int u, int d) {
			return site.x + along.getStepX() * u + in.getStepX() * d;
		}

		int wz(int u, int d) {
			return site.z + along.getStepZ() * u + in.getStepZ() * d;
		}

		/** Deterministic per window: most are lit. */
		boolean lit(int u, int y) {
			// Keyed on u and y, so the same window is lit on every rebuild; about 85% are lit.
			return Writer.unit(site.seed + u, y, 91L) < 0.85;
		}
	}
}
