/*
 * A thin portal pane, set along the X or Z axis, that moves entities between the Everglow
 * dimension and the Steam City dimension. Standing in it marks the entity as inside this portal.
 * The game's portal handling then asks getPortalTransitionTime how long to wait and
 * getPortalDestination where to go. The direction of travel depends only on the entity's current
 * dimension: from the Steam City it goes to a fixed Everglow point, and from anywhere else to a
 * fixed city point. On the client, animateTick adds drifting mist and an occasional hiss.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.everglow.Everglow;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Portal block linking the Everglow and the Steam City.
 */
public class SteamGateBlock extends Block implements Portal {
    /**
     * The pane's facing. The constructor's default state uses X, and both getShape and animateTick
     * branch on it.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * In 1/16 units, the X pane covers the full block in x but only z 6 to 10, a 4-pixel slab
     * centred on the block. Z_SHAPE is the same slab turned a quarter.
     */
    private static final VoxelShape X_SHAPE = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_SHAPE = Block.box(6, 0, 0, 10, 16, 16);

    public SteamGateBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.X ? X_SHAPE : Z_SHAPE;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effects, boolean intersects) {
        // With false, an entity that is riding another is refused. Only an accepted entity is
        // registered, and the wait toward getPortalTransitionTime then runs in that entity's own
        // portal processing.
        if (entity.canUsePortal(false)) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // Players wait 20 ticks (1 when invulnerable); other entities pass at once.
        if (entity instanceof Player player) {
            return player.getAbilities().invulnerable ? 1 : 20;
        }
        return 0;
    }

    @Override
    public Portal.Transition getLocalTransition() {
        // CONFUSION is the local transition the nether portal also uses: the wobbling screen
        // overlay while a player stands in the pane.
        return Portal.Transition.CONFUSION;
    }

    /** Arrival point in the Everglow. */
    public static Vec3 everglowSide() {
        return new Vec3(0.5, 67, -485.5);
    }

    /** Arrival point inside the city. */
    public static Vec3 citySide() {
        return new Vec3(0.5, 49, 219.5);
    }

    @Nullable
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos portalPos) {
        // The destination ignores portalPos, so every gate in a dimension leads to the same fixed
        // point. A null return cancels the trip when the target dimension is not loaded.
        MinecraftServer server = level.getServer();
        if (level.dimension() == SteamCity.STEAM_CITY) {
            ServerLevel overworld = server.getLevel(Everglow.EVERGLOW);
            if (overworld == null) {
                return null;
            }
            // The entity arrives with zero velocity, facing yaw 0. PLACE_PORTAL_TICKET keeps the
            // arrival area loaded. The chained step then plays the hiss at the entity's new
            // position with a null player, so everyone nearby hears it, the traveller included.
            return new TeleportTransition(overworld, everglowSide(), Vec3.ZERO, 0, 0,
                    TeleportTransition.PLACE_PORTAL_TICKET.then(e -> e.level().playSound(null, e.getX(), e.getY(), e.getZ(),
                            SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.6F)));
        }
        ServerLevel city = server.getLevel(SteamCity.STEAM_CITY);
        if (city == null) {
            return null;
        }
        // City arrivals face yaw 180, opposite to Everglow arrivals, and hear a louder, lower hiss
        // plus the clock chime.
        return new TeleportTransition(city, citySide(), Vec3.ZERO, 180, 0,
                TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                    e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.LAVA_EXTINGUISH,
                            SoundSource.PLAYERS, 1.2F, 0.5F);
                    e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SteamCity.CLOCK_CHIME.get(),
                            SoundSource.AMBIENT, 1.0F, 1.0F);
                    // Only server players get the title. The timing packet is sent first, so the
                    // title and subtitle use a 20-tick fade-in, a 90-tick hold and a 30-tick
                    // fade-out.
                    if (e instanceof ServerPlayer player) {
                        player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 90, 30));
                        player.connection.send(new ClientboundSetTitleTextPacket(
                                Component.translatable("aoso.steam_city.title").withStyle(ChatFormatting.GOLD)));
                        player.connection.send(new ClientboundSetSubtitleTextPacket(
                                Component.translatable("aoso.steam_city.subtitle")
                                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC)));
                    }
                }));
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Cold mist drifting through the aperture (client side).
        double x = pos.getX() + random.nextDouble();
        double y = pos.getY() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        boolean xAxis = state.getValue(AXIS) == Direction.Axis.X;
        // The coordinate across the thin pane is redrawn near the centre: 0.5 plus (r - 0.5) * 0.3
        // stays within ±0.15. For example, r = 0.9 gives pos + 0.62, inside the 0.375 to 0.625
        // slab of the shape.
        if (xAxis) {
            z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
        } else {
            x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
        }
        // There is a one-in-three chance per call. The cloud rises at 0.02 and drifts sideways
        // only along the pane's long axis, by up to ±0.03, so the mist stays in the plane.
        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.CLOUD, x, y, z, xAxis ? (random.nextDouble() - 0.5) * 0.06 : 0,
                    0.02, xAxis ? 0 : (random.nextDouble() - 0.5) * 0.06);
        }
        // About one hiss per 140 calls, at a pitch between 0.5 and 0.8.
        if (random.nextInt(140) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.4F, 0.5F + random.nextFloat() * 0.3F, false);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return ItemStack.EMPTY; // an aperture, not an object
    }
}
