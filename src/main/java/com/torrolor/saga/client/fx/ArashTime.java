package com.torrolor.saga.client.fx;

/** Time-stop screen effect: while the player's movement speed carries the Arash freeze
 *  modifier, the screen is washed in cold slate-blue, the edges darken in a vignette,
 *  a faint clock glow shows in the centre and the fog colour is pulled towards grey-blue. */
public final class ArashTime {
    private ArashTime() {}

    private static final net.minecraft.resources.Identifier LAYER =
            com.torrolor.saga.Aoso.id("arash_time");
    private static final net.minecraft.resources.Identifier GLOW =
            com.torrolor.saga.Aoso.id("textures/entity/arash/clock_glow.png");

    /**
     * Current fade level, raised or lowered once per client tick.
     */
    private static float fade;      // 0..1
    /**
     * Fade level from the previous tick, kept so rendering can interpolate between ticks.
     */
    private static float prevFade;

    public static void register(net.neoforged.bus.api.IEventBus bus) {
        bus.addListener(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.class,
                event -> event.registerAboveAll(LAYER,
                        (g, timer) -> render(com.torrolor.saga.client.compat.GuiGraphics.of(g), timer)));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> tick());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ArashTime::fog);
    }

    // ---- state tracking: the modifier is the truth -----------------------------------------

    /** True while the local player's movement speed carries the Arash freeze modifier. */
    private static boolean stopped() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return false;
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                mc.player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        return speed != null && speed.hasModifier(com.torrolor.saga.entity.Arash.FREEZE);
    }

    private static void tick() {
        prevFade = fade;
        // Rises 0.2 per tick and falls 0.12, so the effect takes 5 ticks to fade in and 9 to fade
        // out. The clamp holds the value in 0..1.
        fade = net.minecraft.util.Mth.clamp(fade + (stopped() ? 0.2f : -0.12f), 0f, 1f);
    }

    // ---- render ----------------------------------------------------------------------------

    private static void render(com.torrolor.saga.client.compat.GuiGraphics g, net.minecraft.client.DeltaTracker timer) {
        // Blends the last two tick values by partial tick so the fade stays smooth between ticks.
        float f = net.minecraft.util.Mth.lerp(timer.getGameTimeDeltaPartialTick(false), prevFade, fade);
        // Below this level nothing is drawn and the blend state is left untouched.
        if (f <= 0.01f) return;
        int sw = g.guiWidth(), sh = g.guiHeight();

        com.torrolor.saga.client.compat.RenderSystem.enableBlend();
        // freeze: slate-blue wash over the whole screen
        int wash = (int)(f * 120f) << 24 | 0x3a4656;
        g.fill(0, 0, sw, sh, wash);
        // edges darken
        int border = Math.max(8, sh / 6);
        for (int i = 0; i < border; i++) {
            // Alpha falls off quadratically from the edge. At full fade the edge row is 150 and
            // halfway in it is 37.5.
            int a = (int)(f * 150f * (1f - (float) i / border) * (1f - (float) i / border)) << 24 | 0x0a0c12;
            // The four strips overlap at the corners, so the corners come out darker.
            g.fill(0, i, sw, i + 1, a);
            g.fill(0, sh - 1 - i, sw, sh - i, a);
            g.fill(i, 0, i + 1, sh, a);
            g.fill(sw - 1 - i, 0, sw - i, sh, a);
        }
        // a faint clock glow centred on the screen
        int size = (int)(Math.min(sw, sh) * 0.8f);
        com.torrolor.saga.client.compat.RenderSystem.setShaderColor(1, 1, 1, 0.11f * f);
        g.blit(GLOW, (sw - size) / 2, (sh - size) / 2, 0, 0f, 0f, size, size, size, size);
        // Restored at once so only the glow uses the reduced alpha.
        com.torrolor.saga.client.compat.RenderSystem.setShaderColor(1, 1, 1, 1);
        com.torrolor.saga.client.compat.RenderSystem.disableBlend();
    }

    private static void fog(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor event) {
        float f = net.minecraft.util.Mth.lerp(event.getPartialTick(), prevFade, fade);
        if (f <= 0.01f) return;
        // Average of the three channels, used as the grey target.
        float lum = (event.getRed() + event.getGreen() + event.getBlue()) / 3f;
        // Moves each channel up to 80% of the way towards that grey. Blue gets the highest weight,
        // which gives the blue tint.
        event.setRed(net.minecraft.util.Mth.lerp(f * 0.8f, event.getRed(), lum * 0.85f));
        event.setGreen(net.minecraft.util.Mth.lerp(f * 0.8f, event.getGreen(), lum * 0.9f));
        event.setBlue(net.minecraft.util.Mth.lerp(f * 0.8f, event.getBlue(), lum * 1.05f));
    }
}
