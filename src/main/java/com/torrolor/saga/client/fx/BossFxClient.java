package com.torrolor.saga.client.fx;

import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.fx.BossFx;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/*
 * The client half of BossFx: each Fx packet becomes a live effect drawn every frame over its life,
 * in the veil pass for the dark palettes and the glow pass for the rest. Auras go to RoyalAura,
 * eclipse discs to EclipseDraw. A packet with a key replaces the live effect of the same kind and
 * key, so a source that resends keeps one effect alive instead of stacking copies.
 */
public final class BossFxClient {

  private BossFxClient() {}

  /** Per palette: the hot core colour, then the deep rim colour. */
  private static final float[][][] PALETTE = {
      {{0.75f, 0.95f, 1.00f}, {0.15f, 0.55f, 0.90f}},   // SOUL
      {{1.00f, 0.85f, 0.45f}, {0.95f, 0.30f, 0.05f}},   // FIRE
      {{0.95f, 0.90f, 1.00f}, {0.55f, 0.45f, 1.00f}},   // PRISM
      {{1.00f, 0.35f, 0.30f}, {0.55f, 0.02f, 0.04f}},   // BLOOD
      {{1.00f, 0.75f, 0.45f}, {0.35f, 0.05f, 0.15f}},   // ECLIPSE
      {{1.00f, 0.95f, 0.70f}, {1.00f, 0.60f, 0.20f}},   // CANDLE
      {{0.93f, 0.97f, 1.00f}, {0.36f, 0.64f, 1.00f}},   // ROYAL
      {{0.85f, 0.90f, 1.00f}, {0.40f, 0.50f, 1.00f}},   // STORM
      {{1.00f, 0.95f, 0.60f}, {0.90f, 0.65f, 0.10f}},   // GOLD
      {{1.00f, 0.40f, 0.35f}, {0.70f, 0.02f, 0.10f}},   // CRIMSON
      {{1.00f, 1.00f, 0.95f}, {0.75f, 0.78f, 0.80f}},   // PALE
      {{0.85f, 1.00f, 1.00f}, {0.35f, 0.75f, 0.95f}},   // ICE
      {{0.30f, 0.15f, 0.40f}, {0.03f, 0.00f, 0.06f}},   // SHADOW
      {{1.00f, 1.00f, 1.00f}, {0.70f, 0.75f, 0.85f}},   // SILVER
      {{0.90f, 0.70f, 1.00f}, {0.50f, 0.15f, 0.80f}},   // VIOLET
      {{0.80f, 1.00f, 0.50f}, {0.35f, 0.55f, 0.10f}},   // SICK
  };

  private static final Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1), UP = new Vec3(0, 1, 0);

  /** A live effect and the game time it arrived. */
  record Live(BossFx.Fx fx, long born) {}

  /** A comet head queued this frame. */
  private record Comet(Vec3 pos, Vec3 vel, float size, int palette) {}

  /** Oldest first; capped at 256. */
  static final List<Live> ACTIVE = new ArrayList<>();
  /** Filled by comet() during the frame and emptied once drawn; capped at 64. */
  private static final List<Comet> COMETS = new ArrayList<>();

  public static void register() {
    BossFx.onClient = BossFxClient::add;
    LevelStage.listen(BossFxClient::onStage);
    // Effects are stamped with the old level's game time, so they do not outlive the connection.
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut out) -> ACTIVE.clear());
  }

  static void add(BossFx.Fx f) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return;
    long now = mc.level.getGameTime();
    // key is the entity id; size 0 and life 0 (auraOff) let the aura fade out.
    if (f.kind() == BossFx.AURA) {
      RoyalAura.hold(f.key(), f.palette(), f.size(), now + f.life());
      return;
    }
    if (f.key() != 0) ACTIVE.removeIf(l -> l.fx.kind() == f.kind() && l.fx.key() == f.key());
    ACTIVE.add(new Live(f, now));
    while (ACTIVE.size() > 256) ACTIVE.remove(0);
  }

  /** A comet's head and its tail along -velocity, drawn this frame only: callers send it every frame. */
  public static void comet(Vec3 pos, Vec3 velocity, float size, int palette) {
    if (COMETS.size() < 64 && size > 0.01f) COMETS.add(new Comet(pos, velocity, size, palette));
  }

  private static void onStage(LevelStage e) {
    if (e.getStage() != LevelStage.Stage.AFTER_PARTICLES) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return;
    long now = mc.level.getGameTime();
    // Past their life, or born after now because the world clock was set back.
    ACTIVE.removeIf(l -> now - l.born > l.fx.life() + 1 || now < l.born);
    float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
    for (Live l : ACTIVE) {
      if (l.fx.kind() == BossFx.ECLIPSE_DISC) {
        float age = now - l.born + pt;
        EclipseDraw.queue(a(l.fx), l.fx.size(), fade(age / Math.max(1, l.fx.life())), age);
      }
    }
    if (ACTIVE.isEmpty() && COMETS.isEmpty()) return;

    Camera camera = e.getCamera();
    Vec3 cam = camera.position();
    Matrix4f m = new PoseStack().last().pose();
    MultiBufferSource.BufferSource src = MultiBufferSource.immediate();
    // The veil first, so the glow lands over it.
    for (int pass = 0; pass < 2; pass++) {
      RenderType type = pass == 0 ? SlashFx.VEIL : SlashFx.GLOW;
      SlashFx.Draw d = new SlashFx.Draw(src.getBuffer(type), m, cam, camera);
      for (Live l : ACTIVE) {
        if (pass == passOf(l.fx.palette())) draw(d, l, now - l.born + pt);
      }
      for (Comet c : COMETS) {
        if (pass != passOf(c.palette)) continue;
        float[][] p = palette(c.palette);
        line(d, c.pos.subtract(c.vel.scale(6)), c.pos, 6, 0, c.size * 1.6, rgba(p[1], 0.55f), 1f);
        d.disc(c.pos, c.size, p[0][0], p[0][1], p[0][2], 0.9f);
      }
      src.endBatch(type);
    }
    COMETS.clear();
  }

  /** Dark palettes darken in the veil pass; the rest add light in the glow pass. */
  private static int passOf(int palette) {
    return Math.floorMod(palette, PALETTE.length) == BossFx.SHADOW ? 0 : 1;
  }

  private static float[][] palette(int palette) {
    return PALETTE[Math.floorMod(palette, PALETTE.length)];
  }

  private static float[] rgba(float[] rgb, float a) {
    return new float[] {rgb[0], rgb[1], rgb[2], a};
  }

  private static Vec3 a(BossFx.Fx f) { return new Vec3(f.x(), f.y(), f.z()); }
  private static Vec3 b(BossFx.Fx f) { return new Vec3(f.x2(), f.y2(), f.z2()); }

  /** Quick in over the first 8% of life, then out. */
  private static float fade(float t) {
    t = Mth.clamp(t, 0f, 1f);
    return Mth.clamp(t / 0.08f, 0f, 1f) * (float) Math.pow(1 - t, 1.2);
  }

  private static void draw(SlashFx.Draw d, Live l, float age) {
    BossFx.Fx f = l.fx;
    float t = Mth.clamp(age / Math.max(1, f.life()), 0f, 1f);
    float k = fade(t);
    if (k <= 0.003f) return;
    float[][] p = palette(f.palette());
    float[] core = rgba(p[0], 1f), rim = rgba(p[1], 0.6f), edge = rgba(p[1], 0f);
    Vec3 a = a(f), b = b(f);
    double s = f.size();
    double seed = l.born * 0.37 + f.x() * 7.13 + f.z() * 3.71;
    switch (f.kind()) {
      case BossFx.BEAM -> {
        // A forward beam reaches out from a over its first quarter.
        Vec3 end = (f.flags() & 1) != 0 ? a.lerp(b, Math.min(1, t / 0.25)) : b;
        line(d, a, end, 12, s, s * 0.8, rim, k);
        line(d, a, end, 12, s * 0.35, s * 0.3, core, k);
        d.disc(end, s * 1.2, p[0][0], p[0][1], p[0][2], 0.7f * k);
      }
      case BossFx.IMPACT -> {
        d.disc(a, s * (0.6 + 1.4 * t), p[0][0], p[0][1], p[0][2], k);
        d.ring(a, X, Z, s * (0.5 + 2.5 * t), new double[] {-0.3 * s, 0, 0.3 * s},
            new float[][] {edge, rim, edge}, k, 32, 0, null);
        burst(d, a, s, t, seed, p, k, 8, false);
      }
      // b carries the start radius and the radial speed per tick (negative closes in).
      case BossFx.RING -> d.ring(a, X, Z, Math.max(0, f.x2() + f.y2() * age),
          new double[] {-0.5 * s, 0, 0.5 * s}, new float[][] {edge, core, edge}, k, 48, 0, null);
      case BossFx.PILLAR -> {
        double h = f.x2();
        d.tube(a, s * (0.8 + 0.2 * t), new double[] {0, h * 0.5, h}, new float[][] {rim, rim, edge}, k, 24);
        d.tube(a, s * 0.4, new double[] {0, h * 0.7, h}, new float[][] {core, rgba(p[0], 0.6f), edge}, k, 16);
      }
      case BossFx.SLASH -> {
        // b carries yaw and pitch in degrees and roll in radians, as a Slashes slash does.
        Vec3[] basis = basis((float) f.x2(), (float) f.y2(), (float) f.z2());
        double reach = s * (1 - Math.pow(1 - t, 2.4));
        double half = (f.flags() & BossFx.BIG) != 0 ? 1.4 : 1.05;
        arc(d, a, basis[0], basis[1], reach, half, 0.18 * s, core, rim, k);
        if ((f.flags() & BossFx.HIT) != 0) d.disc(a.add(basis[0].scale(reach)), s * 0.3, p[0][0], p[0][1], p[0][2], k);
      }
      case BossFx.FLARE -> {
        d.disc(a, s * (1 + 0.5 * t), p[1][0], p[1][1], p[1][2], k);
        d.disc(a, s * 0.4, p[0][0], p[0][1], p[0][2], k);
      }
      case BossFx.LANCE -> {
        line(d, a, b, 8, s * 0.5, s * 0.15, rim, k);
        line(d, a, b, 8, s * 0.15, s * 0.05, core, k);
      }
      case BossFx.BLOB -> {
        // b is the velocity per tick; the blob falls under gravity.
        Vec3 at = a.add(b.scale(age)).add(0, -0.02 * age * age, 0);
        Vec3 vel = b.add(0, -0.04 * age, 0);
        line(d, at.subtract(vel.scale(2)), at, 4, 0, s * 0.8, rim, k);
        d.disc(at, s * 0.5, p[1][0], p[1][1], p[1][2], k);
        d.disc(at, s * 0.25, p[0][0], p[0][1], p[0][2], k);
      }
      case BossFx.POOL -> {
        double r = s * Math.min(1, t / 0.15);
        d.ring(a.add(0, 0.03, 0), X, Z, r, new double[] {-r, -0.3 * r, 0},
            new float[][] {rgba(p[1], 0.5f), rim, edge}, k, 32, 0, null);
      }
      case BossFx.SPIKES -> {
        // Out fast over the first fifth, then sinking back.
        float rise = Mth.clamp(t / 0.2f, 0f, 1f) * (1 - Mth.clamp((t - 0.6f) / 0.4f, 0f, 1f));
        for (int i = 0; i < 10; i++) {
          double ang = SlashFx.Draw.hash(seed + i * 12.9898) * Math.PI * 2;
          double dist = s * Math.sqrt(SlashFx.Draw.hash(seed + i * 78.233));
          Vec3 base = a.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
          double h = (0.8 + SlashFx.Draw.hash(seed + i * 39.425)) * rise * (0.5 + 0.5 * s);
          d.streak(base, base.add(0, h, 0), 0.12, rim, core, k);
        }
      }
      case BossFx.THREAD -> {
        // A thin strand that wavers across its length by up to size.
        Vec3 side = b.subtract(a).cross(UP);
        side = side.lengthSqr() < 1e-8 ? X : side.normalize();
        Vec3 prev = a;
        for (int i = 1; i <= 10; i++) {
          double u = i / 10.0;
          Vec3 next = a.lerp(b, u).add(side.scale(s * Math.sin(Math.PI * u) * Math.sin(age * 0.5 + i * 1.3)));
          d.streak(prev, next, 0.04, core, core, k);
          prev = next;
        }
      }
      case BossFx.TARGET -> {
        float pulse = 0.7f + 0.3f * Mth.sin(age * 0.9f);
        Vec3 c = a.add(0, 0.05, 0);
        d.ring(c, X, Z, s, new double[] {-0.15, 0, 0.15}, new float[][] {edge, core, edge}, k * pulse, 40, 0, null);
        d.ring(c, X, Z, s * (1 - t), new double[] {-0.1, 0, 0.1}, new float[][] {edge, rim, edge}, k, 32, 0, null);
      }
      case BossFx.WAVE -> {
        // b carries the yaw and pitch it travels along, in degrees; size is how far it goes.
        Vec3[] basis = basis((float) f.x2(), (float) f.y2(), 0);
        arc(d, a, basis[0], basis[1], s * (1 - Math.pow(1 - t, 1.6)), 0.9, 0.6 + 0.1 * s, core, rim, k);
      }
      case BossFx.CRACK -> jagged(d, a.add(0, 0.04, 0), b.add(0, 0.04, 0), 9, s * 0.4, seed, 0.08 * s + 0.04, core, k);
      case BossFx.FIRELINE -> {
        int n = Math.max(2, (int) (a.distanceTo(b) / 1.2));
        for (int i = 0; i <= n; i++) {
          flame(d, 3, a.lerp(b, (double) i / n), s * 2 * (1 - t * 0.5), s, age * 0.35 + i, k);
        }
      }
      case BossFx.SPURT -> burst(d, a, s, t, seed, p, k, 8, true);
      case BossFx.ARC -> {
        // Re-struck every two ticks.
        jagged(d, a, b, 10, s * 0.3, seed + (int) (age / 2), 0.05 * s + 0.03, core, k);
        d.disc(b, s * 0.4, p[1][0], p[1][1], p[1][2], k);
      }
      case BossFx.HALO -> {
        // a is the ring up high; b is the ground it stands over.
        d.ring(a, X, Z, s, new double[] {-0.25, 0, 0.25}, new float[][] {edge, core, edge}, k, 48, 0, null);
        line(d, a, b, 8, s * 0.8, s * 0.4, rgba(p[1], 0.25f), k);
      }
      case BossFx.BOLT -> {
        // Bright at once, then gone.
        float flash = (float) Math.pow(1 - t, 2);
        jagged(d, a, b, 12, s * 2.5, seed, 0.08 * s + 0.04, core, flash);
        jagged(d, a, b, 12, s * 2.5, seed, 0.3 * s + 0.1, rim, flash * 0.6f);
        d.disc(b, s * 3, p[0][0], p[0][1], p[0][2], flash);
      }
      default -> { }
    }
  }

  /** forward along yaw/pitch (degrees), and a right axis across it rolled by roll (radians). */
  private static Vec3[] basis(float yaw, float pitch, float roll) {
    Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
    Vec3 flat = forward.cross(UP);
    Vec3 right = flat.lengthSqr() < 1e-6 ? X : flat.normalize();
    Vec3 up = right.cross(forward).normalize();
    return new Vec3[] {forward, right.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)))};
  }

  /** A band along the arc [-half, half] rad at radius r around c, in the forward/right plane. */
  private static void arc(SlashFx.Draw d, Vec3 c, Vec3 fwd, Vec3 right, double r, double half,
                          double width, float[] core, float[] rim, float a) {
    if (r <= 0.01) return;
    float[] out = {rim[0], rim[1], rim[2], 0f};
    int n = 24;
    for (int j = 0; j < n; j++) {
      double u0 = -1 + 2.0 * j / n, u1 = -1 + 2.0 * (j + 1) / n;
      Vec3 d0 = fwd.scale(Math.cos(u0 * half)).add(right.scale(Math.sin(u0 * half)));
      Vec3 d1 = fwd.scale(Math.cos(u1 * half)).add(right.scale(Math.sin(u1 * half)));
      float a0 = a * (float) SlashFx.Draw.taper(u0), a1 = a * (float) SlashFx.Draw.taper(u1);
      double[] offs = {-width, 0, width * 0.5};
      float[][] cols = {out, core, out};
      for (int b = 0; b < 2; b++) {
        Vec3 p00 = c.add(d0.scale(r + offs[b])), p01 = c.add(d1.scale(r + offs[b]));
        Vec3 p11 = c.add(d1.scale(r + offs[b + 1])), p10 = c.add(d0.scale(r + offs[b + 1]));
        d.v(p00.x, p00.y, p00.z, cols[b], a0);
        d.v(p01.x, p01.y, p01.z, cols[b], a1);
        d.v(p11.x, p11.y, p11.z, cols[b + 1], a1);
        d.v(p10.x, p10.y, p10.z, cols[b + 1], a0);
      }
    }
  }

  /** A zigzag from a to b, each joint thrown sideways by up to jitter (none at the ends). */
  private static void jagged(SlashFx.Draw d, Vec3 a, Vec3 b, int n, double jitter, double seed,
                             double half, float[] col, float alpha) {
    Vec3 prev = a;
    for (int i = 1; i <= n; i++) {
      double u = (double) i / n;
      double off = i == n ? 0 : jitter;
      Vec3 next = a.lerp(b, u).add(
          (SlashFx.Draw.hash(seed + i * 12.9898) - 0.5) * 2 * off,
          (SlashFx.Draw.hash(seed + i * 78.233) - 0.5) * off,
          (SlashFx.Draw.hash(seed + i * 39.425) - 0.5) * 2 * off);
      d.streak(prev, next, half, col, col, alpha);
      prev = next;
    }
  }

  /** Streaks thrown out from c: sideways for an impact, up and falling back for a spurt. */
  private static void burst(SlashFx.Draw d, Vec3 c, double s, float t, double seed, float[][] p,
                            float k, int count, boolean up) {
    float[] hot = rgba(p[0], 1f), tail = rgba(p[1], 0f);
    for (int i = 0; i < count; i++) {
      double ang = SlashFx.Draw.hash(seed + i * 12.9898) * Math.PI * 2;
      double sp = 0.6 + SlashFx.Draw.hash(seed + i * 78.233);
      Vec3 dir = up ? new Vec3(Math.cos(ang) * 0.35, 1, Math.sin(ang) * 0.35)
                    : new Vec3(Math.cos(ang), 0.25 * SlashFx.Draw.hash(seed + i), Math.sin(ang));
      Vec3 head = c.add(dir.scale(s * sp * 2 * t)).add(0, up ? -2.5 * s * t * t : 0, 0);
      d.streak(head.subtract(dir.scale(0.3 * s)), head, 0.05 * s + 0.02, tail, hot, k);
    }
  }

  /**
   * A tapered camera-facing beam from {@code from} to {@code to}, in {@code segs} pieces whose
   * width runs from {@code widthFrom} to {@code widthTo}; rgba's alpha is scaled by k.
   */
  static void line(SlashFx.Draw d, Vec3 from, Vec3 to, int segs, double widthFrom, double widthTo,
                   float[] rgba, float k) {
    for (int i = 0; i < segs; i++) {
      double u0 = (double) i / segs, u1 = (double) (i + 1) / segs;
      double w = Mth.lerp((u0 + u1) * 0.5, widthFrom, widthTo);
      d.streak(from.lerp(to, u0), from.lerp(to, u1), w * 0.5, rgba, rgba, k);
    }
  }

  /**
   * {@code n} flickering tongues of fire rising {@code height} from base, spread over
   * {@code width}, deep red at the root and fading out yellow at the tips.
   */
  static void flame(SlashFx.Draw d, int n, Vec3 base, double height, double width, double phase, float alpha) {
    float[] root = {1f, 0.25f, 0.08f, 0.9f}, tip = {1f, 0.75f, 0.4f, 0f};
    for (int i = 0; i < n; i++) {
      double ph = phase + i * 1.7;
      double spread = (n == 1 ? 0 : (double) i / (n - 1) - 0.5) * width;
      Vec3 foot = base.add(spread * Math.cos(ph * 0.3), 0, spread * Math.sin(ph * 0.3));
      double h = height * (0.6 + 0.4 * (0.5 + 0.5 * Math.sin(ph)));
      Vec3 top = foot.add(Math.sin(ph * 1.3) * width * 0.3, h, Math.cos(ph * 1.1) * width * 0.3);
      d.streak(foot, top, width * 0.25 * (1 - 0.5 * Math.abs(spread) / Math.max(width, 1e-6)), root, tip, alpha);
    }
  }
}
