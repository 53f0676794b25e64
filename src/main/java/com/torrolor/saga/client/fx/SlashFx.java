package com.torrolor.saga.client.fx;

import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.fx.Slashes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;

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
import org.joml.Vector3f;

/*
 * Client-side slash effects. Each active slash animates over its life and is
 * drawn in two passes every frame: a dark VEIL pass, then an additive GLOW pass.
 */
public final class SlashFx {

  /**
   * Two passes. VEIL is alpha-blended, GLOW is additive. Both are depth-tested
   * against the world but write only colour, never depth.
   */
  public static final RenderType GLOW = FxTypes.color("aoso_slash_glow", BlendFunction.LIGHTNING);
  public static final RenderType VEIL = FxTypes.color("aoso_slash_veil", BlendFunction.TRANSLUCENT);

  private SlashFx() {}

  static final class Fx {
    Slashes.Slash slash;
    long born;
    /** The slash's origin, and its orientation frame (forward/right/up). */
    Vec3 origin;
    Vec3 forward, right, up;
    float seed;
  }

  /**
   * Only the client thread touches this list, from add() and onRender(). Insertion order is age
   * order, so the front holds the oldest.
   */
  private static final List<Fx> ACTIVE = new ArrayList<>();

  public static void register() {
    Slashes.onClient = SlashFx::add;
    LevelStage.listen(SlashFx::onRender);
    // Effects are stamped with the old level's game time, so they are cleared on logout rather
    // than carried into the next world.
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut out) -> ACTIVE.clear());
  }

  static void add(Slashes.Slash s) {
    Minecraft mc = Minecraft.getInstance();
    // Without a level there is no game time to stamp the birth, so the slash is dropped.
    if (mc.level == null) return;
    Fx fx = frame(s, mc.level.getGameTime());
    // After adding, the oldest entries are dropped from the front so at most 64 stay active.
    ACTIVE.add(fx);
    while (ACTIVE.size() > 64) ACTIVE.remove(0);
    // Explosions shake the screen from their origin, harder for dir 1.
    if (s.kind() == 4)
      ScreenShake.add(s.dir() == 1 ? 1.5f : 0.9f, fx.origin);
  }

  /**
   * The slash's frame, computed once at birth: the origin and a
   * forward/right/up basis rolled by the slash's roll. Animation progress is
   * derived from `gameTime - born` each frame.
   */
  static Fx frame(Slashes.Slash s, long born) {
    Fx fx = new Fx();
    fx.slash = s;
    fx.born = born;
    fx.origin = new Vec3(s.x(), s.y(), s.z());
    // directionFromRotation gives a unit vector, so forward needs no normalising.
    Vec3 forward = Vec3.directionFromRotation(s.pitch(), s.yaw());
    Vec3 worldUp = new Vec3(0, 1, 0);
    // The cross product with world up is near zero when looking straight up or down. World X
    // stands in then, so normalize never sees a zero vector.
    Vec3 flat = forward.cross(worldUp);
    Vec3 right = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    // Perpendicular to both right and forward, which completes the basis.
    Vec3 up = right.cross(forward).normalize();
    double cr = Math.cos(s.roll()), sr = Math.sin(s.roll());
    fx.forward = forward;
    // This rotates right and up by roll radians in the plane across forward. At roll 0 they are
    // unchanged; at pi/2, right becomes the old up and up becomes the old -right.
    fx.right = right.scale(cr).add(up.scale(sr));
    fx.up = up.scale(cr).subtract(right.scale(sr));
    // Example: x 10, z 0, born 1000 gives 71.3 + 370 = 441.3, so the seed is 41.3. Java's % keeps
    // the sign of the left side, so negative coordinates give seeds in (-100, 0].
    fx.seed = (float) ((s.x() * 7.13 + s.z() * 3.71 + born * 0.37) % 100.0);
    return fx;
  }

  private static void onRender(LevelStage ev) {
    if (ev.getStage() != LevelStage.Stage.AFTER_PARTICLES) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || ACTIVE.isEmpty()) return;
    float pt = ev.getPartialTick().getGameTimeDeltaPartialTick(false);
    long now = mc.level.getGameTime();
    // An entry stays until its age passes life + 1 ticks. With life 20 it is dropped once now -
    // born reaches 22. The kinds that use the life fraction have faded to zero by then, while
    // groundRing and inhale read the tick age directly.
    ACTIVE.removeIf(f -> now - f.born > f.slash.life() + 1 || now < f.born); // + world rewound
    if (ACTIVE.isEmpty()) return;

    Camera camera = ev.getCamera();
    Vec3 cam = camera.position();
    // A fresh PoseStack gives an identity pose; v() subtracts the camera position itself.
    Matrix4f pose = new PoseStack().last().pose();
    MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
    // VEIL is drawn first so the dark layer lies under the additive glow. Neither pass writes
    // depth, so only this order decides how they stack.
    for (int pass = 0; pass < 2; pass++) {
      RenderType type = pass == 0 ? VEIL : GLOW;
      Draw d = new Draw(buffers.getBuffer(type), pose, cam, camera);
      for (Fx fx : ACTIVE) {
        // The partial tick makes the age fractional, so motion stays smooth between ticks.
        float age = now - fx.born + pt;
        float t = Mth.clamp(age / fx.slash.life(), 0f, 1f);
        // Kinds outside 0 to 7 draw nothing.
        switch (fx.slash.kind()) {
          case 0 -> energy(d, fx, t, pass);
          case 1 -> abyss(d, fx, t, pass);
          case 2 -> hit(d, fx, t, pass, false);
          case 3 -> hit(d, fx, t, pass, true);
          case 4 -> scream(d, fx, t, pass);
          case 5 -> soundWave(d, fx, t, pass);
          // Ring and inhale animate by absolute age in ticks, not the life fraction.
          case 6 -> groundRing(d, fx, age, pass);
          case 7 -> inhale(d, fx, age, pass);
        }
      }
      // flush each pass before the next one starts
      buffers.endBatch(type);
    }
  }

  /** Eases from the start distance out to the slash's range. */
  private static double reach(Fx fx, float t, double start) {
    // The reach eases out from start at t = 0 to range at t = 1. At t = 0.5 it covers 81% of the
    // distance.
    double ease = 1 - Math.pow(1 - t, 2.4);
    return start + (fx.slash.range() - start) * ease;
  }

  /** One fade for both passes: quick fade-in, then decay towards the end. */
  private static float fade(float t) {
    // Zero at t = 0, near its peak of 0.92 at t = 0.06, and zero again at t = 1.
    return Mth.clamp(t / 0.06f, 0f, 1f) * (float) Math.pow(1 - t, 1.3);
  }

  /** Fraction of the arc revealed, easing out over the first 28% of life. */
  private static float sweep(float t) {
    float raw = Mth.clamp(t / 0.28f, 0f, 1f);
    // Cubic ease-out. At t = 0.14 the raw value is 0.5 and 87.5% of the arc is shown; the whole
    // arc is shown from t = 0.28.
    return 1f - (1f - raw) * (1f - raw) * (1f - raw);
  }

  /** ENERGY: a blue crescent with a warm/white core, a faint inner wake and sparks. */
  private static void energy(Draw d, Fx fx, float t, int pass) {
    float f = fade(t);
    if (f <= 0.003f) return;
    double lead = reach(fx, t, 1.6);
    double p = 0.7 + 0.26 * lead;
    double th = 0.95;
    float span = sweep(t);
    if (pass == 0) {
      // soft aura
      d.crescent(fx, lead, p, th, span, 0.0,
          new float[]{0f, 0.55f, 0.95f, 1.2f},
          new float[][]{
              {0.10f, 0.35f, 0.55f, 0f},
              {0.10f, 0.35f, 0.60f, 0.22f},
              {0.15f, 0.45f, 0.70f, 0.28f},
              {0.10f, 0.30f, 0.50f, 0f}},
          f);
      return;
    }
    // two smaller, fainter echoes behind the main crescent
    for (int pl = 2; pl >= 1; pl--) {
      // The echo at pl = 2 sits at 70% of lead and the one at pl = 1 at 85%, never closer than
      // 1.2.
      double o = 1 - 0.15 * pl;
      d.crescent(fx, Math.max(1.2, lead * o), p * (1 - 0.10 * pl), th * (1 - 0.06 * pl), span, 0.0,
          new float[]{0.20f, 0.75f, 0.97f, 1.15f},
          new float[][]{
              {0.30f, 0.70f, 1.00f, 0f},
              {0.30f, 0.75f, 1.00f, 0.50f},
              {0.60f, 0.90f, 1.00f, 0.80f},
              {0.30f, 0.70f, 1.00f, 0f}},
          f * (pl == 1 ? 0.42f : 0.20f));
    }
    d.crescent(fx, lead, p, th, span, 0.0,
        new float[]{0f, 0.45f, 0.82f, 1.00f, 1.32f},
        new float[][]{
            {0.25f, 0.60f, 1f, 0f},
            {0.30f, 0.70f, 1f, 0.35f},
            {0.45f, 0.88f, 1f, 0.90f},
            {0.50f, 0.90f, 1f, 0.75f},
            {0.30f, 0.60f, 1f, 0f}},
        f);
    d.crescent(fx, lead, p, th, span, 0.0,
        new float[]{0.78f, 0.93f, 1.03f},
        new float[][]{{1, 0.90f, 0.55f, 0}, {1f, 0.96f, 0.80f, 1f}, {1, 0.90f, 0.60f, 0}}, f);
    d.crescent(fx, lead, p, th, span, 0.0,
        new float[]{0.89f, 0.935f, 0.98f},
        new float[][]{{1f, 1f, 1f, 0}, {1f, 1f, 1f, 1f}, {1f, 1f, 1f, 0}}, f);
    d.wake(fx, lead, th, span, 0.30f, 0.65f, 1.0f, 0.22f * f);
    d.sparks(fx, t, lead, p, th, span, 14, 1.0f, 0.95f, 0.75f, f, 0.045);
  }

  /** ABYSS: a black crescent body with a crimson edge, a ragged outline and red sparks. */
  private static void abyss(Draw d, Fx fx, float t, int pass) {
    float f = fade(t);
    if (f <= 0.003f) return;
    double lead = reach(fx, t, 1.8);
    double p = 0.9 + 0.3 * lead;
    double th = 1.0;
    float span = sweep(t);
    double bow = 0.08;
    if (pass == 0) {
      // dark body and a smaller inner shadow
      d.crescent(fx, Math.max(1.4, lead * 0.82), p * 0.9, th * 0.95, span, bow,
          new float[]{0.10f, 0.60f, 1.0f, 1.15f},
          new float[][]{
              {0.020f, 0.000f, 0.030f, 0f},
              {0.040f, 0.000f, 0.040f, 0.40f},
              {0.080f, 0.000f, 0.030f, 0.30f},
              {0.000f, 0.000f, 0.000f, 0f}},
          f);
      d.crescent(fx, lead, p, th, span, bow,
          new float[]{0f, 0.30f, 0.75f, 0.98f, 1.12f},
          new float[][]{
              {0.020f, 0.000f, 0.030f, 0f},
              {0.030f, 0.000f, 0.040f, 0.75f},
              {0.050f, 0.000f, 0.040f, 0.92f},
              {0.12f, 0.000f, 0.02f, 0.70f},
              {0.10f, 0.00f, 0.00f, 0f}},
          f);
      d.wake(fx, lead, th, span, 0.03f, 0.00f, 0.04f, 0.35f * f);
      return;
    }
    d.crescent(fx, lead, p, th, span, bow,
        new float[]{0.84f, 0.97f, 1.04f, 1.30f},
        new float[][]{
            {0.90f, 0.050f, 0.030f, 0f},
            {1f, 0.120f, 0.050f, 0.95f},
            {1f, 0.10f, 0.05f, 0.60f},
            {0.70f, 0f, 0f, 0}},
        f);
    d.crescent(fx, lead, p, th, span, bow,
        new float[]{0.92f, 0.975f, 1.01f},
        new float[][]{{1f, 0.55f, 0.35f, 0}, {1f, 0.70f, 0.50f, 1}, {1f, 0.40f, 0.20f, 0}}, f);
    d.crescent(fx, lead, p, th, span, bow,
        new float[]{-0.080f, 0.000f, 0.10f},
        new float[][]{{0.80f, 0f, 0f, 0}, {1f, 0.12f, 0.06f, 0.55f}, {0.80f, 0f, 0f, 0}}, f);
    d.crescent(fx, Math.max(1.4, lead * 0.82), p * 0.9, th * 0.95, span, bow,
        new float[]{0.85f, 0.98f, 1.10f},
        new float[][]{{0.80f, 0.00f, 0.00f, 0}, {0.90f, 0.05f, 0.03f, 0.40f}, {0.80f, 0f, 0f, 0}}, f);
    d.sparks(fx, t, lead, p, th, span, 18, 1.0f, 0.25f, 0.08f, f, 0.06);
  }

  /** HIT: two crossed lenses at the hit point, blue (or black and red for the
   *  abyss variant), with a short flash. */
  private static void hit(Draw d, Fx fx, float t, int pass, boolean abyss) {
    float f = (float) Math.pow(1 - t, 1.2) * Mth.clamp(t / 0.08f, 0f, 1f);
    if (f <= 0.003f) return;
    double p = fx.slash.range();
    Vec3 c = fx.origin;
    // two cuts, the second starting slightly later
    for (int gi = 0; gi < 2; gi++) {
      // The second cut starts at t = 0.16 and is rescaled by 1 / 0.84, so both cuts reach g = 1 at
      // t = 1.
      float g = Mth.clamp((t - gi * 0.16f) / (1f - gi * 0.16f), 0f, 1f);
      if (g <= 0f) continue;
      double span = p * (0.55 + 0.45 * (1 - Math.pow(1 - g, 3)));
      double h = p * 0.11 * (1 - 0.6 * g);
      // the cuts are tilted +-0.62 rad around the slash roll, in screen space
      double rho = fx.slash.roll() + (gi == 0 ? 0.62 : -0.62) + Math.PI / 2;
      float a = f * (1 - 0.3f * g);
      if (abyss) {
        if (pass == 0) {
          // charcoal cut bodies
          d.lens(c, rho, span, h * 2.2,
              new float[]{-1f, 0f, 1f},
              new float[][]{{0.030f, 0f, 0.030f, 0f}, {0.04f, 0f, 0.04f, 0.85f}, {0.03f, 0f, 0.03f, 0f}},
              a);
        } else {
          d.lens(c, rho, span * 1.05, h * 1.6,
              new float[]{-1f, -0.3f, 0f, 0.3f, 1f},
              new float[][]{
                  {0.80f, 0f, 0f, 0},
                  {1f, 0.10f, 0.05f, 0.60f},
                  {1f, 0.20f, 0.10f, 0f},
                  {1f, 0.10f, 0.05f, 0.60f},
                  {0.80f, 0f, 0f, 0}},
              a);
          d.lens(c, rho, span, h * 0.35,
              new float[]{-1f, 0f, 1f},
              new float[][]{{1f, 0.60f, 0.40f, 0}, {1f, 0.75f, 0.60f, 1f}, {1, 0.60f, 0.40f, 0}},
              a);
        }
      } else {
        if (pass == 0) {
          d.lens(c, rho, span, h * 2.0,
              new float[]{-1f, 0f, 1f},
              new float[][]{{0.10f, 0.35f, 0.60f, 0}, {0.12f, 0.40f, 0.65f, 0.30f}, {0.10f, 0.35f, 0.60f, 0}},
              a);
        } else {
          d.lens(c, rho, span * 1.10, h * 2.4,
              new float[]{-1f, 0f, 1f},
              new float[][]{{0.30f, 0.70f, 1f, 0f}, {0.45f, 0.85f, 1f, 0.85f}, {0.30f, 0.70f, 1f, 0f}},
              a);
          // thin white core
          d.lens(c, rho, span, h * 0.60,
              new float[]{-1f, 0f, 1f},
              new float[][]{{1f, 1f, 1f, 0}, {1f, 0.98f, 0.90f, 1f}, {1, 1f, 1f, 0}},
              a);
        }
      }
    }
    // short flash at the hit point
    if (pass == 1 && t < 0.45f) {
      // The flash scales from full at t = 0 down to zero at t = 0.45.
      float s = (1 - t / 0.45f) * f;
      if (abyss) d.disc(c, p * (0.25 + 0.4 * t), 1f, 0.25f, 0.10f, 0.7f * s);
      else d.disc(c, p * (0.25 + 0.4 * t), 0.75f, 0.95f, 1.0f, 0.85f * s);
    }
  }

  // ---- Explode palette -----------------------------------------------------

  private static final float[] VOID = {0.030f, 0.022f, 0.030f};
  private static final float[] ASH = {0.86f, 0.83f, 0.80f};
  private static final float[] EMBER = {1.0f, 0.32f, 0.12f};

  private static float[] c(float[] rgb, float a) { return new float[]{rgb[0], rgb[1], rgb[2], a}; }

  /**
   * EXPLODE: an expanding ground ring, a pillar and a rim-lit shell around the
   * origin, with radial streaks and an early flash. dir 1 adds ember colours.
   */
  private static void scream(Draw d, Fx fx, float t, int pass) {
    boolean purge = fx.slash.dir() == 1;
    double range = fx.slash.range();
    double eo = 1 - Math.pow(1 - t, 3);            // fast expansion, slow settle
    float f = (float) Math.pow(1 - t, 1.3) * Mth.clamp(t / 0.03f, 0f, 1f);
    if (f <= 0.003f) return;
    Vec3 o = fx.origin;
    // The radius eases from 0.8 at birth out to range.
    double R = 0.8 + (range - 0.8) * eo;
    float[] tip = purge ? EMBER : ASH;

    if (pass == 0) {
      // dark ground ring under the blast
      d.ring(o.add(0, 0.07, 0), X, Z, R,
          new double[]{-2.4, -0.7, 0.0, 0.5},
          new float[][]{c(VOID, 0f), c(VOID, 0.55f), c(VOID, 0.70f), c(VOID, 0f)},
          f, 64, 0.0, null);
      // dark column, strongest at the ground and fading upward
      double colH = 1.6 + 0.10 * range;
      d.tube(o, R - 0.15,
          new double[]{0.0, colH * 0.40, colH},
          new float[][]{c(VOID, 0.50f), c(VOID, 0.25f), c(VOID, 0f)},
          f, 64);
      // dark shell
      d.bubble(o.add(0, 1.2, 0), R * 0.92, c(VOID, 0.50f), f * 0.8f, 3.0, 0.0);
      return;
    }

    // pale shell, with an ember inner shell for dir 1
    d.bubble(o.add(0, 1.2, 0), R * 0.92, c(ASH, 0.55f), f, 2.6, 0.0);
    if (purge) d.bubble(o.add(0, 1.2, 0), R * 0.88, c(EMBER, 0.35f), f, 4.0, 0.0);

    // bright band on the upper part of the column
    double colH = 1.6 + 0.10 * range;
    d.tube(o, R, new double[]{colH * 0.50, colH * 0.80, colH * 1.0},
        new float[][]{c(tip, 0f), c(tip, 0.42f), c(tip, 0f)},
        f, 64);

    // pale ground ring
    d.ring(o.add(0, 0.09, 0), X, Z, R,
        new double[]{-0.5, 0.15, 0.8},
        new float[][]{c(ASH, 0f), c(ASH, 0.85f), c(ASH, 0f)},
        f, 64, 0.0, null);

    // radial streaks just above the ground, pointing outward at the ring edge
    for (int i = 0; i < 40; i++) {
      double h1 = Draw.hash(i * 12.9898 + fx.seed), h2 = Draw.hash(i * 78.233 + fx.seed);
      // Each of the 40 streaks keeps to its own 1/40 slot, jittered by under 80% of it, so
      // neighbours never swap or stack.
      double az = (i + h1 * 0.8) / 40 * Math.PI * 2;
      // Streaks run from 55 to 80% of R out to 95 to 103% of R.
      double tr = R * (0.55 + 0.25 * h2);
      double te = R * (0.95 + 0.08 * h1);
      Vec3 dir = new Vec3(Math.cos(az), 0, Math.sin(az));
      d.streak(o.add(dir.scale(tr)).add(0, 0.12, 0),
          o.add(dir.scale(te)).add(0, 0.12, 0),
          0.06 + 0.06 * h2, c(tip, 0f), c(purge && (i % 2 == 0) ? EMBER : ASH, 1f), f * 0.80f);
    }
    // early core flash above the origin
    if (t < 0.30f) {
      float cf = (1 - t / 0.30f);
      Vec3 cc = o.add(0, 2.25, 0);
      d.disc(cc, 1.2 + 3.0 * t, ASH[0], ASH[1], ASH[2], 0.9f * cf);
      if (purge) d.disc(cc, 0.8 + 2.0 * t, EMBER[0], EMBER[1], EMBER[2], 0.8f * cf);
    }
  }

  /** SOUND: a ring travelling forward from the origin, growing as it goes and
   *  tilted back along its direction of travel. */
  private static void soundWave(Draw d, Fx fx, float t, int pass) {
    boolean purge = fx.slash.dir() == 1;
    double full = fx.slash.range();
    double S = full * (1 - Math.pow(1 - t, 1.7));
    float f = (float) Math.pow(1 - t, 1.5) * Mth.clamp(t / 0.08f, 0f, 1f);
    if (f <= 0.003f) return;
    // At S = 0 the ring radius is 0.45 and the band width is 0.265.
    double r = 0.45 + 0.42 * S;             // expands modestly; flight is the motion
    double ht = 0.22 + 0.10 * r;            // band width
    Vec3 front = fx.origin.add(fx.forward.scale(S));
    if (pass == 0) {
      // dark band just inside the bright crest
      d.ring(front, fx.right, fx.up, r,
          new double[]{-ht, -0.15 * ht, ht * 0.5},
          new float[][]{c(VOID, 0f), c(VOID, 0.60f), c(VOID, 0f)},
          f, 40, 0.7, fx.forward);
    } else {
      float[] tip = purge ? EMBER : ASH;
      // A tilt of 0.7 along forward pushes each band back by offset * 0.7. The outer edge trails
      // the inner one and the ring reads as a cone opening backward.
      d.ring(front, fx.right, fx.up, r,
          new double[]{0.0, ht * 0.55, ht * 1.10},
          new float[][]{c(tip, 0f), c(tip, 0.75f), c(tip, 0f)},
          f, 40, 0.7, fx.forward);
    }
  }

  /** RING: a ground ring with a low wall, expanding from the origin out to the
   *  range over the slash's life and fading over the last 28% of the radius. */
  private static void groundRing(Draw d, Fx fx, float age, int pass) {
    boolean purge = fx.slash.dir() == 1;
    double range = fx.slash.range();
    // The radius grows linearly from 1 at age 0 to range at age life. With range 20 and life 38 it
    // grows 0.5 per tick. Math.max(1, ...) keeps a zero life from dividing by zero.
    double radius = 1.0 + (range - 1.0) / Math.max(1, fx.slash.life()) * age;
    // Once the ring passes range nothing is drawn, even though the entry lingers until life + 1.
    if (radius > range) return;
    // Full strength up to 72% of range, then linear down to zero at range. For range 20 the fade
    // starts at radius 14.4.
    float edge = (float) (1.0 - Mth.clamp((radius - range * 0.72) / (range * 0.28), 0.0, 1.0));
    float f = edge * Mth.clamp(age / 2f, 0f, 1f);
    if (f <= 0.003f) return;
    Vec3 o = fx.origin;
    // full strength only for ranges of 20 or more
    float strength = range >= 20.0 ? 1f : 0.5f;
    if (pass == 0) {
      // dark wall and ground band at the expanding radius
      d.tube(o, radius, new double[]{0.0, 0.55, 1.15},
          new float[][]{c(VOID, 0.75f), c(VOID, 0.45f), c(VOID, 0f)},
          f * strength, 72);
      d.ring(o.add(0, 0.07, 0), X, Z, radius,
          new double[]{-1.6, -0.30, 0.35},
          new float[][]{c(VOID, 0f), c(VOID, 0.55f), c(VOID, 0f)},
          f * strength, 72, 0.0, null);
    } else {
      float[] tip = purge ? EMBER : ASH;
      // The bright wall sits 0.03 outside the dark one.
      d.tube(o, radius + 0.03, new double[]{0.75, 1.0, 1.2},
          new float[][]{c(tip, 0f), c(tip, 0.55f), c(tip, 0f)},
          f * strength, 72);
      d.ring(o.add(0, 0.09, 0), X, Z, radius,
          new double[]{0.0, 0.30, 0.75},
          new float[][]{c(ASH, 0f), c(ASH, 0.60f), c(ASH, 0f)},
          f * strength, 72, 0.0, null);
    }
  }

  /** INHALE: camera-facing rings and streaks contracting toward the origin.
   *  `gt` is the age in ticks. */
  private static void inhale(Draw d, Fx fx, float gt, int pass) {
    boolean purge = fx.slash.dir() == 1;
    double range = fx.slash.range();
    // fades out over the last 4 ticks of its life
    float f = Mth.clamp((fx.slash.life() - gt) / 4f, 0f, 1f);
    if (f <= 0f) return;
    // rings lie in the screen plane
    Vec3 worldL = new Vec3(d.left.x(), d.left.y(), d.left.z());
    Vec3 worldU = new Vec3(d.up.x(), d.up.y(), d.up.z());
    float[] tip = purge ? EMBER : ASH;

    // three staggered rings shrinking toward the origin
    for (int i = 0; i < 3; i++) {
      // Each ring repeats every 9 ticks, with the three a third of a cycle apart.
      float ph = (gt / 9f + i / 3f) % 1f;
      // The radius shrinks from range + 0.25 to 0.25. The sin fade is zero at both ends of the
      // phase, so the wrap back to full size is hidden.
      double R = 0.25 + range * Math.pow(1 - ph, 1.4);
      float a = (float) Math.sin(Math.PI * ph) * f;
      double e = 0.12 + 0.08 * R;
      if (pass == 0) {
        d.ring(fx.origin, worldL, worldU, R, new double[]{-e, 0, e},
            new float[][]{c(VOID, 0f), c(VOID, 0.50f), c(VOID, 0f)}, a, 40, 0.0, null);
      } else {
        d.ring(fx.origin, worldL, worldU, R, new double[]{-e * 0.6, 0, e * 0.6},
            new float[][]{c(tip, 0f), c(tip, 0.60f), c(tip, 0f)}, a, 40, 0.0, null);
      }
    }

    if (pass == 1) {
      // streaks falling in toward the origin from random directions
      int count = 18;
      for (int n = 0; n < count; n++) {
        double h1 = Draw.hash(n * 12.9898 + fx.seed), h2 = Draw.hash(n * 78.233 + fx.seed);
        // Each streak cycles every 7 to 11 ticks, starting at its own phase h1.
        float ph = (gt / (7f + 4f * (float) Draw.hash(n * 39.425 + fx.seed)) + (float) h1) % 1f;
        // Elevation stays within +-0.8 rad of the horizon.
        double az = h1 * Math.PI * 2, el = (h2 - 0.5) * 1.6;
        Vec3 dir = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
        double disc = 0.4 + range * 1.3 * Math.pow(1 - ph, 1.3);
        Vec3 head = fx.origin.add(dir.scale(disc));
        Vec3 trail = fx.origin.add(dir.scale(disc + 0.6 + 1.2 * (1 - ph)));
        d.streak(trail, head, 0.04, c(ASH, 0f),
            c((n % 3 == 0) ? tip : ASH, 1f), (float) Math.sin(Math.PI * ph) * 0.7f * f);
      }
    }
  }

  // World X and Z axes, for horizontal rings.
  private static final Vec3 X = new Vec3(1, 0, 0);
  private static final Vec3 Z = new Vec3(0, 0, 1);

  /** Emits position/colour quads into one buffer. Positions are given in world
   *  space and written relative to the camera; `alpha` scales each colour's alpha. */
  static final class Draw {
    final VertexConsumer b;
    final Matrix4f m;
    final Vec3 cam;
    final Vector3f left, up;

    Draw(VertexConsumer b, Matrix4f m, Vec3 cam, Camera camera) {
      this.b = b;
      this.m = m;
      this.cam = cam;
      // camera screen axes for camera-facing shapes
      this.left = camera.leftVector();
      this.up = camera.upVector();
    }

    /**
     * Positions are sent relative to the camera before the cast to float, which keeps precision
     * far from the world origin. Alpha is clamped because multipliers such as the crescent's 1 +
     * 0.9 * nub can push it above 1.
     */
    void v(double x, double y, double z, float[] c, float alpha) {
      b.addVertex(m, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
          .setColor(c[0], c[1], c[2], Mth.clamp(c[3] * alpha, 0f, 1f));
    }

    // ---- Crescent sweeper ---------------------------------------------

    /** Fades the last 12% at each end of a normalized span [-1, 1]. */
    static double taper(double n) {
      // Example: |n| up to 0.88 gives 1, 0.94 gives 0.5, and 1 gives 0.
      return Mth.clamp((1 - Math.abs(n)) / 0.12, 0.0, 1.0);
    }

    /**
     * A crescent sheet over the revealed part of the arc [-th, th], at distance
     * `lead` from the origin, `p` deep along the up axis, banded by `stops`.
     * `rough` scales a deterministic jitter of the inner edge.
     */
    void crescent(Fx fx, double lead, double p, double th, float span,
                  double rough, float[] stops, float[][] cols, float a) {
      // dense sampling keeps the outer edge smooth
      int N = 72;
      // A negative dir mirrors the arc, so the sweep runs the other way.
      int side = fx.slash.dir() >= 0 ? 1 : -1;
      double aLo = -th, aHi = -th + 2 * th * span;
      // Slivers under 0.02 rad are skipped.
      if (aHi - aLo < 0.02) return;
      int S = stops.length;
      // These local arrays hide the world-axis fields X and Z inside this method. Each grid has
      // one row per stop and N + 1 columns.
      double[][] X = new double[S][N + 1], Y = new double[S][N + 1], Z = new double[S][N + 1];
      float[] sway = new float[N + 1];
      for (int j = 0; j <= N; j++) {
        double ang = aLo + (aHi - aLo) * j / N;
        // u runs from -1 to 1 over the full arc, whatever part of it is revealed.
        double u = ang / th;
        double theta = ang * side;
        double cs = Math.cos(theta), sn = Math.sin(theta);
        Vec3 phr = fx.forward.scale(cs).add(fx.right.scale(sn));
        Vec3 vKey = fx.origin.add(phr.scale(lead));
        double dome = Math.max(0.0, 1.0 - u * u);
        double curve = Math.pow(dome, 0.55);
        // Deterministic harmonic perturbation jitters the inner edge.
        double expand = 1.0 + rough * (Math.sin(u * 37.0 + fx.seed) * 0.45
            + Math.sin(u * 83.0 + fx.seed * 2.1) * 0.35
            + Math.sin(u * 151.0 + fx.seed * 3.7) * 0.20);
        // At the tips dome is 0, so both edges meet at -0.45p and the sheet pinches to a point. At
        // the centre, without jitter, the edges sit at 0.19p and 0.55p.
        double vo = p * (0.64 * dome - 0.45);
        double vi = p * (curve * expand - 0.45);
        for (int s = 0; s < S; s++) {
          // Stop 0 lies on the vo edge and stop 1 on vi. Values outside [0, 1], such as abyss's
          // -0.08, extend past those edges.
          Vec3 w = vKey.add(fx.up.scale(vo + (vi - vo) * stops[s]));
          X[s][j] = w.x; Y[s][j] = w.y; Z[s][j] = w.z;
        }
        // brighten the leading edge while the arc is still being revealed
        double nub = Math.exp(-Math.pow((aHi - ang) / 0.22, 2)) * (1 - span);
        sway[j] = (float) (taper(u) * (1.0 + 0.9 * nub));
      }
      for (int s = 0; s < S - 1; s++)
        for (int j = 0; j < N; j++) {
          v(X[s][j], Y[s][j], Z[s][j], cols[s], a * sway[j]);
          v(X[s][j + 1], Y[s][j + 1], Z[s][j + 1], cols[s], a * sway[j + 1]);
          v(X[s + 1][j + 1], Y[s + 1][j + 1], Z[s + 1][j + 1], cols[s + 1], a * sway[j + 1]);
          v(X[s + 1][j], Y[s + 1][j], Z[s + 1][j], cols[s + 1], a * sway[j]);
        }
    }

    /** Faint fill between 55% of `lead` and the crescent, over the revealed arc. */
    void wake(Fx fx, double lead, double th, float span,
              float rr, float gg, float bb, float a) {
      int N = 32;
      int side = fx.slash.dir() >= 0 ? 1 : -1;
      double aLo = -th, aHi = -th + 2 * th * span;
      if (aHi - aLo < 0.02) return;
      float[] t = {rr, gg, bb, 0f}, k = {rr, gg, bb, 1f};
      for (int j = 0; j < N; j++) {
        double am = aLo + (aHi - aLo) * j / N;
        double an = aLo + (aHi - aLo) * (j + 1) / N;
        Vec3 ym = fx.forward.scale(Math.cos(am * side)).add(fx.right.scale(Math.sin(am * side)));
        Vec3 yn = fx.forward.scale(Math.cos(an * side)).add(fx.right.scale(Math.sin(an * side)));
        float ya = (float) taper(am / th) * a, yb = (float) taper(an / th) * a;
        Vec3 im = fx.origin.add(ym.scale(lead * 0.55));
        Vec3 in = fx.origin.add(yn.scale(lead * 0.55));
        Vec3 om = fx.origin.add(ym.scale(lead));
        Vec3 on = fx.origin.add(yn.scale(lead));
        v(im.x, im.y, im.z, t, ya);
        v(in.x, in.y, in.z, t, yb);
        v(on.x, on.y, on.z, k, yb);
        v(om.x, om.y, om.z, k, ya);
      }
    }

    /** Streak sparks scattered over the revealed part of the arc, drifting
     *  outward over the slash's life. */
    void sparks(Fx fx, float gt, double lead, double p, double th, float span, int count,
                float rr, float gg, float bb, float f, double size) {
      // Callers pass the life fraction t in [0, 1] as `gt`, not a tick count. It drives both the
      // outward drift and the tail shrink.
      int side = fx.slash.dir() >= 0 ? 1 : -1;
      float[] hot = {rr, gg, bb, 1f}, tail = {rr, gg, bb, 0f};
      for (int i = 0; i < count; i++) {
        double h1 = hash(i * 12.9898 + fx.seed), h2 = hash(i * 78.233 + fx.seed * 1.7);
        double h3 = hash(i * 39.425 + fx.seed * 0.3);
        // u stays within +-0.92, so sparks keep off the very tips.
        double u = -0.92 + 1.84 * h1;
        // (u + 1) / 2 is the spark's position along the arc, compared with the revealed fraction.
        if ((u + 1) * 0.5 > span) continue; // yet to be revealed
        double ang = u * th;
        Vec3 ph = fx.forward.scale(Math.cos(ang * side)).add(fx.right.scale(Math.sin(ang * side)));
        double vc = p * (Math.pow(Math.max(0, 1 - u * u), 0.55) * (0.6 + 0.4 * h3) - 0.45);
        // Over the life the head moves up to 0.3 * lead farther out and 0.25 * p along up.
        Vec3 head = fx.origin.add(ph.scale(lead * (1.04 + 0.3 * h2 * gt)))
            .add(fx.up.scale(vc + p * 0.25 * h3 * gt));
        Vec3 dir = ph; // streaks point radially outward
        // The tail shortens from 0.5 + 1.4 * h2 blocks down to 0.5 as gt reaches 1.
        Vec3 tail0 = head.subtract(dir.scale(0.5 + 1.4 * h2 * (1 - gt)));
        streak(tail0, head, size * (0.6 + 0.8 * h1), tail, hot,
            f * (float) (0.5 + 0.5 * h3) * (float) taper(u));
      }
    }

    /** A camera-facing ribbon from tail to head, blending tailC into headC. */
    void streak(Vec3 tail, Vec3 head, double half, float[] tailC, float[] headC, float a) {
      // width lies across the motion and faces the camera
      Vec3 along = head.subtract(tail);
      // Crossing the streak direction with the view ray gives a width that faces the camera. It is
      // zero when the streak points at the camera or has no length.
      Vec3 side = along.cross(cam.subtract(tail.add(head).scale(0.5)));
      if (side.lengthSqr() < 1e-8) return;
      side = side.normalize().scale(half);
      v(tail.x - side.x, tail.y - side.y, tail.z - side.z, tailC, a);
      v(head.x - side.x, head.y - side.y, head.z - side.z, headC, a);
      v(head.x + side.x, head.y + side.y, head.z + side.z, headC, a);
      v(tail.x + side.x, tail.y + side.y, tail.z + side.z, tailC, a);
    }

    // ---- Lens primitives ------------------------------------------------

    /**
     * A pointed lens in the screen plane, its axis at angle rho, `len` long and
     * up to `w` wide, banded across its width by `stops`.
     */
    void lens(Vec3 focus, double rho, double len, double w,
              float[] stops, float[][] cols, float a) {
      Vec3 wl = new Vec3(left.x(), left.y(), left.z());
      Vec3 wu = new Vec3(up.x(), up.y(), up.z());
      Vec3 ax = wl.scale(Math.cos(rho)).add(wu.scale(Math.sin(rho)));
      Vec3 ay = wl.scale(-Math.sin(rho)).add(wu.scale(Math.cos(rho)));
      double pull = 0.6; // pulled toward the camera
      // The lens sits 0.6 blocks from the focus toward the camera; the disc below uses 0.7.
      Vec3 pc = focus.add(cam.subtract(focus).normalize().scale(pull));
      int pairs = 16, S = stops.length;
      for (int j = 0; j < pairs; j++) {
        double u0 = -1 + 2.0 * j / pairs, u1 = -1 + 2.0 * (j + 1) / pairs;
        // The width follows (1 - u^2)^0.8, so it is zero at both tips and the lens is pointed.
        double h0 = w * Math.pow(Math.max(0, 1 - u0 * u0), 0.8);
        double h1 = w * Math.pow(Math.max(0, 1 - u1 * u1), 0.8);
        Vec3 a0 = pc.add(ax.scale(u0 * len * 0.5));
        Vec3 b0 = pc.add(ax.scale(u1 * len * 0.5));
        for (int s = 0; s < S - 1; s++) {
          Vec3 t00 = a0.add(ay.scale(stops[s] * h0));
          Vec3 t01 = b0.add(ay.scale(stops[s] * h1));
          Vec3 t11 = b0.add(ay.scale(stops[s + 1] * h1));
          Vec3 t10 = a0.add(ay.scale(stops[s + 1] * h0));
          v(t00.x, t00.y, t00.z, cols[s], a);
          v(t01.x, t01.y, t01.z, cols[s], a);
          v(t11.x, t11.y, t11.z, cols[s + 1], a);
          v(t10.x, t10.y, t10.z, cols[s + 1], a);
        }
      }
    }

    /** A camera-facing disc, opaque at the centre and fading out at the rim. */
    void disc(Vec3 focus, double radius, float rr, float gg, float bb, float a) {
      Vec3 wl = new Vec3(left.x(), left.y(), left.z());
      Vec3 wu = new Vec3(up.x(), up.y(), up.z());
      Vec3 pc = focus.add(cam.subtract(focus).normalize().scale(0.7));
      float[] hot = {rr, gg, bb, 1f}, cold = {rr, gg, bb, 0f};
      int pairs = 20;
      for (int j = 0; j < pairs; j++) {
        double a0 = Math.PI * 2 * j / pairs, a1 = Math.PI * 2 * (j + 1) / pairs;
        Vec3 r0 = pc.add(wl.scale(Math.cos(a0) * radius)).add(wu.scale(Math.sin(a0) * radius));
        Vec3 r1 = pc.add(wl.scale(Math.cos(a1) * radius)).add(wu.scale(Math.sin(a1) * radius));
        // QUADS mode needs four vertices, so the centre is sent twice and each segment becomes a
        // triangle.
        v(pc.x, pc.y, pc.z, hot, a);
        v(pc.x, pc.y, pc.z, hot, a);
        v(r1.x, r1.y, r1.z, cold, a);
        v(r0.x, r0.y, r0.z, cold, a);
      }
    }

    /**
     * A full ring in the plane of wl/wu, made of bands at radial offsets `offs`.
     * With a direction `n` and non-zero `tilt`, each point is pushed back along
     * n by its offset times tilt.
     */
    void ring(Vec3 c, Vec3 wl, Vec3 wu, double rad,
              double[] offs, float[][] cols, float a, int arc, double tilt, Vec3 n) {
      int S = offs.length;
      for (int i = 0; i < arc; i++) {
        double t0 = Math.PI * 2 * i / arc, t1 = Math.PI * 2 * (i + 1) / arc;
        Vec3 d0 = wl.scale(Math.cos(t0)).add(wu.scale(Math.sin(t0)));
        Vec3 d1 = wl.scale(Math.cos(t1)).add(wu.scale(Math.sin(t1)));
        for (int s = 0; s < S - 1; s++) {
          Vec3 amp = onSurface(c, d0, rad + offs[s], offs[s], tilt, n);
          Vec3 bmp = onSurface(c, d1, rad + offs[s], offs[s], tilt, n);
          Vec3 bmt = onSurface(c, d1, rad + offs[s + 1], offs[s + 1], tilt, n);
          Vec3 amt = onSurface(c, d0, rad + offs[s + 1], offs[s + 1], tilt, n);
          v(amp.x, amp.y, amp.z, cols[s], a);
          v(bmp.x, bmp.y, bmp.z, cols[s], a);
          v(bmt.x, bmt.y, bmt.z, cols[s + 1], a);
          v(amt.x, amt.y, amt.z, cols[s + 1], a);
        }
      }
    }

    private static Vec3 onSurface(Vec3 c, Vec3 d, double r, double off, double tilt, Vec3 n) {
      // Negative radii, from inward offsets wider than the radius, collapse onto the centre
      // instead of flipping to the far side.
      Vec3 p = c.add(d.scale(Math.max(0.0, r)));
      return (n == null || tilt == 0) ? p : p.subtract(n.scale(off * tilt));
    }

    /** A vertical cylinder wall of radius `rad` around c, banded by the height
     *  offsets `offs` above c. */
    void tube(Vec3 c, double rad, double[] offs, float[][] cols, float a, int arc) {
      int S = offs.length;
      for (int i = 0; i < arc; i++) {
        double t0 = Math.PI * 2 * i / arc, t1 = Math.PI * 2 * (i + 1) / arc;
        double x0 = c.x + Math.cos(t0) * rad, z0 = c.z + Math.sin(t0) * rad;
        double x1 = c.x + Math.cos(t1) * rad, z1 = c.z + Math.sin(t1) * rad;
        for (int s = 0; s < S - 1; s++) {
          v(x0, c.y + offs[s], z0, cols[s], a);
          v(x1, c.y + offs[s], z1, cols[s], a);
          v(x1, c.y + offs[s + 1], z1, cols[s + 1], a);
          v(x0, c.y + offs[s + 1], z0, cols[s + 1], a);
        }
      }
    }

    /**
     * A rim-lit sphere: alpha rises toward the silhouette as seen from the
     * camera, with `sharp` as the exponent. `emphasis` is a base opacity
     * applied everywhere.
     */
    void bubble(Vec3 c, double r, float[] col, float a, double sharp, double emphasis) {
      int latN = 14, lonN = 32;
      for (int i = 0; i < latN; i++) {
        double la0 = -Math.PI / 2 + Math.PI * i / latN, la1 = -Math.PI / 2 + Math.PI * (i + 1) / latN;
        for (int j = 0; j < lonN; j++) {
          double lo0 = Math.PI * 2 * j / lonN, lo1 = Math.PI * 2 * (j + 1) / lonN;
          sv(c, r, la0, lo0, col, a, sharp, emphasis);
          sv(c, r, la0, lo1, col, a, sharp, emphasis);
          sv(c, r, la1, lo1, col, a, sharp, emphasis);
          sv(c, r, la1, lo0, col, a, sharp, emphasis);
        }
      }
    }

    private void sv(Vec3 c, double r, double la, double lo,
                    float[] col, float a, double sharp, double emphasis) {
      double cl = Math.cos(la), sl = Math.sin(la);
      double ux = cl * Math.cos(lo), uy = sl, uz = cl * Math.sin(lo);
      double vx = c.x + ux * r, vy = c.y + uy * r, vz = c.z + uz * r;
      double dx = vx - cam.x, dy = vy - cam.y, dz = vz - cam.z;
      double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // facing is the absolute cosine between the normal and the view ray: 1 face-on, 0 at the
      // silhouette. rim inverts it, so the edges show strongest.
      double facing = dl < 1e-6 ? 0 : Math.abs((ux * dx + uy * dy + uz * dz) / dl);
      double rim = Math.pow(1 - facing, sharp);
      double b = emphasis + (1 - emphasis) * rim;
      v(vx, vy, vz, col, a * (float) b);
    }

    /**
     * Returns the fractional part, in [0, 1). The same input always gives the same value, so
     * patterns repeat every frame.
     */
    static double hash(double s) { double x = Math.sin(s) * 43758.5453; return x - Math.floor(x); }
  }
}
