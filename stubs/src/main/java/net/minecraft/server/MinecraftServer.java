// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server as plain state: its levels by dimension, its players, its commands and a tick count.
 * Whoever starts it adds the levels and calls {@link #tick()}; nothing is simulated.
 */
public class MinecraftServer implements Executor {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final List<TickTask> tasks = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Null when no level of that dimension is loaded. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The built-in registries; no data packs add to them here. */
    public RegistryAccess registryAccess() {
        return BuiltInRegistries.ACCESS;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /** Queues a job for the next tick. */
    @Override
    public void execute(Runnable job) {
        tell(new TickTask(tickCount, job));
    }

    public void tell(TickTask task) {
        tasks.add(task);
    }

    /** Counts one tick and runs the queued jobs that are due. */
    public void tick() {
        tickCount++;
        List<TickTask> due = new ArrayList<>();
        for (Iterator<TickTask> it = tasks.iterator(); it.hasNext(); ) {
            TickTask task = it.next();
            if (task.getTick() <= tickCount) {
                due.add(task);
                it.remove();
            }
        }
        due.forEach(TickTask::run);
    }
}
