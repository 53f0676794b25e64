/*
 * Draws a root entity with one of two models, chosen from its kind on every render call: kinds 2
 * and 3 get the trunk model and trunk textures, the rest get the root model. `render()` swaps the
 * model field and shadow before delegating. `scale()` applies a per-kind size and an offset that
 * shrinks to 0 as `emerged()` goes from 0 to 1. The `Glow` layer picks the matching glow type and
 * a per-kind level scaled by `emerged()`. The death flip and name tags are disabled.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.MountainRootModel;
import com.torrolor.saga.client.model.MountainTrunkModel;
import com.torrolor.saga.entity.MountainRoot;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Renders a root by kind: kinds 2 and 3 use {@link MountainTrunkModel}, the others the root model.
 * The model rises out of the ground as {@code emerged} goes from 0 to 1. Carries its own emissive
 * glow layer matching the current model. Never tips over on death.
 */
public class MountainRootRenderer extends MobRenderer<MountainRoot, HierarchicalModel<MountainRoot>> {
    private static final Identifier ROOT_TEXTURE = Aoso.id("textures/entity/mountain_entity/mountain_root.png");
    private static final Identifier TRUNK_TEXTURE = Aoso.id("textures/entity/mountain_entity/mountain_trunk.png");
    private static final RenderType ROOT_GLOW = FxTypes.glow(
            Aoso.id("textures/entity/mountain_entity/mountain_root_glow.png"));
    private static final RenderType TRUNK_GLOW = FxTypes.glow(
            Aoso.id("textures/entity/mountain_entity/mountain_trunk_glow.png"));

    /**
     * Both models are kept; `this.model` points at whichever one `render()` picked last.
     */
    private final MountainRootModel rootModel;
    private final MountainTrunkModel trunkModel;

    public MountainRootRenderer(EntityRendererProvider.Context context) {
        super(context, new MountainRootModel(context.bakeLayer(MountainRootModel.LAYER)), 0.4F);
        // The superclass stores the root model in `this.model`; it is kept here so `render()` can
        // switch back after drawing a trunk.
        this.rootModel = (MountainRootModel) this.model;
        this.trunkModel = new MountainTrunkModel(context.bakeLayer(MountainTrunkModel.LAYER));
        addLayer(new Glow(this));
    }

    /** Kinds 2 and 3 render as a trunk. */
    private static boolean wood(MountainRoot root) {
        // `render()`, the texture lookup and `Glow` all use this test, so the model, texture and
        // glow type agree for a kind.
        return root.getKind() == 2 || root.getKind() == 3;
    }

    @Override
    public void render(MountainRoot root, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The model field is swapped before `super.render`, so this root is drawn with the model
        // for its kind.
        this.model = wood(root) ? trunkModel : rootModel;
        // Only kind 2 gets the larger 0.9 shadow; kind 3 shares the trunk model but keeps 0.4.
        this.shadowRadius = root.getKind() == 2 ? 0.9F : 0.4F;
        super.render(root, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public Identifier getTextureLocation(MountainRoot root) {
        return wood(root) ? TRUNK_TEXTURE : ROOT_TEXTURE;
    }

    @Override
    protected void scale(MountainRoot root, PoseStack poseStack, float partialTick) {
        // The translate follows the scale, so it is in scaled units: at f = 0, kind 1 is offset
        // 2.3 × 1.3 = 2.99 and kind 2 is offset 3.0 × 1.25 = 3.75, while at f = 1 every kind has
        // no offset.
        float f = root.emerged(partialTick);   // 0->1 rise out of the ground
        switch (root.getKind()) {
            case 1 -> {
                poseStack.scale(0.7F, 1.3F, 0.7F);
                poseStack.translate(0.0F, (1.0F - f) * 2.3F, 0.0F);
            }
            case 2 -> {
                poseStack.scale(1.25F, 1.25F, 1.25F);
                poseStack.translate(0.0F, (1.0F - f) * 3.0F, 0.0F);
            }
            case 3 -> {
                poseStack.scale(1.4F, 1.4F, 1.4F);
                poseStack.translate(0.0F, (1.0F - f) * 2.5F, 0.0F);
            }
            // Kinds other than 1, 2 and 3 keep unit scale.
            default -> {
                poseStack.translate(0.0F, (1.0F - f) * 2.3F, 0.0F);
            }
        }
    }

    @Override
    protected float getFlipDegrees(MountainRoot root) { return 0.0F; }   // never flip over when dead

    /**
     * Name tags never show for roots.
     */
    @Override
    protected boolean shouldShowName(MountainRoot root) { return false; }

    /** Self-lit emissive glow matching the current model. */
    static final class Glow extends RenderLayer<MountainRoot, HierarchicalModel<MountainRoot>> {
        Glow(RenderLayerParent<MountainRoot, HierarchicalModel<MountainRoot>> parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, MountainRoot root,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Kind 1 stays at 0.35 and kind 3 pulses from 0.25 to 0.4, while the rest pulse from
            // 0.55 to 1.0; kind 2 starts at 0.7, reaches 0.5 at 6 ticks and stays at 0.3 from 12
            // ticks on.
            float v = switch (root.getKind()) {
                case 1 -> 0.35F;
                case 2 -> 0.3F + 0.4F * Math.max(0.0F, 1.0F - (root.tickCount + partialTick) / 12.0F);   // extra glow fading over the first 12 ticks
                case 3 -> 0.25F + 0.15F * Mth.abs(Mth.sin(ageInTicks * 0.15F));
                default -> 0.55F + 0.45F * Mth.abs(Mth.sin(ageInTicks * 0.25F));
            };
            // Scaling by emergence means a root at `emerged` 0 adds nothing; at 0.5 the default
            // pulse becomes 0.275 to 0.5.
            v *= root.emerged(partialTick);
            // At 0.02 or below the extra draw is skipped.
            if (v <= 0.02F) return;
            // This uses the same kind test as `render()`, so the glow texture matches the model
            // being drawn.
            RenderType mode = wood(root) ? TRUNK_GLOW : ROOT_GLOW;
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(mode),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ARGB.colorFromFloat(1.0F, v, v, v));
        }
    }
}
