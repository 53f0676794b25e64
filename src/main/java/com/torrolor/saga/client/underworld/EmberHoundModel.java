/*
 * Builds the hound's part tree in createBodyLayer and poses it each frame in setupAnim. The
 * constructor looks parts up by the same string names the builder registers, so a renamed part
 * must change in both places. Legs hang from the root while neck, head, jaw, manes and tail are
 * nested under body, so body pitch and bob carry the front half and tail but never the legs.
 * setupAnim first resets every part to its built pose, then stacks gait, head look, target menace,
 * breath pose and mane flicker on top, with the breath value fading walking and gallop out.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.underworld.life.EmberHound;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Quadruped hound with flame manes and a breath pose driven by
 * {@link EmberHound#breath(float)}.
 */
public class EmberHoundModel extends HierarchicalModel<EmberHound> {
    /**
     * Baked by EmberHoundRenderer to obtain the root part passed to the constructor.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("ember_hound"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart mane;
    private final ModelPart mane2;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart tail;
    private final ModelPart tailTip;
    private final ModelPart rfl;
    private final ModelPart lfl;
    private final ModelPart rhl;
    private final ModelPart lhl;
    private final ModelPart rhs;
    private final ModelPart lhs;

    /**
     * Each lookup follows the nesting built in createBodyLayer, so head is found through neck and
     * the shins through their hind legs, and rotating a parent also swings its children.
     */
    public EmberHoundModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.mane = body.getChild("mane");
        this.mane2 = body.getChild("mane2");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw = head.getChild("jaw");
        this.tail = body.getChild("tail");
        this.tailTip = tail.getChild("tail_tip");
        this.rfl = root.getChild("right_front_leg");
        this.lfl = root.getChild("left_front_leg");
        this.rhl = root.getChild("right_hind_leg");
        this.lhl = root.getChild("left_hind_leg");
        this.rhs = rhl.getChild("right_hind_shin");
        this.lhs = lhl.getChild("left_hind_shin");
    }

    /**
     * Every texOffs plus box size has to fit inside the 128 by 64 texture declared at the end.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.5f, -5f, -8f, 9f, 9f, 8f)
                        .texOffs(58, 12).addBox(-3.5f, -4f, 0f, 7f, 7f, 5f)
                        .texOffs(58, 0).addBox(-4f, -4.5f, 5f, 8f, 7f, 5f),
                PartPose.offsetAndRotation(0f, 11f, -1f, 0f, 0f, 0f));

        // A box with zero x size is a flat card in the body's mid plane, so setupAnim can stretch
        // the flame upward through yScale without it gaining thickness.
        body.addOrReplaceChild("mane",
                CubeListBuilder.create().texOffs(34, 0)
                        .addBox(0f, -8f, -4f, 0f, 8f, 12f),
                PartPose.offsetAndRotation(0f, -5f, -5f, 0f, 0f, 0f));
        body.addOrReplaceChild("mane2",
                CubeListBuilder.create().texOffs(110, 0)
                        .addBox(0f, -5f, -2f, 0f, 5f, 9f),
                PartPose.offsetAndRotation(0f, -4.5f, 3f, 0f, 0f, 0f));

        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(82, 12)
                        .addBox(-3f, -3f, -4f, 6f, 6f, 5f),
                PartPose.offsetAndRotation(0f, -2f, -8f, -0.25f, 0f, 0f));
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(84, 0).addBox(-3.5f, -3.5f, -5f, 7f, 6f, 6f)
                        .texOffs(82, 23).addBox(-2f, -1.5f, -9f, 4f, 3f, 4f)
                        .texOffs(14, 27).addBox(-3.5f, -4.5f, -5.5f, 7f, 1f, 3f),
                PartPose.offsetAndRotation(0f, -0.5f, -4f, 0.25f, 0f, 0f));

        head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(30, 20)
                        .addBox(-2f, 0f, -5f, 4f, 2f, 5f),
                PartPose.offsetAndRotation(0f, 1.5f, -4f, 0.15f, 0f, 0f));
        head.addOrReplaceChild("right_horn",
                CubeListBuilder.create().texOffs(116, 25)
                        .addBox(-0.5f, -1f, 0f, 1f, 1f, 5f),
                PartPose.offsetAndRotation(-2.5f, -3.5f, -2f, 0.7f, 0f, -0.3f));
        head.addOrReplaceChild("left_horn",
                CubeListBuilder.create().texOffs(116, 25).mirror()
                        .addBox(-0.5f, -1f, 0f, 1f, 1f, 5f).mirror(false),
                PartPose.offsetAndRotation(2.5f, -3.5f, -2f, 0.7f, 0f, 0.3f));

        // Hind legs carry a posable shin hanging from the knee.
        root.addOrReplaceChild("right_front_leg",
                CubeListBuilder.create()
                        .texOffs(104, 14).addBox(-1.5f, -1f, -1.5f, 3f, 10f, 3f)
                        .texOffs(48, 24).addBox(-2f, 9f, -2.5f, 4f, 2f, 4f),
                PartPose.offsetAndRotation(-3f, 13f, -5.5f, 0f, 0f, 0f));
        // The thigh is pitched -0.25 and its shin +0.25, so at rest the two cancel and the shin
        // hangs straight down from a knee 5.5 units below the hip.
        root.addOrReplaceChild("right_hind_leg",
                CubeListBuilder.create().texOffs(0, 17)
                        .addBox(-1.5f, -1f, -2f, 3f, 7f, 4f),
                PartPose.offsetAndRotation(-2.6f, 11f, 6.5f, -0.25f, 0f, 0f))
                .addOrReplaceChild("right_hind_shin",
                        CubeListBuilder.create()
                                .texOffs(98, 27).addBox(-1f, 0f, -1f, 2f, 6f, 2f)
                                .texOffs(64, 24).addBox(-1.5f, 6f, -2.5f, 3f, 2f, 3.5f),
                        PartPose.offsetAndRotation(0f, 5.5f, 0.5f, 0.25f, 0f, 0f));

        // Each mirror() is paired with mirror(false) so only that box gets a flipped texture and
        // the builder state does not leak into later boxes.
        root.addOrReplaceChild("left_front_leg",
                CubeListBuilder.create()
                        .texOffs(104, 14).mirror().addBox(-1.5f, -1f, -1.5f, 3f, 10f, 3f).mirror(false)
                        .texOffs(48, 24).mirror().addBox(-2f, 9f, -2.5f, 4f, 2f, 4f).mirror(false),
                PartPose.offsetAndRotation(3f, 13f, -5.5f, 0f, 0f, 0f));
        root.addOrReplaceChild("left_hind_leg",
                CubeListBuilder.create().texOffs(0, 17).mirror()
                        .addBox(-1.5f, -1f, -2f, 3f, 7f, 4f).mirror(false),
                PartPose.offsetAndRotation(2.6f, 11f, 6.5f, -0.25f, 0f, 0f))
                .addOrReplaceChild("left_hind_shin",
                        CubeListBuilder.create()
                                .texOffs(98, 27).mirror().addBox(-1f, 0f, -1f, 2f, 6f, 2f).mirror(false)
                                .texOffs(64, 24).mirror().addBox(-1.5f, 6f, -2.5f, 3f, 2f, 3.5f).mirror(false),
                        PartPose.offsetAndRotation(0f, 5.5f, 0.5f, 0.25f, 0f, 0f));

        // The tail is tipped -0.9 rad to stand up from the rump, and the tip's +0.4 bends it
        // partly back toward level.
        body.addOrReplaceChild("tail",
                CubeListBuilder.create().texOffs(14, 17)
                        .addBox(-1.5f, -1.5f, 0f, 3f, 3f, 5f),
                PartPose.offsetAndRotation(0f, -3.5f, 10f, -0.9f, 0f, 0f))
                .addOrReplaceChild("tail_tip",
                        CubeListBuilder.create()
                                .texOffs(34, 27).addBox(-1f, -1f, 0f, 2f, 2f, 4f)
                                .texOffs(116, 14).addBox(0f, -3.5f, 1f, 0f, 5f, 6f),
                        PartPose.offsetAndRotation(0f, 0f, 4.5f, 0.4f, 0f, 0f));

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(EmberHound hound, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Most lines below add with += onto the reset pose; without this reset those rotations
        // would accumulate across frames.
        root.getAllParts().forEach(ModelPart::resetPose);
        // ageInTicks minus tickCount is the fraction of the current tick, clamped to 0..1 before
        // being passed to breath.
        float breath = hound.breath(Mth.clamp(ageInTicks - hound.tickCount, 0f, 1f));
        // At breath 1 both move and gallop become 0, so the legs stop swinging while the hound
        // breathes.
        float move = Math.min(1f, limbSwingAmount) * (1f - breath);
        // Gallop starts above a swing amount of 0.45 and is full from 0.85: for example 0.65 gives
        // (0.2 * 2.5) = 0.5.
        float gallop = Mth.clamp((limbSwingAmount - 0.45f) * 2.5f, 0f, 1f) * (1f - breath);
        float t = limbSwing * 0.75f;
        float yaw = netHeadYaw * Mth.DEG_TO_RAD;
        float pitch = headPitch * Mth.DEG_TO_RAD;

        // walkA and walkB are half a cycle apart, so one is the negative of the other; walkC and
        // walkD run 1.15 times faster, with walkD 1.7 rad behind walkC.
        float walkA = Mth.cos(t) * move;
        float walkB = Mth.cos(t + Mth.PI) * move;
        float walkC = Mth.cos(t * 1.15f) * move;
        float walkD = Mth.cos(t * 1.15f + 1.7f) * move;

        // Diagonal pairs; gallop blends into a faster gait.
        rfl.xRot = Mth.lerp(gallop, walkA, walkC) * 0.9f;
        // At full gallop both front legs follow walkC, the left at 85 percent, so they strike
        // together instead of alternating.
        lfl.xRot = Mth.lerp(gallop, walkB, walkC * 0.85f) * 0.9f;
        // Hind legs add to their built -0.25 pitch rather than replacing it.
        rhl.xRot += Mth.lerp(gallop, walkB, walkD) * 0.8f;
        lhl.xRot += Mth.lerp(gallop, walkA, walkD * 0.85f) * 0.8f;
        // The shin only folds when the thigh's swing term is negative: a term of -0.6 bends the
        // shin by 0.3 rad, while a positive term leaves it straight.
        rhs.xRot += Math.max(0f, -Mth.lerp(gallop, walkB, walkD)) * 0.5f;
        lhs.xRot += Math.max(0f, -Mth.lerp(gallop, walkA, walkD)) * 0.5f;

        // Body pitch and bob exist only while galloping; Mth.abs makes the bob peak twice per gait
        // cycle, and a slow ±0.15 sway runs regardless of motion.
        body.xRot = gallop * Mth.sin(t * 1.15f) * 0.12f;
        body.y += gallop * Mth.abs(Mth.sin(t * 1.15f)) * -1.2f + Mth.sin(ageInTicks * 0.12f) * 0.15f;

        boolean menace = hound.getTarget() != null;
        // Having a target lowers the neck and raises the head against it, giving a stalking
        // crouch.
        neck.xRot += (menace ? 0.25f : 0f) + gallop * 0.15f;
        neck.yRot = yaw * 0.4f;
        head.yRot = yaw * 0.5f;
        head.xRot += pitch * 0.6f - (menace ? 0.15f : 0f);
        // The jaw idles between 0.02 and 0.14 rad, chattering faster at rate 0.9 when there is a
        // target, and closes to zero as breath reaches 1.
        float idleJaw = (0.08f + 0.06f * Mth.sin(ageInTicks * (menace ? 0.9f : 0.35f))) * (1f - breath);
        jaw.xRot += idleJaw;

        // With breath at 1 the jaw opens by 0.85 rad and the front legs draw back 0.25 rad each.
        if (breath > 0f) {
            // Coiled pose with the jaw wide open while breathing.
            neck.xRot += 0.20f * breath;
            head.xRot += -0.15f * breath + Mth.sin(ageInTicks * 1.7f) * 0.03f * breath;
            jaw.xRot += 0.85f * breath;
            rfl.xRot -= 0.25f * breath;
            lfl.xRot -= 0.25f * breath;
            body.xRot += 0.08f * breath;
        }
        // The two manes use different frequencies and phases so they flicker out of step; each
        // value stays between 0.62 and 1.08 before the gallop boost.
        float groundedFlame = 0.85f + 0.15f * Mth.sin(ageInTicks * 0.9f)
                + 0.08f * Mth.sin(ageInTicks * 2.3f + 1f);
        float mobileFlame = 0.85f + 0.15f * Mth.sin(ageInTicks * 1.1f + 2f)
                + 0.08f * Mth.sin(ageInTicks * 2.7f);
        mane.yScale = groundedFlame + 0.25f * gallop;
        mane2.yScale = mobileFlame + 0.2f * gallop;
        mane.xRot = 0.15f * gallop;
        mane2.xRot = 0.2f * gallop;

        // The walk term uses cos(t), the same phase as walkA, so the tail swings in time with the
        // right front leg.
        tail.yRot = Mth.sin(ageInTicks * 0.2f) * 0.25f + Mth.cos(t) * 0.3f * move;
        tail.xRot += (menace ? -0.35f : 0f) + gallop * 0.3f;
        // The tip follows the same sway 0.8 rad later than the base, so the tail curls like a
        // whip.
        tailTip.yRot = Mth.sin(ageInTicks * 0.2f - 0.8f) * 0.3f;
    }
}
