/*
 * Renders the meteor as block models under one tumbling rotation. A full-bright core block, chosen
 * by HellMeteor.core from soul(), is surrounded by six crust blocks that alternate blackstone and
 * basalt. Then, once per render call, it emits the comet trail at the interpolated position. The
 * block atlas is reported as the texture because all geometry comes from block models.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.BlockRenderDispatcher;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.fx.BossFxClient;
import com.torrolor.saga.underworld.lords.HellMeteor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A tumbling, fully lit core block wrapped in six blackstone and basalt plates.
 *  The falling trail itself is {@link com.torrolor.saga.client.fx.BossFxClient#comet}. */
public class HellMeteorRenderer extends EntityRenderer<HellMeteor> {
    private static final BlockState CRUST = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState BASALT = Blocks.BASALT.defaultBlockState();

    private final BlockRenderDispatcher blocks;

    public HellMeteorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = new BlockRenderDispatcher(ctx);
        // No shadow is drawn.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(HellMeteor meteor, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float size = meteor.size();
        float t = meteor.tickCount + partialTick;

        pose.pushPose();
        // Spins 13° per tick around Y, starting from an angle offset by Anim.seed(meteor) × 40°,
        // so meteors with different seeds are not in step.
        pose.rotate(Axis.YP.rotationDegrees(t * 13f + Anim.seed(meteor) * 40));
        // A different rate on X (17° per tick) keeps the tumble from repeating along one axis.
        pose.rotate(Axis.XP.rotationDegrees(t * 17f));

        // The glowing core, drawn at full brightness.
        float s = size * 0.9f;
        pose.pushPose();
        // Block models span 0 to 1, so this shift before scaling centres the cube: it occupies
        // -s/2 to s/2 on each axis.
        pose.translate(-s / 2f, -s / 2f, -s / 2f);
        pose.scale(s, s, s);
        blocks.renderSingleBlock(HellMeteor.core(meteor.soul()), pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();

        // Six crust plates at offset angles around the core.
        for (int i = 0; i < 6; i++) {
            // Sizes cycle 0.45, 0.55 and 0.65 times size; a size of 2 gives plates of 0.9, 1.1 and
            // 1.3.
            float f = size * (0.45f + 0.1f * (i % 3));
            pose.pushPose();
            // Plates are spread 60° apart around Y, and each is also tilted 47° more on Z than the
            // one before.
            pose.rotate(Axis.YP.rotationDegrees(i * 60f + 15f));
            pose.rotate(Axis.ZP.rotationDegrees(i * 47f));
            // Each plate is pushed 0.3·s out along its rotated X and centred on its other two
            // axes.
            pose.translate(s * 0.3f, -f / 2f, -f / 2f);
            pose.scale(f, f, f);
            // Even plates are blackstone and odd ones basalt; unlike the core, they use the
            // entity's incoming light.
            blocks.renderSingleBlock(i % 2 == 0 ? CRUST : BASALT, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        pose.popPose();

        // The trail follows the meteor's interpolated position.
        BossFxClient.comet(new Vec3(Mth.lerp(partialTick, meteor.xo, meteor.getX()),
                        Mth.lerp(partialTick, meteor.yo, meteor.getY()), Mth.lerp(partialTick, meteor.zo, meteor.getZ())),
                meteor.getDeltaMovement(), size, meteor.soul() ? 0 : 1);
        super.render(meteor, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public Identifier getTextureLocation(HellMeteor meteor) {
        // Geometry is drawn with block models, so the block atlas is reported as the texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
