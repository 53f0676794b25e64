package com.torrolor.saga.client.compat;

import com.torrolor.saga.Aoso;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Custom skies for the mod's dimensions, together with the fog colour, fog distance and time of day
 * that go with them.
 */
public final class Skies {
    private Skies() {}

    /** The sky effects registered for each dimension. */
    private static final Map<Identifier, DimensionSpecialEffects> EFFECTS = new HashMap<>();

    /** The dimensions pinned on one instant of the day, and the instant. */
    private static final Map<String, Long> FIXED = Map.of(
            "blood_sector", 6_000L, "everglow", 18_000L, "gandi_orb", 18_000L,
            "neptune", 13_800L, "steam_city", 18_000L, "whisper_sector", 12_300L);

    /**
     * Give a dimension a sky, by asking the dimension for it.
     *
     * <p>The first call also hooks the fog listeners and the late sky pass.</p>
     */
    public static void register(RegisterCustomEnvironmentEffectRendererEvent event,
                                Identifier dim, DimensionSpecialEffects fx) {
         // A second registration for the same dimension replaces the effects that current() and
         // drawLate look up.
         EFFECTS.put(dim, fx);
        event.registerSkyboxRenderer(dim, new CustomSkyboxRenderer() {
            @Override
            public boolean renderSky(LevelRenderState state, SkyRenderState skyState,
                    Matrix4fc modelViewMatrix, GpuBufferSlice fog) {
                Minecraft mc = Minecraft.getInstance();
                ClientLevel level = mc.level;
                // Without a level nothing is drawn and false is returned.
                if (level == null) return false;
                float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

                // The transform is reset before handing over to the effect and again afterwards.
                Gl.reset(new Matrix4f());
                // The finally resets the transform even when the effect throws.
                try {
                    return fx.renderSky(level, (int) level.getGameTime(), pt,
                            new Matrix4f(modelViewMatrix), mc.gameRenderer.mainCamera(),
                            new Matrix4f(), false, () -> {});
                } finally {
                    Gl.reset(new Matrix4f());
                }
            }
        });

        // Listeners and the late hook are added once, however many dimensions register; without
        // the flag each would add another fog handler.
        if (!hooked) {
            hooked = true;
            // Ahead of the other fog listeners: the dimension's fog is the base they tint, such as the palace's.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Skies::fogColor);
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Skies::fog);
            LateSky.hook();
        }
    }

    /** Skies that are drawn again after the level has rendered. */
    private static final Set<String> LATE = Set.of("gandi_orb", "blood_sector", "krickles", "neptune");

    /** While true, the sky is being drawn over the finished frame rather than into it. */
    public static boolean late;

    /** Draws the sky of the dimensions in {@link #LATE} over the frame once the level has rendered. */
    static void drawLate(RenderLevelStageEvent.AfterLevel event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Identifier dim = level.dimensionTypeRegistration().unwrapKey()
                .map(ResourceKey::identifier).orElse(null);
        // Only dimensions in the aoso namespace whose path is listed in LATE are redrawn.
        if (dim == null || !"aoso".equals(dim.getNamespace()) || !LATE.contains(dim.getPath())) return;
        DimensionSpecialEffects fx = EFFECTS.get(dim);
        if (fx == null) return;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Gl.reset(new Matrix4f());
        // The flag is true only during this renderSky call, and the finally clears it even when
        // the sky throws.
        late = true;
        try {
            fx.renderSky(level, (int) level.getGameTime(), pt,
                    new Matrix4f(event.getModelViewMatrix()), mc.gameRenderer.mainCamera(),
                    new Matrix4f(), false, () -> {});
        } catch (RuntimeException e) {
            // A failing sky is logged instead of breaking the frame.
            Aoso.LOG.error("AOSO: the sky could not be drawn over the shader pack's", e);
        } finally {
            late = false;
            Gl.reset(new Matrix4f());
        }
    }

    private static boolean hooked;

    /** The sky effects of the dimension the player is in, or null. */
    public static @Nullable DimensionSpecialEffects current() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        return level.dimensionTypeRegistration().unwrapKey()
                .map(key -> EFFECTS.get(key.identifier())).orElse(null);
    }

    /**
     * How far round the clock the sky of this dimension appears to be, using the dimension's fixed
     * time when it has one.
     */
    public static float timeOfDay(ClientLevel level, float partialTick) {
        // FIXED is keyed by path alone, so the namespace is ignored; a missing key or path gives
        // -1, meaning the level clock is used.
        long fixed = level.dimensionTypeRegistration().unwrapKey()
                .map(key -> FIXED.get(key.identifier().getPath())).orElse(-1L);
        // Example: a fixed 18000 gives day 0.5, eased 1.5, and 0.5 after the division; 6000 gives
        // 0.
        float time = fixed >= 0 ? fixed : level.getDefaultClockTime() + partialTick;

        double span = 24_000L;
        double day = Mth.frac(time / span - 0.25D);
        double eased = day * 2.0D + (0.5D - Math.cos(day * Math.PI) / 2.0D);
        return (float) eased / 3.0F;
    }

    /** Replaces the fog colour with the one the dimension's effects derive from the sky brightness. */
    private static void fogColor(ViewportEvent.ComputeFogColor event) {
        DimensionSpecialEffects fx = current();
        if (fx == null) return;

        ClientLevel level = Minecraft.getInstance().level;
        // current() returned non-null, so level is not null here.
        Vec3 color = fx.getBrightnessDependentFogColor(
                new Vec3(event.getRed(), event.getGreen(), event.getBlue()), brightness(level, event.getPartialTick()));

        event.setRed((float) color.x);
        event.setGreen((float) color.y);
        event.setBlue((float) color.z);
    }

    /** The dimension's sky brightness from its clock, or its fixed time when it has one. */
    private static float brightness(ClientLevel level, float partialTick) {
        long fixed = level.dimensionTypeRegistration().unwrapKey()
                .map(key -> FIXED.get(key.identifier().getPath())).orElse(-1L);
        // Unlike timeOfDay, the partial tick is not added.
        long time = fixed >= 0 ? fixed : level.getDefaultClockTime();

        // Example: 6000 gives a sun angle of 0 and cos 1, so 2.5, clamped to 1; 18000 gives 0.5,
        // cos -1, so -1.5, clamped to 0.
        double matchDay = time / 24_000.0D;
        double delta = Mth.frac(matchDay - 0.25D);
        double eased = delta * 2.0D + (0.5D - Math.cos(delta * Math.PI) / 2.0D);
        float sunAngle = (float) eased / 3.0F;
        return Mth.clamp(Mth.cos(sunAngle * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    /** Pulls the fog in where the dimension's effects call for it, unless the camera is in a fluid. */
    private static void fog(ViewportEvent.RenderFog event) {
        DimensionSpecialEffects fx = current();
        // FogType NONE means the camera is not in a fluid or similar, so those fogs are left as
        // they are.
        if (fx == null || event.getType() != FogType.NONE) return;

        BlockPos cam = event.getCamera().blockPosition();
        if (fx.isFoggyAt(cam.getX(), cam.getZ())) {
            float far = event.getFarPlaneDistance();
            // Example: a far plane of 256 gives near 12.8 and far 96; a far plane of 100 gives
            // near 5 and far 50.
            event.setNearPlaneDistance(far * 0.05F);
            event.setFarPlaneDistance(Math.min(far, 192.0F) * 0.5F);
        }
    }
}
