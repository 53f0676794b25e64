// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.client.ClientClockManager;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The level as the client sees it. */
public class ClientLevel extends Level {
    private final ClientClockManager clockManager = new ClientClockManager();
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, int seaLevel) {
        super(dimension, dimensionType, true, seaLevel);
    }

    /** The client's tick of its level: its clocks advance and its entities tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickLevel();
    }

    public Iterable<Entity> entitiesForRendering() {
        return allEntities(e -> e, e -> true);
    }

    public ClientClockManager clockManager() { return clockManager; }

    public int getSkyFlashTime() { return skyFlashTime; }

    public void setSkyFlashTime(int skyFlashTime) { this.skyFlashTime = skyFlashTime; }
}
