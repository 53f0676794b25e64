// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.EntityType;

/** What an entity renderer takes from its entity for one frame. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public float partialTick;
    public float ageInTicks;
    public boolean isInvisible;
    /** No light is simulated: states start full bright. */
    public int lightCoords = LightTexture.FULL_BRIGHT;
}
