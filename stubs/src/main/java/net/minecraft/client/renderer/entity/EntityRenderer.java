// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws one kind of entity in two steps: {@link #extractRenderState} copies what a frame needs from
 * the entity into a state, {@link #submit} hands the state's geometry to a collector.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.partialTick = partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
    }

    /** The base draws nothing of its own. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return !affectedByCulling(entity) || frustum.isVisible(getBoundingBoxForCulling(entity, partialTick));
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBox();
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    /** Names show for entities with a custom name within 64 blocks of the camera. */
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName() && distanceToCameraSq < 64 * 64;
    }

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }

    public Font getFont() {
        return font;
    }
}
