package com.torrolor.saga.client.cutscene;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Inputs;
import com.torrolor.saga.client.compat.Post;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.cutscene.CutsceneHoldPayload;
import com.torrolor.saga.cutscene.CutscenePayload;
import com.torrolor.saga.cutscene.CutsceneSkipPayload;
import com.torrolor.saga.entity.AosoBoss;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side cutscene runtime: a first-person camera rides a {@link Marker} and
 * follows a keyframed {@link Script}, the player is frozen and his hands hidden,
 * lines and titles are drawn over the scene, and sound cues and particle bursts
 * fire relative to the arena at play time.
 *
 * <p>Every path out of {@link #active} must run {@link #stop()} to give the camera back.
 */
public final class CutscenePlayer {
    private CutscenePlayer() {}

    public static final Identifier LAYER = Aoso.id("cutscene");
    private static final Identifier GREY = Aoso.id("silence");

    /** Cinematic bar slide-in length, in seconds. */
    private static final float BARS_IN = 0.7F;
    /** Seconds the jump key must be held to skip. */
    private static final float SKIP_HOLD = 1f;

    /** One cutscene on screen, and the camera state the frame hook reads. */
    private static final class Active {
        Script script;
        String id;
        int bossId;
        int ticks;
        float lift = Float.NaN;

        Vec3 boss, player, fwd;
        Marker cam;
        CameraType oldType;
        float lockYaw, lockPitch;
        float skipHeld;
        /**
         * -1 while the jump key is not held.
         */
        long skipSince = -1;
        boolean grey, muted;
        /**
         * Parallel to script.cues and script.bursts; true once fired.
         */
        boolean[] cuesDone;
        boolean[] burstsDone;
        /** Sounds we started ourselves; anything else is dropped during a mute window. */
        final Set<SoundInstance> own = Collections.newSetFromMap(new IdentityHashMap<>());

        Vec3 eye = Vec3.ZERO, dir = new Vec3(0, 0, 1);
        boolean bossShot;
        float end;
        /** Per line: the second it stops showing. */
        float[] lineEnd;
        float yaw, pitch, roll, fov = 70;
        Vec3 startEye = Vec3.ZERO, startDir = new Vec3(0, 0, 1);
        float startFov = 70;
        Vec3 track;
        /** Per shot, the memoized {@link #clearView} pick. */
        final Map<Script.Shot, float[]> views = new IdentityHashMap<>();
    }

    private static @Nullable Active active;

    public static boolean isActive() {
        return active != null;
    }

    /** One-line dump of the running scene: camera, anchors, chosen view and nearby entities. */
    public static String debugState() {
        Active a = active;
        if (a == null) return "none";
        Minecraft mc = Minecraft.getInstance();
        Script.Shot s = a.script.shotAt(sceneTime(a, 0f));
        float[] view = s == null ? null : a.views.get(s);
        StringBuilder near = new StringBuilder();
        if (mc.level != null) {
            for (Entity e : mc.level.getEntities((Entity) null, new AABB(a.eye, a.eye).inflate(2.5),
                    other -> other != a.cam)) {
                near.append(e.getType().toShortString()).append('@')
                        .append(String.format(Locale.ROOT, "%.1f,%.1f,%.1f", e.getX(), e.getY(), e.getZ()))
                        .append(' ');
            }
        }
        return String.format(Locale.ROOT,
                "%s t=%.2f eye=(%.2f %.2f %.2f) yaw=%.1f pitch=%.1f boss=(%.2f %.2f %.2f) viewer=(%.2f %.2f %.2f) fwd=(%.2f %.2f) lift=%.2f view=%s near=[%s] head=%.2f seen=%d hid=%d me=%s",
                a.id, time(a, 0f), a.eye.x, a.eye.y, a.eye.z, a.yaw, a.pitch,
                a.boss.x, a.boss.y, a.boss.z, a.player.x, a.player.y, a.player.z,
                a.fwd.x, a.fwd.z, a.lift,
                view == null ? "-" : view == NO_CHANGE ? "fail" : view[0] + "/" + view[1] + "/" + view[2] + "/" + view[4],
                near.toString().trim(), lastHead, playerSeen, playerHidden,
                mc.player == null ? "-" : mc.player.position().toString());
    }

    /** Boss entity id while a scene runs, -1 otherwise. */
    public static int focusId() {
        Active a = active;
        // Id 0 counts as no boss.
        return a == null || a.bossId == 0 ? -1 : a.bossId;
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(CutscenePlayer::layers);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onTick);
        // Lowest priority clears Jade after its own tick work.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ClientTickEvent.Post e) -> { if (active != null) quietOverlays(); });
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onFrame);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onAngles);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onFov);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onLayer);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onHand);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onInput);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onInteract);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onSound);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onNameTag);
        NeoForge.EVENT_BUS.addListener(CutscenePlayer::onRenderPlayer);
        // Lowest priority sees the distances other listeners set; onFog only ever extends them.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CutscenePlayer::onFog);
        // No in-block screen overlays while the camera rides the marker.
        NeoForge.EVENT_BUS.addListener((RenderBlockScreenEffectEvent e) -> {
            if (active != null) e.setCanceled(true);
        });
        // Respawn or logout ends the scene.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.Clone e) -> {
            // Respawn also resets the boss bars.
            stop();
            Minecraft.getInstance().gui.getBossOverlay().reset();
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> stop());

        // Without these fields zeroEyeHeight does nothing.
        try {
            eyeHeight = Camera.class.getDeclaredField("eyeHeight");
            eyeHeightOld = Camera.class.getDeclaredField("eyeHeightOld");
            eyeHeight.setAccessible(true);
            eyeHeightOld.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            Aoso.LOG.warn("AOSO: camera fields not found; cutscene camera height may drift", e);
        }
    }

    private static void layers(RegisterGuiLayersEvent e) {
        e.registerAboveAll(LAYER, (g, delta) -> render(GuiGraphics.of(g), delta));
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    public static void handle(CutscenePayload p) {
        // An empty id means stop.
        if (p.id().isEmpty()) {
            stop();
            return;
        }
        Script script = Scripts.get(p.id());
        Minecraft mc = Minecraft.getInstance();
        // An unknown script or a missing level or player is ignored before stop(), so a scene
        // already running keeps playing.
        if (script == null || mc.level == null || mc.player == null) return;
        // Stopping first puts the camera type back, so the new scene's oldType below records the
        // player's own setting rather than the forced FIRST_PERSON.
        stop();

        Active a = new Active();
        a.script = script;
        a.id = p.id();
        a.bossId = p.bossId();
        a.boss = new Vec3(p.bx(), p.by(), p.bz());
        a.player = new Vec3(p.px(), p.py(), p.pz());
        // Forward is the horizontal unit from boss to player; positions within 0.01 block of each
        // other fall back to +Z.
        Vec3 f = a.player.subtract(a.boss).multiply(1, 0, 1);
        a.fwd = f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
        a.cuesDone = new boolean[script.cues.size()];
        a.burstsDone = new boolean[script.bursts.size()];

        // Stretch the scene so every line gets its reading time.
        String me = mc.player.getGameProfile().name();
        a.lineEnd = new float[script.lines.size()];
        float hold = script.seconds();
        for (int i = 0; i < script.lines.size(); i++) {
            Script.Line ln = script.lines.get(i);
            String txt = (ln.withName()
                    ? Component.translatable(ln.key(), me)
                    : Component.translatable(ln.key())).getString();
            // A line at t=2 with dur 1 and 28 characters needs 1.3 + 2 = 3.3 s, so it ends at 5.3
            // and the scene holds at least to 5.8.
            a.lineEnd[i] = ln.t() + Math.max(ln.dur(), readingTime(txt));
            hold = Math.max(hold, a.lineEnd[i] + 0.5f);
        }
        // Cap the overrun past the last shot: shorter for phase scenes.
        float extra = p.id().contains("_phase") ? 2.5f : 5f;
        // With a 10 s script and hold 17 the end is 15, or 12.5 for a phase scene; lines past it
        // are cut off.
        a.end = Math.min(hold, script.seconds() + extra);
        // Tell the server how many ticks the scene runs past its script.
        int covered = Math.round((a.end - script.seconds()) * 20f);
        if (covered > 0)
            ClientPacketDistributor.sendToServer(new CutsceneHoldPayload(covered));

        a.cam = new Marker(EntityTypes.MARKER, mc.level);
        a.oldType = mc.options.getCameraType();
        a.track = a.boss;
        a.startDir = mc.player.getViewVector(1);
        a.startEye = mc.player.getEyePosition().add(a.startDir.scale(0.3));
        a.startFov = mc.options.fov().get();
        // Lock the player facing the boss for the whole scene.
        Vec3 toBoss = a.boss.subtract(a.player);
        // Minecraft yaw: facing +Z is 0. toBoss (0,0,1) gives atan2 90, minus 90 = 0.
        a.lockYaw = (float) (Mth.atan2(toBoss.z, toBoss.x) * Mth.RAD_TO_DEG) - 90f;
        a.lockPitch = 0;
        active = a;

        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // The marker is placed before it becomes the camera, so the first frame starts in
        // position.
        place(a, 0f);
        mc.setCameraEntity(a.cam);
        zeroEyeHeight(mc);
    }

    public static void stop() {
        Active a = active;
        if (a == null) return;
        // Cleared first, so every handler stops acting before the camera is handed back.
        active = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.setCameraEntity(mc.player);
        // Only the shader this scene loaded is shut down.
        if (a.grey) Post.shutdown();
        mc.options.setCameraType(a.oldType);
    }

    // Jade hooks, looked up reflectively so Jade stays optional
    @Nullable
    private static Method jadeHandler, jadeClear, jadeLinger;
    private static boolean jadeChecked;

    /**
     * Clear Jade's tooltip state, lingering tooltip included, so it doesn't draw
     * over the scene. Polled every tick while a scene runs.
     */
    private static void quietOverlays() {
        // Looked up once; any failure leaves jadeHandler null and later calls return at once.
        if (!jadeChecked) {
            jadeChecked = true;
            try {
                jadeHandler = Class.forName("snownee.jade.JadeClient").getMethod("tickHandler");
                jadeClear = Class.forName("snownee.jade.overlay.WailaTickHandler").getMethod("clearState");
                jadeLinger = Class.forName("snownee.jade.overlay.OverlayRenderer").getMethod("clearLingerTooltip");
            } catch (ReflectiveOperationException | LinkageError e) {
                jadeHandler = null;
            }
        }
        if (jadeHandler == null) return;
        try {
            Object h = jadeHandler.invoke(null);
            // The lingering tooltip is cleared even when there is no tick handler.
            if (h != null) jadeClear.invoke(h);
            jadeLinger.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Turns the Jade clearing off for the rest of the session.
            jadeHandler = null; // one failure and we stop trying
        }
    }

    @Nullable
    private static Field eyeHeight, eyeHeightOld;

    /** Pin the camera's eye height to zero so the view sits exactly at the marker. */
    private static void zeroEyeHeight(Minecraft mc) {
        if (eyeHeight == null) return;
        try {
            Camera cam = mc.gameRenderer.mainCamera();
            eyeHeight.setFloat(cam, 0f);
            eyeHeightOld.setFloat(cam, 0f);
        } catch (IllegalAccessException ignored) {}
    }

    // ── per-frame placement ──────────────────────────────────────────────────

    private static float time(Active a, float pt) {
        return (a.ticks + pt) / 20f;
    }

    private static float sceneTime(Active a, float pt) {
        // Scene time stops just short of the script's length (10 s gives 9.999), so shotAt still
        // finds the last shot while the scene overruns for reading time.
        return Math.min(time(a, pt), a.script.seconds() - 0.001f);
    }

    // ── derived framing ──────────────────────────────────────────────────────

    /** Seconds a subtitle needs to be read. */
    static float readingTime(String text) {
        return 1.3f + text.length() / 14f;
    }

    /** Advances the scene clock (held while paused) and fires sounds, particles, grey and skip. */
    private static void onTick(ClientTickEvent.Post e) {
        Active a = active;
        if (a == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            stop();
            return;
        }
        // While paused the clock and cues hold.
        if (mc.isPaused()) return;
        a.ticks++;
        // The end is tested on real time, which can pass script.seconds(); scene time never does.
        if (time(a, 0f) >= a.end) {
            stop();
            return;
        }
        float now = sceneTime(a, 0f);

        // Everything but voice is stopped only on entering a window; while inside it, onSound
        // drops new sounds.
        if (Script.in(a.script.mutes, now) && !a.muted)
            // entering a mute window: stop everything but voice
            for (SoundSource s : SoundSource.values())
                if (s != SoundSource.VOICE) mc.getSoundManager().stop(null, s);
        a.muted = Script.in(a.script.mutes, now);

        for (int i = 0; i < a.script.cues.size(); i++) {
            Script.Cue c = a.script.cues.get(i);
            // Each cue fires once. Every cue already due fires in the same tick, in list order.
            if (a.cuesDone[i] || now < c.t()) continue;
            a.cuesDone[i] = true;
            SimpleSoundInstance s;
            if (c.ui())
                s = SimpleSoundInstance.forUI(c.sound().get(), c.pitch(), c.volume());
            else {
                Vec3 p = point(a, c.frame(), c.at(), 0f);
                s = new SimpleSoundInstance(c.sound().get(), SoundSource.HOSTILE,
                        c.volume(), c.pitch(), SoundInstance.createUnseededRandom(), p.x, p.y, p.z);
            }
            // Registered before play so onSound lets this cue through a mute window.
            a.own.add(s);
            mc.getSoundManager().play(s);
        }
        RandomSource rs = mc.level.getRandom();
        for (int i = 0; i < a.script.bursts.size(); i++) {
            Script.Burst b = a.script.bursts.get(i);
            if (a.burstsDone[i] || now < b.t()) continue;
            a.burstsDone[i] = true;
            Vec3 p = point(a, b.frame(), b.at(), 0f);
            for (int k = 0; k < b.count(); k++) {
                double ox = rs.nextGaussian() * b.spread().x;
                double oy = rs.nextGaussian() * b.spread().y;
                double oz = rs.nextGaussian() * b.spread().z;
                // Particles drift upward by half the speed on average.
                mc.level.addParticle(b.particle().get(), p.x + ox, p.y + oy, p.z + oz,
                        rs.nextGaussian() * b.speed(), rs.nextGaussian() * b.speed() + b.speed() * 0.5,
                        rs.nextGaussian() * b.speed());
            }
        }

        boolean g = Script.in(a.script.greys, now);
        if (g != a.grey) {
            a.grey = g;
            if (g) Post.load(GREY);
            else Post.shutdown();
        }

        // Skip counts only after the first second; the hold is measured in wall-clock time.
        if (mc.options.keyJump.isDown() && now > 1f) {
            long t = System.nanoTime();
            if (a.skipSince < 0) a.skipSince = t;
            a.skipHeld = (t - a.skipSince) / 1.0E9f;
            if (a.skipHeld >= SKIP_HOLD) {
                ClientPacketDistributor.sendToServer(CutsceneSkipPayload.INSTANCE);
                stop();
                return;
            }
        } else {
            // Releasing the key restarts the hold.
            a.skipSince = -1;
            a.skipHeld = 0;
        }
        // Put back if the player switches perspective mid-scene.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON)
            mc.options.setCameraType(CameraType.FIRST_PERSON);

        lockPlayer(mc, a);
    }

    private static void lockPlayer(Minecraft mc, Active a) {
        if (mc.player == null) return;
        mc.player.setYRot(a.lockYaw);
        // Old rotations match so the body doesn't swing between frames.
        mc.player.yRotO = a.lockYaw;
        mc.player.setXRot(a.lockPitch);
        mc.player.xRotO = a.lockPitch;
        mc.player.yHeadRot = a.lockYaw;
        mc.player.yHeadRotO = a.lockYaw;
        mc.player.yBodyRot = a.lockYaw;
        mc.player.yBodyRotO = a.lockYaw;
    }

    /** Frame-local position to world, rotated around the vertical by orbit degrees. */
    static Vec3 point(Active a, Script.Frame f, Vec3 local, float orbit) {
        Vec3 o = f == Script.Frame.BOSS ? a.boss
                : f == Script.Frame.TRACK ? (a.track != null ? a.track : a.boss) : a.player;
        // Player frame uses the reversed forward, so local +z points from the player toward the
        // boss.
        Vec3 fw = f == Script.Frame.PLAYER ? a.fwd.scale(-1) : a.fwd;
        double x = local.x, z = local.z;
        if (orbit != 0) {
            // Orbit rotates local x and z before mapping, so the point circles the frame origin.
            double r = orbit * Mth.DEG_TO_RAD, c = Math.cos(r), s = Math.sin(r);
            double xr = x * c - z * s, zr = x * s + z * c;
            x = xr;
            z = zr;
        }
        // Local x runs along (-fw.z, 0, fw.x), z along the forward, y stays vertical. With fwd
        // (0,0,1) and local (1,2,3): origin + (-1, 2, 3).
        return o.add(new Vec3(-fw.z, 0, fw.x).scale(x)).add(0, local.y, 0).add(fw.scale(z));
    }

    /** Where the camera should be and where it should point, before blending and shake. */
    private static final class Cam {
        final Vec3 eye, dir;
        final float fov, roll;

        Cam(Vec3 e, Vec3 d, float fov, float roll) {
            eye = e;
            dir = d;
            this.fov = fov;
            this.roll = roll;
        }

        Cam mix(Cam b, float t) {
            Vec3 d = dir.scale(1 - t).add(b.dir.scale(t));
            // Opposite directions cancel out; the target direction stands in.
            if (d.lengthSqr() < 1.0E-6) d = b.dir;
            return new Cam(eye.lerp(b.eye, t), d.normalize(),
                    Mth.lerp(t, fov, b.fov), Mth.lerp(t, roll, b.roll));
        }
    }

    /** Camera for one shot at the given eased progress, under its cleared view. */
    private static Cam shotCam(Active a, Script.Shot s, float ease) {
        float[] view = a.views.computeIfAbsent(s, k -> clearView(a, k));
        Vec3 eye = shotEye(a, s, ease, view);
        Vec3 look = shotLook(a, s, ease, view);
        // No clear variant was found: at least pull the eye out of the blocks in the way.
        if (view == NO_CHANGE) eye = unblocked(a, s.eyeFrame, eye, look);
        Vec3 d = look.subtract(eye);
        // Eye and look point coincide: look from the player toward the boss.
        if (d.lengthSqr() < 1.0E-6) d = a.fwd.scale(-1);
        return new Cam(eye, d.normalize(), s.fov(ease), s.roll(ease));
    }

    private static void place(Active a, float pt) {
        float t = sceneTime(a, pt);
        Script.Shot s = a.script.shotAt(t);
        if (s == null) return;
        Minecraft mc = Minecraft.getInstance();
        var ent = mc.level != null ? mc.level.getEntity(a.bossId) : null;
        // Track follows the live boss at this frame's partial tick.
        if (ent != null && !ent.isRemoved()) a.track = ent.getPosition(pt);
        // Progress runs 0..1 over the shot; the 0.01 floor keeps a zero-length shot from dividing
        // by zero.
        Cam k = shotCam(a, s, Script.ease(s.ease, (t - s.t0) / Math.max(0.01f, s.t1 - s.t0)));
        Script.Shot prev = s.blend > 0 ? a.script.before(s) : null;
        // During the first blend seconds, ease from the previous shot's final framing.
        if (prev != null && t - s.t0 < s.blend)
            k = shotCam(a, prev, 1).mix(k, Script.ease(Script.Ease.SMOOTH, (t - s.t0) / s.blend));
        float real = time(a, pt);
        // Enter and exit blends run on real time, so they still apply after scene time stops.
        if (a.script.enter > 0 && real < a.script.enter)
            k = new Cam(a.startEye, a.startDir, a.startFov, 0)
                    .mix(k, Script.ease(Script.Ease.SMOOTH, real / a.script.enter));
        // on exit, ease back onto the player's eye, facing the locked direction
        if (a.script.exit > 0 && real > a.end - a.script.exit && mc.player != null) {
            Vec3 pd = Vec3.directionFromRotation(a.lockPitch, a.lockYaw);
            Vec3 pe = mc.player.getEyePosition(pt).add(pd.scale(0.3));
            k = k.mix(new Cam(pe, pd, mc.options.fov().get(), 0),
                    Script.ease(Script.Ease.SMOOTH, (real - (a.end - a.script.exit)) / a.script.exit));
        }

        Vec3 eye = k.eye;
        Vec3 dir = k.dir;
        float roll = k.roll;

        // Lift the eye above the terrain it would otherwise sit in.
        if (s.eyeFrame != Script.Frame.PLAYER && mc.level != null) {
            float want = (float) liftFor(mc.level, eye);
            // Rise quickly, sink slowly.
            a.lift = Float.isNaN(a.lift) ? want : a.lift + (want - a.lift) * (want > a.lift ? 0.35f : 0.08f);
            if (a.lift > 0.001f) eye = eye.add(0, a.lift, 0);
        }

        float shake = Script.shake(a.script.shakes, t);
        if (shake > 0) {
            // Shake moves the eye up to 0.08 blocks and rolls up to 2.5 degrees per unit of
            // strength.
            double wob = t * 31.0;
            eye = eye.add(Math.sin(wob * 1.3) * 0.08 * shake, Math.sin(wob * 1.7 + 1) * 0.08 * shake,
                    Math.sin(wob * 1.1 + 2) * 0.08 * shake);
            roll += (float) Math.sin(wob * 0.9) * 2.5f * shake;
        }

        a.eye = eye;
        a.dir = dir;
        a.bossShot = s.eyeFrame != Script.Frame.PLAYER;
        a.yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
        // Minecraft pitch is negative looking up, hence the sign.
        a.pitch = (float) -(Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * Mth.RAD_TO_DEG);
        a.roll = roll;
        a.fov = k.fov;

        Marker c = a.cam;
        c.setPos(eye.x, eye.y, eye.z);
        // Old positions equal the new ones so the renderer has nothing to interpolate between
        // placements.
        c.xo = c.xOld = eye.x;
        c.yo = c.yOld = eye.y;
        c.zo = c.zOld = eye.z;
        c.setYRot(a.yaw);
        c.yRotO = a.yaw;
        c.setXRot(a.pitch);
        c.xRotO = a.pitch;
    }

    /**
     * Try variants of a shot, cheapest first, and keep the first whose look point is
     * open and seen from the eye at the start, middle and end of the shot.
     * {@code {orbit, lift, scale, cost, lerp}}: orbit degrees, rise, frame-local
     * scale, search cost, blend toward the look anchor (1 = eye unchanged).
     * {@link #NO_CHANGE} if none clears.
     */
    private static float[] clearView(Active a, Script.Shot s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return NO_CHANGE;
        float[] orbits = {0, 20, -20, 40, -40, 60, -60, 90, -90, 120, -120, 160, -160};
        float[] rises = {0, 1.5f, 3};
        // Player-anchored shots are never scaled.
        float[] scales = s.eyeFrame == Script.Frame.PLAYER
                ? new float[]{1} : new float[]{1, 0.75f, 0.55f, 0.4f};
        List<float[]> cand = new ArrayList<>();
        // Orbit/rise/scale variants, then pulls of the eye toward the look point.
        for (float sc : scales)
            for (float rise : rises)
                for (float o : orbits)
                    cand.add(new float[]{o, rise, sc, Math.abs(o) / 30 + rise / 1.5f + (1 - sc) * 5, 1});
        for (float lerp : new float[]{0.7f, 0.5f, 0.35f, 0.25f})
            for (float o : new float[]{0, 20, -20, 40, -40})
                cand.add(new float[]{o, 0, 1, Math.abs(o) / 30 + (1 - lerp) * 6, lerp});
        // List.sort is stable, so equal costs keep insertion order; the unchanged shot costs 0 and
        // is tried first.
        cand.sort(Comparator.comparingDouble(v -> v[3]));
        for (float[] v : cand) {
            boolean ok = true;
            for (float tt : new float[]{0, 0.5f, 1}) {
                Vec3 eye = shotEye(a, s, tt, v);
                // The look point is raised 0.15 and hoisted out of solids before testing, matching
                // unblocked.
                Vec3 at = open(mc.level, shotLook(a, s, tt, v).add(0, 0.15, 0));
                // sees runs from look point to eye, so its entity scan covers the 12 blocks
                // nearest the eye.
                if (solid(mc.level, BlockPos.containing(at)) || !sees(a, mc.level, at, eye)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return v;
        }
        return NO_CHANGE;
    }

    /**
     * Identity sentinel for "no clear variant". Its values equal the plain shot (no orbit, no
     * rise, scale 1, lerp 1), so shotEye and shotLook leave the shot as scripted; only a reference
     * check against this array triggers the fallback. Never write into it.
     */
    private static final float[] NO_CHANGE = {0, 0, 1, 0, 1};

    /** Eye for a shot under a {@link #clearView} pick. */
    private static Vec3 shotEye(Active a, Script.Shot s, float ease, float[] v) {
        Vec3 eye = s.eye(ease);
        // Scale shrinks x and z only; height stays as scripted.
        if (v[2] != 1 && s.eyeFrame != Script.Frame.PLAYER)
            eye = new Vec3(eye.x * v[2], eye.y, eye.z * v[2]);
        Vec3 rise = eye.add(0, v[1], 0);
        Vec3 moved = point(a, s.eyeFrame, rise, s.orbit(ease) + v[0]);
        if (v[4] == 1) return moved;
        // Pull the eye toward the look point by the pick's lerp.
        Vec3 at = shotLook(a, s, ease, v);
        // Lerp 0.7 keeps the eye at 70% of its distance from the look point.
        return at.add(moved.subtract(at).scale(v[4]));
    }

    private static Vec3 shotLook(Active a, Script.Shot s, float ease, float[] v) {
        Vec3 at = s.look(ease);
        if (v[2] != 1 && s.lookFrame != Script.Frame.PLAYER)
            at = new Vec3(at.x * v[2], at.y, at.z * v[2]);
        return point(a, s.lookFrame, at, 0);
    }

    /** Clear segment: no solid block along it, and no living hitbox in its last 12 blocks before {@code to}. */
    private static boolean sees(Active a, Level level, Vec3 from, Vec3 to) {
        if (solid(level, BlockPos.containing(to))) return false;
        if (level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                CollisionContext.empty())).getType() != HitResult.Type.MISS)
            return false;
        Minecraft mc = Minecraft.getInstance();
        // 144 is 12 squared; shorter segments are scanned whole.
        Vec3 near = from.distanceToSqr(to) > 144 ? to.add(from.subtract(to).normalize().scale(12)) : from;
        for (var e : level.getEntities((Entity) null, new AABB(near, to).inflate(1),
                other -> other instanceof LivingEntity && other != mc.player && other.getId() != a.bossId)) {
            AABB box = e.getBoundingBox();
            // A body standing around the look point itself doesn't block.
            if (box.inflate(0.5).contains(from)) continue;
            if (box.contains(to) || box.clip(near, to).isPresent()) return false;
        }
        return true;
    }

    /** Hoist a spot above anything solid, two blocks at most. */
    private static Vec3 open(Level level, Vec3 p) {
        // Four half-block steps: at most two blocks up, possibly still in a solid.
        for (int i = 0; i < 4; i++) {
            if (!solid(level, BlockPos.containing(p))) break;
            p = p.add(0, 0.5, 0);
        }
        return p;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Top of the ground in column (x, z) around baseY, or NaN if there isn't one this close. */
    private static double landTop(Level level, int x, double baseY, int z, int reach) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, Mth.floor(baseY), z);
        // On a solid start the result is the bottom of the first open block, not a collision top.
        if (solid(level, m)) { // starting inside a solid: climb to the first open block
            for (int i = 0; i < reach; i++) {
                m.move(Direction.UP);
                if (!solid(level, m)) return m.getY();
            }
            return Double.NaN;
        }
        // Scans at most 40 blocks down and stops at the world floor.
        for (int i = 0; i < 40 && m.getY() > level.getMinY(); i++) {
            m.move(Direction.DOWN);
            if (solid(level, m)) {
                // use the real collision top, so slabs and carpets count at their height
                double top = level.getBlockState(m).getCollisionShape(level, m).max(Direction.Axis.Y);
                return m.getY() + top;
            }
        }
        return Double.NaN;
    }

    /** Most a frame may ride above its eye to clear the terrain it stands over. */
    private static final double MAX_LIFT = 8;

    /**
     * How far the eye must rise to sit 0.4 above the highest ground in the 3x3 columns
     * around it, capped at {@link #MAX_LIFT}.
     */
    private static double liftFor(Level level, Vec3 p) {
        int cx = Mth.floor(p.x), cz = Mth.floor(p.z);
        double land = Double.NEGATIVE_INFINITY;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // The center column may climb up to six blocks out of a solid start, the
                // neighbours two.
                double top = landTop(level, cx + dx, p.y, cz + dz, dx == 0 && dz == 0 ? 6 : 2);
                if (!Double.isNaN(top)) land = Math.max(land, top);
            }
        if (land == Double.NEGATIVE_INFINITY) return 0;
        // Ground top 65.5 under an eye at 64 gives 1.9.
        return Mth.clamp(land + 0.4 - p.y, 0, MAX_LIFT);
    }

    /**
     * Pull the eye back along the ray from the look point (the player's head for
     * player shots) to just short of the first block that cuts it. Far eyes first
     * try to climb out of solid blocks.
     */
    private static Vec3 unblocked(Active a, Script.Frame frame, Vec3 eye, Vec3 track) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return eye;
        Vec3 ray = frame == Script.Frame.PLAYER ? a.player.add(0, 1.6, 0)
                : open(mc.level, track.add(0, 0.15, 0));
        Vec3 off = eye.subtract(ray);
        double len = off.length();
        // Within 0.3 of the ray origin the eye is returned as is.
        if (len < 0.3) return eye;
        // Past 24 blocks, climb up to ten blocks for two open blocks in a row before trying the
        // ray.
        if (len > 24) { // far eye: step up to the first two-block opening
            Vec3 up = eye;
            for (int i = 0; i < 10; i++) {
                BlockPos p = BlockPos.containing(up);
                if (!solid(mc.level, p) && !solid(mc.level, p.above())) return up;
                up = up.add(0, 1, 0);
            }
        }
        BlockHitResult hit = mc.level.clip(new ClipContext(ray, eye, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.MISS) return eye;
        // Stop 0.3 short of what cut the line.
        double keep = hit.getLocation().distanceTo(ray) - 0.3;
        // Too little room: player shots sit 0.2 from the head along the offset, others keep the
        // scripted eye.
        if (keep < (frame == Script.Frame.PLAYER ? 0.2 : 1.5))
            return frame == Script.Frame.PLAYER ? ray.add(off.scale(0.2 / len)) : eye;
        return ray.add(off.scale(keep / len));
    }

    private static void onFrame(RenderFrameEvent.Pre e) {
        Active a = active;
        if (a == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Take the camera back if something else changed it.
        if (mc.getCameraEntity() != a.cam) mc.setCameraEntity(a.cam);
        place(a, e.getPartialTick().getGameTimeDeltaPartialTick(false));
        // re-pin every frame
        zeroEyeHeight(mc);
        lockPlayer(mc, a);
    }

    private static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        Active a = active;
        if (a == null) return;
        e.setYaw(a.yaw);
        e.setPitch(a.pitch);
        e.setRoll(a.roll);
    }

    private static void onFov(ViewportEvent.ComputeFov e) {
        // Only replaces the FOV when the event used the configured value.
        if (active != null && e.usedConfiguredFov()) e.setFOV(active.fov);
    }

    /** Push terrain fog back so the boss body stays readable from the camera. */
    private static void onFog(ViewportEvent.RenderFog e) {
        Active a = active;
        if (a == null || e.getType() != FogType.NONE) return;
        Minecraft mc = Minecraft.getInstance();
        // Prefer the live boss's center over the payload's position.
        Vec3 boss = a.boss;
        if (mc.level != null && a.bossId != 0) {
            var ent = mc.level.getEntity(a.bossId);
            if (ent != null) boss = ent.getBoundingBox().getCenter();
        }
        if (boss == null) return;
        float depth = (float) e.getCamera().position().distanceTo(boss);
        boolean changed = false;
        float far = depth + 64;
        if (e.getFarPlaneDistance() < far) { // only ever extended
            e.setFarPlaneDistance(far);
            changed = true;
        }
        // Depth 40 gives a far plane of at least 104 and a near plane of at least 32.
        float near = Math.min(depth * 0.8f, e.getFarPlaneDistance() * 0.85f);
        if (e.getNearPlaneDistance() < near) {
            e.setNearPlaneDistance(near);
            changed = true;
        }
        // Canceling the event is what applies the changed distances.
        if (changed) e.setCanceled(true);
    }

    /** Hide every other GUI layer while a scene runs. */
    private static void onLayer(RenderGuiLayerEvent.Pre e) {
        if (active != null && !e.getName().equals(LAYER)) e.setCanceled(true);
    }

    // ── input and world ──────────────────────────────────────────────────────

    private static void onHand(RenderHandEvent event) {
        if (active != null) event.setCanceled(true);
    }

    private static void onInput(MovementInputUpdateEvent e) {
        if (active == null) return;
        Inputs.still(e.getInput(), false);
    }

    private static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        if (active != null) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    /** Last head distance and draw counters, for {@link #debugState}. */
    private static double lastHead = -1;
    private static int playerSeen, playerHidden;

    /**
     * Hide small entities in the camera's way, and the player's own body when
     * the camera is close to it.
     */
    private static void onRenderPlayer(RenderLivingEvent.Pre<?, ?> e) {
        Active a = active;
        if (a == null) return;
        if (e.getEntity() != Minecraft.getInstance().player) {
            if (inTheWay(a, e.getEntity())) e.setCanceled(true);
            return;
        }
        Vec3 head = e.getEntity().getEyePosition(e.getPartialTick());
        Vec3 other = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Distance from the head to the nearer of the two camera positions.
        double reach = Math.min(a.eye.distanceTo(head), other.distanceTo(head));
        // Wider margin while easing in from or out to the player's own view.
        float real = time(a, e.getPartialTick());
        boolean thrown = a.script.enter > 0 && real < a.script.enter
                || a.script.exit > 0 && real > a.end - a.script.exit;
        // Wider margin while the camera travels from or to the player's own view.
        double screen = thrown ? 3.0 : 1.1;
        lastHead = reach;
        playerSeen++;
        if (reach < screen) {
            playerHidden++;
            e.setCanceled(true);
            return;
        }
        // On boss shots, also hide the body when the eye is near its middle.
        Vec3 body = e.getEntity().getPosition(e.getPartialTick()).add(0, 0.9, 0);
        // 12.25 is 3.5 squared.
        if (a.bossShot && a.eye.distanceToSqr(body) < 12.25) e.setCanceled(true);
    }

    /** A small non-boss body near the camera or on its sightline. */
    private static boolean inTheWay(Active a, LivingEntity e) {
        if (e.getId() == a.bossId) return false; // the subject is always framed
        AABB box = e.getBoundingBox();
        double dx = Math.max(0, Math.max(box.minX - a.eye.x, a.eye.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - a.eye.y, a.eye.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - a.eye.z, a.eye.z - box.maxZ));
        // Distance from the eye to the box, 0 when inside it.
        double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (reach > 4) return false; // nowhere near the frame
        // Past one block, only what sits on the sightline counts.
        if (reach > 1 && box.inflate(0.15).clip(a.eye, a.eye.add(a.dir.scale(4.5))).isEmpty())
            return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // never hide entities of the boss's own type
        var ghost = mc.level.getEntity(a.bossId);
        if (ghost != null && e.getType() == ghost.getType()) return false;
        // bosses and sturdy mobs stay visible
        return !(e instanceof AosoBoss) && e.getMaxHealth() < 150f;
    }

    /** Hide the player's own name tag. */
    private static void onNameTag(RenderNameTagEvent e) {
        if (active != null && e.getEntity() == Minecraft.getInstance().player)
            e.setCanRender(TriState.FALSE);
    }

    private static void onSound(PlaySoundEvent e) {
        Active a = active;
        if (a == null || e.getSound() == null) return;
        // The window is also tested directly, so sounds started in a window's first tick are
        // caught before onTick updates muted.
        if (!(a.muted || Script.in(a.script.mutes, sceneTime(a, 0f)))) return;
        if (e.getOriginalSound().getSource() == SoundSource.VOICE) return;
        // Only sounds registered in own pass; the set compares by identity against the original
        // sound.
        if (!a.own.contains(e.getOriginalSound())) e.setSound(null);
    }

    // ── rendering ────────────────────────────────────────────────────────────

    private static float window(float t, float t0, float t1, float in, float out) {
        if (t < t0 || t > t1) return 0;
        // Fades in over in and out over out: t0 2, t1 5, in 0.25, out 0.6 gives 0.4 at 2.1 and 0.5
        // at 4.7.
        return Math.min(1, Math.min((t - t0) / in, (t1 - t) / out));
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..255 before shifting into the top byte.
        return ((int) (Mth.clamp(a, 0f, 1f) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void render(GuiGraphics g, DeltaTracker dt) {
        Active a = active;
        if (a == null) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = AosoFonts.text();
        float now = time(a, dt.getGameTimeDeltaPartialTick(false));
        // Overlays and fades run on scene time; bars, lines and titles on real time.
        float sNow = sceneTime(a, dt.getGameTimeDeltaPartialTick(false));
        float total = a.end;
        int w = g.guiWidth(), h = g.guiHeight();

        for (Script.Overlay o : a.script.overlays) {
            if (sNow < o.t0() || sNow > o.t1()) continue;
            float pr = (sNow - o.t0()) / Math.max(0.01f, o.t1() - o.t0());
            o.painter().paint(g, pr, sNow - o.t0(), w, h);
            // Painters can leave color and blend changed; reset before the next draw.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.defaultBlendFunc();
        }

        for (Script.Fade fd : a.script.fades) {
            if (sNow < fd.t0() || sNow > fd.t1()) continue;
            float pr = (sNow - fd.t0()) / Math.max(0.01f, fd.t1() - fd.t0());
            float e = fd.a0() + (fd.a1() - fd.a0()) * Script.ease(Script.Ease.SMOOTH, pr);
            if (e > 0.01f) g.fill(0, 0, w, h, argb(e, fd.rgb()));
        }

        // Bars reach 12% of height, sliding in over 0.7 s and out over the last 0.7 s; height 240
        // gives 29 px.
        int bar = Math.round(h * 0.12f * Math.min(Script.ease(Script.Ease.OUT, now / BARS_IN),
                Script.ease(Script.Ease.OUT, (total - now) / BARS_IN)));
        if (bar > 0) {
            g.fill(0, 0, w, bar, -0x1000000);
            g.fill(0, h - bar, w, h, -0x1000000);
        }

        int lineY = Math.round(h - Math.max(bar, 14) / 2f - 4) + 11;
        int shown = 0;
        // newest line at the bottom, at most three stacked above it
        List<Script.Line> lines = a.script.lines;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Script.Line ln = lines.get(i);
            float al = window(now, ln.t(), a.lineEnd[i], 0.25f, 0.6f);
            if (al <= 0.02f) continue;
            // At most three lines; older ones are dimmed to 80%.
            if (++shown > 3) break;
            if (shown > 1) al *= 0.8f;
            String me = mc.player != null ? mc.player.getGameProfile().name() : "";
            float scale;
            int col;
            String txt = (ln.withName()
                    ? Component.translatable(ln.key(), me)
                    : Component.translatable(ln.key())).getString();
            // Typewriter reveal, faster for echoes.
            var line = Component.literal(txt.substring(0, Math.min(txt.length(),
                    (int) ((now - ln.t()) * (ln.style() == Script.Style.ECHO ? 60 : 32)) + 1)));
            switch (ln.style()) {
                case VOICE -> {
                    col = a.script.color;
                    scale = 1.15f;
                    // voice lines stay upright
                    line = line.withStyle(s -> s.withItalic(false));
                }
                case NARRATION, PLAYER -> {
                    col = ln.style() == Script.Style.PLAYER ? 0xD8D8D8 : 0xB8B8B8;
                    scale = 1.1f;
                    if (ln.style() == Script.Style.PLAYER) {
                        // chat-style dim <name> prefix in front of the message
                        line = Component.literal("<" + me + "> ").withStyle(ChatFormatting.GRAY)
                                .append(line.withStyle(ChatFormatting.ITALIC));
                    } else line = line.withStyle(ChatFormatting.ITALIC);
                }
                default -> { // ECHO
                    col = a.script.color;
                    scale = 0.85f;
                    al *= 0.75f;
                    line = line.withStyle(ChatFormatting.ITALIC);
                }
            }
            // Wrap to 80% of the screen width at this scale.
            var rows = font.split(line, (int) (w * 0.8f / scale));
            for (int k = rows.size() - 1; k >= 0; k--) {
                var row = rows.get(k);
                // Rows are laid out bottom up from the newest line.
                lineY -= Math.round(11 * scale);
                g.pose().pushPose();
                g.pose().translate(w / 2f, lineY, 0);
                g.pose().scale(scale, scale, 1);
                // Minecraft's font draws alpha below 4 as fully opaque; 0.03 keeps it at 7.
                g.drawString(font, row, -font.width(row) / 2, 0, argb(Math.max(0.03f, al), col), true);
                g.pose().popPose();
            }
            lineY -= 3;
        }

        for (Script.Title t : a.script.titles) {
            float al = window(now, t.t(), t.t() + t.dur(), 0.6f, 0.9f);
            if (al <= 0.02f) continue;
            // The rule under the title opens over 1.2 s, to 32% of the width each side.
            float reveal = Script.ease(Script.Ease.OUT, Math.min(1f, (now - t.t()) / 1.2f));
            var name = Component.translatable(t.nameKey());
            float scale = 3.2f;
            Font card = AosoFonts.card();
            g.pose().pushPose();
            g.pose().translate(w / 2f, h * 0.36f, 0);
            g.drawString(card, name, -card.width(name) / 2, Math.round(-4f * scale),
                    argb(al, a.script.color), true);
            g.pose().popPose();
            int half = Math.round(w * 0.32f * reveal);
            int ruleY = Math.round(h * 0.36f + 4.5f * scale + 4);
            g.fill(w / 2 - half, ruleY, w / 2 + half, ruleY + 1, argb(al * 0.8f, a.script.color));
            if (t.subKey() != null) {
                var sub = Component.translatable(t.subKey()).withStyle(ChatFormatting.ITALIC);
                float s = 1.3f;
                g.pose().pushPose();
                g.pose().translate(w / 2f, ruleY + 8, 0);
                g.pose().scale(s, s, 1);
                // The subtitle fades in from 0.4 s after the title over 0.8 s; until it is
                // visible it is not drawn.
                float subAl = al * Math.min(1f, (now - t.t() - 0.4f) / 0.8f);
                if (subAl > 0.02f)
                    g.drawString(font, sub, -font.width(sub) / 2, 0, argb(subAl, 0xC8C8C8), true);
                g.pose().popPose();
            }
        }

        // Hint shows from 1.5 s until 0.8 s before the end.
        if (now > 1.5f && now < total - 0.8f) {
            var hint = Component.translatable("aoso.cutscene.skip", mc.options.keyJump.getTranslatedKeyMessage());
            float sc = 0.75f;
            int x = w - 8, y = h - 10;
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(sc, sc, 1);
            g.drawString(font, hint, -font.width(hint), 0, argb(0.55f, 0x9A9A9A), false);
            g.pose().popPose();
            if (a.skipHeld > 0)
                g.fill(x - Math.round(font.width(hint) * sc * Math.min(1f, a.skipHeld / SKIP_HOLD)),
                        y + 8, x, y + 9, 0xC0FFFFFF);
        }
    }
}
