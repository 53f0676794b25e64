package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Parts;
import com.torrolor.saga.underworld.lords.Hades;
import com.torrolor.saga.underworld.lords.HadesSerpent;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side atmosphere for the Hades fight: close fog, a dark red fog colour, a pulsing
 *  glow around the screen edges, and a brief flash when Hades rises. Driven by nearby
 *  serpents and Hades himself. */
public final class HadesAura {
    /**
     * Eased strength from 0 to 1; prevIntensity holds the previous tick's value so render events
     * can interpolate between ticks.
     */
    private static float intensity;
    private static float prevIntensity;
    private static float flash;

    private HadesAura() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(HadesAura::tick);
        NeoForge.EVENT_BUS.addListener(HadesAura::fog);
        NeoForge.EVENT_BUS.addListener(HadesAura::fogColor);
        NeoForge.EVENT_BUS.addListener(HadesAura::gui);
    }

    /** Target strength comes from the least faded living serpent and from Hades' rising pose. */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Taken before the update so now() blends last tick's value into this tick's.
        prevIntensity = intensity;
        float target = 0f;
        if (mc.level != null && mc.player != null) {
            // Reaches 110 blocks horizontally and 60 vertically each way from the player.
            AABB near = mc.player.getBoundingBox().inflate(110, 60, 110);
            for (HadesSerpent serpent : mc.level.getEntitiesOfClass(HadesSerpent.class, near)) {
                if (!serpent.isAlive()) continue;
                // A fade of 0 gives full strength 1; with several serpents the least faded one
                // wins.
                target = Math.max(target, 1f - serpent.fade());
            }

            // Hades' rising pose also drives the effect, and triggers the flash near its end.
            for (Hades lord : mc.level.getEntitiesOfClass(Hades.class, near)) {
                if (lord.pose() == 15) {
                    // Ramps with the pose clock: a time of 0.9 gives 0.5, and 1.8 or later gives
                    // 1.
                    target = Math.max(target, Mth.clamp(lord.clock.time(0f) / 1.8f, 0f, 1f));
                    // The flash is re-armed on every tick the clock is inside this window and
                    // starts decaying once the clock leaves it.
                    if (lord.clock.time(0f) > 1.78f && lord.clock.time(0f) < 1.86f) flash = 1f;
                }
            }
        }

        // Swells quickly, fades out more slowly.
        intensity = Mth.approach(intensity, target, target > intensity ? 0.03f : 0.012f);
        // A full flash clears in 10 ticks.
        flash = Math.max(0f, flash - 0.10f);
    }

    private static float now(float partialTick) {
        return Mth.lerp(partialTick, prevIntensity, intensity);
    }

    /** Pulls the fog in close as the aura strengthens. */
    private static void fog(ViewportEvent.RenderFog event) {
        float now = now(event.getPartialTick());
        // Below this threshold the fog is left exactly as the game set it.
        if (now <= 0.003f) return;

        float far = event.getFarPlaneDistance();
        event.setNearPlaneDistance(Mth.lerp(now, event.getNearPlaneDistance(), 6f));
        // Math.min means the far plane only ever moves closer, never further out.
        event.setFarPlaneDistance(Mth.lerp(now, far, Math.min(far, 120f)));
    }

    /** Tints the fog a slowly pulsing dark red; the flash washes it toward hot orange-white. */
    private static void fogColor(ViewportEvent.ComputeFogColor event) {
        float now = now(event.getPartialTick());
        // The flash alone can still tint the fog after the aura has faded to nothing.
        if (now <= 0.003f && flash <= 0f) return;

        // The pulse stays between 0.7 and 1.0.
        float pulse = 0.85f + 0.15f * Mth.sin((Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime()) * 0.12f);
        float red = Mth.lerp(now * 0.85f, event.getRed(), 0.26f * pulse);
        float green = Mth.lerp(now * 0.85f, event.getGreen(), 0.035f);
        float blue = Mth.lerp(now * 0.85f, event.getBlue(), 0.025f);

        red = Mth.lerp(flash, red, 1.0f);
        green = Mth.lerp(flash, green, 0.55f);
        blue = Mth.lerp(flash, blue, 0.40f);
        event.setRed(red);
        event.setGreen(green);
        event.setBlue(blue);
    }

    /** A red glow creeping in from the screen borders, pulsing with a heartbeat. */
    private static void gui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float now = now(partialTick);
        if (now <= 0.01f || Parts.hideGui()) return;

        GuiGraphics g = GuiGraphics.of(event.getGuiGraphics());
        int w = g.guiWidth();
        int h = g.guiHeight();
        float time = (mc.level == null ? 0 : mc.level.getGameTime()) + partialTick;

        // A low, irregular heartbeat — two close beats, then stillness.
        float beat = (float) Math.pow(Math.max(0f, Math.sin(time * 0.21)), 6)
                + 0.6f * (float) Math.pow(Math.max(0f, Math.sin(time * 0.21 - 0.9)), 8);
        float pulse = now * (0.42f + 0.28f * beat);

        int rings = 14;
        // Ring thickness is at least 2; a 270-high screen gives 6 per ring.
        int ring = Math.max(2, Math.min(w, h) / 40);
        for (int i = 0; i < rings; i++) {
            float fade = 1f - i / (float) rings;
            // Squared falloff: the outer ring gets full pulse, and ring 13 gets about 1/200 of it.
            int alpha = (int) (255f * pulse * fade * fade);
            // Nearly invisible rings are skipped rather than drawn.
            if (alpha <= 2) continue;
            // Near-black red at the very edge, deep crimson further in.
            int color = (alpha << 24) | (i < 4 ? 0x1A0000 : 0x6A0A04);
            int inset = i * ring;
            // Top and bottom strips span the full width, and the side strips fill only the height
            // between them so corners are not drawn twice.
            g.fill(inset, inset, w - inset, inset + ring, color);
            g.fill(inset, h - inset - ring, w - inset, h - inset, color);
            g.fill(inset, inset + ring, inset + ring, h - inset - ring, color);
            g.fill(w - inset - ring, inset + ring, w - inset, h - inset - ring, color);
        }

        if (flash > 0f) {
            // A full flash peaks at alpha 200 and never fully covers the screen.
            int a = (int) (200f * flash);
            g.fill(0, 0, w, h, (a << 24) | 0xFFC8A0);
        }
    }
}
