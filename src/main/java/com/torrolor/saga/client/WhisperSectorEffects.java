package com.torrolor.saga.client;

import com.torrolor.saga.client.compat.DimensionSpecialEffects;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The Whisper Sector's sky and fog: no sky, no sunrise colour, and a fog colour that
 * darkens with low brightness.
 */
final class WhisperSectorEffects extends DimensionSpecialEffects {
    WhisperSectorEffects() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Scale the fog colour between 55% and 100% by brightness.
        float lift = 0.55f + 0.45f * brightness;
        return fogColor.multiply(lift, lift, lift);
    }

    @Override
    public boolean isFoggyAt(int blockX, int blockZ) {
        // No column is treated as foggy.
        return false;
    }

    @Nullable
    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // null means no sunrise or sunset colour is drawn.
        return null;
    }
}
