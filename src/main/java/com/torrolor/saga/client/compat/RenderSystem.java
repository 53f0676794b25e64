/*
 * Forwards RenderSystem-style state calls to Gl, turning GlStateManager blend factor enums into
 * their f values first. Fog and viewport calls take arguments but do nothing.
 */
package com.torrolor.saga.client.compat;

import net.minecraft.resources.Identifier;

/** Compat shim for {@code RenderSystem.*} calls; here it defers to {@link Gl}. */
public final class RenderSystem {
    /**
     * Private constructor: only the static forwarding methods are used.
     */
    private RenderSystem() { }

    public static void enableBlend() {
        Gl.enableBlend();
    }

    public static void disableBlend() {
        Gl.disableBlend();
    }

    public static void defaultBlendFunc() {
        Gl.defaultBlendFunc();
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        // Each enum gives its f field, so Gl receives raw factor values, not the enum constants.
        Gl.blendFunc(src.f, dst.f);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        // Order is kept as RGB source, RGB destination, alpha source, alpha destination.
        Gl.blendFuncSeparate(srcRgb.f, dstRgb.f, srcAlpha.f, dstAlpha.f);
    }

    public static void depthMask(boolean flag) {
        Gl.depthMask(flag);
    }

    public static void enableDepthTest() {
        Gl.enableDepthTest();
    }

    public static void disableDepthTest() {
        Gl.disableDepthTest();
    }

    public static void enableCull() {
        Gl.enableCull();
    }

    public static void disableCull() {
        Gl.disableCull();
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        Gl.colorMask(r, g, b, a);
    }

    /** Set the active shader program. */
    public static void setShader(Gl.Sh shader) {
        // Hands the shader straight to Gl with no check here.
        Gl.setShader(shader);
    }

    /** Bind texture {@code id} to the given texture {@code slot}. */
    public static void setShaderTexture(int slot, Identifier id) {
        Gl.setShaderTexture(slot, id);
    }

    /** Set the shader color tint. */
    public static void setShaderColor(float r, float g, float b, float a) {
        Gl.setShaderColor(r, g, b, a);
    }

    public static float[] getShaderColor() {
        return Gl.getShaderColor();
    }

    /** Shader fog setters; no-ops. */
    public static void setShaderFogStart(float f) {
    }

    /**
     * Like setShaderFogStart, ignores its argument, so a fog end set here has no effect.
     */
    public static void setShaderFogEnd(float f) {
    }

    /** No-op. */
    public static void viewport(int x, int y, int width, int height) {
    }
}
