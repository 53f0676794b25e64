/*
 * Client half of a voyage. Packets from the server reach handle, which stores the phase, planets,
 * ship id and a back-dated start time in static fields that every other handler reads. The tick
 * handler holds the landing until the destination world has loaded and then sends Ready; otherwise
 * it adds screen shake. The frame handler flies a Marker entity as the camera during lift-off and
 * the first part of landing, and gives the player's camera back otherwise. The input, hand and
 * HUD-layer handlers keep the player seated, and render draws bars, fades, fire, the progress bar,
 * captions and the arrival title. register must run once before any of this works.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Inputs;
import com.torrolor.saga.client.fx.ScreenShake;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.Gandi;
import com.torrolor.saga.cosmos.Planet;
import com.torrolor.saga.cosmos.Voyages;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client side of a voyage: the scripted camera, the input lock and the HUD overlays
 * for each {@link Voyages.Phase}.
 */
public final class VoyageClient {

    /**
     * All state is static, so the class is never instantiated.
     */
    private VoyageClient() {}

    /* =============================== net state ================================= */

    public static final Identifier LAYER = Aoso.id("voyage");

    /**
     * Current phase as last received; NONE means no voyage, and most handlers return or release
     * the camera in that state.
     */
    static Voyages.Phase phase = Voyages.Phase.NONE;
    /**
     * Set from packet indices; journeyBar and the approach caption check for null before using
     * them.
     */
    @Nullable static Planet from, to;
    /**
     * Length of the CRUISE phase in ticks, taken from each packet; 300 only until the first one
     * arrives.
     */
    static int cruise = 300;
    /**
     * Entity id of the ship in the client level; a negative id during LAND makes handle wait for
     * the world to load.
     */
    static int gandiId = -1;
    /**
     * Block whose bottom centre is the touchdown point used by the landing camera.
     */
    static BlockPos landing = BlockPos.ZERO;
    static long start;            // local game time at which the current phase began
    /** Game time the arrival title started, or -1 when none is showing. */
    static long titleAt = -1L;
    @Nullable static Planet titleOf;
    /**
     * Marker used as the camera entity; it is non-null exactly while the scripted camera runs,
     * which onLayer and onAngles rely on.
     */
    @Nullable private static Marker cam;
    /** Set once the lift-off phase was seen on this client; changes how the takeoff fade runs. */
    static boolean launchedSeen;
    /**
     * True while a LAND packet without a ship id waits for the world; onTick then freezes the
     * clock and sends Ready once the world has settled.
     */
    private static boolean awaitingReady;
    private static int readyTicks;  // consecutive settled ticks
    /**
     * Perspective the player had before the scripted camera took over, restored and cleared by
     * releaseCamera.
     */
    @Nullable private static CameraType oldType;
    /**
     * Angles worked out in the frame handler and applied again by onAngles, because the viewport
     * event would otherwise compute its own.
     */
    private static float camYaw, camPitch;

    /**
     * The GUI layer registers on the bus passed in, and every other listener goes on the NeoForge
     * game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener(RegisterGuiLayersEvent.class,
                ev -> ev.registerAboveAll(LAYER, (g, delta) -> render(GuiGraphics.of(g), delta)));
        NeoForge.EVENT_BUS.addListener(VoyageClient::onTick);
        NeoForge.EVENT_BUS.addListener(VoyageClient::onFrame);
        NeoForge.EVENT_BUS.addListener(VoyageClient::onAngles);
        NeoForge.EVENT_BUS.addListener(VoyageClient::onInput);
        NeoForge.EVENT_BUS.addListener(VoyageClient::onHand);
        NeoForge.EVENT_BUS.addListener(VoyageClient::onLayer);
        // Logging out clears the voyage so the next world does not start inside a stale phase with
        // a scripted camera.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ev) -> {
            phase = Voyages.Phase.NONE;
            releaseCamera();
        });
        // Looks up the camera's eye-height fields by reflection; if either is missing, both are
        // set to null and the camera code skips zeroing them.
        try {
            eyeHeight = Camera.class.getDeclaredField("eyeHeight");
            eyeHeightOld = Camera.class.getDeclaredField("eyeHeightOld");
            eyeHeight.setAccessible(true);
            eyeHeightOld.setAccessible(true);
        } catch (ReflectiveOperationException ex) {
            eyeHeightOld = eyeHeight = null;
        }
    }

    /**
     * Replaces all voyage state from one packet and then sorts out the camera and ready-wait for
     * the new phase.
     */
    public static void handle(CosmosNet.Voyage p) {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        Voyages.Phase prev = phase;
        // Clamping the ordinal maps an out-of-range phase to the first or last value instead of
        // throwing.
        phase = Voyages.Phase.values()[Mth.clamp(p.phase(), 0, Voyages.Phase.values().length - 1)];
        from = Planet.byIndex(p.from());
        to = Planet.byIndex(p.to());
        cruise = p.cruise();
        gandiId = p.gandiId();
        landing = p.landing();
        // Back-dates the start by the elapsed ticks so a packet received mid-phase resumes in
        // place; with now 1000 and elapsed 30, start is 970 and time() returns 30 plus the partial
        // tick.
        start = now - p.elapsed();
        // launchedSeen survives into TAKEOFF after a lift-off and is cleared only by NONE or
        // BOARD, so render can tell a takeoff that followed a lift-off.
        if (phase == Voyages.Phase.LIFTOFF) launchedSeen = true;
        if (phase == Voyages.Phase.NONE || phase == Voyages.Phase.BOARD) launchedSeen = false;

        if (phase == Voyages.Phase.NONE) {
            // voyage over; after a landing, show the arrival title
            releaseCamera();
            // The title is shown only when NONE directly follows LAND, and it uses the destination
            // saved just above.
            if (prev == Voyages.Phase.LAND) { titleAt = now; titleOf = to; }
        }
        // only landing and lift-off use the scripted camera
        if (phase != Voyages.Phase.LAND && phase != Voyages.Phase.LIFTOFF) releaseCamera();
        // landing without a ship entity yet: wait for the world to load first
        awaitingReady = (phase == Voyages.Phase.LAND && p.gandiId() < 0);
        // Every packet restarts the settle count, including one that keeps the wait going.
        readyTicks = 0;
    }

    public static boolean active() { return phase != Voyages.Phase.NONE; }
    /**
     * Ticks since the current phase began plus the partial tick; 0 when no level is loaded.
     */
    public static float time(float pt) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : (mc.level.getGameTime() - start) + pt;
    }

    /** Length of each phase in ticks. */
    public static int length(Voyages.Phase p) {
        // CRUISE is the only length that varies, and any other phase not listed, such as NONE,
        // gets 1.
        return switch (p) {
            case BOARD -> 34;
            case TAKEOFF -> 110;
            case CRUISE -> cruise;
            case APPROACH -> 110;
            case ENTRY -> 70;
            case LAND -> 80;
            case LIFTOFF -> 66;
            default -> 1;
        };
    }

    /** 0..1 progress from takeoff to the end of entry, the progress bar's fill. */
    public static float journey(float pt) {
        // With cruise at 300, clip is 110+300+110+70 = 590; at tick 150 of cruise, pos is 260 and
        // the fill is about 0.44. LAND counts as full, and BOARD and LIFTOFF as empty.
        float clip = length(Voyages.Phase.TAKEOFF) + length(Voyages.Phase.CRUISE)
                + length(Voyages.Phase.APPROACH) + length(Voyages.Phase.ENTRY);
        float pos = switch (phase) {
            case TAKEOFF -> time(pt);
            case CRUISE -> length(Voyages.Phase.TAKEOFF) + time(pt);
            case APPROACH -> length(Voyages.Phase.TAKEOFF) + length(Voyages.Phase.CRUISE) + time(pt);
            case ENTRY -> length(Voyages.Phase.TAKEOFF) + length(Voyages.Phase.CRUISE)
                    + length(Voyages.Phase.APPROACH) + time(pt);
            case LAND -> clip;
            default -> 0;
        };
        return Mth.clamp(pos / clip, 0, 1);
    }

    /* ============================ physical shake ============================= */

    private static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || phase == Voyages.Phase.NONE) return;
        // arriving at the far world: wait until it and the player's chunk are loaded
        // before the landing starts, then tell the server we're ready
        if (awaitingReady && mc.level != null) {
            start = mc.level.getGameTime(); // the clock doesn't move while we load it
            var scr = mc.gui.screen();
            // Ready needs the destination dimension, no level-receiving screen, and the chunk
            // under the player, where shifting a block coordinate right by 4 gives its chunk
            // coordinate.
            boolean world = to != null
                    && mc.level.dimension() == to.level
                    && !(scr instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen)
                    && mc.level.hasChunk(mc.player.getBlockX() >> 4, mc.player.getBlockZ() >> 4);
            // Twelve settled ticks in a row are needed, and any failing tick resets the count to
            // zero.
            readyTicks = world ? readyTicks + 1 : 0;
            if (!world || readyTicks < 12) return;
            awaitingReady = false;
            // After Ready is sent the wait ends, and the tick returns without adding shake.
            ClientPacketDistributor.sendToServer(new CosmosNet.Ready());
            return;
        }
        // time(0) gives whole ticks here, since start and game time are both integers, so the tick
        // checks below each match once.
        float t = time(0);
        Vec3 p = mc.player.position();
        // camera shake per phase
        switch (phase) {
            case TAKEOFF -> {
                // boost ramps 0 to 1 over the first 20 ticks, holds until 66, then drops by 1/40
                // per tick down to 0.15; at t=86 it is 0.5, giving a shake of 0.18+0.16 = 0.34,
                // and ticks 51 to 61 add an extra 0.5.
                float boost = t < 20 ? t / 20 : t < 66 ? 1 : Math.max(0.15f, 1 - (t - 66) / 40);
                float shake = 0.18f + 0.32f * boost + (t > 50 && t < 62 ? 0.5f : 0);
                ScreenShake.add(shake, p);
            }
            case ENTRY -> {
                // Shake grows with heat across the 70-tick entry, from 0.35 to 1.25.
                float heat = Mth.clamp(t / 70, 0, 1);
                ScreenShake.add(0.35f + 0.9f * heat, p);
            }
            // A single touchdown jolt on the tick where t is 58.
            case LAND -> { if ((int) t == 58) ScreenShake.add(1.6f, p); }
            case LIFTOFF -> {
                // A rumble rising from 0.08 to 0.34 over the first 14 ticks, then single jolts at
                // ticks 14 and 46.
                if (t < 14) ScreenShake.add(0.08f + 0.02f * t, p);
                else if ((int) t == 14) ScreenShake.add(1.3f, p);
                else if ((int) t == 46) ScreenShake.add(0.8f, p);
            }
            default -> {}
        }
    }

    /* ================================ the pose ================================= */

    /** Locks movement while seated; looking around still works. */
    private static void onInput(MovementInputUpdateEvent e) {
        // Seated covers all of BOARD and LIFTOFF and the first 68 ticks of LAND; only then is the
        // input passed to Inputs.still.
        boolean seated = phase == Voyages.Phase.BOARD
                || phase == Voyages.Phase.LIFTOFF
                || (phase == Voyages.Phase.LAND && time(0) < 68);
        if (!seated) return;
        Inputs.still(e.getInput(), false);
    }

    /** Hides the hand while seated. */
    private static void onHand(RenderHandEvent e) {
        // The hand stays hidden for the whole of LAND, even after movement is unlocked at tick 68.
        if (phase == Voyages.Phase.BOARD || phase == Voyages.Phase.LAND
                || phase == Voyages.Phase.LIFTOFF) e.setCanceled(true);
    }

    /**
     * Hides the vanilla HUD while boarding or while the scripted camera is active;
     * our own layer is kept.
     */
    private static void onLayer(RenderGuiLayerEvent.Pre e) {
        // The voyage layer returns first so it is never cancelled.
        if (e.getName().equals(LAYER)) return;
        // Only the listed vanilla layers are cancelled, and only while boarding or while the
        // marker camera exists.
        if (phase == Voyages.Phase.BOARD || cam != null) {
            if (e.getName().equals(VanillaGuiLayers.HOTBAR)
                    || e.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)
                    || e.getName().equals(VanillaGuiLayers.FOOD_LEVEL)
                    || e.getName().equals(VanillaGuiLayers.EXPERIENCE_BAR)
                    || e.getName().equals(VanillaGuiLayers.CROSSHAIR)
                    || e.getName().equals(VanillaGuiLayers.ARMOR_LEVEL)
                    || e.getName().equals(VanillaGuiLayers.EXPERIENCE_LEVEL))
                e.setCanceled(true);
        }
    }

    /**
     * Before each frame, decides whether the scripted camera is needed and places it. climb covers
     * all of LIFTOFF, and rise covers LAND before tick 62 unless the level-receiving screen is up;
     * otherwise the camera is released.
     */
    private static void onFrame(RenderFrameEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // The partial tick makes the camera move smoothly between game ticks.
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = time(pt);
        // scripted camera for lift-off and the landing descent
        boolean climb = phase == Voyages.Phase.LIFTOFF;
        boolean rise = phase == Voyages.Phase.LAND && t < 62
                && !(mc.gui.screen() instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen);
        if (!climb && !rise) { releaseCamera(); return; }

        // The marker is rebuilt when the level changes because it belongs to the old level; the
        // player's camera type is saved only when no saved type is held yet.
        if (cam == null || cam.level() != mc.level) {
            cam = new Marker(EntityTypes.MARKER, mc.level);
            if (oldType == null) oldType = mc.options.getCameraType();
            // First person makes the view come from the marker's own position.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // The id may find no entity or an entity of another type, so each use below checks
        // instanceof Gandi.
        Entity gandi = mc.level.getEntity(gandiId);

        if (climb) { liftoffCamera(mc, gandi, pt, t); return; }

        Vec3 landAt = Vec3.atBottomCenterOf(landing);
        // without the ship entity, fall back to a descent straight onto the landing spot
        Vec3 gpos = (gandi instanceof Gandi g)
                ? g.getPosition(pt) : landAt.add(0, Math.max(0, 40 - t), 0);
        // b is the destination and a the start point; with no ship, a is taken as 30 blocks out on
        // x and z and 60 up.
        Vec3 b = (gandi instanceof Gandi g) ? g.to() : landAt;
        Vec3 a = (gandi instanceof Gandi g) ? g.from() : landAt.add(30, 60, 30);

        // horizontal axes of the approach
        Vec3 dir = a.subtract(b).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1.0E-3) dir = new Vec3(1, 0, 0);
        dir = dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);

        // All three shots are built every frame so the blend below can mix them.
        Vec3[] s0 = shot(0, b, gpos, dir, side, t);
        Vec3[] s1 = shot(1, b, gpos, dir, side, t);
        Vec3[] s2 = shot(2, b, gpos, dir, side, t);
        // shots change around 20 and 40; easing hides the seam
        float w1 = smoothstep((t - 20) / 8), w2 = smoothstep((t - 40) / 7);
        Vec3 pos = s0[0].lerp(s1[0], w1).lerp(s2[0], w2);
        Vec3 look = s0[1].lerp(s1[1], w1).lerp(s2[1], w2);

        cam.setPos(pos.x, pos.y, pos.z);
        // Setting the old positions equal to the new one leaves render interpolation nothing to
        // blend from, so the view lands exactly on pos.
        cam.xo = cam.xOld = pos.x; cam.yo = cam.yOld = pos.y; cam.zo = cam.zOld = pos.z;
        Vec3 dv = look.subtract(pos);
        // The yaw follows Minecraft's convention: looking toward +z gives atan2 of 90 degrees
        // minus 90, which is 0. Pitch is negated because a positive pitch looks down.
        camYaw = (float) (Mth.atan2(dv.z, dv.x) * Mth.RAD_TO_DEG) - 90;
        camPitch = (float) -(Mth.atan2(dv.y, Math.sqrt(dv.x * dv.x + dv.z * dv.z)) * Mth.RAD_TO_DEG);
        cam.setYRot(camYaw);
        cam.setXRot(camPitch);
        // The camera entity is switched only when it is not the marker already.
        if (mc.getCameraEntity() != cam) mc.setCameraEntity(cam);
        // zero the camera's eye height so the view sits exactly on the marker
        if (eyeHeight != null) {
            // After setAccessible, an access failure is ignored and the view keeps the normal eye
            // height for that frame.
            try {
                var cr = mc.gameRenderer.mainCamera();
                eyeHeight.setFloat(cr, 0.0f);
                eyeHeightOld.setFloat(cr, 0.0f);
            } catch (IllegalAccessException ignored) {}
        }
    }

    /** Lift-off camera: eases from a wide shot beside the pad to a close shot behind it. */
    private static void liftoffCamera(Minecraft mc, @Nullable Entity gandi, float pt, float t) {
        // Reads cam without a null check, so it must only be called from onFrame after the marker
        // has been built. With no ship, the player's position and yaw stand in for the pad and
        // heading.
        Gandi g = gandi instanceof Gandi x ? x : null;
        Vec3 padP = g != null ? g.from() : mc.player.position();
        float yaw = (g != null ? g.getYRot() : mc.player.getYRot()) * Mth.DEG_TO_RAD;
        // Minecraft's facing vector for a yaw, with side 90 degrees to its right in the horizontal
        // plane.
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // without the ship entity, assume a straight climb from the pad
        Vec3 coupled = padP.add(0, Math.max(0, t - 14) * 2.0, 0);
        Vec3 hull = g != null ? g.getPosition(pt) : coupled;

        Vec3 widePos = padP.add(side.scale(5)).add(fwd.scale(3.6)).add(0, 1.2, 0);
        Vec3 wideLook = hull.add(0, 1.1, 0);
        Vec3 closePos = padP.subtract(fwd.scale(3.2)).add(side.scale(1.6)).add(0, 0.9, 0);
        Vec3 closeLook = hull.add(0, 1.0, 0);
        // The cut from the wide to the close shot eases over ticks 19 to 26.
        float s = smoothstep((t - 19) / 7);
        Vec3 pos = widePos.lerp(closePos, s);
        Vec3 look = wideLook.lerp(closeLook, s);

        cam.setPos(pos.x, pos.y, pos.z);
        cam.xo = cam.xOld = pos.x; cam.yo = cam.yOld = pos.y; cam.zo = cam.zOld = pos.z;
        Vec3 dv = look.subtract(pos);
        camYaw = (float) (Mth.atan2(dv.z, dv.x) * Mth.RAD_TO_DEG) - 90;
        // Pitch is clamped to ±89 degrees because the hull can climb almost straight above the
        // close camera.
        camPitch = Mth.clamp((float) -(Mth.atan2(dv.y, Math.sqrt(dv.x * dv.x + dv.z * dv.z)) * Mth.RAD_TO_DEG), -89, 89);
        cam.setYRot(camYaw);
        cam.setXRot(camPitch);
        if (mc.getCameraEntity() != cam) mc.setCameraEntity(cam);
        if (eyeHeight != null) {
            try {
                var cr = mc.gameRenderer.mainCamera();
                eyeHeight.setFloat(cr, 0.0f);
                eyeHeightOld.setFloat(cr, 0.0f);
            } catch (IllegalAccessException ignored) {}
        }
    }

    /**
     * Clamps to 0..1, then returns 3x² - 2x³; 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smoothstep(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** The three landing shots, as {position, look-target}. */
    private static Vec3[] shot(int which, Vec3 b, Vec3 gpos, Vec3 dir, Vec3 side, float t) {
        // Shot 0 is a fixed wide view from 26 blocks to the side and 10 beyond the landing point,
        // rising 0.05 per tick.
        return switch (which) {
            case 0 -> {
                Vec3 cp = b.add(side.scale(26)).add(dir.scale(-10)).add(0, 3.5 + 0.05 * t, 0);
                yield new Vec3[]{cp, gpos.add(0, 1.0, 0)};
            }
            case 1 -> {
                // Shot 1 follows the ship from 7 to the side and 5 toward the start, but never
                // sits lower than 1.6 above the landing point.
                Vec3 cp = gpos.add(side.scale(7)).add(dir.scale(5)).add(0, 2.5, 0);
                if (cp.y < b.y + 1.6) cp = new Vec3(cp.x, b.y + 1.6, cp.z);
                yield new Vec3[]{cp, gpos.add(0, 0.6, 0)};
            }
            default -> {
                // Shot 2 sits near the ground at the landing point; as drop goes 0 to 1 over ticks
                // 40 to 62, the camera moves in from 8 to 5.5 blocks and down from 1.6 to 1.3, and
                // the target from 1.3 to 1.0.
                float drop = Mth.clamp((t - 40) / 22, 0, 1);
                Vec3 cp = b.add(side.scale(8 - 2.5 * drop)).add(dir.scale(-4)).add(0, 1.6 - 0.3 * drop, 0);
                Vec3 at = b.add(0, 1.0 + 0.3 * (1 - drop), 0);
                yield new Vec3[]{cp, at};
            }
        };
    }

    /** Applies the scripted camera's angles. */
    private static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        // Without the marker, the vanilla angles stay as they are.
        if (cam == null) return;
        e.setYaw(camYaw);
        e.setPitch(camPitch);
    }

    private static void releaseCamera() {
        // Does nothing without a marker, so calling it every frame costs nothing. It clears
        // oldType so the next scripted camera saves the perspective afresh.
        if (cam == null) return;
        Minecraft mc = Minecraft.getInstance();
        cam = null;
        if (mc.player != null) mc.setCameraEntity(mc.player);
        if (oldType != null) mc.options.setCameraType(oldType);
        oldType = null;
    }

    /* ================================ the HUD ================================= */

    private static boolean rtl() {
        // Languages whose code starts with "ar" count as right-to-left; this only flips the
        // direction of the journey bar.
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ar");
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1, scaled to 0..255 in the top byte, and combined with the low 24
        // colour bits; 0.5 gives 0x7F.
        return ((int) (Mth.clamp(a, 0, 1) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * The arrival title is drawn before the phase check, and the full-screen fade last, so the
     * fade covers bars and captions.
     */
    private static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = dt.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        Font f = AosoFonts.text();

        // the arrival title runs on its own clock, also after the voyage has ended
        if (titleAt >= 0) arrivalTitle(g, f, w, h, mc.level.getGameTime() - titleAt + pt);
        if (phase == Voyages.Phase.NONE) return;
        float t = time(pt);
        float bars = 0;
        float fade = 0;

        switch (phase) {
            case BOARD -> {
                // The vignette strength goes from 0.15 to 0.9 along a square curve, the white fade
                // starts at tick 28 and reaches 0.85 at 34, and the bars slide in over 10 ticks.
                float dark = Mth.clamp(t / 34, 0, 1);
                vignette(g, w, h, 0xFFFFFF, 0.15f + 0.75f * dark * dark);
                if (t > 28) fade = 0.85f * (t - 28) / 6;
                bars = Mth.clamp(t / 10, 0, 1);
            }
            case TAKEOFF -> {
                // Fades out of white over 12 ticks, with a sine flash peaking at 0.75 at tick 57.
                // After a lift-off, the screen instead stays white until tick 56, carrying on from
                // lift-off's closing fade, and clears by 66. The bars leave over ticks 98 to 110.
                fade = Math.max(1 - t / 12, t > 50 && t < 64 ? 0.75f * Mth.sin((t - 50) / 14 * (float) Math.PI) : 0);
                if (launchedSeen) fade = Math.max(0, 1 - (t - 56) / 10);
                bars = 1 - Mth.clamp((t - 98) / 12, 0, 1);
            }
            case APPROACH -> {
                // The bars come back over ticks 84 to 96, ahead of entry.
                bars = Mth.clamp((t - 84) / 12, 0, 1);
            }
            case ENTRY -> { // re-entry fire
                fire(g, w, h, Mth.clamp(t / 70, 0, 1), t);
                bars = 1;
                // Fades to white over the last 9 ticks of entry.
                if (t > 61) fade = (t - 61) / 9;
            }
            case LAND -> {
                // white fade-in, then a flash around touchdown
                fade = Math.max(1 - t / 10, Math.abs(t - 58) < 4 ? 0.5f * (1 - Math.abs(t - 58) / 4) : 0);
                bars = 1 - Mth.clamp((t - 60) / 8, 0, 1);
            }
            case LIFTOFF -> {
                bars = 1;
                // Starts at 0.85 white and clears over 6 ticks, flashes 0.45 at tick 14 and 0.30
                // at tick 40, then fades to full white between ticks 57 and 66.
                fade = Math.max(1 - t / 6, 0) * 0.85f;
                if (Math.abs(t - 14) < 3) fade = Math.max(fade, 0.45f * (1 - Math.abs(t - 14) / 3));
                if (Math.abs(t - 40) < 3) fade = Math.max(fade, 0.30f * (1 - Math.abs(t - 40) / 3));
                if (t > 57) fade = Math.max(fade, (t - 57) / 9);
            }
            default -> {}
        }

        if (bars > 0) { // letterbox bars
            // Each bar is 9% of the GUI height when fully in.
            int bar = (int) (h * 0.09f * bars);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        // The progress bar shows only from takeoff to the end of entry, the span journey covers.
        if (phase == Voyages.Phase.TAKEOFF || phase == Voyages.Phase.CRUISE
                || phase == Voyages.Phase.APPROACH || phase == Voyages.Phase.ENTRY) {
            journeyBar(g, f, w, pt);
        }

        gandiLine(g, f, w, h, t);

        if (fade > 0) g.fill(0, 0, w, h, argb(Math.min(1, fade), 0xFFFFFF));
    }

    private static void vignette(GuiGraphics g, int w, int h, int rgb, float strength) {
        // concentric inset rings, drawn as four bands per ring
        int rings = 12;
        for (int i = 0; i < rings; i++) {
            float r = (float) i / rings;
            int inset = (int) (Math.min(w, h) * 0.45f * r);
            float a = strength * (1 - r) * 0.22f;
            int c = argb(a, rgb);
            g.fill(0, inset, inset + 1, h - inset, c);
            g.fill(w - inset - 1, inset, w, h - inset, c);
            g.fill(0, 0, w, inset + 1, argb(a * 0.6f, rgb));
            g.fill(0, h - inset - 1, w, h, argb(a * 0.6f, rgb));
        }
    }

    private static void fire(GuiGraphics g, int w, int h, float heat, float t) {
        // pulsing rings from the screen edges inward, hottest colours at the edge
        float pulse = 0.85f + 0.15f * Mth.sin(t * 1.9f) + 0.08f * Mth.sin(t * 5.3f);
        int ring = (int) (Math.min(w, h) * (0.12f + 0.28f * heat) * pulse);
        for (int i = 0; i < ring; i += 2) {
            // r is 1 at the edge and falls toward 0 inward; the colours switch at thirds of r and
            // alpha falls with r squared.
            float r = 1 - (float) i / ring;
            float a = (0.25f + 0.6f * heat) * r * r;
            int col = r > 0.66f ? 0xFFF0A0 : r > 0.33f ? 0xFF8A2A : 0xC0200A;
            g.fill(i, i, i + 2, h - i, argb(a, col));
            g.fill(w - i - 2, i, w - i, h - i, argb(a, col));
            g.fill(i, i, w - i, i + 2, argb(a * 0.8f, col));
            g.fill(i, h - i - 2, w - i, h - i, argb(a * 0.8f, col));
        }
        g.fill(0, 0, w, h, argb(0.12f * heat, 0xFF6A1A)); // overall warm tint
    }

    private static void journeyBar(GuiGraphics g, Font f, int w, float pt) {
        if (from == null || to == null) return;
        boolean rtl = rtl();
        // Length is capped at 260 and leaves at least 60 pixels on each side; y places the bar
        // just below the top letterbox bar.
        int len = Math.min(260, w - 120);
        int y = (int) (Minecraft.getInstance().getWindow().getGuiScaledHeight() * 0.09f) + 12;
        int x0 = w / 2 - len / 2, x1 = w / 2 + len / 2;
        // In right-to-left languages the ends swap so progress runs leftward, and the fill uses
        // min and max so it works in either direction.
        int left = rtl ? x1 : x0, right = rtl ? x0 : x1;
        float k = journey(pt);
        g.fill(x0, y, x1, y + 1, 0x80B8C8E8);
        int here = (int) Mth.lerp(k, left, right);
        g.fill(Math.min(left, here), y, Math.max(left, here), y + 1, 0xFFD9B64A);
        // the planets on the orbits between start and destination
        float clk = time(pt) + (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime());
        int oLo = Math.min(from.orbit, to.orbit), oHi = Math.max(from.orbit, to.orbit);
        // Orbits strictly between the two planets get small markers at their fraction of the way;
        // from orbit 1 to 4, that is orbits 2 and 3 at 1/3 and 2/3. Equal orbits skip the loop.
        for (int o = oLo + 1; o < oHi; o++) {
            float bx = Mth.lerp((float) (o - from.orbit) / (to.orbit - from.orbit), left, right);
            PlanetArt.planet(g, PlanetArt.atOrbit(o), bx, y + 0.5f, 3f, clk, 0.6f, 0.9f);
        }
        PlanetArt.Body bf = PlanetArt.of(from), bt = PlanetArt.of(to);
        PlanetArt.glow(g, left, y + 0.5f, 14, bf.glow(), 0.5f);
        PlanetArt.planet(g, bf, left, y + 0.5f, 6, clk, 1, 1);
        PlanetArt.glow(g, right, y + 0.5f, 14, bt.glow(), 0.6f);
        PlanetArt.planet(g, bt, right, y + 0.5f, 6, clk, 1, 1);
        g.drawCenteredString(f, Component.translatable(from.key()), left, y + 10, 0xC8D0E8);
        g.drawCenteredString(f, Component.translatable(to.key()).withStyle(ChatFormatting.BOLD),
                right, y + 10, 0xF6E7B8);
        PlanetArt.glow(g, here, y + 0.5f, 9, 0x80C8FF, 0.9f); // the ship's marker on the bar
        PlanetArt.glow(g, here, y + 0.5f, 3.5f, 0xFFFFFF, 1f);
    }

    /**
     * Gandi's lines per phase: shown from tick {@code at} for {@code len} ticks, the
     * caption typing itself out letter by letter.
     */
    private record Line(Voyages.Phase step, int at, int len, String key) {}
    /**
     * Checked in order; gandiLine shows only the first line that matches, so at most one caption
     * is on screen.
     */
    private static final Line[] LINES = {
            new Line(Voyages.Phase.LIFTOFF, 4, 46, "aoso.voyage.line.liftoff"),
            new Line(Voyages.Phase.TAKEOFF, 6, 70, "aoso.voyage.line.takeoff"),
            new Line(Voyages.Phase.CRUISE, 8, 90, "aoso.voyage.line.cruise"),
            new Line(Voyages.Phase.CRUISE, 110, 90, "aoso.voyage.line.relay"),
            new Line(Voyages.Phase.APPROACH, 4, 76, "aoso.voyage.line.approach"),
            new Line(Voyages.Phase.APPROACH, 82, 34, "aoso.voyage.line.seats"),
            new Line(Voyages.Phase.ENTRY, 4, 60, "aoso.voyage.line.entry"),
    };

    private static void gandiLine(GuiGraphics g, Font f, int w, int h, float t) {
        for (Line l : LINES) {
            // A line is active while t is within [at, at + len] of its own phase.
            if (l.step != phase || t < l.at || t > l.at + l.len) continue;
            // skip later cruise lines that don't fit into a short cruise
            if (l.step == Voyages.Phase.CRUISE && l.at > 20 && cruise < l.at + l.len + 10) continue;
            float age = t - l.at;
            // Fades in over 6 ticks and out over the last 10; at age 3, alpha is 0.5.
            float alpha = Math.min(1, Math.min(age / 6, (l.len - age) / 10));
            // The approach line is looked up per destination, using "earth" when to is null.
            Component text = l.key.equals("aoso.voyage.line.approach")
                    ? Component.translatable(l.key + "." + (to == null ? "earth" : to.id))
                    : Component.translatable(l.key);
            String full = text.getString();
            MutableComponent shown = Component.literal(
                    full.substring(0, Math.min(full.length(), (int) (age * 1.8f))));
            MutableComponent mark = Component.translatable("entity.aoso.gandi")
                    .withStyle(ChatFormatting.AQUA);
            // The box width comes from the full text so it stays the same size while the caption
            // types out.
            int tw = f.width(text) + f.width(mark) + 22;
            int y = h - 68;
            g.fill(w / 2 - tw / 2 - 4, y - 5, w / 2 + tw / 2 + 4, y + 13, argb(0.6f * alpha, 0x050912));
            int x = w / 2 - tw / 2;
            PlanetArt.glow(g, x + 5, y + 4, 7, 0x80C8FF, alpha);
            g.drawString(f, mark, x + 13, y, argb(alpha, 0x9CE8FF));
            g.drawString(f, shown, x + 17 + f.width(mark), y, argb(alpha, 0xFFFFFF));
            return;
        }
    }

    private static void arrivalTitle(GuiGraphics g, Font f, int w, int h, float t) {
        // The title lasts 110 ticks, after which titleAt is cleared so render stops calling this.
        if (titleOf == null || t > 110) {
            if (t > 110) titleAt = -1;
            return;
        }
        // Fades in over 14 ticks and out over the last 20; at t=100, k is 0.5, and nearly
        // invisible frames are skipped.
        float k = Math.min(1, Math.min(t / 14, (110 - t) / 20));
        if (k <= 0.02f) return;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(w / 2f, h * 0.26f, 0);
        float zoom = 3.0f + 0.15f * (t / 110); // slow push-in
        pose.scale(zoom, zoom, 1);
        g.drawCenteredString(f, Component.translatable(titleOf.key()), 0, 0, argb(k, 0xF6E7B8));
        pose.popPose();
        // The rule grows to 140 pixels on each side of centre over the first 20 ticks.
        int rule = (int) (140 * Math.min(1, t / 20));
        g.fill(w / 2 - rule, (int) (h * 0.26f) + 34, w / 2 + rule, (int) (h * 0.26f) + 35,
                argb(0.8f * k, 0xD9B64A));
        g.drawCenteredString(f, Component.translatable(titleOf.key() + ".arrive").withStyle(ChatFormatting.ITALIC),
                w / 2, (int) (h * 0.26f) + 42, argb(k, 0xC8D0E8));
    }

    /**
     * The camera's private eye-height fields, zeroed while the scripted camera is active;
     * null when they can't be found.
     */
    @Nullable private static Field eyeHeight, eyeHeightOld;
}
