/*
 * Builds the 128×128 textured mesh of a humanoid model and names the layer it belongs to. create()
 * grows a tree from the root: a head with a nested hat, a body carrying three coat flaps and a
 * mantle, and two arms and two legs at humanoid pivots. Children take their parent's pose, so the
 * hat follows the head while the coat and mantle follow the body.
 */
package com.torrolor.saga.client.sivaros;

import com.torrolor.saga.Aoso;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class KingSivarosLayer {

    private KingSivarosLayer() { }

    /**
     * Built from the king_sivaros id and the layer name main. Code that registers create() and
     * code that bakes the model must both use this same value.
     */
    public static final ModelLayerLocation LAYER
            = new ModelLayerLocation(
                    Aoso.id("king_sivaros"), "main");

    /// 国王西瓦罗斯的模型层：头和头饰、躯干（带衣摆和披风）与四肢，贴图 128×128。
    public static LayerDefinition create() {
        MeshDefinition mesh
                = new MeshDefinition();
        // Each box is given as its minimum corner, then its size, in model pixels relative to its
        // part's pivot. The head cube runs from -4,-8,-4 to 4,0,4, so it sits above a pivot at the
        // neck. Chaining addOrReplaceChild onto the returned head definition makes hat a child of
        // head, not of root.
        final PartDefinition root = mesh.getRoot();

        // —— 头 ——
        root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .texOffs(68, 0)
                        .addBox(-4.3F, -8.6F, -4.3F, 8.6F, 2.2F, 8.6F)
                        .texOffs(32, 11)
                        .addBox(-4.3F, -7.0F, 1.2F, 8.6F, 7.6F, 3.3F)
                        .texOffs(90, 27)
                        .addBox(-3.6F, -7.2F, -4.45F, 3.2F, 2.6F, 0.5F),
                PartPose.offset(0.0F, 0.0F, 0.0F))
                .addOrReplaceChild("hat",
                        CubeListBuilder.create()
                                .texOffs(32, 0)
                                .addBox(-4.5F, -8.9F, -4.5F, 9.0F, 1.2F, 9.0F)
                                .texOffs(122, 25)
                                .addBox(-3.6F, -12.5F, -4.5F, 1.0F, 3.6F, 0.9F)
                                .texOffs(122, 25)
                                .addBox(-1.4F, -13.7F, -4.6F, 1.0F, 4.8F, 0.9F)
                                .texOffs(122, 25)
                                .addBox(0.6F, -15.1F, -4.6F, 1.2F, 6.2F, 0.9F)
                                .texOffs(122, 25)
                                .addBox(2.7F, -12.8F, -4.5F, 1.0F, 3.9F, 0.9F)
                                .texOffs(98, 27)
                                .addBox(-4.5F, -12.1F, -1.5F, 1.0F, 3.2F, 1.0F)
                                .texOffs(98, 27)
                                .addBox(3.6F, -12.3F, -1.5F, 1.0F, 3.4F, 1.0F)
                                .texOffs(98, 27)
                                .addBox(-4.5F, -11.5F, 2.0F, 1.0F, 2.6F, 1.0F)
                                .texOffs(98, 27)
                                .addBox(3.6F, -11.7F, 2.0F, 1.0F, 2.8F, 1.0F)
                                .texOffs(98, 27)
                                .addBox(-1.0F, -11.9F, 3.6F, 1.0F, 3.0F, 1.0F)
                                .texOffs(98, 27)
                                .addBox(1.4F, -11.3F, 3.6F, 1.0F, 2.4F, 1.0F)
                                .texOffs(125, 16)
                                .addBox(0.75F, -10.9F, -4.9F, 0.9F, 1.9F, 0.5F),
                        PartPose.offset(0.0F, 0.0F, 0.0F));

        // —— 躯干 ——
        final var body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(103, 0)
                        .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)
                        .texOffs(44, 22)
                        .addBox(0.6F, -2.6F, -2.6F, 3.8F, 3.4F, 0.5F)
                        .texOffs(44, 22).mirror()
                        .addBox(-4.4F, -2.6F, -2.6F, 3.8F, 3.4F, 0.5F)
                        .mirror(false)
                        .texOffs(71, 27)
                        .addBox(-4.4F, -3.2F, 1.9F, 8.8F, 3.6F, 0.6F)
                        .texOffs(18, 22)
                        .addBox(-4.25F, 9.2F, -2.25F, 8.5F, 1.4F, 4.5F)
                        .texOffs(0, 28)
                        .addBox(-0.9F, 9.0F, -2.55F, 1.8F, 1.8F, 0.4F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        // 衣摆：前右、前左、后。
        body.addOrReplaceChild("coat_fr",
                CubeListBuilder.create().texOffs(62, 27).addBox(-1.9F, 0.0F, -0.3F, 3.8F, 9.5F, 0.6F),
                PartPose.offsetAndRotation(-2.1F, 10.6F, -2.1F, -0.05F, 0.0F, 0.0F));
        // Mirrors coat_fr: same texture offset and size, with the pivot moved from x -2.1 to 2.1.
        // mirror() flips the texture and mirror(false) resets the flag so later boxes in this
        // builder are not flipped. Rotations are in radians, so -0.05 is about 3 degrees.
        body.addOrReplaceChild("coat_fl",
                CubeListBuilder.create().texOffs(62, 27).mirror().addBox(-1.9F, 0.0F, -0.3F, 3.8F,
                        9.5F, 0.6F).mirror(false),
                PartPose.offsetAndRotation(2.1F, 10.6F, -2.1F, -0.05F, 0.0F, 0.0F));
        // At 8.4 wide, the back flap spans -4.2 to 4.2, just outside the 8-wide body. It tilts by
        // 0.06 radians, the opposite sign to the front flaps, and hangs from 10.6 down to 21.1.
        body.addOrReplaceChild("coat_b",
                CubeListBuilder.create().texOffs(0, 16).addBox(-4.2F, 0.0F, -0.3F, 8.4F, 10.5F, 0.6F),
                PartPose.offsetAndRotation(0.0F, 10.6F, 2.1F, 0.06F, 0.0F, 0.0F));
        // 背后的披风。
        body.addOrReplaceChild("mantle", CubeListBuilder.create()
                        .texOffs(88, 11).addBox(-2.6F, 0.0F, 0.0F, 6.8F, 15.5F, 0.45F),
                PartPose.offsetAndRotation(2.2F, -0.2F, 2.3F, 0.06F, 0.0F, -0.04F));

        // The right arm pivots at -5,2 and its box runs from x -3 to 1, which places it at -8 to
        // -4, flush with the body's side. The cuff at 6.6 sticks out 0.3 on each side.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(56, 11).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .texOffs(103, 25).addBox(-3.3F, 6.6F, -2.3F, 4.6F, 1.6F, 4.6F),
                PartPose.offset(-5.0F, 2.0F, 0.0F));

        // Legs start at y 12, where the 12-tall body ends. With pivots at ±1.9 and 4-wide boxes,
        // they span -3.9 to 0.1 and -0.1 to 3.9, overlapping by 0.2 at the centre.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(72, 11).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .texOffs(44, 27).addBox(-2.25F, 6.2F, -2.25F, 4.5F, 1.2F, 4.5F),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        // Only the left arm carries the extra shoulder pieces above its pivot, so the arms are not
        // symmetric.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(56, 11).mirror().addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .mirror(false)
                        .texOffs(103, 25).mirror().addBox(-1.3F, 6.6F, -2.3F, 4.6F, 1.6F, 4.6F)
                        .mirror(false)
                        .texOffs(103, 16).addBox(-1.6F, -3.3F, -2.7F, 5.4F, 3.0F, 5.4F)
                        .texOffs(18, 16).addBox(0.6F, -4.3F, -2.3F, 1.2F, 1.2F, 4.6F)
                        .texOffs(5, 28).addBox(2.0F, -2.6F, -2.95F, 1.4F, 1.4F, 0.45F),
                PartPose.offset(5.0F, 2.0F, 0.0F));

        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(72, 11).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .mirror(false)
                        .texOffs(44, 27).mirror().addBox(-2.25F, 6.2F, -2.25F, 4.5F, 1.2F, 4.5F)
                        .mirror(false),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        // Every texOffs value is a pixel position in this 128×128 texture space.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
