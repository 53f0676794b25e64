package com.torrolor.saga.compat;

import net.minecraft.world.phys.AABB;

/**
 * Supplies the bounding box an implementor wants to be culled against.
 */
public interface CullBox {

    /**
     * Returns the box that culling tests use for this implementor.
     */
    AABB getBoundingBoxForCulling();
}
