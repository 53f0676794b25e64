/*
 * Adapts the state-based vanilla entity renderer to subclasses that draw in one render call with
 * the live entity. Extraction stores the entity and an interpolated yaw in a LegacyState. Submit
 * wraps the collector in a MultiBufferSource, calls render inside its own pose push and pop,
 * flushes the buffers and then runs the vanilla submit. The final vanilla overloads for culling,
 * culling box and name display forward to overridable overloads without the partial tick or
 * distance, and render offset and shadow radius fall back to vanilla when no entity was stored.
 */
package com.torrolor.saga.client.compat;

import com.torrolor.saga.compat.CullBox;
import com.torrolor.saga.compat.Unculled;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * An entity renderer with a single {@code render} call, run from the state-based
 * {@link #submit} with the entity, yaw and partial tick carried in the state.
 *
 * <p>Failures while drawing an entity marked with {@link #preview} are logged once per
 * entity type and skipped instead of thrown.</p>
 */
public abstract class EntityRenderer<T extends Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T, EntityRenderer.LegacyState> {

    protected static final float NAMETAG_SCALE = 0.025F;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by all renderers and overwritten on every submit, so it holds the orientation from
     * the submit call in progress.
     */
    private static final Quaternionf CAMERA = new Quaternionf();

    protected EntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static class LegacyState extends EntityRenderState {
        public Entity entity;
        public float yaw;
    }

    @Override
    public LegacyState createRenderState() {
        return new LegacyState();
    }

    @Override
    public void extractRenderState(T entity, LegacyState state, float tickProgress) {
        super.extractRenderState(entity, state, tickProgress);
        state.entity = entity;
        // rotLerp takes the short way round: with yRotO 350, getYRot 10 and progress 0.5 it gives
        // 350 + 0.5 × 20 = 360, not 180.
        state.yaw = Mth.rotLerp(tickProgress, entity.yRotO, entity.getYRot());
    }

    /**
     * Weakly keyed, so marked entities drop out once nothing else holds them; FAILED keeps every
     * entity type that has failed for as long as the class is loaded.
     */
    private static final Set<Entity> PREVIEWS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<EntityType<?>> FAILED = new HashSet<>();

    public static void preview(Entity entity) {
        PREVIEWS.add(entity);
    }
    public static boolean failedPreview(Entity entity) {
        return FAILED.contains(entity.getType());
    }

    @Override
    public void submit(LegacyState state, PoseStack matrices, SubmitNodeCollector spooler, CameraRenderState camera) {
        if (state.entity != null) {
            CAMERA.set(camera.orientation);
            var buffers = new MultiBufferSource.Submitting(spooler);
            matrices.pushPose();
            try {
                render((T) state.entity, state.yaw, state.partialTick, matrices, buffers, state.lightCoords);
            } catch (RuntimeException | LinkageError error) {
                // Only marked preview entities are shielded; any other failure is rethrown after
                // the pose is popped. For a preview, only the first failure of a type is logged,
                // and the return skips both buffers.submit and the vanilla submit for that entity.
                if (!PREVIEWS.contains(state.entity)) throw error;
                if (FAILED.add(state.entity.getType()))
                    LOGGER.error("AOSO: the guide could not draw {}", state.entity.getType(), error);
                return;
            } finally {
                matrices.popPose();
            }
            buffers.submit();
        }
        super.submit(state, matrices, spooler, camera);
    }

    public void render(
            T entity, float entityYaw, float tickProgress, PoseStack matrices,
            MultiBufferSource vertexConsumers, int light
    ) { }

    public abstract Identifier getTextureLocation(T entity);

    /** The camera orientation, valid inside {@link #render}. */
    public static Quaternionf cameraOrientation() { return CAMERA; }

    /** The active camera. */
    public static Camera camera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    /**
     * Subclasses override this five-argument form, and the final six-argument override routes
     * here. This default runs the vanilla check with the current game-time partial tick read from
     * the delta tracker.
     */
    public boolean shouldRender(T livingEntity, Frustum camera, double camX, double camY, double camZ) {
        return super.shouldRender(livingEntity, camera, camX, camY, camZ, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    @Override
    public final boolean shouldRender(T entity, Frustum frustum, double x, double y, double z, float partialTick) {
        return shouldRender(entity, frustum, x, y, z);
    }

    /**
     * Runs the same vanilla test as the default five-argument form, and is reachable even when a
     * subclass has overridden that form.
     */
    protected boolean superShouldRender(T entity, Frustum frustum, double x, double y, double z) {
        return super.shouldRender(entity, frustum, x, y, z, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        // Entities implementing CullBox supply their own box; others use the vanilla box at
        // partial tick 1.
        if (entity instanceof CullBox cullBox) return cullBox.getBoundingBoxForCulling();
        return super.getBoundingBoxForCulling(entity, 1F);
    }

    @Override
    protected final AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return getBoundingBoxForCulling(entity);
    }

    public Vec3 getRenderOffset(T entity, float tickProgress) {
        return Vec3.ZERO;
    }

    @Override
    public Vec3 getRenderOffset(LegacyState state) {
        Vec3 offset = super.getRenderOffset(state);
        if (state.entity == null) return offset;
        // The subclass offset is added to the vanilla one rather than replacing it.
        return offset.add(getRenderOffset((T) state.entity, state.partialTick));
    }

    @Override
    protected boolean affectedByCulling(T entity) {
        // Entities marked Unculled are never culled by this renderer.
        if (entity instanceof Unculled) return false;
        return super.affectedByCulling(entity);
    }

    protected boolean shouldShowName(T entity) {
        return super.shouldShowName(entity, this.entityRenderDispatcher.distanceToSqr(entity));
    }

    @Override
    protected final boolean shouldShowName(T entity, double squaredDistanceToCamera) {
        return shouldShowName(entity);
    }

    protected float getShadowRadius(T entity) {
        return this.shadowRadius;
    }

    @Override
    protected float getShadowRadius(LegacyState state) {
        if (state.entity == null) return this.shadowRadius;
        return getShadowRadius((T) state.entity);
    }

    /** The current game font. */
    @Override
    public Font getFont() {
        return super.getFont();
    }
}
