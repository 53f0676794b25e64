/*
 * Draws the Keeper boss with its model and a glow layer whose brightness follows the boss's state.
 * The glow rises in phase two and peaks during action 4. It fades and flickers as deathTime grows.
 * Rendering stops entirely once deathTime passes 124.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.renderer.AosoBossRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.everglow.Keeper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class KeeperRenderer extends AosoBossRenderer<Keeper, KeeperModel> {

    private static final Identifier TEXTURE =
            Aoso.id("textures/entity/keeper/keeper.png");

    public KeeperRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new KeeperModel(ctx.bakeLayer(KeeperModel.LAYER)), 1.8f);
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/keeper/keeper_glow.png"),
                (k, t) -> {
                    // The glow starts at 0.75, or 0.95 in phase two, and action 4 forces it to 1.
                    float base = k.phase2() ? 0.95f : 0.75f;
                    if (k.action() == 4) base = 1f; // prism
                    // While dying, the base loses deathTime/140 but never drops below 0.15. After
                    // 80 ticks, a flicker of up to 0.3 is added on top. Example: phase two at
                    // deathTime 100 gives 0.95 - 0.714 = 0.236, plus up to 0.3.
                    if (k.deathTime > 0) base = Math.max(0.15f, base
                            - k.deathTime / 140f)
                            // flicker late in the death animation
                            + 0.3f * Math.abs(Mth.sin(t * 0.9f))
                            * (k.deathTime > 80 ? 1 : 0);
                    // A slow ±0.08 pulse rides on every state.
                    return base + 0.08f * Mth.sin(t * 0.12f);
                }));
    }

    @Override
    public void render(Keeper k, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // stop drawing once the death animation has played out
        if (k.deathTime > 124) return;
        // Returning before this call also skips the glow layer, so nothing of the Keeper is drawn
        // after deathTime 124.
        super.render(k, yaw, partial, pose, buffers, light);
    }

    @Override
    public Identifier getTextureLocation(Keeper k) { return TEXTURE; }
}
