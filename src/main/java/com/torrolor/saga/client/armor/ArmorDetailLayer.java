/*
 * Renders box-modelled armour details and optional glow overlays for each worn armour piece on a
 * humanoid model. Two render-layer entry points, one fed by a render state and one by a living
 * entity, each build a Core and pass it the parent model, a slot-to-item lookup and the age in
 * ticks. Core walks the slots, asks ArmorDetails for the piece's style, and for each group poses
 * the matching limb on a pushed pose stack before drawing. One pulse value computed from the age
 * drives the brightness of both the glow overlay and the glowing groups.
 */
package com.torrolor.saga.client.armor;

import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.Parts;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Draws the 3D details of worn armour over the humanoid model. For each of the
 * feet, legs, chest and head slots, the piece's box-modelled groups are posed on
 * the matching limb of the rendered model, tinted for dyed or leather items,
 * drawn fullbright where they glow and given a glint where the item has a foil.
 * Styles with glow layers also draw the vanilla armour model with a glow texture.
 *
 * The modern layer reads the render state; {@link ArmorDetailLayer.Legacy} reads
 * the live entity. Both share the draw in {@link Core}.
 */
public class ArmorDetailLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {

    /**
     * The order here is the order the pieces are drawn in, feet first and head last.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    private final Core core;

    public ArmorDetailLayer(RenderLayerParent<S, M> parent, @Nullable EntityModelSet models) {
        super(parent);
        this.core = new Core(models);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        // Invisible and baby entities get no details at all, not even the glow layer.
        if (state.isInvisible || state.isBaby) return;
        // Draw calls made during the draw go into this wrapper around the collector.
        MultiBufferSource.Submitting bufs = new MultiBufferSource.Submitting(collector);
        core.draw(pose, bufs, light, this.getParentModel(), slot -> {
            switch (slot) {
                case HEAD: return state.headEquipment;
                case CHEST: return state.chestEquipment;
                case LEGS: return state.legsEquipment;
                case FEET: return state.feetEquipment;
                // Any other slot yields an empty stack, for which styleOf returns null, so nothing
                // is drawn.
                default: return ItemStack.EMPTY;
            }
        }, state.ageInTicks);
        // Called once, after the whole draw, so that everything the wrapper gathered is passed on
        // to the collector.
        bufs.submit();
    }

    /**
     * <p>The layer for paths that render from the live entity, sharing the same draw.</p>
     */
    public static final class Legacy<T extends LivingEntity, M extends com.torrolor.saga.client.compat.HumanoidModel<T>>
            extends com.torrolor.saga.client.compat.RenderLayer<T, M> {

        private final Core core;

        public Legacy(com.torrolor.saga.client.compat.RenderLayerParent<T, M> parent, @Nullable EntityModelSet models) {
            super(parent);
            this.core = new Core(models);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource bufs, int light, T entity,
                float limbSwing, float limbSwingAmount, float partialTicks,
                float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.isInvisible() || entity.isBaby()) return;
            // Reads items straight from the entity and draws against the wrapped vanilla model.
            core.draw(pose, bufs, light, this.getParentModel().vanilla, entity::getItemBySlot, ageInTicks);
        }
    }

    /** The draw both entity paths share. */
    static final class Core {
        /**
         * Null when no model set was given or baking failed; the glow layer is then skipped for
         * every piece.
         */
        private final @Nullable ArmorModelSet<HumanoidModel<HumanoidRenderState>> armor;

        Core(@Nullable EntityModelSet models) {
            ArmorModelSet<HumanoidModel<HumanoidRenderState>> set = null;
            if (models != null) {
                try {
                    // Any failure while baking is swallowed and leaves the set null.
                    set = ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, models, HumanoidModel::new);
                } catch (Exception ignored) {}
            }
            this.armor = set;
        }

        void draw(PoseStack pose, MultiBufferSource bufs, int light, HumanoidModel<?> model,
                Function<EquipmentSlot, ItemStack> items, float age) {
            // Pulses between 0.56 and 1.0 with a period of about 57 ticks (2π / 0.11).
            float p = 0.78f + 0.22f * Mth.sin(age * 0.11f);
            for (EquipmentSlot slot : SLOTS) {
                ItemStack stack = items.apply(slot);
                ArmorDetails.Style style = ArmorDetails.styleOf(stack);
                // A piece with no style gets neither a glow layer nor details.
                if (style == null) continue;

                // Styles with glow layers also draw the vanilla armour model with a glow texture.
                if (style.glowLayers() != null && armor != null) {
                    glowLayer(pose, bufs, model, slot, style.glowLayers(), p);
                }

                List<ArmorDetails.Group> groups = style.slots().get(slot);
                // The glow layer may already have been drawn even when this slot has no groups.
                if (groups == null) continue;
                // A piece counts as leather if it carries a dyed colour or its item path starts
                // with "leather_"; leather pieces use the dye, or the given default, made fully
                // opaque.
                boolean leather = stack.has(DataComponents.DYED_COLOR)
                        || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().startsWith("leather_");
                int tint = leather ? ARGB.opaque(DyedItemColor.getOrDefault(stack, -6265536)) : 0xFFFFFFFF;
                boolean foil = stack.hasFoil();
                RenderType rt = RenderTypes.armorCutoutNoCull(style.texture());
                for (ArmorDetails.Group g : groups) {
                    ModelPart part = ArmorDetails.limb(model, g.limb());
                    // Groups set against an unknown limb name or a hidden limb are skipped.
                    if (part == null || !part.visible) continue;
                    pose.pushPose();
                    // Root then limb transforms place the group in the limb's own space, so it
                    // follows the animated pose.
                    model.root().translateAndRotate(pose);
                    part.translateAndRotate(pose);
                    // Turn this element with the limb's bend: half at the joint, fully below it
                    if (g.seg() != 'u') ArmorDetails.applyBend(pose, part, g.limb().startsWith("arm"), g.seg() == 'j' ? 0.5f : 1.0f);
                    int colour = g.tint() ? tint : 0xFFFFFFFF;
                    // Glowing groups pulse in brightness and are drawn fullbright.
                    if (g.glow()) { int a = (int) (255f * Mth.clamp(0.85f + 0.15f * p, 0f, 1f)); colour = ARGB.color(255, a, a, a); }
                    g.part().render(pose, bufs.getBuffer(rt), g.glow() ? LightTexture.FULL_BRIGHT : light, OverlayTexture.NO_OVERLAY, colour);
                    // Foil pieces get a second pass of the same part with the glint render type,
                    // at normal light and in white.
                    if (foil) g.part().render(pose, bufs.getBuffer(RenderTypes.trimmedArmorGlint()), light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                    // Popping here keeps each group's limb transforms from leaking into the next
                    // group.
                    pose.popPose();
                }
            }
        }

        private void glowLayer(PoseStack pose, MultiBufferSource bufs, HumanoidModel<?> model,
                EquipmentSlot slot, Identifier glow, float p) {
            HumanoidModel<HumanoidRenderState> m = armor.get(slot);
            // Slots the baked set has no model for get no glow layer.
            if (m == null) return;
            // Each armour-model part is paired with the rendered model's matching part, so the
            // overlay takes the current pose.
            Parts.copy(m.root(), model.root());
            Parts.copy(m.head, model.head);
            Parts.copy(m.body, model.body);
            Parts.copy(m.rightArm, model.rightArm);
            Parts.copy(m.leftArm, model.leftArm);
            Parts.copy(m.rightLeg, model.rightLeg);
            Parts.copy(m.leftLeg, model.leftLeg);
            final EquipmentSlot s = slot;
            // Legs use the second layer texture and every other slot the first; for a glow id with
            // path "x", legs read "x_layer_2_glow.png".
            Identifier tex = glow.withPath(p2 -> p2 + (s == EquipmentSlot.LEGS ? "_layer_2_glow.png" : "_layer_1_glow.png"));
            // Unlike the detail glow, this grey level follows p directly, from about 142 to 255;
            // the clamp never bites because p stays in range.
            int a = (int) (255f * Mth.clamp(p, 0f, 1f));
            m.renderToBuffer(pose, bufs.getBuffer(FxTypes.glow(tex)), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, ARGB.color(255, a, a, a));
        }
    }
}
