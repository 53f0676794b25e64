/*
 * Picks each mob's texture: brass merchants get their own, automatons choose from three metals by
 * index, and any other mob gets the first metal. A glow layer on top of the base texture pulses
 * over time.
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.steam.Automaton;
import com.torrolor.saga.steam.BrassMerchant;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * 发条机械渲染：三枚贴图按 {@code metal} 取用（黄铜 / 铜 / 铜绿），黄铜商人使用专属贴图，
 * 另有一层脉动的自发光贴图。
 */
public class AutomatonRenderer<T extends Mob> extends MobRenderer<T, AutomatonModel<T>> {
    /**
     * For example, "glow" gives textures/entity/automaton/automaton_glow.png in the mod's
     * namespace.
     */
    private static Identifier tex(String name) {
        return Aoso.id("textures/entity/automaton/automaton_" + name + ".png");
    }

    private static final Identifier[] METALS = {tex("brass"), tex("copper"), tex("verdigris")};
    private static final Identifier MERCHANT = tex("merchant");

    public AutomatonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AutomatonModel<>(ctx.bakeLayer(AutomatonModel.LAYER)), 0.45F);
        // The glow factor swings between 0.7 and 1.0. Adding the entity id shifts the phase, so
        // nearby automatons pulse out of step.
        addLayer(new GlowLayer<>(this, tex("glow"),
                (mob, ageInTicks) -> 0.85F + 0.15F * Mth.sin(ageInTicks * 0.2F + mob.getId())));
    }

    @Override
    public Identifier getTextureLocation(T entity) {
        // This check comes before the Automaton case, so a merchant always gets its own texture.
        if (entity instanceof BrassMerchant) return MERCHANT;
        // Out-of-range metal values are clamped, so 5 maps to index 2 and -1 maps to index 0.
        if (entity instanceof Automaton a) return METALS[Mth.clamp(a.metal(), 0, 2)];
        return METALS[0];
    }
}
