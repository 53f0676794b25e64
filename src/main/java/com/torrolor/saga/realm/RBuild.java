package com.torrolor.saga.realm;

import com.torrolor.saga.realm.Townsfolk.Role;
import com.torrolor.saga.steam.SteamCity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/**
 * Utilidades de construcción del pueblo (casas, talleres, templo, establo,
 * granja, molino e instalaciones de la plaza). Las piezas con {@link RFrame} se
 * dibujan en espacio local a través de él.
 */
final class RBuild {

  /**
   * Storey height: floor at y0, walls y0+1..y0+3, next floor at y0+S.
   */
  static final int S = 4;

  private RBuild() {
  }

  /** Qué hay en el piso de planta baja. */
  enum Inside { HOME, BAKER, BUTCHER, SMITH, ARMORER, FLETCHER, TAILOR, MERCHANT, CHANGER, TAVERN, BARRACKS, MANSION, GUILD, FARMHOUSE }

  // ── casas ────────────────────────────────────────────────────────────────

  /**
   * Casa o taller de planta w×d con {@code floors} plantas de S bloques y su
   * interior. El porche adelanta un bloque las plantas altas; la puerta va al
   * centro de la fachada, con dintel, tejadillo y farol.
   *
   * <p>Plantas altas comunicadas por una escalera de mano.
   */
  static void house(RCtx ctx, RFrame f, int w, int d, int floors, long h, Inside inside, boolean porch, boolean paved) {
    RPal pal = ctx.pal;
    // Separate bit windows of h pick independent features: bits 7 and up the roof set, 13 the eave
    // direction, 19 the single dormer, 21-22 the chimney, 3 and up the tone, 9 and up the second
    // bed, 17 the second villager. The same h always gives the same house.
    Block[] roof = pal.roofs[Math.floorMod(h >>> 7, pal.roofs.length)];
    Block plaster = RPal.plaster(pal, h);
    // Dónde vierte el tejado: ¿a la calle o a un lado (hastiales al frente)?
    boolean eaveToStreet = w <= 9 && (h >>> 13 & 1L) == 0;
    // Height of the top of the last wall. The roof starts on this row.
    int base = floors * S;
    // El porche saca el piso superior hacia delante: el tejado queda más allá.
    int porchDepth = porch && floors > 1 ? 1 : 0;
    // The roof overhangs one block in front of the porch as well.
    int roofFrontZ = -1 - porchDepth;
    // Example: 2 floors, w 9, d 11 gives base 8 and an apex of 8+5+3 = 16. The sweep runs from x
    // -1 to w and z roofFrontZ to d, matching the roof overhang.
    int apexLocalY = base + (Math.max(w, d) / 2) + 3;
    // Barrido del solar, incluido el porche, hasta por encima del tejado.
    f.fill(-1, 1, roofFrontZ, w, apexLocalY, d, RWriter.AIR);
    // Three layers of foundation under the local ground level 0.
    f.fill(0, -3, 0, w - 1, -1, d - 1, RPal.s(pal.found));
    f.fill(0, 0, 0, w - 1, 0, d - 1, RPal.s(paved ? pal.pave : pal.planks));

    for (int fl = 0; fl < floors; fl++) {
      int y0 = fl * S;
      // Las plantas altas se adelantan sobre el porche; la planta baja arranca en la fachada.
      int front = fl > 0 ? -porchDepth : 0;

      // Suelo de la planta con vigas perimetrales.
      if (fl > 0) {
        f.fill(0, y0, front, w - 1, y0, d - 1, RPal.s(pal.planks));
        for (int x = 0; x < w; x++) {
          f.set(x, y0, front, RPal.log(pal.beam, Direction.Axis.X));
        }
        for (int z = front; z < d; z++) {
          f.set(0, y0, z, RPal.log(pal.beam, Direction.Axis.Z));
          f.set(w - 1, y0, z, RPal.log(pal.beam, Direction.Axis.Z));
        }
        for (int x = 0; x < w; x++) {
          f.set(x, y0, d - 1, RPal.log(pal.beam, Direction.Axis.X));
        }
        // Ménsulas bajo el voladizo del porche.
        if (porchDepth > 0) {
          for (int x = 0; x < w; x += 2) {
            // Corbels every second x under the jetty, one row below the upper floor.
            f.set(x, y0 - 1, -1, RPal.stairs(pal.stairs, Direction.SOUTH, true));
          }
        }
      }
      // Paredes: perímetro de entramado, postes en esquinas y cada 4 bloques.
      for (int x = 0; x < w; x++) {
        for (int z = front; z < d; z++) {
          boolean edge = x == 0 || x == w - 1 || z == front || z == d - 1;
          if (!edge) {
            continue;
          }
          boolean corner = (x == 0 || x == w - 1) && (z == front || z == d - 1);
          // Side posts are counted from front, not from z 0, so with a porch they stay aligned
          // with the jettied front corner.
          boolean post = corner || ((z == front || z == d - 1) && x % 4 == 0)
              || ((x == 0 || x == w - 1) && (z - front) % 4 == 0);
          for (int y = y0 + 1; y < y0 + S; y++) {
            BlockState state;
            // Corners are always plain stone; other cells turn mossy when the hash has its low
            // three bits zero, about one in eight.
            if (paved && fl == 0) {
              // Planta baja empedrada: muro de piedra con algo de musgo.
              state = corner ? RPal.s(pal.stone)
                  : ((RWriter.hash(f.x(x, z), y, h) & 7) == 0 ? RPal.s(pal.mossy) : RPal.s(pal.stone));
            } else if (fl == 0 && y == 1) {
              // The plinth gets world coordinates so the mason's choice depends on the actual
              // position.
              state = ctx.mason.plinth(f.x(x, z), f.y(y), f.z(x, z));
            } else if (post) {
              state = RPal.log(pal.log, Direction.Axis.Y);
            } else {
              state = RPal.s(plaster);
            }
            f.set(x, y, z, state);
          }
        }
      }
      // Ventanas (evitando la puerta del centro) y porticones.
      for (int x = 2; x < w - 2; x += 2) {
        // On the ground floor, x within one of the door is skipped entirely, so that column gets
        // neither a front nor a rear window.
        if (fl == 0 && Math.abs(x - w / 2) <= 1) {
          continue;
        }
        // Front windows only where x/2 is odd (x 2, 6, 10...) unless w ≤ 7, and rear ones where
        // x/2 is even (4, 8...). So front and back alternate.
        if (((x / 2) & 1) == 1 || w <= 7) {
          window(f, x, y0 + 2, front, fl > 0, Direction.Axis.X);
          // On the ground floor shutters need more than two blocks from the door. At |x - w/2| = 2
          // the inner shutter would fall on the porch lantern's cell (doorX±1, 2, -1).
          if (fl > 0 || Math.abs(x - w / 2) > 2) {
            shutters(pal, f, x, y0 + 2, front, fl > 0);
          }
        }
        if ((x / 2) % 2 == 0) {
          window(f, x, y0 + 2, d - 1, fl > 0, Direction.Axis.X);
        }
      }
      for (int z = front + 2; z < d - 2; z += 3) {
        window(f, 0, y0 + 2, z, fl > 0, Direction.Axis.Z);
        window(f, w - 1, y0 + 2, z, fl > 0, Direction.Axis.Z);
      }
      // Farol colgado del techo en el centro de la planta.
      f.set(w / 2, y0 + S - 1, d / 2, RPal.lantern(true));
    }

    // Puerta centrada hacia la calle, con peldaño, dintel y el farol junto a ella.
    int doorX = w / 2;
    RPal.door(f, pal.door, doorX, 1, 0, Direction.NORTH);
    f.set(doorX, 0, -1, RPal.s(pal.pave2));                 // peldaño
    // Lintel in the wall row above the two-block door.
    f.set(doorX, S - 1, 0, RPal.log(pal.beam, Direction.Axis.X)); // dintel de la puerta
    // Tejadillo sobre la portada: tres losas + el farol.
    for (int x = doorX - 1; x <= doorX + 1; x++) {
      // Across these methods roof[0] is used as stairs, roof[1] as slab and roof[2] as a full
      // block.
      f.set(x, S - 1, -1, RPal.slab(roof[1], false));
    }
    f.set(doorX + 1, S - 2, -1, RPal.lantern(true));      // farol del portal

    // Escalera interior a la última planta.
    if (floors > 1) {
      // Runs after every floor is laid: each ladder column climbs from fl*S+1 up to (fl+1)*S
      // inclusive, replacing the plank and beam at the next floor level to leave a hatch. With
      // floors 3 and S 4 it covers y 1..4 and 5..8, and the top floor gets none. If this ran
      // before the floor loop, the floor fill would seal the hatch.
      for (int fl = 0; fl < floors - 1; fl++) {
        for (int y = fl * S + 1; y <= (fl + 1) * S; y++) {
          f.set(1, y, d - 2, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH));
        }
      }
    }

    int eaveY = base;
    if (eaveToStreet) {
      gableToStreet(ctx, f, w, d, eaveY, roof, porchDepth, h, plaster);
    } else {
      gableAlong(ctx, f, w, d, eaveY, roof, porchDepth, h, plaster);
      // Buhardillas en las hileras más grandes y por suerte.
      int rise = (d + 1 + porchDepth) / 2;
      // rise is the number of slope steps to the ridge. Dormers need at least four, e.g. d 7
      // without porch gives (7+1)/2 = 4. Only the street-facing slope of gableAlong gets them.
      if (rise >= 4) {
        if (w >= 11) {
          // Two dormers for w ≥ 11, spaced three either side of the centre; one central by chance
          // for 7 ≤ w < 11.
          dormer(ctx, f, w / 2 - 3, eaveY, porchDepth, roof, plaster);
          dormer(ctx, f, w / 2 + 3, eaveY, porchDepth, roof, plaster);
        } else if (w >= 7 && (h >>> 19 & 1L) == 0) {
          dormer(ctx, f, w / 2, eaveY, porchDepth, roof, plaster);
        }
      }
    }

    // Chimenea en la esquina del fondo: sombrerete y hogar apagado al pie.
    if ((h >>> 21 & 3) != 0) {
      // Two bits give a chimney three times in four. It sits in the back corner, clear of the
      // ladder at x 1.
      int cx = w - 2;
      int cz = d - 2;
      // It rises from the slope height across the roof's span. Example: base 8, d 11, gableAlong
      // gives 8+5+1 = 14, with the pot at 15.
      int topY = base + (eaveToStreet ? w / 2 : d / 2) + 1;
      for (int y = 1; y <= topY; y++) {
        f.set(cx, y, cz, RPal.s(y == 1 ? pal.found : pal.stone));
      }
      f.set(cx, topY + 1, cz, SteamCity.chimneyPot());
      // Unlit campfire in front of the chimney foot as the hearth.
      f.set(cx, 1, cz - 1, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
    }

    // Furnishing comes last so it lands inside the finished shell and sees the already placed
    // blocks that the isAir checks inside depend on.
    inside(ctx, f, w, d, floors, h, inside);
  }

  /** Ventana de cristal; si es alta, dos bloques. */
  static void window(RFrame f, int x, int y, int z, boolean tall, Direction.Axis axis) {
    BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
    f.set(x, y, z, glass);
    if (tall) {
      f.set(x, y + 1, z, glass);
    }
  }

  /** Porticones a los lados de la ventana. */
  static void shutters(RPal pal, RFrame f, int x, int y, int z, boolean tall) {
    // Trapdoors go one block further out (z-1) than the window, on the street side.
    int rows = tall ? 2 : 1;
    for (int r = 0; r < rows; r++) {
      f.set(x - 1, y + r, z - 1, RPal.trapdoor(pal.trapdoor, Direction.NORTH, false, true));
      f.set(x + 1, y + r, z - 1, RPal.trapdoor(pal.trapdoor, Direction.NORTH, false, true));
    }
    // Repisa.
    f.set(x, y - 1, z - 1, RPal.trapdoor(pal.trapdoor, Direction.NORTH, true, false));
  }

  /**
   * Buhardilla sobre el faldón delantero, centrada en x0 justo encima del alero
   * y0: cara de cristal entre dos postes, mejillas hacia el faldón y tejadillo a
   * dos aguas.
   */
  static void dormer(RCtx ctx, RFrame f, int x0, int y0, int porchDepth, Block[] roof, Block plaster) {
    RPal pal = ctx.pal;
    int faceZ = -porchDepth;  // en la línea de la fachada que mira a la calle
    int ry = y0 + 1;
    // Postes de la cara.
    f.set(x0 - 1, ry, faceZ, RPal.log(pal.log, Direction.Axis.Y));
    f.set(x0 + 1, ry, faceZ, RPal.log(pal.log, Direction.Axis.Y));
    // Cara: cristal entre dos postes.
    f.set(x0, ry, faceZ, Blocks.GLASS_PANE.defaultBlockState());
    // The tympanum closes the face above the pane, under the dormer's ridge slab.
    f.set(x0, ry + 1, faceZ, RPal.s(plaster)); // timpano
    // Mejillas hacia el faldón.
    f.set(x0 - 1, ry, faceZ + 1, RPal.s(plaster));
    f.set(x0 + 1, ry, faceZ + 1, RPal.s(plaster));
    // These two air cells cut the dormer's opening out of the roof stairs behind the face. This
    // only works because house calls dormer after gableAlong; reversed, the roof would fill the
    // opening back in.
    f.set(x0, ry, faceZ + 1, RWriter.AIR);
    f.set(x0, ry + 1, faceZ + 1, RWriter.AIR);
    // Tejadillo a dos aguas (z en 3 filas): dos columnas exteriores de
    // escaleras y una fila central de losas.
    for (int z = faceZ - 1; z <= faceZ + 1; z++) {
      f.set(x0 - 1, ry + 1, z, RPal.stairs(roof[0], Direction.EAST, false));
      f.set(x0 + 1, ry + 1, z, RPal.stairs(roof[0], Direction.WEST, false));
    }
    for (int z = faceZ - 1; z <= faceZ + 1; z++) {
      f.set(x0, ry + 2, z, RPal.slab(roof[1], false));
    }
  }

  /** Faldones a dos aguas vertiendo a la calle y al fondo (hastiales a los lados). */
  static void gableAlong(RCtx ctx, RFrame f, int w, int d, int base, Block[] roof,
                         int porchDepth, long h, Block plaster) {
    RPal pal = ctx.pal;
    int zEave = -1 - porchDepth;
    int zRidge = d;
    // The two eave rows close in by one z and rise by one y per step until they meet. They meet on
    // a slab ridge only when d+1+porchDepth is even. Example: d 7, no porch gives za -1..3 and zb
    // 7..3, ridge slab at z 3, y base+4. With d 6 they cross after i 3 and no slab is laid.
    for (int i = 0; ; i++) {
      int za = zEave + i, zb = zRidge - i, y = base + i;
      if (za > zb) {
        break;
      }
      for (int x = -1; x <= w; x++) {
        if (za == zb) {
          f.set(x, y, za, RPal.slab(roof[1], false));
        } else {
          f.set(x, y, za, RPal.stairs(roof[0], Direction.SOUTH, false));
          f.set(x, y, zb, RPal.stairs(roof[0], Direction.NORTH, false));
        }
      }
      // Hastiales laterales entramados.
      for (int z = Math.max(za + 1, 0); z <= Math.min(zb - 1, d - 1); z++) {
        // A vertical beam every third row from za, plaster between.
        f.set(0, y, z, (z - za) % 3 == 0 ? RPal.log(pal.beam, Direction.Axis.Y) : RPal.s(plaster));
        f.set(w - 1, y, z, (z - za) % 3 == 0 ? RPal.log(pal.beam, Direction.Axis.Y) : RPal.s(plaster));
      }
      // Ventanuco en el hastial izquierdo, junto a la cumbrera.
      if (za + 1 >= zb - 1 && za + 1 >= 0 && i > 0) {
        // Set only where the gap between the two slopes is at most one block (just under the
        // ridge), inside the footprint, and above the eave row.
        f.set(0, y, (za + zb) / 2, Blocks.GLASS_PANE.defaultBlockState());
      }
    }
    // Attic floor from x 1 to w-2, leaving the gable walls at x 0 and w-1 in place.
    f.fill(1, base, 0, w - 2, base, d - 1, RPal.s(pal.planks));
  }

  /** Faldones a dos aguas con el eje de la casa transversal (hastiales a la calle). */
  static void gableToStreet(RCtx ctx, RFrame f, int w, int d, int base, Block[] roof,
                            int porchDepth, long h, Block plaster) {
    RPal pal = ctx.pal;
    int zTop = d;
    int zF = -1 - porchDepth;
    // Same stepping as gableAlong but across x from -1 to w, so the gables face the street and the
    // back.
    for (int i = 0; ; i++) {
      int xa = -1 + i, xb = w - i, y = base + i;
      if (xa > xb) {
        break;
      }
      for (int z = zF; z <= zTop; z++) {
        if (xa == xb) {
          f.set(xa, y, z, RPal.slab(roof[1], false));
        } else {
          f.set(xa, y, z, RPal.stairs(roof[0], Direction.EAST, false));
          f.set(xb, y, z, RPal.stairs(roof[0], Direction.WEST, false));
        }
      }
      for (int x = Math.max(xa + 1, 0); x <= Math.min(xb - 1, w - 1); x++) {
        // Beams at the centre and next to each slope frame the gable; the rest is plaster.
        boolean timber = x == w / 2 || (x - xa) == 1 || (xb - x) == 1;
        f.set(x, y, -porchDepth, timber ? RPal.log(pal.beam, Direction.Axis.Y) : RPal.s(plaster));
        f.set(x, y, d - 1, timber ? RPal.log(pal.beam, Direction.Axis.Y) : RPal.s(plaster));
      }
      // Only the second row, and only on spans wider than four, so both panes at w/2±1 fall inside
      // the gable.
      if (i == 1 && xb - xa > 4) {
        // Dos ventanucos en el hastial de la calle.
        f.set(w / 2 - 1, y, -porchDepth, Blocks.GLASS_PANE.defaultBlockState());
        f.set(w / 2 + 1, y, -porchDepth, Blocks.GLASS_PANE.defaultBlockState());
      }
    }
    // Viga del hastial delantero y tablado del desván.
    for (int x = 0; x < w; x++) {
      f.set(x, base, -porchDepth, RPal.log(pal.beam, Direction.Axis.X));
    }
    f.fill(1, base, 1 - porchDepth, w - 2, base, d - 2, RPal.s(pal.planks));
  }

  // ── interiores ───────────────────────────────────────────────────────────

  /** Mobiliario del piso de planta baja y de las plantas altas. */
  static void inside(RCtx ctx, RFrame f, int w, int d, int floors, long h, Inside inside) {
    RPal pal = ctx.pal;
    // floorMod 16 covers the 16 dye colours.
    DyeColor tone = DyeColor.values()[Math.floorMod(h >>> 3, 16)];

    // Only shop kinds get a counter: baker, butcher, smith, armorer, fletcher, tailor, merchant
    // and changer.
    boolean counter = inside != Inside.HOME && inside != Inside.MANSION && inside != Inside.FARMHOUSE
        && inside != Inside.TAVERN && inside != Inside.BARRACKS && inside != Inside.GUILD;
    boolean bedPlaced = false;
    if (counter) {
      counter(ctx, f, w, d, inside, h);
    } else if (inside == Inside.TAVERN) {
      tavernFloor(ctx, f, w, d, h);
    } else if (inside == Inside.BARRACKS) {
      // Hilera de camastros, armero y vestuario al fondo.
      for (int x = 1; x < w - 1; x += 2) {
        RPal.bed(f, Blocks.RED_BED, x, 1, d - 3, Direction.SOUTH);
      }
      bedPlaced = true;
      f.set(w - 2, 1, 1, RPal.s(Blocks.SMITHING_TABLE));
      f.set(w - 2, 1, 2, RPal.s(Blocks.GRINDSTONE).setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
      f.set(1, 1, 1, RPal.s(Blocks.BARREL));
      f.set(1, 1, 2, RPal.s(Blocks.BARREL));
      ItemStack cotaM = new ItemStack(Items.CHAINMAIL_HELMET);
      ctx.stand(f, 2, 1, d / 2, Direction.NORTH, cotaM,
          new ItemStack(Items.CHAINMAIL_CHESTPLATE), new ItemStack(Items.CHAINMAIL_LEGGINGS),
          new ItemStack(Items.CHAINMAIL_BOOTS));
      ctx.stand(f, w - 3, 1, d / 2, Direction.NORTH, new ItemStack(Items.IRON_HELMET),
          new ItemStack(Items.IRON_CHESTPLATE), ItemStack.EMPTY, ItemStack.EMPTY);
      for (int g = 0; g < 3; g++) {
        // Seeds spaced by 17 so the three guards don't repeat the same draw.
        ctx.folk(f, Role.GUARD, 2 + g * 2, 1, 2, Direction.NORTH, h + g * 17);
      }
    } else {
      // Hogar: mesa de postes con asientos a los lados.
      int hx = w / 2 - 1, hz = d / 2;
      // A two-fence table from hx to hx+1, with stair seats at both ends.
      f.set(hx, 1, hz, RPal.s(pal.fence));
      f.set(hx, 2, hz, RPal.s(Blocks.OAK_PRESSURE_PLATE));
      f.set(hx + 1, 1, hz, RPal.s(pal.fence));
      f.set(hx + 1, 2, hz, RPal.s(Blocks.OAK_PRESSURE_PLATE));
      f.set(hx - 1, 1, hz, RPal.stairs(pal.stairs, Direction.WEST, false));
      f.set(hx + 2, 1, hz, RPal.stairs(pal.stairs, Direction.EAST, false));

      f.set(w - 2, 1, 1, RPal.s(Blocks.FURNACE));
      f.set(w - 3, 1, 1, RPal.s(Blocks.CRAFTING_TABLE));
      f.set(1, 1, 1, RPal.s(Blocks.CHEST));
      f.set(1, 1, d / 2, RPal.s(Blocks.BARREL));
      if (f.get(w - 2, 1, d - 3).isAir()) {
        f.set(w - 2, 1, d - 3, Blocks.FLOWER_POT.defaultBlockState());
      }
      f.set(w / 2, 1, d - 2, RPal.s(RPal.carpetOf(tone)));
      if (inside == Inside.FARMHOUSE) {
        f.set(1, 1, d - 3, RPal.s(Blocks.COMPOSTER));
        f.set(w - 2, 1, d / 2, RPal.s(Blocks.HAY_BLOCK));
      }
      if (inside == Inside.MANSION || inside == Inside.GUILD) {
        // Biblioteca de pared y mesa señorial con velones.
        for (int x = 1; x < w - 1; x++) {
          if (x != w / 2) {
            f.set(x, 1, d - 2, RPal.s(Blocks.BOOKSHELF));
          }
        }
        // La alfombra no tapa lo ya puesto (mesa, muebles).
        for (int x = 2; x < w - 2; x++) {
          for (int z = 2; z < d - 2; z++) {
            // Carpet goes only on air cells. It has to stay after the table, chest, barrel and
            // other ground-floor furniture, or it would replace them. The fence and candle placed
            // next sit on top of it.
            if (f.get(x, 1, z).isAir()) {
              f.set(x, 1, z, RPal.s(Blocks.CARPET.red()));
            }
          }
        }
        f.set(w / 2, 1, d / 2 + 2, RPal.s(pal.fence));
        f.set(w / 2, 2, d / 2 + 2, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        ctx.folk(f, Role.NOBLE, w / 2 - 1, 1, d / 2 + 1, Direction.NORTH, h + 5);
        if (inside == Inside.MANSION) {
          ctx.folk(f, Role.NOBLE, w / 2 + 1, 1, d / 2 + 1, Direction.NORTH, h + 9);
        }
      }
    }
    // Plantas altas: dormitorios.
    for (int fl = 1; fl < floors; fl++) {
      int y = fl * S + 1;
      RPal.bed(f, RPal.bedOf(tone), w - 2, y, 2, Direction.SOUTH);
      if (w >= 9) {
        // Second bed only when w ≥ 9, two blocks from the first; its colour comes from other bits.
        RPal.bed(f, RPal.bedOf(DyeColor.values()[Math.floorMod(h >>> 9, 16)]), w - 4, y, 2, Direction.SOUTH);
      }
      f.set(2, y, 1, RPal.s(Blocks.CHEST));
      f.set(w / 2, y, d - 2, RPal.s(Blocks.BARREL));
      f.set(2, y, d / 2, RPal.s(RPal.carpetOf(tone)));
      if (inside == Inside.TAVERN) {
        for (int x = 2; x < w - 2; x += 3) {
          // Extra tavern rooms every three x; the colour changes with x.
          RPal.bed(f, RPal.bedOf(DyeColor.values()[(x * 5) & 15]), x, y, d - 3, Direction.SOUTH);
        }
      }
    }
    // A ground-floor bed only for single-storey dwellings that have no counter, no bunks and
    // aren't the tavern; with a chimney it stands one in, clear of the hearth and the chimney foot.
    if (floors == 1 && !counter && !bedPlaced && inside != Inside.TAVERN) {
      RPal.bed(f, RPal.bedOf(tone), (h >>> 21 & 3) != 0 ? w - 3 : w - 2, 1, d - 3, Direction.SOUTH);
    }
    // Vida doméstica.
    if (inside == Inside.HOME || inside == Inside.FARMHOUSE) {
      ctx.folk(f, inside == Inside.FARMHOUSE ? Role.FARMER : Role.PEASANT, w / 2, 1, 2, Direction.NORTH, h);
      if ((h >>> 17 & 1L) == 0) {
        ctx.folk(f, Role.PEASANT, w / 2 + 1, 1, d - 3, Direction.NORTH, h + 31);
      }
    }
  }

  /** Mostrador del comercio con su personal detrás y su género delante. */
  static void counter(RCtx ctx, RFrame f, int w, int d, Inside inside, long h) {
    RPal pal = ctx.pal;
    int cz = 3;
    // The counter runs from x 1 to w-3, and the gate at w-2 is the way through.
    for (int x = 1; x < w - 2; x++) {
      f.set(x, 1, cz, RPal.stairs(pal.stairs, Direction.SOUTH, true));
    }
    f.set(w - 2, 1, cz, RPal.s(pal.gate).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));

    Role role;
    switch (inside) {
      case BAKER -> {
        role = Role.BAKER;
        f.set(1, 1, d - 2, RPal.s(Blocks.SMOKER));
        f.set(2, 1, d - 2, RPal.s(Blocks.FURNACE));
        f.set(3, 1, d - 2, RPal.s(Blocks.SMOKER));
        f.fill(1, 2, d - 2, 3, 2, d - 2, RPal.s(Blocks.BRICKS));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.HAY_BLOCK));
        f.set(w - 3, 1, d - 2, RPal.s(Blocks.BARREL));
        // Género: tarta y vela sobre el mostrador.
        f.set(2, 2, cz, RPal.s(Blocks.CAKE));
        f.set(4, 2, cz, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
      }
      case BUTCHER -> {
        role = Role.BUTCHER;
        f.set(1, 1, d - 2, RPal.s(Blocks.SMOKER));
        f.set(2, 1, d - 2, RPal.s(Blocks.BARREL));
        f.set(3, 1, d - 2, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.HAY_BLOCK));
        // Cadenas colgadas para la carne.
        for (int x = 1; x < w - 2; x += 2) {
          f.set(x, 3, d - 2, RPal.s(Blocks.IRON_CHAIN));
        }
      }
      case SMITH, ARMORER -> {
        role = inside == Inside.SMITH ? Role.SMITH : Role.ARMORER;
        f.set(1, 1, d - 2, RPal.s(Blocks.BLAST_FURNACE));
        f.set(2, 1, d - 2, Blocks.LAVA_CAULDRON.defaultBlockState());
        f.set(3, 1, d - 2, RPal.s(Blocks.ANVIL).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.SMITHING_TABLE));
        f.set(w - 3, 1, d - 2, RPal.s(Blocks.GRINDSTONE).setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
        if (inside == Inside.ARMORER) {
          ctx.stand(f, 1, 1, 1, Direction.NORTH, new ItemStack(Items.IRON_HELMET),
              new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.IRON_LEGGINGS),
              new ItemStack(Items.IRON_BOOTS));
          ctx.stand(f, w - 2, 1, 1, Direction.NORTH, new ItemStack(Items.CHAINMAIL_HELMET),
              new ItemStack(Items.CHAINMAIL_CHESTPLATE), new ItemStack(Items.CHAINMAIL_LEGGINGS),
              new ItemStack(Items.CHAINMAIL_BOOTS));
        }
      }
      case FLETCHER -> {
        role = Role.FLETCHER;
        f.set(1, 1, d - 2, RPal.s(Blocks.FLETCHING_TABLE));
        f.set(2, 1, d - 2, RPal.s(Blocks.TARGET));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.HAY_BLOCK));
        f.set(w - 3, 1, d - 2, RPal.log(pal.log, Direction.Axis.X));
        f.set(w - 2, 2, d - 2, RPal.s(Blocks.TARGET)); // diana de prueba
      }
      case TAILOR -> {
        role = Role.TAILOR;
        f.set(1, 1, d - 2, RPal.s(Blocks.LOOM));
        f.set(2, 1, d - 2, RPal.s(Blocks.LOOM));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.WOOL.red()));
        f.set(w - 3, 1, d - 2, RPal.s(Blocks.WOOL.blue()));
        f.set(w - 2, 2, d - 2, RPal.s(Blocks.WOOL.yellow()));
        f.set(w - 2, 1, d - 3, RPal.s(Blocks.WOOL.white()));
        // Muestrario sobre el mostrador: telas de colores.
        for (int x = 1; x < w - 2; x += 2) {
          f.set(x, 2, cz, RPal.s(RPal.carpetOf(DyeColor.values()[(x * 3 + 1) & 15])));
        }
      }
      case CHANGER -> {
        role = Role.CHANGER;
        f.set(1, 1, d - 2, RPal.s(Blocks.LECTERN));
        f.set(2, 1, d - 2, RPal.s(Blocks.BOOKSHELF));
        f.set(3, 1, d - 2, RPal.s(Blocks.BOOKSHELF));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.CHEST));
        f.set(w - 3, 1, d - 2, RPal.s(Blocks.CHEST));
        f.set(3, 2, cz, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));
      }
      default -> {
        role = Role.MERCHANT;
        // Mercantil y despensa: género moderado.
        f.set(1, 1, d - 2, RPal.s(Blocks.BARREL));
        f.set(2, 1, d - 2, RPal.s(Blocks.BARREL));
        f.set(1, 2, d - 2, RPal.s(Blocks.BARREL));
        f.set(w - 2, 1, d - 2, RPal.s(Blocks.CARTOGRAPHY_TABLE));
        f.set(w - 3, 1, d - 2, RPal.s(Blocks.CHEST));
        f.set(2, 2, cz, RPal.s(Blocks.DECORATED_POT));
        f.set(4, 2, cz, RPal.lantern(false));
      }
    }
    // The shopkeeper stands just behind the counter, facing the street.
    ctx.folk(f, role, w / 2, 1, cz + 1, Direction.NORTH, h);
    // Cartel: estandarte junto a la puerta.
    f.set(w / 2 - 1, S - 1, -1, RPal.wallBanner(ctx.color, Direction.NORTH));
  }

  /** La taberna: barra larga, barriles, mesas y hoguera. */
  static void tavernFloor(RCtx ctx, RFrame f, int w, int d, long h) {
    RPal pal = ctx.pal;
    // The bar goes four from the back, leaving room for the innkeeper and the barrel wall at d-2.
    int bz = d - 4;
    for (int x = 2; x < w - 2; x++) {
      f.set(x, 1, bz, RPal.stairs(pal.stairs, Direction.SOUTH, true));
    }
    for (int x = 1; x < w - 1; x++) {
      f.set(x, 1, d - 2, RPal.s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.NORTH));
      if ((x & 1) == 0) {
        f.set(x, 2, d - 2, RPal.s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.NORTH));
      }
    }
    ctx.folk(f, Role.INNKEEPER, w / 2, 1, bz + 1, Direction.NORTH, h);

    // Mesas de poste con asientos de escalera a los lados.
    for (int i = 0; i < 2; i++) {
      // Two tables mirrored at x 3 and w-4 on the same row.
      int sx = i == 0 ? 3 : w - 4;
      int sz = 3;
      f.set(sx, 1, sz, RPal.s(pal.fence));
      f.set(sx, 2, sz, RPal.s(Blocks.OAK_PRESSURE_PLATE));
      f.set(sx - 1, 1, sz, RPal.stairs(pal.stairs, Direction.WEST, false));
      f.set(sx + 1, 1, sz, RPal.stairs(pal.stairs, Direction.EAST, false));
      f.set(sx, 1, sz + 1, RPal.stairs(pal.stairs, Direction.SOUTH, false));
    }
    // Velas sobre la mesa, hoguera y parroquianos.
    f.set(3, 3, 3, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));
    f.set(1, 1, d / 2, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true)
        .setValue(CampfireBlock.FACING, Direction.EAST));
    ctx.folk(f, Role.PEASANT, 2, 1, 3, Direction.EAST, h + 3);
    if ((h >>> 5 & 1) == 0) {
      ctx.folk(f, Role.PEASANT, w - 3, 1, 4, Direction.WEST, h + 7);
    }
    f.set(w / 2 + 2, S - 1, -1, RPal.wallBanner(DyeColor.BROWN, Direction.NORTH));
  }

  // ── herrería ─────────────────────────────────────────────────────────────

  /** Herrería con fragua visible y chimenea de ladrillo. */
  static void smithy(RCtx ctx, RFrame f, int w, int d, long h) {
    RPal pal = ctx.pal;
    Block[] roof = pal.roofs[Math.floorMod(h >>> 7, pal.roofs.length)];
    f.fill(-1, 1, -1, w, 9, d, RWriter.AIR);
    f.fill(0, -3, 0, w - 1, -1, d - 1, RPal.s(pal.found));
    f.fill(0, 0, 0, w - 1, 0, d - 1, RPal.s(pal.found));

    // Cerramiento de la mitad derecha; la izquierda queda abierta al frente.
    int solidTo = w / 2;
    // The closed half starts at w/2; to its left only the corner and mid posts and the back wall
    // are built.
    for (int x = solidTo; x < w; x++) {
      for (int z = 0; z < d; z++) {
        boolean edge = x == solidTo || x == w - 1 || z == 0 || z == d - 1;
        if (!edge) {
          continue;
        }
        for (int y = 1; y < S; y++) {
          boolean post = (x == solidTo || x == w - 1) && (z == 0 || z == d - 1);
          f.set(x, y, z, post ? RPal.log(pal.log, Direction.Axis.Y)
              : RPal.s(y == 1 ? pal.found : pal.plaster));
        }
      }
    }
    // The door goes two into the closed half, clear of its front-left post.
    RPal.door(f, pal.door, solidTo + 2, 1, 0, Direction.NORTH);
    f.set(solidTo + 2, 0, -1, RPal.s(pal.pave2));

    for (int z : new int[] {0, d - 1}) {
      for (int y = 1; y < S; y++) {
        f.set(0, y, z, RPal.log(pal.log, Direction.Axis.Y));
      }
    }
    for (int y = 1; y < S; y++) {
      f.set(0, y, d / 2, RPal.log(pal.log, Direction.Axis.Y));
    }
    for (int x = 1; x < solidTo; x++) {
      for (int y = 1; y < S; y++) {
        f.set(x, y, d - 1, RPal.s(pal.found));
      }
    }
    f.fill(0, S, 0, w - 1, S, d - 1, RPal.s(pal.planks));

    // Fragua: rincón del fondo-izquierda, con su propia chimenea.
    f.set(1, 1, d - 2, RPal.s(Blocks.BLAST_FURNACE));
    f.set(2, 1, d - 2, Blocks.LAVA_CAULDRON.defaultBlockState());
    f.set(1, 2, d - 2, RPal.s(pal.found));
    f.set(2, 2, d - 2, RPal.s(Blocks.BRICKS));
    // Set after the ceiling fill so the brick column replaces the plank at y S and passes up
    // through it.
    for (int y = 3; y <= 8; y++) {
      f.set(1, y, d - 2, RPal.s(Blocks.BRICKS));
    }
    f.set(1, 9, d - 2, SteamCity.chimneyPot());

    f.set(2, 1, 2, RPal.s(Blocks.ANVIL).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
    f.set(1, 1, 1, RPal.s(Blocks.GRINDSTONE).setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
    f.set(solidTo - 1, 1, d - 2, RPal.s(Blocks.SMITHING_TABLE));
    f.set(solidTo + 1, 1, d - 2, RPal.s(Blocks.CHEST));
    f.set(w - 2, 1, d - 2, RPal.s(Blocks.BARREL));
    RPal.bed(f, Blocks.BROWN_BED, w - 2, 1, 1, Direction.SOUTH);
    f.set(2, 3, d / 2, RPal.lantern(true));

    // Tejado a dos aguas a lo largo.
    for (int i = 0; ; i++) {
      // Same stepping as gableAlong but without a porch, with planks and plaster for the gable
      // ends.
      int za = -1 + i, zb = d - i, y = S + i;
      if (za > zb) {
        break;
      }
      for (int x = -1; x <= w; x++) {
        if (za == zb) {
          f.set(x, y, za, RPal.slab(roof[1], false));
        } else {
          f.set(x, y, za, RPal.stairs(roof[0], Direction.SOUTH, false));
          f.set(x, y, zb, RPal.stairs(roof[0], Direction.NORTH, false));
        }
      }
      for (int z = Math.max(za + 1, 0); z <= Math.min(zb - 1, d - 1); z++) {
        f.set(0, y, z, RPal.s(pal.planks));
        f.set(w - 1, y, z, RPal.s(pal.plaster));
      }
    }
    ctx.folk(f, Role.SMITH, 3, 1, 2, Direction.NORTH, h);
  }

  // ── templo ───────────────────────────────────────────────────────────────

  /** Capilla, o iglesia grande si {@code grand}, con campanario. */
  static void chapel(RCtx ctx, RFrame f, int w, int d, long h, boolean grand) {
    RPal pal = ctx.pal;
    Block[] roof = pal.roofs[0];
    // A grand church doubles the height and has a five-wide tower; a chapel has a three-wide one.
    int wallH = grand ? 9 : 6;
    int ridge = grand ? 22 : 13;
    int nave = grand ? 5 : 3;
    int naveX = w / 2 - nave / 2;

    f.fill(-1, 1, -1, w, ridge + 6, d, RWriter.AIR);
    f.fill(0, -3, 0, w - 1, -1, d - 1, RPal.s(pal.found));
    f.fill(0, 0, 0, w - 1, 0, d - 1, RPal.s(pal.pave));

    // Muros de piedra con zócalo y pilastras de cimiento cada 4 bloques en los costados.
    for (int x = 0; x < w; x++) {
      for (int z = 0; z < d; z++) {
        boolean edge = x == 0 || x == w - 1 || z == 0 || z == d - 1;
        if (!edge) {
          continue;
        }
        for (int y = 1; y <= wallH; y++) {
          Block b = y == 1 ? pal.found : pal.stone;
          // The z%4 pilasters line up with the buttresses, which also go every four z.
          if (y == 1 || ((x == 0 || x == w - 1) && z % 4 == 0)) {
            b = pal.found;
          }
          f.set(x, y, z, RPal.s(b));
        }
      }
    }
    // Contrafuertes de piedra por fuera de los costados.
    if (grand) {
      for (int z = 0; z < d; z += 4) {
        for (int y = 1; y <= wallH - 2; y++) {
          f.set(-1, y, z, RPal.s(pal.stone));
          f.set(w, y, z, RPal.s(pal.stone));
        }
      }
    }
    // Vitrales en los costados, de un color según el solar.
    BlockState stainA = Blocks.STAINED_GLASS_PANE.yellow().defaultBlockState();
    BlockState stainB = Blocks.STAINED_GLASS_PANE.lightBlue().defaultBlockState();
    // Windows at z 2, 6, 10... fall between the pilasters.
    for (int z = 2; z < d - 2; z += 4) {
      for (int y = 3; y <= wallH - 2; y++) {
        // The same colour for the whole building, taken from bit 0 of h.
        BlockState g = (h & 1) == 0 ? stainA : stainB;
        f.set(0, y, z, g);
        f.set(w - 1, y, z, g);
      }
    }
    // Vitral rojo alto en el muro del fondo.
    for (int y = 3; y <= wallH; y++) {
      f.set(w / 2, y, d - 1, Blocks.STAINED_GLASS_PANE.red().defaultBlockState());
    }

    // Puerta(s) a la calle, bancos y alfombra de la nave.
    f.fill(w / 2 - (grand ? 1 : 0), 1, 0, w / 2 + (grand ? 1 : 0), grand ? 4 : 3, 0, RWriter.AIR);
    // The opening is three wide and four high for a grand church, one by three for a chapel.
    RPal.door(f, Blocks.DARK_OAK_DOOR, w / 2, 1, 0, Direction.NORTH);
    if (grand) {
      RPal.door(f, Blocks.DARK_OAK_DOOR, w / 2 - 1, 1, 0, Direction.NORTH);
      RPal.door(f, Blocks.DARK_OAK_DOOR, w / 2 + 1, 1, 0, Direction.NORTH);
    }
    for (int z = 3; z < d - 4; z += 2) {
      for (int x = 1; x < w - 1; x++) {
        // Leaves an aisle of three (grand) or one in the middle, where the carpet runs.
        if (Math.abs(x - w / 2) > (grand ? 1 : 0)) {
          f.set(x, 1, z, RPal.stairs(Blocks.DARK_OAK_STAIRS, Direction.SOUTH, false));
        }
      }
    }
    for (int z = 1; z < d - 1; z++) {
      f.set(w / 2, 0, z, RPal.s(pal.pave2));
    }
    // The carpet stops before the raised presbytery at d-3..d-2.
    for (int z = 1; z < d - 3; z++) {
      f.set(w / 2, 1, z, RPal.s(Blocks.CARPET.red()));
    }

    // Presbiterio elevado.
    f.fill(1, 1, d - 3, w - 2, 1, d - 2, RPal.s(pal.stone));

    // Altar / pulpito con vela.
    f.set(w / 2, 2, d - 3, RPal.s(Blocks.LECTERN).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    f.set(w / 2 - 1, 2, d - 2, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
    f.set(w / 2 + 1, 2, d - 2, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
    f.set(w / 2, 2, d - 2, RPal.s(pal.chiseled));

    // Faroles colgando de la nave.
    for (int z = 3; z < d - 2; z += 4) {
      f.set(w / 2, wallH, z, RPal.lantern(true));
    }

    // Tejado a dos aguas a lo largo.
    for (int i = 0; ; i++) {
      // The names za/zb are reused, but this roof steps across x: the slopes face the sides and
      // the front and back walls close it in stone gables.
      int za = -1 + i, zb = w - i, y = wallH + 1 + i;
      if (za > zb) {
        break;
      }
      for (int z = -1; z <= d; z++) {
        if (za == zb) {
          f.set(za, y, z, RPal.slab(roof[1], false));
        } else {
          f.set(za, y, z, RPal.stairs(roof[0], Direction.EAST, false));
          f.set(zb, y, z, RPal.stairs(roof[0], Direction.WEST, false));
        }
      }
      // Frontones sólidos: el templo cierra en hastiales.
      for (int x = Math.max(za + 1, 0); x <= Math.min(zb - 1, w - 1); x++) {
        f.set(x, y, 0, RPal.s(pal.stone));
        f.set(x, y, d - 1, RPal.s(pal.stone));
      }
    }

    // Torre del campanario sobre la fachada, hueca por dentro.
    for (int x = naveX; x < naveX + nave; x++) {
      // Built after the roof on purpose: the hollow core sets air from wallH+1 up to ridge, which
      // clears the roof stairs inside the tower.
      for (int z = 0; z < nave; z++) {
        boolean edge = x == naveX || x == naveX + nave - 1 || z == 0 || z == nave - 1;
        for (int y = wallH + 1; y <= ridge; y++) {
          if (edge) {
            f.set(x, y, z, RPal.s(pal.stone));
          } else {
            f.set(x, y, z, RWriter.AIR);
          }
        }
      }
    }
    // Vanos del campanario.
    for (int y = ridge - 3; y <= ridge - 1; y++) {
      // Openings centred on all four sides of the tower, the three rows under its roof.
      f.set(naveX + nave / 2, y, 0, RWriter.AIR);
      f.set(naveX + nave / 2, y, nave - 1, RWriter.AIR);
      f.set(naveX, y, nave / 2, RWriter.AIR);
      f.set(naveX + nave - 1, y, nave / 2, RWriter.AIR);
    }
    // Campana colgada bajo el techo de la torre.
    f.set(naveX + nave / 2, ridge, nave / 2, RPal.s(pal.stone));
    // The bell hangs from the stone block above it.
    f.set(naveX + nave / 2, ridge - 1, nave / 2,
        Blocks.BELL.defaultBlockState().setValue(BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING));

    // Chapitel escalonado de la torre.
    for (int i = 0; i <= nave / 2 + (grand ? 3 : 1); i++) {
      // Each step narrows by one ring until Math.min clamps at nave/2, after which it continues as
      // a single column. Small chapel: 3×3 then 1×1 twice, top at y 16. Grand: 5×5, 3×3, then 1×1
      // four times, top at y 28, which is exactly the cleared height ridge+6.
      int y = ridge + 1 + i;
      int xa = naveX + Math.min(i, nave / 2), xb = naveX + nave - 1 - Math.min(i, nave / 2);
      for (int x = xa; x <= xb; x++) {
        for (int z = Math.min(i, nave / 2); z <= nave - 1 - Math.min(i, nave / 2); z++) {
          f.set(x, y, z, RPal.s(roof[2]));
        }
      }
    }

    // The priest stands in front of the presbytery.
    ctx.folk(f, Role.PRIEST, w / 2, 1, d - 4, Direction.NORTH, h);
  }

  // ── establos y granja ────────────────────────────────────────────────────

  /** Establo con pesebres y agua, y sus caballos. */
  static void stable(RCtx ctx, RFrame f, int w, int d, long h) {
    RPal pal = ctx.pal;
    Block[] roof = pal.roofs[Math.floorMod(h >>> 7, pal.roofs.length)];
    f.fill(-1, 1, -1, w, 8, d, RWriter.AIR);
    f.fill(0, -3, 0, w - 1, -1, d - 1, RPal.s(pal.found));
    f.fill(0, 0, 0, w - 1, 0, d - 1, RPal.s(Blocks.COARSE_DIRT));

    // Postes y vallas con portillo.
    for (int x = 0; x < w; x += 3) {
      // Posts every three x on the front and back.
      for (int y = 1; y < S; y++) {
        f.set(x, y, 0, RPal.log(pal.log, Direction.Axis.Y));
        f.set(x, y, d - 1, RPal.log(pal.log, Direction.Axis.Y));
      }
    }
    for (int x = 0; x < w; x++) {
      if (x % 3 != 0) {
        for (int y = 1; y < S; y++) {
          f.set(x, y, d - 1, RPal.s(pal.planks));
        }
      }
    }
    for (int z = 0; z < d; z++) {
      for (int y = 1; y < S; y++) {
        f.set(0, y, z, z == 0 || z == d - 1 ? RPal.log(pal.log, Direction.Axis.Y) : RPal.s(pal.planks));
        f.set(w - 1, y, z, z == 0 || z == d - 1 ? RPal.log(pal.log, Direction.Axis.Y) : RPal.s(pal.planks));
      }
    }
    // Tabiques entre cuadras.
    for (int x = 3; x < w - 1; x += 3) {
      // Fences at x 3, 6... split the stalls; each stall has its gate on the front.
      for (int z = 1; z < d - 1; z++) {
        f.set(x, 1, z, RPal.s(pal.fence));
      }
    }
    for (int x = 1; x < w - 1; x++) {
      if (x % 3 != 0) {
        f.set(x, 1, 0, RPal.s(pal.gate).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
      }
    }

    // Pesebres en la cara del fondo: heno y bebedero.
    for (int x = 1; x < w - 1; x += 3) {
      f.set(x, 1, d - 2, RPal.s(Blocks.HAY_BLOCK));
      // The trough only goes in if it stays inside the side wall.
      if (x + 1 < w - 1) {
        f.set(x + 1, 1, d - 2, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
      }
    }

    // Tejado a dos aguas a lo largo.
    f.fill(0, S, 0, w - 1, S, d - 1, RPal.s(pal.planks));
    for (int i = 0; ; i++) {
      int za = -1 + i, zb = d - i, y = S + i;
      if (za > zb) {
        break;
      }
      for (int x = -1; x <= w; x++) {
        if (za == zb) {
          f.set(x, y, za, RPal.slab(roof[1], false));
        } else {
          f.set(x, y, za, RPal.stairs(roof[0], Direction.SOUTH, false));
          f.set(x, y, zb, RPal.stairs(roof[0], Direction.NORTH, false));
        }
      }
      for (int z = Math.max(za + 1, 0); z <= Math.min(zb - 1, d - 1); z++) {
        f.set(0, y, z, RPal.s(pal.planks));
        f.set(w - 1, y, z, RPal.s(pal.planks));
      }
    }

    // Un caballo por cuadra y el mozo de cuadra a la puerta.
    for (int x = 1; x < w - 1; x += 3) {
      // One horse per stall at its middle. Example w 10: stalls from x 1, 4, 7 and horses at 2, 5,
      // 8.
      ctx.horse(f.x(x + 1, d / 2), f.y(1), f.z(x + 1, d / 2), h + x);
    }
    // World coordinates: the stablemaster stands in the street, one block in front of the centre.
    ctx.folk(Role.STABLEMASTER, f.x(w / 2, -1), f.y(1), f.z(w / 2, -1), f.yaw(Direction.NORTH), h, false);
  }

  /** Parcela agrícola: surcos de un cultivo y acequia central si {@code wet}. */
  static void farm(RCtx ctx, RFrame f, int w, int d, long h, boolean wet) {
    RPal pal = ctx.pal;
    Block[] genres = {Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS};
    Block genre = genres[Math.floorMod(h >>> 3, genres.length)];
    f.fill(0, 1, 0, w - 1, 3, d - 1, RWriter.AIR);

    for (int x = 0; x < w; x++) {
      for (int z = 0; z < d; z++) {
        boolean edge = x == 0 || x == w - 1 || z == 0 || z == d - 1;
        if (edge) {
          f.set(x, 0, z, RPal.s(pal.ground));
          // A gate in the middle of the front fence; fence elsewhere on the edge.
          f.set(x, 1, z, x == w / 2 && z == 0
              ? RPal.s(pal.gate).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
              : RPal.s(pal.fence));
        } else if (wet && x == w / 2) {
          // Water in the middle column with a foundation bed under it. Farmland is fully wet (7)
          // when wet, at 3 otherwise.
          f.set(x, 0, z, Blocks.WATER.defaultBlockState());
          f.set(x, -1, z, RPal.s(pal.found)); // lecho de la acequia
        } else {
          f.set(x, 0, z, Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, wet ? 7 : 3));
          BlockState crop = genre.defaultBlockState();
          // Edad del cultivo variada por casilla.
          int age = Math.floorMod(RWriter.hash(f.x(x, z), f.z(x, z), h), 8);
          // The age from the hash spans 0..7, the full CropBlock.AGE range. Beetroot only accepts
          // 0..3 on AGE_3, so it is clamped.
          BlockState grown = genre == Blocks.BEETROOTS
              ? crop.setValue(BlockStateProperties.AGE_3, Math.min(age, 3))
              : crop.setValue(CropBlock.AGE, age);
          f.set(x, 1, z, grown);
        }
      }
    }
    // Espantapájaros y composta.
    int scX = 1 + Math.floorMod(h >>> 9, Math.max(1, w - 3));
    // scX ranges over 1..w-3. Max(1, ...) keeps floorMod from dividing by zero when w ≤ 3. Bumping
    // off w/2 keeps the scarecrow out of the channel column (e.g. w 9: 4 becomes 5), and it bumps
    // even when the plot is dry.
    if (scX == w / 2) {
      scX++;
    }
    f.set(scX, 1, d / 2, RPal.s(pal.fence));
    f.set(scX, 2, d / 2, RPal.s(Blocks.HAY_BLOCK));
    f.set(scX, 3, d / 2, RPal.s(Blocks.CARVED_PUMPKIN).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    f.set(1, 1, 1, RPal.s(Blocks.COMPOSTER));
  }

  /** Molino: torre circular y aspas. */
  static void windmill(RCtx ctx, RFrame f, long h) {
    RPal pal = ctx.pal;
    int dia = 7;
    int tower = 11;
    f.fill(-1, 1, -3, dia, tower + 9, dia, RWriter.AIR);
    f.fill(0, -3, 0, dia - 1, -1, dia - 1, RPal.s(pal.found));

    for (int x = 0; x < dia; x++) {
      for (int z = 0; z < dia; z++) {
        // Measured from the centre cell (3, 3). Radius ≤ 3.4 is the floor disc; above 2.4 is the
        // wall ring, so the door cell (3, 0) at radius 3 lies in the wall.
        double r = Math.hypot(x - dia / 2, z - dia / 2);
        if (r > 3.4) {
          continue;
        }
        f.set(x, 0, z, RPal.s(pal.planks));
        for (int y = 1; y <= tower; y++) {
          if (r > 2.4) {
            // Muro cilíndrico aproximado con anillos de piedra cada 4 bloques.
            Block wall = y % 4 == 0 ? pal.stone : (y < 3 ? pal.found : pal.plaster);
            f.set(x, y, z, RPal.s(wall));
          }
        }
      }
    }
    // Puerta + frente al patio + ventanucos.
    RPal.door(f, pal.door, dia / 2, 1, 0, Direction.NORTH);
    f.set(dia / 2, 5, 0, Blocks.GLASS_PANE.defaultBlockState());
    f.set(0, tower - 5, dia / 2, Blocks.GLASS_PANE.defaultBlockState());
    f.set(dia - 1, tower - 5, dia / 2, Blocks.GLASS_PANE.defaultBlockState());
    // Facing NORTH hangs the ladder on the ring wall at z dia-1; z dia-2 is at radius 2 and so is
    // inside the hollow.
    for (int y = 1; y <= tower; y++) {
      f.set(dia / 2, y, dia - 2, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH));
    }
    // Mecanismo: muela de molino y pajar.
    f.set(dia / 2, 1, dia / 2, RPal.s(Blocks.STONECUTTER));
    f.set(dia / 2 - 1, 1, dia / 2 + 1, RPal.s(Blocks.HAY_BLOCK));
    f.set(dia / 2 + 1, 1, dia / 2 + 1, RPal.s(Blocks.BARREL));

    // Casquete escalonado.
    Block[] roof = pal.roofs[Math.floorMod(h, pal.roofs.length)];
    // Square rings shrinking from 7×7 to 1×1 over y tower+1..tower+4, with a slab one above the
    // top (tower+dia/2+2 = 16).
    for (int i = 0; i < dia / 2 + 1; i++) {
      int y = tower + 1 + i;
      for (int x = i; x < dia - i; x++) {
        for (int z = i; z < dia - i; z++) {
          if (x == i || x == dia - 1 - i || z == i || z == dia - 1 - i) {
            f.set(x, y, z, RPal.s(roof[2]));
          }
        }
      }
    }
    f.set(dia / 2, tower + dia / 2 + 2, dia / 2, RPal.slab(roof[1], false));

    // El eje sale por el frente (−Z), con las cuatro aspas.
    int hubY = tower - 1;
    // The hub sits one below the top of the wall. The axle sticks out one block at z -1 and the
    // sails turn in the plane z -2.
    f.set(dia / 2, hubY, -1, RPal.log(pal.log, Direction.Axis.Z));
    f.set(dia / 2, hubY, -2, RPal.s(pal.planks));
    // Four fence arms of six each. The wool is offset one to a different side on each arm, giving
    // a pinwheel. With hubY 10 the lower arm reaches y 4, so both height guards hold for these
    // constants.
    for (int i = 1; i <= 6; i++) {
      f.set(dia / 2, hubY + i, -2, RPal.s(pal.fence));
      f.set(dia / 2, hubY - i, -2, i <= hubY - 1 ? RPal.s(pal.fence) : RWriter.AIR);
      f.set(dia / 2 + i, hubY, -2, RPal.s(pal.fence));
      f.set(dia / 2 - i, hubY, -2, RPal.s(pal.fence));
      if (i >= 2) {
        f.set(dia / 2 + 1, hubY + i, -2, RPal.s(Blocks.WOOL.white()));
        f.set(dia / 2 + i, hubY - 1, -2, RPal.s(Blocks.WOOL.white()));
        if (hubY - i >= 2) {
          f.set(dia / 2 - 1, hubY - i, -2, RPal.s(Blocks.WOOL.white()));
        }
        f.set(dia / 2 - i, hubY + 1, -2, RPal.s(Blocks.WOOL.white()));
      }
    }

    ctx.folk(f, Role.FARMER, dia / 2, 1, 2, Direction.NORTH, h);
  }

  // ── plaza: instalaciones ─────────────────────────────────────────────────

  /** Pozo con brocal, tejadillo y farol. */
  static void well(RCtx ctx, int x, int y, int g, long h) {
    RPal pal = ctx.pal;
    RWriter w = ctx.w;
    // Enlosado de 5×5 alrededor.
    for (int i = -2; i <= 2; i++) {
      for (int j = -2; j <= 2; j++) {
        // Paving comes first; the 3×3 shaft after it replaces the middle.
        w.set(x + i, y, g + j, RPal.s(pal.pave2));
      }
    }
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) {
        // Only the centre cell is water, down five below y; the eight around form the wall and
        // rim.
        boolean rim = i == 0 && j == 0;
        for (int dy = y - 5; dy < y; dy++) {
          w.set(x + i, dy, g + j, rim ? Blocks.WATER.defaultBlockState() : RPal.s(pal.found));
        }
        w.set(x + i, y, g + j, rim ? Blocks.WATER.defaultBlockState() : RPal.s(pal.found));
        w.set(x + i, y + 1, g + j, rim ? RWriter.AIR : RPal.s(pal.stoneWall));
      }
    }
    // Postes y cubierta.
    for (int i : new int[] {-1, 1}) {
      for (int j : new int[] {-1, 1}) {
        w.set(x + i, y + 2, g + j, RPal.s(pal.fence));
        w.set(x + i, y + 3, g + j, RPal.s(pal.fence));
      }
    }
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) {
        w.set(x + i, y + 4, g + j, RPal.slab(pal.roofs[0][1], false));
      }
    }
    // A full block in the middle of the roof, so the chain below has something to hang from.
    w.set(x, y + 4, g, RPal.s(pal.roofs[0][2]));
    // Cadena y farol colgante.
    w.set(x, y + 3, g, RPal.s(Blocks.IRON_CHAIN));
    w.set(x, y + 2, g, RPal.lantern(true));
  }

  /** Fuente de piedra con surtidor. */
  static void fountain(RCtx ctx, int x, int y, int g) {
    RPal pal = ctx.pal;
    RWriter w = ctx.w;
    // Pila circular de 9 de diámetro con borde de piedra y losas.
    for (int i = -4; i <= 4; i++) {
      for (int j = -4; j <= 4; j++) {
        // Rim of radius 3.5 to 4.5, water inside; example: (4, 1) at about 4.12 is rim, (3, 2) at
        // 3.61 is rim, (3, 1) at 3.16 is water.
        double r = Math.hypot(i, j);
        if (r > 4.5) {
          continue;
        }
        w.set(x + i, y - 1, g + j, RPal.s(pal.found));
        if (r > 3.5) {
          w.set(x + i, y, g + j, RPal.s(pal.stone));
          w.set(x + i, y + 1, g + j, RPal.slab(pal.stoneSlab, false));
        } else {
          w.set(x + i, y, g + j, Blocks.WATER.defaultBlockState());
        }
      }
    }
    // Columna central cincelada hasta la copa.
    for (int dy = y; dy <= y + 3; dy++) {
      w.set(x, dy, g, RPal.s(dy == y + 3 ? pal.chiseled : pal.stone));
    }
    w.set(x, y + 4, g, Blocks.WATER.defaultBlockState());
    // The tick makes the source on top of the column start flowing. It is only scheduled when
    // w.in(x, g) holds for the column.
    if (w.in(x, g)) {
      w.level.scheduleTick(new BlockPos(x, y + 4, g), Fluids.WATER, 1);
    }
    // Bordes de la copa de piedra.
    for (var d : Direction.Plane.HORIZONTAL) {
      w.set(x + d.getStepX(), y + 3, g + d.getStepZ(), RPal.slab(pal.stoneSlab, true));
    }
  }

  /** Farola: murete, dos postes y farol. */
  static void lamp(RCtx ctx, int x, int y, int g) {
    RWriter w = ctx.w;
    w.set(x, y + 1, g, RPal.s(ctx.pal.stoneWall));
    w.set(x, y + 2, g, RPal.s(ctx.pal.fence));
    w.set(x, y + 3, g, RPal.s(ctx.pal.fence));
    w.set(x, y + 4, g, RPal.lantern(false));
  }

  /** Banco de una plaza mirando hacia {@code facing}. */
  static void bench(RCtx ctx, int x, int y, int g, Direction facing) {
    RWriter w = ctx.w;
    // The back of the stair faces the opposite way, so whoever sits on it faces facing.
    w.set(x, y + 1, g, RPal.stairs(ctx.pal.stairs, facing.getOpposite(), false));
  }

  /** Árbol: follaje persistente para que no se pudra ni al romper vecinos. */
  static void tree(RCtx ctx, int x, int y, int g, long h) {
    RWriter w = ctx.w;
    boolean spruce = ctx.pal.kind == RPal.Kind.NORTHERN;
    boolean acacia = ctx.pal.kind == RPal.Kind.SOUTHERN;
    Block log = spruce ? Blocks.SPRUCE_LOG : acacia ? Blocks.ACACIA_LOG
        : ((h & 3) == 0 ? Blocks.BIRCH_LOG : Blocks.OAK_LOG);
    Block leaf = spruce ? Blocks.SPRUCE_LEAVES : acacia ? Blocks.ACACIA_LEAVES
        : (log == Blocks.BIRCH_LOG ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES);
    BlockState leafState = leaf.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);

    // Trunk four or five tall according to bit 4.
    int trunk = 4 + Math.floorMod(h >>> 4, 2);
    for (int dy = 1; dy <= trunk; dy++) {
      w.set(x, y + dy, g, RPal.s(log));
    }
    // Copa de radio 2 (más estrecha arriba, antes en el abeto) desde dos bloques bajo la punta del tronco.
    for (int dy = trunk - 2; dy <= trunk + 1; dy++) {
      // Radius 2 with a top layer of 1; the spruce narrows from the trunk top, one layer lower.
      int r = spruce ? (dy >= trunk ? 1 : 2) : (dy == trunk + 1 ? 1 : 2);
      for (int dx = -r; dx <= r; dx++) {
        for (int dz = -r; dz <= r; dz++) {
          // Roughly half the corners are dropped on a hash bit.
          if (Math.abs(dx) == r && Math.abs(dz) == r
              && (RWriter.hash(x + dx, g + dz, h + dy) & 1) == 0) {
            continue; // esquinas irregulares
          }
          // Trunk cells are skipped.
          if (dx == 0 && dz == 0 && dy <= trunk) {
            continue;
          }
          // Only fills air, so it never replaces the trunk or a neighbour's blocks.
          if (w.get(x + dx, y + dy, g + dz).isAir()) {
            w.set(x + dx, y + dy, g + dz, leafState);
          }
        }
      }
    }
  }

  /** Puesto de mercado con toldo de lana y género. */
  static void stall(RCtx ctx, RFrame f, Role role, long h) {
    RPal pal = ctx.pal;
    DyeColor tone = DyeColor.values()[Math.floorMod(h, 16)];
    // Black and gray are swapped for red.
    if (tone == DyeColor.BLACK || tone == DyeColor.GRAY) {
      tone = DyeColor.RED;
    }
    Block wool = RPal.woolOf(tone);
    Block stripe = Blocks.WOOL.white();
    f.fill(0, 1, 0, 4, 4, 3, RWriter.AIR);
    for (int x : new int[] {0, 4}) {
      for (int z : new int[] {0, 3}) {
        for (int y = 1; y <= 3; y++) {
          f.set(x, y, z, RPal.s(pal.fence));
        }
      }
    }
    // Toldo de lana a rayas.
    for (int x = 0; x <= 4; x++) {
      for (int z = 0; z <= 3; z++) {
        // Stripes alternate by x parity.
        f.set(x, 4, z, RPal.s((x & 1) == 0 ? wool : stripe));
      }
    }
    for (int x = 0; x <= 4; x++) {
      f.set(x, 4, -1, RPal.s((x & 1) == 0 ? RPal.carpetOf(tone) : Blocks.CARPET.white()));
    }
    // Mostrador y género.
    for (int x = 1; x <= 3; x++) {
      // Barrels facing up act as the counter, with the wares on the middle one.
      f.set(x, 1, 0, RPal.s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
    }
    BlockState goods = switch (role) {
      case FARMER -> (h >>> 3 & 1) == 0 ? RPal.s(Blocks.MELON) : RPal.s(Blocks.PUMPKIN);
      case BAKER -> RPal.s(Blocks.CAKE);
      case BUTCHER -> RPal.s(Blocks.SMOKER);
      case TAILOR -> RPal.s(RPal.woolOf(DyeColor.values()[Math.floorMod(h >>> 5, 16)]));
      case FLETCHER -> RPal.s(Blocks.TARGET);
      default -> RPal.s(Blocks.DECORATED_POT);
    };
    f.set(2, 2, 0, goods);
    if (role == Role.FARMER) {
      f.set(1, 2, 0, RPal.s(Blocks.HAY_BLOCK));
    }
    ctx.folk(f, role, 2, 1, 2, Direction.NORTH, h);
  }

  /** Carretón de mercancías del patio. */
  static void cart(RCtx ctx, RFrame f, long h) {
    RPal pal = ctx.pal;
    f.set(0, 1, 0, RPal.slab(pal.slab, true));
    f.set(1, 1, 0, RPal.slab(pal.slab, true));
    f.set(0, 2, 0, RPal.s(Blocks.BARREL));
    f.set(1, 2, 0, RPal.s(Blocks.HAY_BLOCK));
    f.set(0, 1, 1, RPal.s(Blocks.DARK_OAK_TRAPDOOR).setValue(BlockStateProperties.OPEN, true)
        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
    f.set(-1, 1, 0, RPal.s(pal.fence));
  }
}
