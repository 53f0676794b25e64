// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, CollisionContext.empty());
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    Vec3 from() { return from; }
    Vec3 to() { return to; }
    Block block() { return block; }
    Fluid fluid() { return fluid; }

    /** Which blocks stop the ray. The stand-in has no outlines apart from collision shapes. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** Whether fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
