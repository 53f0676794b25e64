// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the view is: the entity it follows, its position and its rotation, as last set. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    /** How high above its entity's feet the view sits, and the value a tick ago. */
    private float eyeHeight;
    private float eyeHeightOld;

    public void setup(Entity entity, Vec3 position, Quaternionf rotation) {
        this.entity = entity;
        this.position = position;
        this.rotation.set(rotation);
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /** The view's left axis, turned by the rotation. */
    public Vector3f leftVector() {
        return rotation.transform(new Vector3f(-1, 0, 0));
    }

    /** The view's up axis, turned by the rotation. */
    public Vector3f upVector() {
        return rotation.transform(new Vector3f(0, 1, 0));
    }

    /** The fluid at the camera's block in its entity's level. */
    public FogType getFluidInCamera() {
        if (entity == null) return FogType.NONE;
        FluidState fluid = entity.level().getFluidState(blockPosition());
        if (fluid.is(Fluids.WATER)) return FogType.WATER;
        return fluid.is(Fluids.LAVA) ? FogType.LAVA : FogType.NONE;
    }
}
