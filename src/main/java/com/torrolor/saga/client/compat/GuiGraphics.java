/*
 * Adapts a GuiGraphicsExtractor to older GuiGraphics-style drawing calls, delegating each call to
 * the wrapped extractor. Colors for fills, lines, text and textured blits pass through tint, which
 * multiplies them by the factors from setColor and by the live shader color from Gl. Fills and
 * textured blits switch to additive-blend pipelines whenever Gl.additive() is true at call time.
 * The tint factors live on this wrapper instance and persist until setColor is called again. The
 * nested Pose gives a PoseStack-like view of the extractor's 2D matrix stack and drops every z
 * component.
 */
package com.torrolor.saga.client.compat;

import com.torrolor.saga.Aoso;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** 绘制层外观兼容：把 GuiGraphicsExtractor 包装成旧式 GuiGraphics 画法 */
public final class GuiGraphics {
    private final GuiGraphicsExtractor g;
    /**
     * Created once around g.pose(), so pushes, pops and transforms made through Pose change the
     * extractor's own matrix stack.
     */
    private final Pose pose;
    /** setColor 的乘色（白=不改色） */
    private float tr = 1, tg = 1, tb = 1, ta = 1;

    public GuiGraphics(GuiGraphicsExtractor g) { this.g = g; this.pose = new Pose(g.pose()); }
    /**
     * Each call makes a new wrapper with factors reset to white, so setColor values do not carry
     * over between wrappers.
     */
    public static GuiGraphics of(GuiGraphicsExtractor g) { return new GuiGraphics(g); }

    public GuiGraphicsExtractor raw() { return g; }
    public int guiWidth() { return g.guiWidth(); }
    public int guiHeight() { return g.guiHeight(); }
    public Pose pose() { return pose; }
    public void flush() {}

    /** 设置乘色,与 Gl.getShaderColor 的实时状态相乘 */
    public void setColor(float r, float g2, float b, float a) { tr = r; tg = g2; tb = b; ta = a; }
    /** 按 setColor 与 shader color 乘色,饱和到 255 */
    private int tint(int argb) {
        // The shader color is read on every draw, so a change made through Gl affects the next
        // draw even without calling setColor.
        float[] sc = Gl.getShaderColor();
        float r = tr * sc[0], g2 = tg * sc[1], b = tb * sc[2], a = ta * sc[3];
        // Fast path: when the combined factor is exactly white, the color is returned bit-for-bit
        // unchanged.
        if (r == 1 && g2 == 1 && b == 1 && a == 1) return argb;
        // Each channel is scaled, rounded and clamped so factors above 1 cannot overflow into the
        // next byte; for example red 200 with a factor of 1.5 gives 300, which is stored as 255.
        return ARGB.color(Math.min(255, Math.round(ARGB.alpha(argb) * a)),
                Math.min(255, Math.round(ARGB.red(argb) * r)),
                Math.min(255, Math.round(ARGB.green(argb) * g2)),
                Math.min(255, Math.round(ARGB.blue(argb) * b)));
    }
    /** GUI 加色混合管线 */
    private static final RenderPipeline TEXTURED_ADD = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(Aoso.id("pipeline/gui_textured_additive"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING)).build();
    /**
     * Untextured counterpart of TEXTURED_ADD, used only by fill.
     */
    private static final RenderPipeline FILL_ADD = RenderPipeline.builder(RenderPipelines.GUI_SNIPPET)
            .withLocation(Aoso.id("pipeline/gui_additive"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING)).build();
    /**
     * Chosen per call, so toggling Gl.additive() between blits changes their blending without
     * rebuilding anything.
     */
    private static RenderPipeline textured() { return Gl.additive() ? TEXTURED_ADD : RenderPipelines.GUI_TEXTURED; }

    /** textured blit 用白色乘色,保留纹理自带 alpha */
    private int tintWhite() { return tint(0xFFFFFFFF); }

    // ---- 矩形 ----
    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Gl.additive() 时改用加色混合管线
        if (Gl.additive()) g.fill(FILL_ADD, x1, y1, x2, y2, tint(color));
        else g.fill(x1, y1, x2, y2, tint(color));
    }
    /**
     * The z argument is ignored, so layering comes from draw order alone.
     */
    public void fill(int x1, int y1, int x2, int y2, int z, int color) { fill(x1, y1, x2, y2, color); }
    /**
     * Gradients are tinted but always use the default pipeline, even when additive mode is on.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int c1, int c2) { g.fillGradient(x1, y1, x2, y2, tint(c1), tint(c2)); }
    /**
     * Same as the overload above; z is dropped.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int z, int c1, int c2) { g.fillGradient(x1, y1, x2, y2, tint(c1), tint(c2)); }
    public void hLine(int xa, int xb, int y, int color) { g.horizontalLine(xa, xb, y, tint(color)); }
    public void vLine(int x, int ya, int yb, int color) { g.verticalLine(x, ya, yb, tint(color)); }
    public void renderOutline(int x, int y, int w, int h, int color) { g.outline(x, y, w, h, tint(color)); }

    // ---- 裁剪 ----
    public void enableScissor(int x1, int y1, int x2, int y2) { g.enableScissor(x1, y1, x2, y2); }
    public void disableScissor() { g.disableScissor(); }

    // ---- 文字(返回终点 x,并乘色) ----
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    /**
     * A null string draws nothing and returns x unchanged. Otherwise the color goes through text,
     * which forces alpha to opaque when the top six bits of the color are all zero (0x00FF0000
     * becomes 0xFFFF0000) and then applies tint. The return value is the end x: width plus one
     * pixel of shadow, so 20-pixel text at x 10 with a shadow returns 31.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        g.text(font, text, x, y, text(color), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }
    /**
     * Float coordinates are rounded to whole pixels, so 2.5 becomes 3 and 2.4 becomes 2.
     */
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        return drawString(font, text, Math.round(x), Math.round(y), color, shadow);
    }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    /**
     * Unlike the String overload, there is no null check here.
     */
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        g.text(font, text, x, y, text(color), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }
    public int drawString(Font font, FormattedCharSequence t, int x, int y, int color) { return drawString(font, t, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence t, int x, int y, int color, boolean shadow) {
        g.text(font, t, x, y, text(color), shadow);
        return x + font.width(t) + (shadow ? 1 : 0);
    }
    public int drawString(Font font, FormattedCharSequence t, float x, float y, int color, boolean shadow) {
        return drawString(font, t, Math.round(x), Math.round(y), color, shadow);
    }
    /**
     * Centered variants return nothing and still apply the alpha fix-up and tint through text.
     */
    public void drawCenteredString(Font font, String t, int cx, int y, int color) { g.centeredText(font, t, cx, y, text(color)); }
    public void drawCenteredString(Font font, Component t, int cx, int y, int color) { g.centeredText(font, t, cx, y, text(color)); }
    public void drawCenteredString(Font font, FormattedCharSequence t, int cx, int y, int color) {
        g.centeredText(font, t, cx, y, text(color));
    }
    /**
     * The wrap width is passed straight to the extractor; the color rules match drawString.
     */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        g.textWithWordWrap(font, text, x, y, width, text(color));
    }
    /** alpha 高位全 0 时补成不透明,再乘色 */
    private int text(int color) { return tint((color & 0xFC000000) == 0 ? (color | 0xFF000000) : color); }

    // ---- 贴图(textured,带乘色) ----
    /** x/y/u/v(float)/w/h/纹理宽高 */
    public void blit(Identifier atlas, int x, int y, float u, float v, int w, int h, int atlasW, int atlasH) {
        // Tinting white means the texture's own colors and alpha are only modulated by setColor
        // and the shader color.
        g.blit(textured(), atlas, x, y, u, v, w, h, atlasW, atlasH, tintWhite());
    }
    /** 带 z 的旧签名,z 被忽略 */
    public void blit(Identifier atlas, int x, int y, int z, float u, float v, int w, int h, int atlasW, int atlasH) {
        // z is accepted for the old signature and dropped.
        g.blit(textured(), atlas, x, y, u, v, w, h, atlasW, atlasH, tintWhite());
    }
    /** 显式区域尺寸:x/y/w/h/u/v/regionW/regionH/纹理宽高 */
    public void blit(Identifier atlas, int x, int y, int w, int h, float u, float v, int rw, int rh, int aw, int ah) {
        // This overload takes w and h before u and v, but the extractor receives u and v first; rw
        // and rh set the sampled texture region, which is stretched to w by h on screen.
        g.blit(textured(), atlas, x, y, u, v, w, h, rw, rh, aw, ah, tintWhite());
    }
    /** 整数 uv,纹理按 256x256 */
    public void blit(Identifier atlas, int x, int y, int u, int v, int w, int h) {
        // Integer uv coordinates are widened to float, and the texture is assumed to be 256 by 256
        // regardless of its real size.
        g.blit(textured(), atlas, x, y, u, v, w, h, 256, 256, tintWhite());
    }
    /**
     * Sprites get the same pipeline choice and white tint as blits.
     */
    public void blitSprite(Identifier loc, int x, int y, int w, int h) { g.blitSprite(textured(), loc, x, y, w, h, tintWhite()); }

    // ---- item / tooltip(纯 passthrough) ----
    public void renderItem(ItemStack stack, int x, int y) { g.item(stack, x, y); }
    /**
     * Item rendering ignores both the tint and additive mode.
     */
    public void renderItem(ItemStack stack, int x, int y, int seed) { g.item(stack, x, y, seed); }
    public void renderItem(LivingEntity e, ItemStack stack, int x, int y, int seed) { g.item(e, stack, x, y, seed); }
    public void renderFakeItem(ItemStack stack, int x, int y) { g.fakeItem(stack, x, y); }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { g.itemDecorations(font, stack, x, y); }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countOverride) {
        g.itemDecorations(font, stack, x, y, countOverride);
    }

    /**
     * Tooltips are handed to setTooltipForNextFrame instead of being drawn at this call.
     */
    public void renderTooltip(Font font, Component t, int x, int y) { g.setTooltipForNextFrame(font, t, x, y); }
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { g.setTooltipForNextFrame(font, stack, x, y); }
    public void renderTooltip(Font font, java.util.List<Component> components, Optional<TooltipComponent> image, int x, int y) {
        g.setTooltipForNextFrame(font, components, image, x, y);
    }
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> tooltip, int x, int y) {
        g.setTooltipForNextFrame(font, tooltip, x, y);
    }
    public void renderComponentTooltip(Font font, List<Component> tooltip, int x, int y) {
        g.setComponentTooltipForNextFrame(font, tooltip, x, y);
    }

    public Minecraft minecraft() { return Minecraft.getInstance(); }

    /** 兼容层 PoseStack:包 Matrix3x2fStack,提供旧 PoseStack 形状(z 分量拍平) */
    public static final class Pose {
        /**
         * The same stack object as the extractor's pose, not a copy.
         */
        private final Matrix3x2fStack m;
        Pose(Matrix3x2fStack m) { this.m = m; }
        public Matrix3x2fStack raw() { return m; }
        public void pushPose() { m.pushMatrix(); }
        public void popPose() { m.popMatrix(); }
        /**
         * The 2D stack has no depth, so z is discarded.
         */
        public void translate(float x, float y, float z) { m.translate(x, y); }          // z 拍平
        public void translate(double x, double y, double z) { m.translate((float) x, (float) y); }
        /**
         * The z scale is discarded as well.
         */
        public void scale(float x, float y, float z) { m.scale(x, y); }
        /** 只取四元数绕 Z 轴的角度 2*atan2(z,w) 做 2D 旋转 */
        public void mulPose(Quaternionfc q) { m.rotate(zAngle(q)); }
        /**
         * Identical to mulPose; both keep only the Z-axis angle.
         */
        public void rotate(Quaternionfc q) { m.rotate(zAngle(q)); }
        /** 绕点 (ox, oy) 旋转(z 拍平) */
        public void rotateAround(Quaternionfc q, float ox, float oy, float z) {
            // Translating to the pivot, rotating, then translating back makes the rotation happen
            // about (ox, oy) rather than the current origin.
            m.translate(ox, oy); m.rotate(zAngle(q)); m.translate(-ox, -oy);
        }
        /**
         * Exact only for rotations purely about Z; the x and y parts of the quaternion are
         * ignored. For z = w = 0.7071, atan2 gives π/4, so the angle is π/2 (90 degrees).
         */
        private static float zAngle(Quaternionfc q) { return (float) (2.0 * Math.atan2(q.z(), q.w())); }
        /** 把 2D 仿射矩阵展开成 4x4 矩阵 */
        public Last last() {
            // A fresh matrix on every call, so edits to the returned pose never reach the stack.
            Matrix4f mat = new Matrix4f();
            // The 3x2 translation column (m20, m21) goes into the 4x4 translation slots m30 and
            // m31; all other entries keep their identity values, so m22 and m33 stay 1.
            mat.m00(m.m00()).m01(m.m01()).m10(m.m10()).m11(m.m11()).m30(m.m20()).m31(m.m21());
            return new Last(mat);
        }
        /** 同 PoseStack.Last 形状:.pose() -> Matrix4f */
        public record Last(Matrix4f pose) {}
    }
}
