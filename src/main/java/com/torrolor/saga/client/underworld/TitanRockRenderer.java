/*
 * Draws a rock entity by stacking scaled, rotated single-block models into one of three shapes
 * picked by the rock's kind, each driven by its rise fraction. `render` turns the pose by the
 * rock's yaw inside a push/pop pair and hands off to `spire`, `shard` or `crack`; every piece then
 * goes through `block`. Magma pieces and cracks are drawn at full brightness, while the other
 * pieces use the light passed in.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.compat.BlockRenderDispatcher;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.underworld.lords.TitanRock;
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

/**
 * Draws a {@link TitanRock} out of scaled blocks: a rising spire of basalt and blackstone crowned
 * with magma, a tilted shard with a glowing magma underside, or a flat glowing crack.
 */
public class TitanRockRenderer extends EntityRenderer<TitanRock> {
    private static final BlockState BASALT = Blocks.BASALT.defaultBlockState();
    private static final BlockState BLACK = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState MAGMA = Blocks.MAGMA_BLOCK.defaultBlockState();
    private static final BlockState GILDED = Blocks.GILDED_BLACKSTONE.defaultBlockState();
    private final BlockRenderDispatcher blocks;

    public TitanRockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = new BlockRenderDispatcher(ctx);
        // A zero radius means the renderer casts no shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(TitanRock rock, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float rise = rock.risen(partial);
        if (rise <= 0.001f) return;   // not out of the ground yet
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-rock.getYRot()));
        // Kind 0 is a spire and 1 is a shard. Any other value falls through to a crack, which
        // takes no light argument because it is always full-bright.
        switch (rock.kind()) {
            case 0 -> spire(rock, rise, pose, buffer, light);
            case 1 -> shard(rock, rise, pose, buffer, light);
            default -> crack(rock, rise, pose, buffer);
        }
        pose.popPose();
        super.render(rock, yaw, partial, pose, buffer, light);
    }

    private void block(BlockState state, PoseStack pose, MultiBufferSource buffer, int light) {
        this.blocks.renderSingleBlock(state, pose, buffer, light, OverlayTexture.NO_OVERLAY);
    }

    private void spire(TitanRock rock, float rise, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float height = rock.size();
        float base = rock.width();
        // Uses about one segment per 1.2 units of height, with at least three: height 5 gives
        // ceil(4.17) = 5, and height 2 gives ceil(1.67) = 2, raised to 3.
        int segs = Math.max(3, Mth.ceil(height / 1.2f));
        float withheld = height * (1f - rise);   // rising = more of the spire exposed
        // The seed comes from the entity id, so the width wobble stays the same from frame to
        // frame for a given rock.
        long seed = (long) rock.getId() * 341873128712L;
        for (int i = 0; i < segs; i++) {
            float frac = (float) i / segs;
            float w = base * (1f - 0.78f * frac);                       // steepen toward the crown
            // The two bits taken from the shifted seed are 0 to 3, which keeps the factor between
            // 0.92 and 1.08.
            w *= 0.92f + 0.16f * ((seed >> (i % 16)) & 3L) / 3f;        // deterministic per-piece wobble
            float y = i * height / segs - withheld;
            // With height 5, 5 segments and rise 0.4, 3 units are withheld. Segments 0 and 1 top
            // out at -2 and -1 and are skipped; segment 2 tops out at 0 and is drawn.
            if (y + height / segs < -0.05f) continue;                   // still below the lip
            float h = height / segs + 0.05f;                            // overlap so it reads solid
            // The top segment is always magma. The one below it is magma on an even index and
            // blackstone on an odd one. Lower segments cycle blackstone (i % 3 == 1), gilded (i %
            // 5 == 3), then basalt.
            BlockState state = i >= segs - 1 ? MAGMA
                    : i == segs - 2 ? ((i % 2 == 0) ? MAGMA : BLACK)   // crown carries the vein
                    : (i % 3 == 1 ? BLACK : i % 5 == 3 ? GILDED : BASALT);
            pose.pushPose();
            pose.rotate(Axis.YP.rotationDegrees(i * 37f));   // break the silhouette per segment
            // The block model spans 0 to 1, so shifting by half the width centres each piece on
            // the spire axis.
            pose.translate(-w / 2, y, -w / 2);
            pose.scale(w, h, w);
                int emis = state == MAGMA ? LightTexture.FULL_BRIGHT : light;
            block(state, pose, buffer, emis);
            pose.popPose();
            // an offset splinter block on even lower segments - breaks the clean stack
            if (i < segs - 2 && (i % 2 == 0)) {
                float sw = w * 0.45f;
                pose.pushPose();
                pose.rotate(Axis.YP.rotationDegrees(i * 37f + 60f));
                pose.translate(w * 0.35f, y, -sw / 2);
                pose.rotate(Axis.ZP.rotationDegrees(-18f));
                pose.scale(sw, h * 1.3f, sw);
                block(BASALT, pose, buffer, light);
                pose.popPose();
            }
        }
    }

    private void shard(TitanRock rock, float rise, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float height = rock.size();
        float base = rock.width();
        float hull = 0.55f;                                // slab thickness
        pose.pushPose();
        // The slab starts half a unit down and reaches its full height and full tilt as rise goes
        // to 1.
        pose.translate(0, -0.5f + 0.5f * rise, 0);
        pose.rotate(Axis.ZP.rotation(-rock.tilt() * rise));
        pose.translate(-base / 2, -hull * 0.4f, -height / 2);
        pose.pushPose();
        pose.scale(base, hull, height);
        block(rock.block(), pose, buffer, light);
        pose.popPose();
        // This runs after the inner pop, so the offset is in unscaled slab space. The 0.08 inset
        // matches the 0.16 shrink, and the keel hangs below the slab's underside.
        pose.translate(0.08f, -0.12f, 0.08f);              // glowing keel showing through the break
        pose.scale(base - 0.16f, 0.14f, height - 0.16f);
        block(MAGMA, pose, buffer, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    private void crack(TitanRock rock, float rise, PoseStack pose,
                        MultiBufferSource buffer) {
        float height = rock.size();
        // Only the width grows with rise; the length is full from the start.
        float base = rock.width() * rise;
        // No push is needed here because `render` already wraps this call. The 0.01 lift keeps the
        // crack just above the ground.
        pose.translate(-base / 2, 0.01f, -height / 2);
        pose.scale(base, 0.05f, height);
            block(rock.block(), pose, buffer, LightTexture.FULL_BRIGHT);
    }

    @Override
    public Identifier getTextureLocation(TitanRock rock) {
        // Every piece is a block model, so the block atlas is the texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
