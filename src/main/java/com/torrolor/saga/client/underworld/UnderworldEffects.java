package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.compat.DimensionSpecialEffects;

import net.minecraft.world.phys.Vec3;

/**
 * The Underworld's sky and fog: no sky of its own, a fixed ember-red haze whatever the hour, and
 * close fog everywhere.
 */
public final class UnderworldEffects extends DimensionSpecialEffects {
    public UnderworldEffects() {
        super(Float.NaN, true, SkyType.NONE, false, true);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // No daylight reaches it, so the haze is the same at every brightness.
        return new Vec3(0.20, 0.06, 0.03);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        // Ash hangs over every column.
        return true;
    }
}
