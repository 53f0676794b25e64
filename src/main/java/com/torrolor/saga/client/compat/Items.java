/*
 * Draws one item stack in place: it resolves the stack's model into a new render state and submits
 * that state to the collector taken from the buffer source, doing nothing when there is no
 * collector or the stack is empty.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * 항목을 그 자리에서 그리는 도우미.
 */
public final class Items {

    private Items() {}

    /**
     * {@code stack} 을 {@code context} 로 그린다.
     *
     * <p>{@code buffers} 에 {@link SubmitNodeCollector} 가 없거나 항목이 비었으면 아무것도 그리지 않는다.
     */
    public static void renderStatic(
            final ItemStack stack,
            final ItemDisplayContext context,
            final int light,
            final int overlay,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final @Nullable Level level,
            final int seed) {
        final SubmitNodeCollector submitter = buffers.collector();
        // Both checks come before any model is resolved, so a missing collector or an empty stack
        // costs nothing.
        if (submitter == null || stack.isEmpty()) return;
        final ItemStackRenderState item = new ItemStackRenderState();
        // The level and seed go through unchanged, and no entity is passed.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(item, stack, context, level, null, seed);
        item.submit(pose, submitter, light, overlay, 0);
    }
}
