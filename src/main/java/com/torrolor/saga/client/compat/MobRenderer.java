/*
 * Narrows the living-entity renderer to mobs and adds nothing; the constructor only forwards the
 * context, model and shadow radius.
 */
package com.torrolor.saga.client.compat;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Mob;

/** 兼容层:旧 MobRenderer */
public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {

    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }
}
