// Stand-in of the host's API for this project: not the real host.
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The position as the int array [x, y, z]. */
    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        return tag.getIntArray(key).filter(a -> a.length == 3).map(a -> new BlockPos(a[0], a[1], a[2]));
    }

    /** {@code Name}: the block's id; {@code Properties}: each property's value by name. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(state.getBlock().builtInRegistryHolder().key().identifier()));
        CompoundTag properties = new CompoundTag();
        for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) {
            properties.putString(p.getName(), name(state.getValue(p)));
        }
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    /** The state written by writeBlockState; air for an unknown block, the default for unknown values. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        Optional<Block> block = id == null ? Optional.empty()
                : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value());
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (Property<?> p : block.get().getStateDefinition().getProperties()) {
            state = with(state, p, properties.getStringOr(p.getName(), ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // A value matching no possible value keeps the current one silently here; the game logs a
        // warning for it.
        for (T v : property.getPossibleValues()) if (name(v).equals(value)) return state.setValue(property, v);
        return state;
    }

    private static String name(Comparable<?> value) {
        // Values are named by toString in lower case here; the game names them with the property's
        // own getName(value).
        return value.toString().toLowerCase();
    }
}
