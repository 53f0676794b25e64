// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import org.joml.Vector3fc;

public final class EntityDataSerializers {
    private EntityDataSerializers() {
    }

    public static final EntityDataSerializer<Byte> BYTE = serializer();
    public static final EntityDataSerializer<Integer> INT = serializer();
    public static final EntityDataSerializer<Long> LONG = serializer();
    public static final EntityDataSerializer<Float> FLOAT = serializer();
    public static final EntityDataSerializer<Boolean> BOOLEAN = serializer();
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = serializer();
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = serializer();

    /**
     * Each serializer here is an empty marker, while the real ones carry a stream codec.
     */
    private static <T> EntityDataSerializer<T> serializer() {
        return new EntityDataSerializer<>() {
        };
    }
}
