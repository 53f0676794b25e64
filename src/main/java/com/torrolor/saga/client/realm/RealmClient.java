package com.torrolor.saga.client.realm;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.FolkLayers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.client.compat.LivingEntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.realm.Realm;
import com.torrolor.saga.realm.Townsfolk;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client half of the realm: townsfolk renderers. Each body is drawn
 *  at its role's size by {@link TownsfolkRenderer#scale}.
 *  Speaking is animated client-side from {@link Townsfolk#speaking}. */
public final class RealmClient {

    private RealmClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Realm.TOWNSFOLK.get(), TownsfolkRenderer::new);
        });
    }

    /** One renderer for every townsfolk body — the skin key is derived from
     *  the role and look. */
    public static class TownsfolkRenderer
            extends HumanoidMobRenderer<Townsfolk, HumanoidModel<Townsfolk>> {

        /**
         * One Identifier per skin key, built on first use and reused by every later frame.
         */
        private static final Map<String, Identifier> TEX = new HashMap<>();

        public TownsfolkRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new FolkModel(ctx.bakeLayer(FolkLayers.FOLK)), 0.5F);
            addArmorLayer();
            // role colours go on an overlay layer, not into the body texture
            addLayer(new Colours(this));
        }

        /**
         * Looks below role.males are male skins; the rest are female, numbered from 0. With males
         * = 3, look 4 gives "<role id>_f1".
         */
        static String skin(Townsfolk f) {
            Townsfolk.Role role = f.role();
            int look = f.look();
            return role.id() + (look < role.males
                    ? "_m" + look : "_f" + (look - role.males));
        }

        @Override
        public Identifier getTextureLocation(Townsfolk f) {
            return TEX.computeIfAbsent(skin(f), k ->
                    Aoso.id("textures/entity/realm/" + k + ".png"));
        }

        /** Seated folk are shifted onto their seat, in body-yaw space so they
         *  turn in place; the height allows for the body's scale. */
        @Override
        public Vec3 getRenderOffset(Townsfolk f, float partialTick) {
            if (!f.seated()) return super.getRenderOffset(f, partialTick);
            // Interpolated body yaw in radians, so the offset turns smoothly between ticks.
            float yaw = Mth.lerp(partialTick, f.yBodyRotO, f.yBodyRot)
                    * Mth.DEG_TO_RAD;
            // 0.14 blocks along the body's facing. The height drops by 0.625 per unit of scale:
            // size 0.9375 gives 0.5 - 0.586 + 0.01 ≈ -0.076.
            return new Vec3(
                    -Mth.sin(yaw) * 0.14, 0.5 - 0.625 * size(f) + 0.01,
                    Mth.cos(yaw) * 0.14);
        }

        /** Body scale: kings and guards tallest, women a touch shorter
         *  than men. */
        static float size(Townsfolk f) {
            // King and guard are tested first, so they get 0.9675 whatever female() reports.
            return f.role() == Townsfolk.Role.KING
                    || f.role() == Townsfolk.Role.GUARD ? 0.9675F
                    : f.female() ? 0.92F : 0.9375F;
        }

        @Override
        protected void scale(Townsfolk f, PoseStack pose, float partialTick) {
            float s = size(f);
            pose.scale(s, s, s);
        }
    }

    /** Role-colour layer for guards, kings and queens: a marker texture
     *  tinted by {@code Townsfolk.colour}. */
    static final class Colours
            extends RenderLayer<Townsfolk, HumanoidModel<Townsfolk>> {

        private static final Identifier GUARD = Aoso.id("textures/entity/realm/guard_colour.png");
        private static final Identifier KING = Aoso.id("textures/entity/realm/king_colour.png");
        private static final Identifier QUEEN = Aoso.id("textures/entity/realm/queen_colour.png");

        Colours(RenderLayerParent<Townsfolk, HumanoidModel<Townsfolk>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                           Townsfolk f, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw,
                           float headPitch) {
            // Only guards, kings and queens have a colour marker; every other role gets no
            // overlay.
            var tex = switch (f.role()) {
                case GUARD -> GUARD;
                case KING -> KING;
                case QUEEN -> QUEEN;
                default -> null;
            };
            // Also skipped while invisible, so the tint is never drawn without its body.
            if (tex == null || f.isInvisible()) return;
            int tint = f.colour().getTextureDiffuseColor();
            // Alpha is forced opaque; the role colour supplies only RGB.
            getParentModel().renderToBuffer(pose,
                    buffers.getBuffer(RenderTypes.entityCutout(tex)),
                    packedLight, LivingEntityRenderer.getOverlayCoords(f, 0f),
                    0xFF000000 | tint);
        }
    }

    /** Speaking is drawn on the body itself: a small nod plus an arm
     *  gesture while talking. */
    static final class FolkModel extends HumanoidModel<Townsfolk> {

        FolkModel(ModelPart root) {
            super(root);
        }

        @Override
        public void setupAnim(Townsfolk f, float walk, float walkAmt, float age,
                              float headYaw, float headPitch) {
            // a seated folk uses the riding pose and has no walk cycle
            riding = f.seated();
            // Walk inputs are zeroed while seated, so the legs hold the riding pose.
            super.setupAnim(f, f.seated() ? 0 : walk, f.seated() ? 0 : walkAmt,
                    age, headYaw, headPitch);
            // sp scales both the nod and the raised hand; at 0 the base pose is left untouched.
            float sp = f.speaking(0f);
            if (sp > 0f) {
                head.xRot += Mth.sin(age * 0.9f) * 0.06f * sp;
                // empty-handed talkers raise a hand; others only nod
                if (f.getMainHandItem().isEmpty()) rightArm.xRot -= 0.5f * sp;
            }
            if (f.role() == Townsfolk.Role.GUARD && !f.isAggressive()
                    && !f.seated()) {
                // a guard off the attack holds the right arm forward
                rightArm.xRot = rightArm.xRot * 0.5f - 0.35f;
            }
        }
    }
}
