package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * 항목을 {@link BlockEntityWithoutLevelRenderer} 로 그리는 특수 모델 렌더러를 등록한다. 한 번의 등록이 코덱과 그리는 일을
 * 함께 들인다.
 */
public final class ItemSpecials {

    private ItemSpecials() {}

    /**
     * MAKERS and CODECS are keyed by id. Registering the same id again replaces both entries.
     */
    private static final Map<Identifier, Supplier<? extends BlockEntityWithoutLevelRenderer>> MAKERS = new HashMap<>();

    /**
     * 항목 {@code id} 가 이 렌더러로 그려지게 한다.
     *
     * @param event 특수 모델 렌더러 등록 이벤트.
     * @param id    특수 모델의 id.
     * @param make  구울 때마다 렌더러를 만드는 공급자.
     */
    public static void register(
            final RegisterSpecialModelRendererEvent event,
            final Identifier id,
            final Supplier<? extends BlockEntityWithoutLevelRenderer> make) {
        MAKERS.put(id, make);
        // The codec reads only the optional gui field, defaulting to false. The id is captured
        // from this call, not read from data, so each id gets its own codec.
        final var codec = RecordCodecBuilder.<Unbaked>mapCodec(inst -> inst.group(
                Codec.BOOL.optionalFieldOf("gui", false).forGetter(Unbaked::gui)
        ).apply(inst, gui -> new Unbaked(id, gui)));
        CODECS.put(id, codec);
        event.register(id, codec);
    }

    /** id 마다 등록된 코덱. */
    private static final Map<Identifier, MapCodec<Unbaked>> CODECS = new HashMap<>();

    public record Unbaked(Identifier id, boolean gui) implements SpecialModelRenderer.Unbaked<ItemStack> {

        @Override
        public MapCodec<? extends SpecialModelRenderer.Unbaked<ItemStack>> type() {
            // This is null for an id that was never registered.
            return CODECS.get(id);
        }

        @Override
        public @Nullable SpecialModelRenderer<ItemStack> bake(final SpecialModelRenderer.BakingContext context) {
            final var make = MAKERS.get(id);
            // An id with no maker bakes to no renderer.
            if (make == null) return null;
            // gui 이면 GUI 맥락으로, 아니면 3인칭 오른손 맥락으로 그린다.
            return new Renderer(make.get(), gui
                    ? ItemDisplayContext.GUI
                    : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        }
    }

    /**
     * {@link BlockEntityWithoutLevelRenderer#renderByItem} 이 그리는 것을 제출 수집기로 보낸다.
     */
    record Renderer(BlockEntityWithoutLevelRenderer r, ItemDisplayContext ctx)
            implements SpecialModelRenderer<ItemStack> {

        @Override
        public void submit(
                final @Nullable ItemStack item,
                final PoseStack pose,
                final SubmitNodeCollector submitter,
                final int light,
                final int overlay,
                final boolean gui,
                final int tint) {
            // A null item draws nothing.
            if (item == null) return;
            final MultiBufferSource.Submitting buffers = new MultiBufferSource.Submitting(submitter);
            r.renderByItem(item, ctx, pose, buffers, light, overlay);
            // This runs once, after renderByItem has written everything.
            buffers.submit();
        }

        @Override
        public void getExtents(final Consumer<Vector3fc> extentsConsumer) {
            // The extents are always the unit cube, 0 to 1 on each axis, whatever the renderer
            // draws.
            extentsConsumer.accept(new Vector3f(0, 0, 0));
            extentsConsumer.accept(new Vector3f(1, 1, 1));
        }

        @Override
        public @Nullable ItemStack extractArgument(final ItemStack stack) {
            // 렌더러는 항목 그 자체를 받는다.
            return stack;
        }
    }
}
