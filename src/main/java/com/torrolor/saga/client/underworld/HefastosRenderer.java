package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.renderer.AosoBossRenderer;
import com.torrolor.saga.underworld.lords.Hefastos;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Hefastos: boss frame plus a forge glow layer driven by his heat. */
public class HefastosRenderer extends AosoBossRenderer<Hefastos, HefastosModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/hefastos/hefastos.png");

    public HefastosRenderer(EntityRendererProvider.Context ctx) {
        // At heat 1 the glow value swings between about 0.72 and 1.08.
        super(ctx, new HefastosModel(ctx.bakeLayer(HefastosModel.LAYER)), 2.4f);
        // Glow follows his heat with a slight pulse, plus a low flicker on top.
        addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/hefastos/hefastos_glow.png"),
                (e, pt) -> e.heat(Mth.frac(pt)) * (0.9f + 0.1f * Mth.sin(pt * 0.31f)) + 0.08f * Mth.sin(pt * 0.07f)));
    }

    @Override
    protected void scale(Hefastos entity, PoseStack pose, float partialTick) {
        // Same 1.3 scale as Hades.
        float s = 1.3f;
        pose.scale(s, s, s);
    }

    @Override
    public Identifier getTextureLocation(Hefastos entity) {
        return TEXTURE;
    }
}
