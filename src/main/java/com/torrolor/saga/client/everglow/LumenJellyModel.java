/*
 * Builds and animates the jellyfish mesh. createBodyLayer hangs the core, four tentacles and two
 * arm planes as children of the bell, and the constructor looks them up by those same string
 * names, so a name changed in one place must change in the other. setupAnim resets every pose each
 * frame, then derives every scale and rotation from a single pulse value read from the entity plus
 * sine waves over ageInTicks. Because every animated part is a child of the bell, the bell's
 * scaling and downward shift carry them along.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.everglow.LumenJelly;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * 光水母模型：钟形伞、伞内亮核、伞底四角的四条触须，以及十字交叉的两片口腕。
 * 动画：伞与亮核随脉冲胀缩，触须与口腕缓慢摆动.
 */
public class LumenJellyModel extends HierarchicalModel<LumenJelly> {

    /**
     * The renderer bakes this model from this key, so the layer built by createBodyLayer has to be
     * available under it.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Aoso.id("lumen_jelly"), "main");

    private final ModelPart root;
    private final ModelPart bell;
    private final ModelPart core;
    private final ModelPart arms;
    private final ModelPart arms2;
    /**
     * Index i holds the part named "tentacle" + i, which is the order setupAnim's per-tentacle
     * phases use.
     */
    private final ModelPart[] tentacles = new ModelPart[4];

    public LumenJellyModel(ModelPart root) {
        this.root = root;
        this.bell = root.getChild("bell");
        this.core = bell.getChild("core");
        this.arms = bell.getChild("arms");
        this.arms2 = bell.getChild("arms2");
        for (int i = 0; i < 4; i++) {
            tentacles[i] = bell.getChild("tentacle" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // 伞的原点在伞底中心，触须与口腕从这里向下垂
        PartDefinition bell = root.addOrReplaceChild("bell",
                CubeListBuilder.create()
                        .texOffs(0, 13).addBox(-5f, -4f, -5f, 10, 4, 10)   // 伞体下层
                        .texOffs(0, 27).addBox(-4f, -6f, -4f, 8, 2, 8)     // 伞体上层
                        .texOffs(44, 0).addBox(-2.5f, -7.5f, -2.5f, 5, 1.5f, 5) // 顶尖
                        .texOffs(0, 0).addBox(-5.5f, -0.5f, -5.5f, 11, 1.5f, 11), // 伞缘
                PartPose.offset(0, 10, 0));

        // 伞内亮核：占 texOffs(44,7) 的 4×4×4 贴图块
        bell.addOrReplaceChild("core",
                CubeListBuilder.create()
                        .texOffs(44, 7).addBox(-2f, -2f, -2f, 4, 4, 4),
                PartPose.offset(0, -3, 0));

        // 四条触须：共用同一贴图块（3 宽 × 14 高），分置伞底四角，绕 y 朝外
        bell.addOrReplaceChild("tentacle0",
                CubeListBuilder.create().texOffs(50, 15).addBox(-1.5f, 0, 0, 3, 14, 0),
                PartPose.offsetAndRotation(-3.5f, 0.5f, -3.5f, 0f, 0.7854f, 0f));
        // Each tentacle's y rotation is the previous one plus π/2 (0.7854, 2.3562, 3.927, 5.4978),
        // so the four zero-depth planes are turned a quarter turn apart going round the corners.
        bell.addOrReplaceChild("tentacle1",
                CubeListBuilder.create().texOffs(50, 15).addBox(-1.5f, 0, 0, 3, 14, 0),
                PartPose.offsetAndRotation(3.5f, 0.5f, -3.5f, 0f, 2.3562f, 0f));
        bell.addOrReplaceChild("tentacle2",
                CubeListBuilder.create().texOffs(50, 15).addBox(-1.5f, 0, 0, 3, 14, 0),
                PartPose.offsetAndRotation(3.5f, 0.5f, 3.5f, 0f, 3.927f, 0f));
        bell.addOrReplaceChild("tentacle3",
                CubeListBuilder.create().texOffs(50, 15).addBox(-1.5f, 0, 0, 3, 14, 0),
                PartPose.offsetAndRotation(-3.5f, 0.5f, 3.5f, 0f, 5.4978f, 0f));

        // arms/2：两片口腕（5 宽 × 10 高），绕 y 相差 90° 呈十字交叉
        bell.addOrReplaceChild("arms",
                CubeListBuilder.create().texOffs(40, 15).addBox(-2.5f, 0, 0, 5, 10, 0),
                PartPose.offsetAndRotation(0, 0.5f, 0, 0, 0, 0));
        bell.addOrReplaceChild("arms2",
                CubeListBuilder.create().texOffs(40, 15).addBox(-2.5f, 0, 0, 5, 10, 0),
                PartPose.offsetAndRotation(0, 0.5f, 0, 0, 1.5708f, 0));

        // The 64×64 size has to cover every texOffs used above, the farthest being the 50,15
        // tentacle block.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(LumenJelly e, float limbSwing, float limbSwingAmountIgnored,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The code below adds to bell.y rather than setting it, so without this reset the offset
        // would grow every frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        // 脉冲强度，取本 tick 内的插值进度
        float pulse = e.pulse(Mth.clamp(ageInTicks - e.tickCount, 0f, 1f));

        // 伞：随脉冲横向胀开、纵向压扁并下移
        bell.xScale = 1f + pulse * 0.10f;
        // With pulse 1 the bell becomes 1.10 wide, 1.10 deep and 0.92 tall, and y moves from 10 to
        // 10.6.
        bell.zScale = 1f + pulse * 0.10f;
        bell.yScale = 1f - pulse * 0.08f;
        bell.y += pulse * 0.6f;

        // 伞内亮核随脉冲胀大
        float cP = 0.85f + 0.25f * pulse;
        // cP is 0.85 at pulse 0 and 1.10 at pulse 1, so the core sits slightly shrunk between
        // pulses.
        core.xScale = core.yScale = core.zScale = cP;

        // 四条触须：按 ageInTicks 各自错相摆动，脉冲时向外张
        for (int i = 0; i < 4; i++) {
            // The phase step of 1.7 for xRot and 2.3 for zRot keeps the four tentacles from
            // swinging in step. The pulse term adds up to 0.25 rad of outward tilt on top of the
            // 0.18 rad sway.
            float phase = i * 1.7f;
            tentacles[i].xRot = 0.18f * Mth.sin(ageInTicks * 0.09f + phase) + pulse * 0.25f;
            tentacles[i].zRot = 0.12f * Mth.cos(ageInTicks * 0.07f + i * 2.3f);
        }

        // The sin and cos at slightly different speeds keep the two crossed arm planes out of step
        // with each other.
        arms.xRot = 0.15f * Mth.sin(ageInTicks * 0.11f);
        arms2.xRot = 0.15f * Mth.cos(ageInTicks * 0.10f);
        // With pulse 1, both arm planes scale to 0.9 of their 10-unit height.
        arms.yScale = arms2.yScale = 1f - pulse * 0.10f; // 脉冲时口腕缩短
    }
}
