/*
 * Copies the main render target's colour texture into a texture of its own, then later draws that
 * copy back over the GUI at a chosen alpha. take reallocates the copy only when the source size
 * changes, so repeated calls reuse one texture. draw does nothing until a take has produced a
 * view. Drawing prefers a tinted blit found by reflection, which carries the alpha, and falls back
 * to an untinted blit. close releases both GPU objects and nulls them, so a later take allocates
 * afresh.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/** A copy of what is on the screen before we draw over it. */
public final class Snapshot {
    /**
     * Owned by this object, and replaced or released only through close.
     */
    private @Nullable GpuTexture tex;
    private @Nullable GpuTextureView view;

    public boolean ready() {
        return view != null;
    }

    /** Copy the main render target's colour texture. */
    public void take() {
        GpuTexture source = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
        if (source == null) return;

        int w = source.getWidth(0), h = source.getHeight(0);
        // A zero-sized source returns early and leaves any earlier copy in place.
        if (w <= 0 || h <= 0) return;

        // The size check uses mip level 0. For example, resizing from 1920x1080 to 1280x720
        // releases the old copy and allocates a 1280x720 one in the source's format.
        if (tex == null || tex.getWidth(0) != w || tex.getHeight(0) != h) {
            close();
            tex = RenderSystem.getDevice().createTexture(() -> "AOSO snapshot",
                    5,
                    source.getFormat(), w, h, 1, 1);
            view = RenderSystem.getDevice().createTextureView(tex);
        }
        // On each call, copies the full w by h region of level 0, at offset 0,0, into the copy.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(source, tex, 0, 0, 0, 0, 0, w, h);
    }

    /**
     * Draw it back at the given alpha.
     *
     * <p>Without the tinted blit, the copy is drawn untinted only when it is more than half opaque.</p>
     */
    public void draw(GuiGraphics gui, float w, float h, float alpha) {
        // An alpha at or below 0.003 counts as invisible and skips drawing.
        if (view == null || alpha <= 0.003f) return;

        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        // An alpha above 1 is clamped to 1 before the white tint colour is built.
        int white = ARGB.white(Math.min(1f, alpha));
        GuiGraphicsExtractor raw = gui.raw();

        if (!blit(raw, view, sampler, w, h, white)) {
            if (alpha > 0.5f) raw.blit(view, sampler, 0, 0, (int) Math.ceil(w), (int) Math.ceil(h), 0f, 1f, 1f, 0f);
        }
    }

    // GuiGraphicsExtractor.innerBlit, looked up once by reflection and made accessible.
    private static @Nullable Method blit;

    private static boolean blit(GuiGraphicsExtractor gui, GpuTextureView view, GpuSampler sampler,
            float w, float h, int argb) {
        try {
            if (!looked) {
                looked = true;
                blit = GuiGraphicsExtractor.class.getDeclaredMethod("innerBlit",
                        RenderPipeline.class, GpuTextureView.class, GpuSampler.class,
                        int.class, int.class, int.class, int.class,
                        float.class, float.class, float.class, float.class, int.class);
                blit.setAccessible(true);
            }
            if (blit == null) return false;
            // The texture is drawn flipped vertically.
            blit.invoke(gui, RenderPipelines.GUI_TEXTURED, view, sampler,
                    0, 0, (int) Math.ceil(w), (int) Math.ceil(h), 0f, 1f, 1f, 0f, argb);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The failure is remembered: looked stays true and blit stays null, so later calls
            // return false without retrying the lookup.
            blit = null;
            return false;
        }
    }

    private static boolean looked;

    public void close() {
        if (view != null) view.close();
        if (tex != null) tex.close();
        view = null;
        tex = null;
    }
}
