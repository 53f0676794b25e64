/*
 * Counts meetings, falls and wins per boss id for each player. The counts sit in the player's
 * persistent data under PlayerPersisted, then this class's key, then the boss id, then Met, Fell
 * or Won. met, fell and won each add one to their counter. get reads all three back, but returns
 * zeros while BOSS_MEMORY is off, even though the counters keep rising.
 */
package com.torrolor.saga.combat;

import com.torrolor.saga.config.AosoConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Per-player tally of boss meetings, falls and wins, kept in persistent player data. */
public final class BossMemory {
    private BossMemory() {
    }

    private static final String KEY = "aoso_boss_memory";

    public record Record(int met, int fell, int won) {
        /** The menace carried into the next meeting, capped at 3. */
        public int menace() {
            // Falls are not counted: with met 2, won 2 and fell 5, this gives min(3, 4) = 3.
            return Math.min(3, met + won);
        }
    }

    private static CompoundTag all(ServerPlayer player) {
        // PlayerPersisted survives death and respawn.
        CompoundTag persisted = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        // Putting root and persisted back makes sure changes made to the returned tag are saved,
        // even when either tag was only just created as an empty one.
        CompoundTag root = persisted.getCompoundOrEmpty(KEY);
        persisted.put(KEY, root);
        player.getPersistentData().put("PlayerPersisted", persisted);
        return root;
    }

    public static Record get(ServerPlayer player, String id) {
        if (!AosoConfig.BOSS_MEMORY.get()) {
            return new Record(0, 0, 0);
        }
        CompoundTag entry = all(player).getCompoundOrEmpty(id);
        return new Record(entry.getIntOr("Met", 0), entry.getIntOr("Fell", 0),
                entry.getIntOr("Won", 0));
    }

    private static void bump(ServerPlayer player, String id, String stat) {
        CompoundTag root = all(player);
        CompoundTag entry = root.getCompoundOrEmpty(id);
        entry.putInt(stat, entry.getIntOr(stat, 0) + 1);
        // Needed when the entry was missing, because the empty tag from getCompoundOrEmpty is not
        // yet part of root.
        root.put(id, entry);
    }

    public static void met(ServerPlayer player, String id) {
        bump(player, id, "Met");
    }

    public static void fell(ServerPlayer player, String id) {
        bump(player, id, "Fell");
    }

    public static void won(ServerPlayer player, String id) {
        bump(player, id, "Won");
    }
}
