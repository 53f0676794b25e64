// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Holds the renderer of each entity type and the camera they draw for. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private Camera camera;

    /** Makes each type's renderer from its provider, all sharing one context. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers, EntityModelSet models,
                                Font font) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, models, font);
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    /** Every renderer made, by entity type. */
    public Map<EntityType<?>, EntityRenderer<?, ?>> getRenderers() {
        return renderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        if (renderer == null) throw new IllegalStateException("No renderer for " + entity.getType());
        return (EntityRenderer<? super T, ?>) renderer;
    }

    public void prepare(Camera camera) {
        this.camera = camera;
    }

    public double distanceToSqr(Entity entity) {
        return entity.distanceToSqr(camera.position());
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ,
                                                   float partialTick) {
        return getRenderer(entity).shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }
}
