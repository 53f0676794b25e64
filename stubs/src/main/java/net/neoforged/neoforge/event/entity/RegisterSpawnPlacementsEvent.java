// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects where and when each entity type may spawn naturally. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    private final List<Placement<?>> placements = new ArrayList<>();

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate, Operation operation) {
        placements.add(new Placement<>(type, placementType, heightmap, predicate, operation));
    }

    public List<Placement<?>> getPlacements() {
        return placements;
    }

    public record Placement<T extends Entity>(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate, Operation operation) {
    }

    /** How a rule joins one registered earlier for the same type. */
    public enum Operation {
        OR, AND, REPLACE
    }

    /** Whether an entity of the type may spawn at a spot. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }
}
