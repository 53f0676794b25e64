// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Collects what a GUI frame draws, over a GUI of the given size; the stand-in draws nothing. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fill(RenderPipeline pipeline, int x1, int y1, int x2, int y2, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {}

    public void horizontalLine(int x1, int x2, int y, int color) {}

    public void verticalLine(int x, int y1, int y2, int color) {}

    public void outline(int x, int y, int width, int height, int color) {}

    /**
     * The scissor calls keep no stack in this stub, so a disableScissor without a matching
     * enableScissor passes silently, unlike Minecraft, where taking a region off an empty scissor
     * stack throws.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void centeredText(Font font, String text, int x, int y, int color) {}

    public void centeredText(Font font, Component text, int x, int y, int color) {}

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
                     int height, int textureWidth, int textureHeight, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
                     int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight,
                     int color) {}

    public void blit(GpuTextureView texture, GpuSampler sampler, int x1, int y1, int x2, int y2, float u1,
                     float u2, float v1, float v2) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height,
                           int color) {}

    public void item(ItemStack stack, int x, int y) {}

    public void item(ItemStack stack, int x, int y, int seed) {}

    public void item(LivingEntity entity, ItemStack stack, int x, int y, int seed) {}

    public void fakeItem(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String countText) {}

    /**
     * The tooltip calls keep nothing here, so no tooltip is held for the next frame, unlike
     * Minecraft, which stores the requested tooltip and draws it after the rest of the frame.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x,
                                       int y) {}

    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {}

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {}
}
