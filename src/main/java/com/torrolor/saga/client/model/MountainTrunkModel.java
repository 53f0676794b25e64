/*
 * Builds the mesh for a short tree-like entity and animates it each frame. createBodyLayer defines
 * two sibling trees under the root: a stacked log with four boughs, twigs and base flares, and an
 * "arc" chain of four nested segments. The constructor looks up the parts it animates by the names
 * used there. setupAnim first resets every part. It then shows only one of the two trees, chosen
 * by the entity's kind, and adds rotations on top of the rest pose: a curl for the arc, or a
 * fading shake for the log.
 */
package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.MountainRoot;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * A squat log that splits into leaning boughs (bough -> boughb -> twig), plus
 * an alternative "arc" chain of nested segments shown for one kind of root.
 */
public class MountainTrunkModel extends HierarchicalModel<MountainRoot> {

    /**
     * Key for the baked layer this model is built from; it pairs with the mesh returned by
     * createBodyLayer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("mountain_trunk"), "main");

    private final ModelPart root;
    private final ModelPart log, log1, log2;
    /**
     * Indexed 0 to 3 in step with the bough_i and boughb_i children, so setupAnim can offset each
     * bough's sway by its index.
     */
    private final ModelPart[] bough = new ModelPart[4];
    private final ModelPart[] boughB = new ModelPart[4];
    private final ModelPart arc;
    /**
     * arcs[i] holds arc(i+1), and each is the child of the one before, so a rotation added to an
     * earlier entry also carries all later ones.
     */
    private final ModelPart[] arcs = new ModelPart[4];

    public MountainTrunkModel(ModelPart root) {
        this.root = root;
        this.log = root.getChild("log");
        this.log1 = log.getChild("log1");
        this.log2 = log1.getChild("log2");
        // Child names must match those given in createBodyLayer exactly. Twigs and flares are not
        // looked up; they move only with the parent they hang from.
        for (int i = 0; i < 4; i++) {
            bough[i] = log2.getChild("bough_" + i);
            boughB[i] = bough[i].getChild("boughb_" + i);
        }
        this.arc = root.getChild("arc");
        // part descends one level per pass, so the loop follows arc → arc1 → arc2 → arc3 → arc4.
        ModelPart part = this.arc;
        for (int i = 0; i < 4; i++) {
            part = part.getChild("arc" + (i + 1));
            arcs[i] = part;
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Offset y 24 is the model's ground line, and each box extends to negative y, so the log
        // rises from that point.
        PartDefinition log = root.addOrReplaceChild("log",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5, -12, -5, 10, 12, 10),
                PartPose.offsetAndRotation(0, 24, 0, 0, 0, 0));

        // log1 is placed at -11.5 on a log 12 high, half a unit below its top, so the segments
        // overlap without a gap; log2 does the same at -9.5 on log1's height of 10.
        PartDefinition log1 = log.addOrReplaceChild("log1",
                CubeListBuilder.create().texOffs(40, 0).addBox(-4, -10, -4, 8, 10, 8),
                PartPose.offsetAndRotation(0, -11.5F, 0, 0.1F, 0, -0.08F));
        PartDefinition log2 = log1.addOrReplaceChild("log2",
                CubeListBuilder.create().texOffs(72, 0).addBox(-3, -8, -3, 6, 8, 6),
                PartPose.offsetAndRotation(0, -9.5F, 0, -0.12F, 0, 0.12F));

        // bough_0
        PartDefinition b0 = log2.addOrReplaceChild("bough_0",
                CubeListBuilder.create().texOffs(72, 14).addBox(-1.2F, -9, -1.2F, 2.4F, 9, 2.4F),
                PartPose.offsetAndRotation(0.5486F, -7.2F, -1.503F, -1.0F, -0.35F, 0));
        // boughb_0 is placed 8.5 along a bough 9 long, near its tip; twig_0 is placed at 4.5,
        // halfway up.
        b0.addOrReplaceChild("boughb_0",
                CubeListBuilder.create().texOffs(99, 14).addBox(-0.7F, -7, -0.7F, 1.4F, 7, 1.4F),
                PartPose.offsetAndRotation(0, -8.5F, 0, 0.6F, 0, -0.25F));
        b0.addOrReplaceChild("twig_0",
                CubeListBuilder.create().texOffs(40, 18).addBox(-0.45F, -5, -0.45F, 0.9F, 5, 0.9F),
                PartPose.offsetAndRotation(0, -4.5F, 0, -0.5F, 1.4F, 0));

        // bough_1
        PartDefinition b1 = log2.addOrReplaceChild("bough_1",
                CubeListBuilder.create().texOffs(72, 14).addBox(-1.2F, -9, -1.2F, 2.4F, 9, 2.4F),
                PartPose.offsetAndRotation(1.503F, -7.2F, 0.5486F, -1.15F, -1.9208F, 0));
        // bough_1 is bough_0 turned a quarter turn. Offset (0.5486, -1.503) becomes (1.503,
        // 0.5486), and yRot drops by 1.5708 (π/2), from -0.35 to -1.9208. Boughs 2 and 3 continue
        // the same step, so all four sit 1.6 units from log2's axis.
        b1.addOrReplaceChild("boughb_1",
                CubeListBuilder.create().texOffs(99, 14).addBox(-0.7F, -7, -0.7F, 1.4F, 7, 1.4F),
                PartPose.offsetAndRotation(0, -8.5F, 0, 0.6F, 0, 0.25F));
        b1.addOrReplaceChild("twig_1",
                CubeListBuilder.create().texOffs(40, 18).addBox(-0.45F, -5, -0.45F, 0.9F, 5, 0.9F),
                PartPose.offsetAndRotation(0, -4.5F, 0, -0.5F, 1.4F, 0));

        // bough_2
        PartDefinition b2 = log2.addOrReplaceChild("bough_2",
                CubeListBuilder.create().texOffs(72, 14).addBox(-1.2F, -9, -1.2F, 2.4F, 9, 2.4F),
                PartPose.offsetAndRotation(-0.5486F, -7.2F, 1.503F, -1.0F, -3.4916F, 0));
        b2.addOrReplaceChild("boughb_2",
                CubeListBuilder.create().texOffs(99, 14).addBox(-0.7F, -7, -0.7F, 1.4F, 7, 1.4F),
                PartPose.offsetAndRotation(0, -8.5F, 0, 0.6F, 0, -0.25F));
        b2.addOrReplaceChild("twig_2",
                CubeListBuilder.create().texOffs(40, 18).addBox(-0.45F, -5, -0.45F, 0.9F, 5, 0.9F),
                PartPose.offsetAndRotation(0, -4.5F, 0, -0.5F, 1.4F, 0));

        // bough_3
        PartDefinition b3 = log2.addOrReplaceChild("bough_3",
                CubeListBuilder.create().texOffs(72, 14).addBox(-1.2F, -9, -1.2F, 2.4F, 9, 2.4F),
                PartPose.offsetAndRotation(-1.503F, -7.2F, -0.5486F, -1.15F, -5.0624F, 0));
        b3.addOrReplaceChild("boughb_3",
                CubeListBuilder.create().texOffs(99, 14).addBox(-0.7F, -7, -0.7F, 1.4F, 7, 1.4F),
                PartPose.offsetAndRotation(0, -8.5F, 0, 0.6F, 0, 0.25F));
        b3.addOrReplaceChild("twig_3",
                CubeListBuilder.create().texOffs(40, 18).addBox(-0.45F, -5, -0.45F, 0.9F, 5, 0.9F),
                PartPose.offsetAndRotation(0, -4.5F, 0, -0.5F, 1.4F, 0));

        // root flares around the base of the log
        log.addOrReplaceChild("flare_0",
                CubeListBuilder.create().texOffs(112, 13).addBox(-1.8F, -6, -1.8F, 3.6F, 6, 3.6F),
                PartPose.offsetAndRotation(3.7431F, -1.2F, -1.9051F, -1.2F, -1.1F, 0));
        // The flares follow the same quarter-turn step in yRot (-1.1, -2.6708, ...). Their offsets
        // place them 4.2 units out from the log's axis at y -1.2, just above the ground line.
        log.addOrReplaceChild("flare_1",
                CubeListBuilder.create().texOffs(112, 13).addBox(-1.8F, -6, -1.8F, 3.6F, 6, 3.6F),
                PartPose.offsetAndRotation(1.9051F, -1.2F, 3.7431F, -1.2F, -2.6708F, 0));
        log.addOrReplaceChild("flare_2",
                CubeListBuilder.create().texOffs(112, 13).addBox(-1.8F, -6, -1.8F, 3.6F, 6, 3.6F),
                PartPose.offsetAndRotation(-3.7431F, -1.2F, 1.9051F, -1.2F, -4.2416F, 0));
        log.addOrReplaceChild("flare_3",
                CubeListBuilder.create().texOffs(112, 13).addBox(-1.8F, -6, -1.8F, 3.6F, 6, 3.6F),
                PartPose.offsetAndRotation(-1.9051F, -1.2F, -3.7431F, -1.2F, -5.8124F, 0));

        // arcs (shown instead of the log)
        PartDefinition arc = root.addOrReplaceChild("arc",
                CubeListBuilder.create().texOffs(96, 0).addBox(-2, -10, -2, 4, 10, 4),
                PartPose.offsetAndRotation(0, 24, 0, 0, 0, 0));
        // Each arc segment sits half a unit below its parent's top (heights 10, 9, 9, 8 against
        // offsets -9.5, -8.5, -8.5, -7.5) and has zero rotation, so the chain stands straight
        // until setupAnim bends it.
        PartDefinition a1 = arc.addOrReplaceChild("arc1",
                CubeListBuilder.create().texOffs(112, 0).addBox(-1.6F, -9, -1.6F, 3.2F, 9, 3.2F),
                PartPose.offsetAndRotation(0, -9.5F, 0, 0, 0, 0));
        PartDefinition a2 = a1.addOrReplaceChild("arc2",
                CubeListBuilder.create().texOffs(82, 14).addBox(-1.2F, -9, -1.2F, 2.4F, 9, 2.4F),
                PartPose.offsetAndRotation(0, -8.5F, 0, 0, 0, 0));
        PartDefinition a3 = a2.addOrReplaceChild("arc3",
                CubeListBuilder.create().texOffs(92, 14).addBox(-0.8F, -8, -0.8F, 1.6F, 8, 1.6F),
                PartPose.offsetAndRotation(0, -8.5F, 0, 0, 0, 0));
        a3.addOrReplaceChild("arc4",
                CubeListBuilder.create().texOffs(105, 14).addBox(-0.4F, -6, -0.4F, 0.8F, 6, 0.8F),
                PartPose.offsetAndRotation(0, -7.5F, 0, 0, 0, 0));
        // The arc twigs are not stored, so they bend only as part of arc2 and arc3.
        a2.addOrReplaceChild("arctwig_0",
                CubeListBuilder.create().texOffs(40, 18).addBox(-0.45F, -5, -0.45F, 0.9F, 5, 0.9F),
                PartPose.offsetAndRotation(0, -5, 0, 0.2F, 0, 0.9F));
        a3.addOrReplaceChild("arctwig_1",
                CubeListBuilder.create().texOffs(40, 18).addBox(-0.45F, -5, -0.45F, 0.9F, 5, 0.9F),
                PartPose.offsetAndRotation(0, -3.5F, 0, 0.1F, 0, -0.95F));
        // arcflare_1 is arcflare_0 turned half a turn. The x and z offsets are negated, and yRot
        // goes from -0.8 to -0.8 - π = -3.9416, placing the two flares on opposite sides, 1.8
        // units from the axis.
        arc.addOrReplaceChild("arcflare_0",
                CubeListBuilder.create().texOffs(112, 13).addBox(-1.8F, -6, -1.8F, 3.6F, 6, 3.6F),
                PartPose.offsetAndRotation(1.2912F, -0.8F, -1.2541F, -1.25F, -0.8F, 0));
        arc.addOrReplaceChild("arcflare_1",
                CubeListBuilder.create().texOffs(112, 13).addBox(-1.8F, -6, -1.8F, 3.6F, 6, 3.6F),
                PartPose.offsetAndRotation(-1.2912F, -0.8F, 1.2541F, -1.25F, -3.9416F, 0));

        // The 128×64 texture size must cover every texOffs used above.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    /**
     * Bend added to each arc segment per unit of curl. Because the segments are nested, the tip
     * turns by their sum, 1.70 × curl.
     */
    private static final float[] CURL = {0.30F, 0.40F, 0.50F, 0.50F};

    @Override
    public void setupAnim(MountainRoot r, float limb, float limbSwing, float age, float yaw, float pitch) {
        // Every change below is added to the current pose, so resetting first stops rotations from
        // piling up across frames.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // pt is the fraction of a tick by which age runs ahead of the entity's tick count.
        float pt = age - r.tickCount;
        // Kind 3 shows the arc chain and hides the log tree together with its boughs, twigs and
        // flares.
        boolean arcMode = r.getKind() == 3;
        this.log.visible = !arcMode;
        this.arc.visible = arcMode;

        if (arcMode) {
            float curl = r.curl(pt);
            // Sway amplitude scales with curl, so an uncurled arc does not wobble; adding the
            // entity id to the phase keeps separate entities out of step.
            float w = Mth.sin(age * 0.6F + r.getId()) * 0.03F * curl;
            for (int i = 0; i < 4; i++) {
                // Example with curl = 1 and w = 0: arc1 gets 0.30, arc2 0.40, and arc3 and arc4
                // 0.50 each. Because each segment inherits its parent's turn, the tip ends up
                // turned 1.70 rad.
                arcs[i].xRot += CURL[i] * curl + w;
            }
            this.arc.zRot += Mth.sin(age * 0.11F + r.getId()) * 0.02F;
        } else {
            // shake fades out over the first 14 ticks
            float fade = Math.max(0f, 1f - (r.tickCount + pt) / 14.0F);
            // Example: at t = 7 ticks, fade = 1 - 7/14 = 0.5, so fv swings between -0.5 and 0.5.
            // From t = 14 on, fv is 0 and the log segments stop shaking.
            float fv = Mth.sin((r.tickCount + pt) * 2.2F) * fade;
            this.log1.zRot += 0.06F * fv;
            this.log2.xRot += 0.08F * fv;
            for (int i = 0; i < 4; i++) {
                // Boughs start tilted an extra 0.30 rad and ease back to rest as fade drops. The
                // 0.05 sine term never fades, and it is phased by index i so the four boughs sway
                // out of step.
                bough[i].xRot -= 0.30F * fade + 0.05F * Mth.sin(age * 0.2F + i);
                boughB[i].xRot += 0.15F * fv;
            }
        }
    }
}
