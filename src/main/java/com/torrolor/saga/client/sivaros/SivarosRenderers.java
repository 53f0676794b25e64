package com.torrolor.saga.client.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.FolkLayers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.sivaros.KingSivaros;
import com.torrolor.saga.sivaros.SivarosFolk;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The Sivaros renderers: one for the King and one shared by all Sivaros folk, whose texture is picked
 *  by role and skin index. */
public final class SivarosRenderers {

    private SivarosRenderers() {
    }

    static Identifier tex(String name) {
        return Aoso.id("textures/entity/sivaros/" + name + ".png");
    }

    /** The six citizen faces the skin index points into. */
    static final Identifier[] CITIZENS = new Identifier[6];

    static {
        for (int i = 0; i < CITIZENS.length; i++) {
            CITIZENS[i] = tex("citizen_" + i);
        }
    }

    static final Identifier[] MERCHANTS = {tex("merchant_0"), tex("merchant_1")};
    static final Identifier[] GUARDS = {tex("guard_0"), tex("guard_1")};
    static final Identifier JAILER = tex("jailer");
    static final Identifier DOCTOR = tex("doctor");
    static final Identifier EXECUTIONER = tex("executioner");
    static final Identifier SHIELD = tex("shield");
    static final Identifier OZMAK = tex("ozmak");
    static final Identifier OZMAK_GUARD = tex("ozmak_guard");
    static final Identifier HONOGA = tex("honoga");
    static final Identifier KING = tex("king_sivaros");
    static final Identifier KUDLER = tex("kudler");
    static final Identifier EVA = tex("eva");
    static final Identifier SHIELD_GLOW = tex("shield_glow");
    static final Identifier KING_GLOW = tex("king_sivaros_glow");
    static final Identifier HONOGA_GLOW = tex("honoga_glow");

    /** The shared humanoid model, with an alpha multiplier applied to the vertex colour so a whole mesh
     *  can be drawn translucent. At full alpha the colour is untouched. */
    public static class Model<T extends LivingEntity> extends HumanoidModel<T> {

        public float alpha = 1F;

        public Model(ModelPart root) {
            super(root);
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
            // Values of 0.999 and above skip the rewrite, so an alpha at or above 1 never scales
            // the colour up. The same threshold in getRenderType keeps the blend mode and the
            // scaled colour in step.
            if (alpha < 0.999F) {
                // Scales only the top byte of the colour (its alpha) and keeps RGB. For example,
                // 0xFF alpha at 0.5 becomes 127 (0x7F). A negative alpha clamps to 0, so the byte
                // never wraps.
                color = (int) ((color >>> 24 & 0xFF) * Math.max(0F, alpha)) << 24 | color & 0xFFFFFF;
            }
            super.renderToBuffer(pose, consumer, packedLight, packedOverlay, color);
        }
    }

    public static final class Folk extends HumanoidMobRenderer<SivarosFolk, Model<SivarosFolk>> {

        public Folk(EntityRendererProvider.Context ctx) {
            super(ctx, new FolkModel(ctx.bakeLayer(FolkLayers.FOLK)), 0.5F);
            // Glow overlays for roles 6, 9 and 8.
            this.addLayer(new GlowLayer<>(this, SHIELD_GLOW,
                    (entity, time) -> entity.role() == 6
                            ? (0.75F + 0.25F * Mth.sin(time * 0.2F)) * entity.fade(0F) : 0F));
            this.addLayer(new GlowLayer<>(this, KING_GLOW,
                    (entity, time) -> entity.role() == 9 ? 0.9F : 0F));
            this.addLayer(new GlowLayer<>(this, HONOGA_GLOW,
                    (entity, time) -> entity.role() == 8
                            ? 0.6F + 0.4F * Mth.sin(time * 0.1F) : 0F));
        }

        @Override
        public Identifier getTextureLocation(SivarosFolk entity) {
            int skin = entity.skin();
            return switch (entity.role()) {
                // floorMod keeps negative or oversized skin indices in range. For example, skin -1
                // gives 1 here, and skin 7 gives citizen 1.
                case 1 -> MERCHANTS[Math.floorMod(skin, MERCHANTS.length)];
                case 2 -> GUARDS[Math.floorMod(skin, GUARDS.length)];
                case 3 -> JAILER;
                case 4 -> DOCTOR;
                case 5 -> EXECUTIONER;
                case 6 -> SHIELD;
                // Only skin 1 picks the guard texture; every other skin gets the plain one.
                case 7 -> skin == 1 ? OZMAK_GUARD : OZMAK;
                case 8 -> HONOGA;
                case 9 -> KING;
                case 10 -> KUDLER;
                case 11 -> EVA;
                // Covers role 0 and any role not listed.
                default -> CITIZENS[Math.floorMod(skin, CITIZENS.length)];
            };
        }

        @Override
        public void render(SivarosFolk entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            // Role 9 is always drawn at reduced opacity on top of the entity's own fade.
            float alpha = entity.fade(partialTick) * (entity.role() == 9 ? 0.6F : 1F);
            // The model is built once per renderer and shared by every folk entity. Its alpha must
            // be set before super.render, which reads it in getRenderType and renderToBuffer.
            this.getModel().alpha = alpha;
            super.render(entity, yaw, partialTick, pose, buffers, light);
            // Restored so the next entity drawn with this model does not inherit this one's fade.
            this.getModel().alpha = 1F;
            if (entity.role() == 8) {
                // Receives the same combined alpha as the body, including any fade.
                HonogaAura.queue(entity, partialTick, alpha);
            }
        }

        @Override
        protected RenderType getRenderType(SivarosFolk entity, boolean visible, boolean glint, boolean outline) {
            // A fading body cannot be opaque; the blend happens only while it is actually transparent.
            if (this.getModel().alpha < 0.999F) {
                return RenderTypes.entityTranslucent(this.getTextureLocation(entity));
            }
            return super.getRenderType(entity, visible, glint, outline);
        }

        @Override
        protected void setupRotations(SivarosFolk entity, PoseStack pose, float bob, float bodyYaw, float partialTicks, float scale) {
            super.setupRotations(entity, pose, bob, bodyYaw, partialTicks, scale);
            // Can be slightly negative during the backward sway after rising. The clamp below then
            // zeroes the lift and shift, but the rotation still tilts backwards.
            float lie = Fall.lie(entity, partialTicks);
            if (lie != 0F) {
                // Tip the body over, lifting and shifting it so it lies on the ground.
                float tip = Mth.clamp(lie, 0F, 1F);
                // At tip 0.5 the body rises 0.055 and shifts -0.5. At tip 1 it rises 0.22 and
                // shifts -1, with the rotation reaching 90 degrees.
                pose.translate(0F, 0.22F * tip * tip, -1F * Fall.smooth(tip));
                pose.rotate(Axis.XP.rotationDegrees(90F * lie));
            }
        }

        @Override
        public Vec3 getRenderOffset(SivarosFolk entity, float partialTicks) {
            // Seated figures are lowered.
            if (entity.pose() == 1) {
                // The offset applies only to pose 1.
                return new Vec3(0D, -0.25D, 0D);
            }
            return super.getRenderOffset(entity, partialTicks);
        }
    }

    /** The folk model: seated pose, the fall and rise poses, a guard's idle arm and a nod while speaking. */
    static final class FolkModel extends Model<SivarosFolk> {

        FolkModel(ModelPart root) {
            super(root);
        }

        @Override
        public void setupAnim(SivarosFolk entity, float walk, float walkAmount, float age, float headYaw, float headPitch) {
            // Reset parts other poses change; walking only animates while upright and not grounded.
            this.body.zScale = 1F;
            this.head.zRot = 0F;
            boolean frozen = entity.pose() != 0 || entity.grounded();
            if (entity.grounded()) {
                headYaw = 0F;
                headPitch = 0F;
            }
            this.crouching = entity.pose() == 1;
            // A zero walk and walkAmount keep the legs still while seated, fallen or grounded.
            super.setupAnim(entity, frozen ? 0F : walk, frozen ? 0F : walkAmount, age, headYaw, headPitch);

            // Fall.pose runs first in the else-if for every non-seated entity, so its limb posing
            // always applies. The guard's arm is set only when it returns false: not fallen, and
            // at least 126 ticks into the rise.
            if (entity.pose() == 1) {
                // Seated: head lowered, one leg drawn up.
                this.head.xRot = 0.65F;
                this.rightLeg.xRot = -1.45F;
                this.rightLeg.z = -1F;
                this.leftLeg.xRot = 0.15F;
                this.rightArm.xRot = -0.4F;
            } else if (!Fall.pose(this, entity, age - entity.tickCount, age) && entity.role() == 2
                    && !entity.angry() && walkAmount < 0.1F) {
                // A calm, standing guard holds his right arm forward.
                this.rightArm.xRot = -0.55F;
                this.rightArm.yRot = -0.1F;
            }
            // age minus tickCount leaves just the fraction of the current tick.
            float speaking = entity.speaking(age - entity.tickCount);
            if (speaking > 0F) {
                // The head nods while speaking.
                this.head.xRot += Mth.sin(age * 0.9F) * 0.06F * speaking;
            }
        }
    }

    /** Body tilt and limb poses for falling down (pose 2) and getting back up afterwards. */
    static final class Fall {

        private Fall() {
        }

        /**
         * Smoothstep with its input clamped to 0..1: smooth(0)=0, smooth(0.5)=0.5, smooth(1)=1,
         * and flat at both ends.
         */
        static float smooth(float x) {
            float c = Mth.clamp(x, 0F, 1F);
            return c * c * (3F - 2F * c);
        }

        /** A half-sine bell over (start, end), zero outside. */
        private static float bump(float time, float start, float end) {
            // The interval is open: the ends themselves return 0, and the peak of 1 is at the
            // midpoint.
            if (time <= start || time >= end) {
                return 0F;
            }
            return Mth.sin((time - start) / (end - start) * Mth.PI);
        }

        /** How far the body is tipped over, from 0 (upright) to 1 (lying flat). */
        static float lie(SivarosFolk entity, float partialTicks) {
            if (entity.pose() == 2) {
                float t = entity.fallAge(partialTicks);
                if (t >= 22F) {
                    return 1F;
                }
                if (t < 4F) { // a slight initial lean
                    return 0.09F * smooth(t / 4F);
                }
                // k runs 0 to 1 over ticks 4 to 14, so the lie goes from 0.09 to exactly 1.0 at
                // tick 14 and meets the rebounds there.
                if (t < 14F) { // accelerating fall to the ground
                    float k = (t - 4F) / 10F;
                    return 0.09F + 0.91F * k * k;
                }
                // Small rebounds after hitting the ground.
                return 1F - 0.075F * bump(t, 14F, 18F) - 0.02F * bump(t, 18F, 22F);
            }
            // Every pose other than 2 takes this branch, so an entity that never fell stays
            // upright only while riseAge is at least 44.
            float t = entity.riseAge(partialTicks);
            if (t >= 44F) {
                return 0F;
            }
            if (t < 9F) {
                // Eases from 1 to 0.94 over the first 9 ticks, the value the rise below starts
                // from.
                return 1F - 0.06F * smooth(t / 9F);
            }
            if (t < 27F) { // rising back up
                return 0.94F * (1F - smooth((t - 9F) / 18F));
            }
            // A slight backward sway once upright.
            return -0.07F * bump(t, 25F, 44F);
        }

        /** Poses the limbs while falling or rising; returns false once the rise has finished. */
        static boolean pose(Model<SivarosFolk> model, SivarosFolk entity, float partialTick, float age) {
            if (entity.pose() == 2) {
                float t = entity.fallAge(partialTick);
                // 0 before tick 14 and 1 from tick 20. lying is applied first, so each lerp below
                // runs from pure flailing at 0 to the pure lying pose at 1.
                float settle = smooth((t - 14F) / 6F);
                lying(model, entity, age, settle);
                if (settle < 1F) {
                    float unsettled = 1F - settle;
                    float arrive = bump(t, 0F, 7F);
                    // Ramps in over ticks 3 to 14 and drops out over ticks 14 to 17. arrive peaks
                    // at tick 3.5.
                    float quest = smooth((t - 3F) / 11F) * (1F - smooth((t - 14F) / 3F));

                    // Flailing limbs during the fall, blended into the lying pose as it settles.
                    model.head.xRot = Mth.lerp(settle, -0.75F * arrive + 0.55F * quest - 0.35F * bump(t, 14F, 19F), model.head.xRot);
                    model.head.yRot *= settle;
                    model.rightArm.zRot = Mth.lerp(settle, 0.9F * arrive + 0.50F * quest, model.rightArm.zRot);
                    model.leftArm.zRot = Mth.lerp(settle, -0.9F * arrive - 0.60F * quest, model.leftArm.zRot);
                    model.rightArm.xRot = Mth.lerp(settle, -0.5F * arrive - 1.70F * quest, model.rightArm.xRot);
                    model.leftArm.xRot = Mth.lerp(settle, -0.3F * arrive - 1.50F * quest, model.leftArm.xRot);
                    model.rightLeg.xRot = Mth.lerp(settle, 0.45F * arrive - 0.35F * quest, model.rightLeg.xRot);
                    model.leftLeg.xRot = Mth.lerp(settle, -0.15F * arrive - 0.50F * quest, model.leftLeg.xRot);
                    // Pulls zScale back to 1 as settle falls, so there is no breathing while
                    // flailing.
                    model.body.zScale = Mth.lerp(unsettled, model.body.zScale, 1F);
                }
                // Stays true for as long as the pose is 2, whatever the fall age.
                return true;
            }

            float t = entity.riseAge(partialTick);
            if (t >= 126F) {
                return false;
            }

            // 1 up to tick 6 and 0 from tick 24.
            float unravel = smooth(1F - (t - 6F) / 18F);
            if (t < 36F) {
                // The lying pose fades out over the first 8 ticks. From then on lying returns at
                // once.
                float inHand = smooth(1F - t / 8F);
                lying(model, entity, age, inHand);

                // Getting up: arms push, one leg drawn up.
                float lift = smooth(t / 6F);
                // Peaks at tick 18.
                float push = bump(t, 6F, 30F);
                model.head.xRot = Mth.lerp(lift, model.head.xRot, 0.7F * unravel + 0.3F * (1F - unravel));
                model.head.yRot *= 1F - lift;
                model.rightArm.xRot = Mth.lerp(lift, model.rightArm.xRot, 0.55F * unravel - 0.60F * push);
                model.leftArm.xRot = Mth.lerp(lift, model.leftArm.xRot, 0.55F * unravel - 0.20F * push);
                model.rightArm.zRot = Mth.lerp(lift, model.rightArm.zRot, 0.25F * unravel);
                model.leftArm.zRot = Mth.lerp(lift, model.leftArm.zRot, -0.25F * unravel);
                model.rightLeg.xRot = Mth.lerp(lift, model.rightLeg.xRot, -1.25F * push);
                model.leftLeg.xRot = Mth.lerp(lift, model.leftLeg.xRot, 0.25F * push);
                model.rightLeg.zRot *= 1F - lift;
                model.leftLeg.zRot *= 1F - lift;
                model.rightLeg.yRot *= 1F - lift;
                model.leftLeg.yRot *= 1F - lift;
            }

            // After rising, the right hand goes to the head while the head looks around; eased in and out.
            float reach = smooth((t - 20F) / 10F) * (1F - smooth((t - 36F - 90F + 30F) / 30F));
            if (reach > 0F) {
                model.rightArm.xRot = Mth.lerp(reach, model.rightArm.xRot, -2.15F);
                model.rightArm.yRot = Mth.lerp(reach, model.rightArm.yRot, -0.45F);
                model.rightArm.zRot = Mth.lerp(reach, model.rightArm.zRot, 0.15F);

                model.head.xRot = Mth.lerp(reach, model.head.xRot, 0.38F);
                model.head.yRot = Mth.lerp(reach, model.head.yRot, 0.22F * Mth.sin(age * 0.33F));
                model.head.zRot = Mth.lerp(reach, model.head.zRot, 0.07F * Mth.sin(age * 0.21F));

                model.leftArm.xRot = Mth.lerp(reach, model.leftArm.xRot, -0.15F + 0.06F * Mth.sin(age * 0.2F));
            }
            return true;
        }

        /** Blends the model towards a lying pose by the given weight, with slow breathing and a periodic
         *  head and arm twitch offset per entity. */
        private static void lying(Model<SivarosFolk> model, SivarosFolk entity, float age, float weight) {
            // With no weight the model is left as it is, so callers can pass a weight that has
            // eased to 0.
            if (weight <= 0F) {
                return;
            }
            // Each id gets one of seven phase offsets, 0 to 5.4. Multiplied by 13, that shifts the
            // twitch by up to about 70 ticks.
            float seed = entity.getId() % 7 * 0.9F;
            // A 14-tick twitch in every 110-tick cycle.
            float absorb = bump((age + seed * 13F) % 110F, 0F, 14F);

            model.head.xRot = Mth.lerp(weight, model.head.xRot, 0.08F);
            model.head.yRot = Mth.lerp(weight, model.head.yRot, 0.6F + 0.06F * absorb);
            model.head.zRot = Mth.lerp(weight, model.head.zRot, 0F);

            model.rightArm.xRot = Mth.lerp(weight, model.rightArm.xRot, 0.05F);
            model.rightArm.yRot = Mth.lerp(weight, model.rightArm.yRot, 0F);
            model.rightArm.zRot = Mth.lerp(weight, model.rightArm.zRot, 0.7F + 0.1F * absorb);

            model.leftArm.xRot = Mth.lerp(weight, model.leftArm.xRot, -0.28F);
            model.leftArm.yRot = Mth.lerp(weight, model.leftArm.yRot, 0F);
            model.leftArm.zRot = Mth.lerp(weight, model.leftArm.zRot, -0.18F);

            model.rightLeg.xRot = Mth.lerp(weight, model.rightLeg.xRot, 0F);
            model.leftLeg.xRot = Mth.lerp(weight, model.leftLeg.xRot, 0F);
            model.rightLeg.zRot = Mth.lerp(weight, model.rightLeg.zRot, 0.13F);
            model.leftLeg.zRot = Mth.lerp(weight, model.leftLeg.zRot, -0.07F);
            model.rightLeg.yRot = Mth.lerp(weight, model.rightLeg.yRot, 0.3F);
            model.leftLeg.yRot = Mth.lerp(weight, model.leftLeg.yRot, -0.18F);

            // Breathing of ±4.5% depth, about 57 ticks per breath, blended in from 1 by the
            // weight.
            model.body.zScale = Mth.lerp(weight, 1F, 1F + 0.045F * Mth.sin(age * 0.11F + seed));
        }
    }

    public static final class King extends HumanoidMobRenderer<KingSivaros, Model<KingSivaros>> {

        public King(EntityRendererProvider.Context ctx) {
            super(ctx, new KingModel(ctx.bakeLayer(KingSivarosLayer.LAYER)), 0.55F);
            this.addLayer(new GlowLayer<>(this, KING_GLOW,
                    (entity, time) -> 0.8F + 0.2F * Mth.sin(time * 0.15F) + entity.casting(0F) * 0.2F));
        }

        @Override
        public Identifier getTextureLocation(KingSivaros entity) {
            return KING;
        }

        @Override
        protected void setupRotations(KingSivaros entity, PoseStack pose, float bob, float bodyYaw, float partialTicks, float scale) {
            super.setupRotations(entity, pose, bob, bodyYaw, partialTicks, scale);
            // In mode 2 the King is laid flat.
            if (entity.mode() == 2) {
                pose.translate(0F, 0.15F, 0F);
                pose.rotate(Axis.XP.rotationDegrees(-90F));
                // This translate runs in the rotated frame, so it moves along the body's length
                // rather than vertically. Reordering the three calls changes where he lands.
                pose.translate(0F, -0.95F, 0F);
            }
        }

        @Override
        protected float getFlipDegrees(KingSivaros entity) {
            return 0F;
        }

        @Override
        public Vec3 getRenderOffset(KingSivaros entity, float partialTicks) {
            // Lower the seated King into his seat.
            return entity.seated()
                    ? new Vec3(0D, -0.6D, 0D)
                    : super.getRenderOffset(entity, partialTicks);
        }

        @Override
        protected void scale(KingSivaros entity, PoseStack pose, float partialTicks) {
            // Slightly larger than the folk.
            pose.scale(1.04F, 1.04F, 1.04F);
        }
    }

    /** The King's model: seated, laid flat in mode 2, and raising his left arm while casting. */
    static final class KingModel extends Model<KingSivaros> {

        KingModel(ModelPart root) {
            super(root);
        }

        @Override
        public void setupAnim(KingSivaros entity, float walk, float walkAmount, float age, float headYaw, float headPitch) {
            // Seated or in mode 2 he does not walk.
            this.riding = entity.seated();
            boolean frozen = entity.seated() || entity.mode() == 2;
            super.setupAnim(entity, frozen ? 0F : walk, frozen ? 0F : walkAmount, age, headYaw, headPitch);

            float casting = entity.casting(age - entity.tickCount);
            if (casting > 0F) {
                this.leftArm.xRot = -2.4F * casting;
                this.leftArm.zRot = 0.3F * casting;
            }
            if (entity.seated()) {
                // Runs after the casting pose, so while seated the arms' xRot wins. The casting
                // zRot on the left arm is kept.
                this.rightArm.xRot = -0.3F;
                this.leftArm.xRot = -0.3F;
            }
        }
    }

    /** A white ARGB colour with the given alpha. */
    private static int argb(float alpha) {
        return ARGB.colorFromFloat(alpha, 1F, 1F, 1F);
    }
}
