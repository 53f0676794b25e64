/*
 * An abstract base for per-dimension sky and fog hooks. Subclasses must give a fog colour for a
 * sky brightness and say whether a column is foggy. Sunrise colour defaults to none and custom sky
 * drawing defaults to not drawn. The constructor takes cloud, ground, sky-type and lighting
 * settings but keeps none of them.
 */
package com.torrolor.saga.client.compat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * 兼容层:旧 DimensionSpecialEffects。维度的天空、雾色与雾由 {@link Skies} 按维度查得并调用;
 * 云高、地面与光照这些设定如今归维度类型,此处只为旧构造器的形状而收下。
 */
public abstract class DimensionSpecialEffects {

    /** 天空种类 */
    public enum SkyType { NONE }

    /**
     * The body is empty, so every argument is dropped; EverglowEffects passes NaN as the cloud
     * level, and that value goes nowhere.
     */
    protected DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType,
                                      boolean forceBrightLightmap, boolean constantAmbientLight) {
    }

    /** 按天空亮度调整雾色 */
    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    /** 此列是否起雾 */
    public abstract boolean isFoggyAt(int x, int z);

    /** 日出日落之色;null 为无 */
    public float @Nullable [] getSunriseColor(float timeOfDay, float partialTick) {
        return null;
    }

    /** 自绘天空;返回 true 表示已画,默认不画 */
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }
}
