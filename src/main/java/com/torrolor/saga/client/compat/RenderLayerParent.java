package com.torrolor.saga.client.compat;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Compat for {@code RenderLayerParent} - the layer's view of its parent renderer. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M getModel();

    /**
     * Texture for this entity; layers reach it through RenderLayer.getTextureLocation.
     */
    Identifier getTextureLocation(T entity);
}
