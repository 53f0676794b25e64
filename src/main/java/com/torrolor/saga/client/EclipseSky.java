package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.BufferUploader;
import com.torrolor.saga.client.compat.Clocks;
import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.GlStateManager;
import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Skies;
import com.torrolor.saga.client.compat.Tesselator;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.entity.Aigorthal;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The eclipse sky around an Aigorthal: a red-tinted sky dome, the eclipsed sun with its halo, rays, corona and
 * flare, falling ash, red fog and a screen overlay. While it is active the client day time is pushed towards noon.
 */
public final class EclipseSky {

    private EclipseSky() {
    }

    static final Identifier DISC = Aoso.id("textures/entity/aigorthal/eclipse_disc.png");
    static final Identifier CORONA = Aoso.id("textures/entity/aigorthal/eclipse_corona.png");
    /** The ash that falls around the player while the eclipse is up. */
    private static final DustParticleOptions ASH = new DustParticleOptions(
            Nbt.rgb(new Vector3f(0.35f, 0.03f, 0.04f)), 1.2f);

    /** 0 in clear sky, rising to 1 at full eclipse. Interpolated per frame. */
    private static float intensity;
    private static float intensityO;
    /** How far the clock has been pushed towards the target noon, 0..1. */
    private static float rush;
    private static float rushO;
    /** Whether we currently own the client day time. */
    private static boolean overriding;
    /** The day time we last set. If the clock is seen at neither this nor one past it, someone else moved it. */
    private static long lastSet = Long.MIN_VALUE;
    private static boolean wasArriving;
    /** Where the clock was when we seized it. */
    private static long rushFrom;
    /** The noon the clock is pushed towards. */
    private static long noonTarget;
    /** The clock as it would be without us, counted in our own ticks; -1 when unknown. */
    private static long realTime = -1L;
    /** Ticks spent handing the clock back. */
    private static int restore;
    /** Game time until which an eclipse reported by the server (without a nearby entity) is believed. */
    private static long remoteUntil = -1L;
    private static boolean remoteDying;
    /** The level the remote eclipse was reported in. */
    @Nullable
    private static ClientLevel remoteLevel;

    private static void remote(CosmosNet.Eclipse eclipse) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        remoteLevel = mc.level;
        // Each "on" report keeps the eclipse believed for 70 game ticks past now, so reports must
        // keep coming or it lapses. An "off" report clears it at once.
        remoteUntil = eclipse.on() ? mc.level.getGameTime() + 70 : -1;
        remoteDying = eclipse.dying();
    }

    private static boolean remoteOn(ClientLevel level) {
        // The check is against the exact level object, so after a level change an old report is
        // never applied.
        return remoteLevel == level && remoteUntil >= 0 && level.getGameTime() <= remoteUntil;
    }

    public static void register(IEventBus bus) {
        // Only one handler is held here; registering again replaces it.
        CosmosNet.onEclipse = EclipseSky::remote;
        NeoForge.EVENT_BUS.addListener(EclipseSky::tick);
        NeoForge.EVENT_BUS.addListener(EclipseSky::frame);
        LevelStage.listen(EclipseSky::onStage);
        NeoForge.EVENT_BUS.addListener(EclipseSky::onFogColor);
        NeoForge.EVENT_BUS.addListener(EclipseSky::onFog);
        // The GUI layer registers on the given bus; everything else listens on the game bus.
        bus.addListener(EclipseSky::layers);
    }

    /** This frame's eclipse intensity, 0..1. */
    public static float level(float partialTick) {
        return Mth.lerp(partialTick, intensityO, intensity);
    }

    /** This frame's rush towards noon, 0..1. */
    public static float rush(float partialTick) {
        return Mth.lerp(partialTick, rushO, rush);
    }

    @Nullable
    private static Aigorthal nearest(ClientLevel level, Vec3 at) {
        Aigorthal found = null;
        // Only Aigorthals within 700 blocks count, compared as squared distances.
        double bestSq = 700D * 700D;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Aigorthal a && !a.isRemoved()) {
                double d = a.distanceToSqr(at);
                if (d < bestSq) {
                    bestSq = d;
                    found = a;
                }
            }
        }
        return found;
    }

    private static void tick(ClientTickEvent.Post post) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        intensityO = intensity;
        rushO = rush;
        if (level == null || mc.player == null) {
            // Previous and current are both zeroed, so nothing fades out afterwards.
            intensity = rush = intensityO = rushO = 0F;
            overriding = false;
            realTime = -1L;
            return;
        }

        // Count our own ticks while the clock is where we left it; otherwise follow whatever moved it.
        long now = level.getDefaultClockTime();
        // A clock reading of lastSet, or lastSet + 1 after one game tick, is our own value, so
        // realTime advances itself. Any other reading means something else moved the clock, and
        // realTime adopts it. Example: we set 6000 and the next tick reads 6001, so realTime goes
        // up by one.
        realTime = (realTime < 0 || (now != lastSet + 1 && now != lastSet)) ? now : realTime + 1;

        Aigorthal eclipse = nearest(level, mc.player.position());
        float target = 0F;
        float approach = 0.03F;
        boolean arriving = false;
        if (eclipse != null) {
            // deathTime counts ticks, so 280 ticks is 14 s. That gives target 1 - ramp(14, 12, 16)
            // = 0.5.
            float deathSec = eclipse.deathTime > 0 ? eclipse.deathTime / 20F : -1F;
            if (eclipse.getState() == 15) {
                // Arrival: the sky darkens quickly, the clock rushes more slowly.
                float age = eclipse.clock.time(0F);
                arriving = true;
                target = ramp(age, 0.2F, 3.5F);
                approach = 0.12F;
                rush = ramp(age, 0.4F, 6.5F);
            } else if (deathSec >= 0F) {
                // Fade out between 12 and 16 seconds into the death.
                target = 1F - ramp(deathSec, 12F, 16F);
            } else {
                target = 1F;
            }
            // Outside arrival the clock is held fully at the noon target.
            if (!arriving) rush = 1F;
        } else if (remoteOn(level)) {
            target = remoteDying ? 0F : 1F;
            approach = remoteDying ? 0.01F : 0.03F;
            rush = 1F;
        } else {
            rush = 0F;
        }

        // Each tick closes a fixed fraction of the gap, 3% by default. The snap below ends the
        // endless tail, so the 0.003 cut-offs are reached exactly.
        intensity += (target - intensity) * approach;
        if (Math.abs(target - intensity) < 0.002F) intensity = target;

        // Ash around the player.
        if (intensity > 0.05F && !mc.isPaused()) {
            // The random part makes the average flake count intensity * 3. At 0.5 that is 1 or 2
            // flakes, 1.5 on average.
            int flakes = Mth.floor(intensity * 3F + level.getRandom().nextFloat());
            for (int i = 0; i < flakes; i++) {
                Vec3 p = mc.player.position().add(
                        (level.getRandom().nextDouble() - 0.5) * 30D,
                        4D + level.getRandom().nextDouble() * 14D,
                        (level.getRandom().nextDouble() - 0.5) * 30D);
                level.addParticle(ASH, p.x, p.y, p.z, 0D, -0.04D, 0D);
            }
        }

        // Fixed-time dimensions are left alone. Ownership is dropped there without the 60-tick
        // hand-back.
        if (level.dimensionType().hasFixedTime()) { overriding = false; return; }

        // On arrival the clock is pushed to the noon two days ahead.
        if (arriving && !wasArriving) {
            rushFrom = realTime;
            // Start of the current day + 6000 + 2 days. Example: realTime 30000 gives 24000 + 6000
            // + 48000 = 78000.
            noonTarget = realTime - Math.floorMod(realTime, 24000L) + 6000L + 48000L;
        }
        wasArriving = arriving;
        float keep = arriving ? rush : 1F;

        // -1 means the clock is not touched this tick.
        long aim = -1L;
        if (eclipse != null || (remoteOn(level) && !remoteDying)) {
            if (!overriding) {
                // Seized without an arrival: aim at the next day's noon.
                if (!arriving) {
                    rushFrom = realTime;
                    // Example: realTime 30000 gives 24000 + 6000 + 24000 = 54000.
                    noonTarget = realTime - Math.floorMod(realTime, 24000L) + 6000L + 24000L;
                }
                overriding = true;
            }
            restore = 0;
            // Example: rushFrom 30000, noonTarget 78000, keep 0.5 gives smoothRush 0.5 and aim
            // 54000.
            aim = rushFrom + (long) ((double) (noonTarget - rushFrom) * smoothRush(keep));
        } else if (overriding) {
            // Ease the clock back to the real time over 60 ticks.
            if (++restore < 60) {
                float out = ramp(restore, 0F, 60F);
                // The offset only runs forward and ends congruent to realTime mod 24000. The final
                // jump to realTime then keeps the same time of day.
                aim = noonTarget + (long) ((double) Math.floorMod(realTime - noonTarget, 24000L) * out);
            } else {
                overriding = false;
                aim = realTime;
            }
        }
        if (aim >= 0) {
            Clocks.setDayTime(level, Math.max(0, aim));
            // Remembered so the next tick and frame recognise our own value.
            lastSet = Math.max(0, aim);
        }
    }

    /** Smoothstep of {@code t} between {@code a} and {@code b}. */
    private static float ramp(float t, float a, float b) {
        // Example: ramp(13, 12, 16) gives x = 0.25 and a result of 0.15625.
        float x = Mth.clamp((t - a) / (b - a), 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /** Smootherstep: starts and ends at rest. */
    private static float smoothRush(float t) {
        // Expects t in 0..1. 0, 0.5 and 1 map to themselves.
        return t * t * t * (t * (t * 6F - 15F) + 10F);
    }

    private static void frame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Keep the clock pinned to our value between ticks.
        if (overriding && mc.level != null && lastSet >= 0 && mc.level.getDefaultClockTime() != lastSet) {
            long then = mc.level.getDefaultClockTime();
            if (then != lastSet + 1) realTime = then;
            Clocks.setDayTime(mc.level, lastSet);
        }
    }

    private static void onStage(LevelStage stage) {
        if (stage.getStage() != LevelStage.Stage.AFTER_SKY) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        float partial = stage.getPartialTick().getGameTimeDeltaPartialTick(false);
        float dark = level(partial);
        // Same cut-off as the fog and the overlay.
        if (dark <= 0.003F) return;
        // The Blood Sector draws its own sky.
        if (Skies.current() instanceof BloodSectorEffects) return;

        PoseStack stack = new PoseStack();
        // Only the view rotation is applied, with no translation, so the box stays centred on the
        // camera.
        stack.mulPose(stage.getModelViewMatrix());

        drawTint(stack, dark);

        stack.pushPose();
        // The order matters: yaw first, then the time-of-day fraction as a full 360-degree turn.
        stack.rotate(Axis.YP.rotationDegrees(-90F));
        stack.rotate(Axis.XP.rotationDegrees(Skies.timeOfDay(level, partial) * 360F));
        // Drawn where the sun is.
        drawEclipse(stack.last().pose(), 46F, dark, (float) level.getGameTime() + partial);
        stack.popPose();
    }

    /**
     * The sky, bled: an inward-facing box around the camera with a red gradient, darker overhead and below, brighter
     * around the horizon.
     */
    static void drawTint(PoseStack stack, float dark) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        // Culling is off, so the winding of the inward faces does not matter.
        RenderSystem.disableCull();
        RenderSystem.setShader(Gl.Sh.PC);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        Matrix4f m = stack.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float s = 80F;               // half-size of the box
        float a = 0.82F * dark;
        float[] belly = {0.16F, 0.010F, 0.020F, a};  // the dark red
        float[] wake = {0.42F, 0.040F, 0.050F, a * 0.92F};  // the brighter red at the horizon

        // The bright band sits at y = -80 * 0.30 = -24, below eye level.
        float band = 0.30F;
        // Each row holds x, z of one wall's start corner and x, z of its end corner.
        float[][] horizon = {{-s,-s,s,-s},{s,-s,s,s},{s,s,-s,s},{-s,s,-s,-s}};
        // Top.
        quad(bb, m, -s,s,-s,  s,s,-s,  s,s,s,  -s,s,s,  belly,belly,belly,belly);
        // Upper walls: bright at the horizon band, dark at the top.
        for (float[] e : horizon) {
            quad(bb, m, e[0],-s*band, e[1], e[2],-s*band, e[3], e[2],s, e[3], e[0],s, e[1], wake,wake,belly,belly);
        }
        // Bottom.
        quad(bb, m, -s,-s,-s,  s,-s,-s,  s,-s,s,  -s,-s,s, belly,belly,belly,belly);
        // Lower walls: dark at the bottom, bright at the horizon band.
        for (float[] e : horizon) {
            quad(bb, m, e[0],-s, e[1], e[2],-s, e[3], e[2],-s*band, e[3], e[0],-s*band, e[1], belly,belly,wake,wake);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    private static void quad(BufferBuilder bb, Matrix4f m,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4,
                             float[] c1, float[] c2, float[] c3, float[] c4) {
        bb.addVertex(m, x1, y1, z1).setColor(c1[0], c1[1], c1[2], c1[3]);
        bb.addVertex(m, x2, y2, z2).setColor(c2[0], c2[1], c2[2], c2[3]);
        bb.addVertex(m, x3, y3, z3).setColor(c3[0], c3[1], c3[2], c3[3]);
        bb.addVertex(m, x4, y4, z4).setColor(c4[0], c4[1], c4[2], c4[3]);
    }

    static final Identifier RAYS = Aoso.id("textures/entity/aigorthal/eclipse_rays.png");
    static final Identifier HALO = Aoso.id("textures/entity/aigorthal/eclipse_halo.png");
    static final Identifier FLARE = Aoso.id("textures/entity/aigorthal/eclipse_flare.png");

    /**
     * The eclipse itself, in layers: halo, two counter-rotating ray layers, two corona layers and an orbiting flare,
     * all additive, then the disc on top with normal blending.
     */
    static void drawEclipse(Matrix4f m, float size, float dark, float time) {
        RenderSystem.enableBlend();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(Gl.Sh.PTC);
        // Colour is added onto the sky (SRC_ALPHA, ONE), so the fade is carried in the RGB values,
        // scaled by K.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

        float R = size * 0.98F;      // disc radius
        // Ranges roughly from 0.71 to 1.05.
        float pulse = 0.88F + 0.12F * Mth.sin(time * 0.05F) + 0.05F * Mth.sin(time * 0.137F);  // corona flicker
        // The additive layers fade in faster than linearly with intensity.
        float K = dark * dark;

        // 1) The HALO.
        RenderSystem.setShaderTexture(0, HALO);
        texQuad(m, R * 4.6F, 100F, 0.9F * K, 0.9F * K, 0.9F * K, 1F);

        // 2) The RAYS, two layers turning opposite ways.
        RenderSystem.setShaderTexture(0, RAYS);
        texQuad(spun(m, time * 0.0009F), R * 3.4F, 100F, 0.85F * K, 0.85F * K, 0.85F * K, 1F);
        texQuad(spun(m, -time * 0.0013F + 1.3F), R * 2.9F, 100F, 0.45F * K, 0.45F * K, 0.45F * K, 1F);

        // 3) The CORONA.
        RenderSystem.setShaderTexture(0, CORONA);
        // With size 46, R is 45.08 and the corona half-size is about 107.3.
        texQuad(spun(m, time * 0.0006F), R / 0.42F, 100F, pulse * K, pulse * K, pulse * K, 1F);
        texQuad(spun(m, -time * 0.0009F + 2.1F), R / 0.42F * 1.05F, 100F, 0.40F * pulse * K, 0.40F * pulse * K, 0.40F * pulse * K, 1F);

        // 4) A FLARE circling the limb, flickering.
        float a = time * 0.0045F;
        // The factor before K ranges from 0.10 to 1.0.
        float gutter = (0.55F + 0.30F * Mth.sin(time * 0.31F) + 0.15F * Mth.sin(time * 0.77F)) * K;
        // Orbits at 0.99 R in the quad's plane; the height comes from texQuad.
        Matrix4f flare = new Matrix4f(m).translate(Mth.cos(a) * R * 0.99F, 0F, Mth.sin(a) * R * 0.99F);
        RenderSystem.setShaderTexture(0, FLARE);
        texQuad(flare, R * 0.42F, 100F, gutter, gutter, gutter, 1F);

        // Normal blending for the disc.
        RenderSystem.defaultBlendFunc();

        // 5) The DISC.
        RenderSystem.setShaderTexture(0, DISC);
        // Fully opaque from dark of about 0.714 upwards (1 / 1.4).
        texQuad(m, R, 100F, 1F, 1F, 1F, Math.min(1F, dark * 1.4F));

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** A copy of {@code m} turned about its Y axis. */
    private static Matrix4f spun(Matrix4f m, float by) {
        return new Matrix4f(m).rotateY(by);
    }

    /** A textured square of half-size {@code s} at height {@code y}. */
    static void texQuad(Matrix4f m, float s, float y, float r, float g, float b, float a) {
        // One draw per call, so the texture set just before applies to this quad only.
        BufferBuilder bb = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bb.addVertex(m, -s, y, -s).setUv(0F, 0F).setColor(r, g, b, a);
        bb.addVertex(m,  s, y, -s).setUv(1F, 0F).setColor(r, g, b, a);
        bb.addVertex(m,  s, y,  s).setUv(1F, 1F).setColor(r, g, b, a);
        bb.addVertex(m, -s, y,  s).setUv(0F, 1F).setColor(r, g, b, a);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** Pulls the fog colour towards dark red with the eclipse. */
    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float dark = level(event.getPartialTick());
        if (dark <= 0.003F) return;
        // Capped at 0.85, so the original fog colour always keeps some weight.
        float k = 0.85F * dark;
        event.setRed(Mth.lerp(k, event.getRed(), 0.30F));
        event.setGreen(Mth.lerp(k, event.getGreen(), 0.025F));
        event.setBlue(Mth.lerp(k, event.getBlue(), 0.035F));
    }

    private static void onFog(ViewportEvent.RenderFog event) {
        // In the Blood Sector the fog is pulled in and tightens further with the eclipse.
        if (Minecraft.getInstance().level != null
                && Skies.current() instanceof BloodSectorEffects
                && event.getCamera().getFluidInCamera() == FogType.NONE) {
            float far = event.getFarPlaneDistance();
            float dark = level(event.getPartialTick());
            // Applies even at zero intensity. Example with far 256: near goes from 24 to 12 at
            // full eclipse, and far from 200 to 150.
            event.setNearPlaneDistance(Math.min(far * 0.12F, 24F) * (1F - 0.50F * dark));
            event.setFarPlaneDistance(Math.min(far, 200F) * (1F - 0.25F * dark));
            return;
        }
        float dark = level(event.getPartialTick());
        if (dark <= 0.003F) return;
        float far = event.getFarPlaneDistance();
        // Example with far 256 at full eclipse: near becomes 46.08 and far 229.12.
        event.setNearPlaneDistance(Mth.lerp(dark, event.getNearPlaneDistance(), far * 0.18F));
        event.setFarPlaneDistance(Mth.lerp(dark * 0.35F, far, Math.max(160F, far * 0.7F)));
    }

    /** A red screen wash with darker bands at the top and bottom, below all other GUI layers. */
    private static void layers(RegisterGuiLayersEvent event) {
        event.registerBelowAll(Aoso.id("eclipse"), (g, delta) -> {
            float dark = level(delta.getGameTimeDeltaPartialTick(false));
            if (dark <= 0.003F) return;
            int w = g.guiWidth(), h = g.guiHeight();

            // Alpha peaks at 30 of 255, a faint wash.
            g.fill(0, 0, w, h, (int) (dark * 30F) << 24 | 0x3A0306);

            // Gradients fading from the top and bottom edges towards the middle.
            int a = (int) (dark * 150F);
            int corner = a << 24 | 0x1A0102;
            // Zero alpha, so each gradient fades out towards the middle.
            int deep = 0x1A0102;
            int band = h / 3;
            g.fillGradient(0, 0, w, band, corner, deep);
            g.fillGradient(0, h - band, w, h, deep, corner);
        });
    }
}
