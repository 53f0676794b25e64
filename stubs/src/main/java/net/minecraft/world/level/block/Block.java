// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** Every state made so far, numbered in the order made. */
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::newState);
        registerDefaultState(stateDefinition.any());
    }

    /**
     * States get ids as they are made, so every state of every constructed block gets one in
     * construction order, registered or not. The game numbers states only for registered blocks,
     * and in registry order.
     */
    private static BlockState newState(Block owner, Map<Property<?>, Comparable<?>> values) {
        BlockState state = new BlockState(owner, values);
        synchronized (BY_ID) {
            IDS.put(state, BY_ID.size());
            BY_ID.add(state);
        }
        return state;
    }

    public static int getId(BlockState state) {
        synchronized (BY_ID) {
            return IDS.getOrDefault(state, 0);
        }
    }

    public static BlockState stateById(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    /** A codec that makes the block from default properties. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** The state after each neighbour has had its say through updateShape. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        // Neighbours are visited in Direction.values() order. The game uses the fixed order west,
        // east, north, south, down, up, so the result can differ when one updateShape step depends
        // on an earlier one.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            updated = updated.getBlock().updateShape(updated, level, level, pos, direction, neighbor,
                    level.getBlockState(neighbor), level.getRandom());
        }
        return updated;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        if (BuiltInRegistries.BLOCK.wrapAsHolder(this) instanceof Holder.Reference<Block> ref) return ref;
        throw new IllegalStateException("Unregistered block " + this);
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(this);
    }
}
