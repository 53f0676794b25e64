package com.torrolor.saga.client;

import net.minecraft.world.entity.Entity;

/**
 * Animation helpers: each mob animates off a seed that is stable per
 * entity but differs across them, so a group does not move in unison.
 */
public final class Anim {

    private Anim() {
    }

    /** A per-entity offset in animation ticks, from 0 to 1023. */
    public static int seed(Entity entity) {
        // Keeps the low ten bits of the id: id 1030 gives 6, so ids exactly 1024 apart share a
        // seed.
        return entity.getId() & 0x3FF;
    }
}
