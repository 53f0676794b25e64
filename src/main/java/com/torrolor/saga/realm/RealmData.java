/*
 * Holds per-town state as overworld saved data, keyed by a long town id: market stock by string
 * key, reputation per player UUID, a set of friend UUIDs and a day value. get loads or creates the
 * shared instance through the overworld's data storage. town creates entries on demand, while rep
 * only reads, and addRep clamps then calls setDirty so the change gets written. save stores each
 * town under its id as a decimal string and load turns those strings back into longs.
 */
package com.torrolor.saga.realm;

import com.torrolor.saga.compat.Nbt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The realms' memory: per-town market stock, player reputation and friends.
 */
public final class RealmData extends SavedData {

    /**
     * Per-town state.
     */
    static final class Town {
        /**
         * Stock amounts keyed by string, saved as floats under "Stock".
         */
        final Map<String, Float> stock = new HashMap<>();
        /**
         * reputation per player, clamped to -100..100
         */
        final Map<UUID, Integer> rep = new HashMap<>();
        final Set<UUID> friends = new HashSet<>();
        /**
         * Starts at -1 for a fresh town; load falls back to 0 when "Day" is absent.
         */
        long day = -1;
    }

    private final Map<Long, Town> towns = new HashMap<>();

    /**
     * Always the overworld's storage, so every dimension shares one instance.
     */
    public static RealmData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(Nbt.savedType("aoso_realms",
                RealmData::new, RealmData::load, d -> d.save(new CompoundTag(), Nbt.registries())));
    }

    /**
     * Creates an empty Town on first access, so callers never see null.
     */
    Town town(long townId) {
        return towns.computeIfAbsent(townId, k -> new Town());
    }

    /**
     * Reads without creating a Town, so lookups for unknown towns or players give 0 and leave the
     * map unchanged.
     */
    int rep(long townId, UUID player) {
        Town t = towns.get(townId);
        return t == null ? 0 : t.rep.getOrDefault(player, 0);
    }

    /**
     * Clamps the sum into -100..100: at 95, +10 stores 100; at -100, -1 stays -100. Returns the
     * stored value and marks the data dirty so it is saved.
     */
    int addRep(long townId, UUID player, int delta) {
        Town t = town(townId);
        int r = Math.max(-100, Math.min(100, t.rep.getOrDefault(player, 0) + delta));
        t.rep.put(player, r);
        setDirty();
        return r;
    }

    /**
     * Reverses save: town ids come back from decimal string keys and UUIDs from their string form;
     * missing sections read as empty.
     */
    private static RealmData load(CompoundTag nbt, HolderLookup.Provider p) {
        RealmData data = new RealmData();
        CompoundTag towns = nbt.getCompoundOrEmpty("Towns");

        for (String id : towns.keySet()) {
            CompoundTag t = towns.getCompoundOrEmpty(id);
            Town town = new Town();

            town.day = t.getLongOr("Day", 0);

            CompoundTag stock = t.getCompoundOrEmpty("Stock");
            for (String k : stock.keySet()) town.stock.put(k, stock.getFloatOr(k, 0f));

            CompoundTag rep = t.getCompoundOrEmpty("Rep");
            for (String k : rep.keySet()) town.rep.put(UUID.fromString(k), rep.getIntOr(k, 0));

            for (Tag friend : t.getListOrEmpty("Friends")) town.friends.add(UUID.fromString(friend.asString().orElse("")));

            try {
                data.towns.put(Long.parseLong(id), town);
            } catch (NumberFormatException ex) {
                // Corrupt key: drop the town rather than the world.
            }
        }

        return data;
    }

    /**
     * Writes each town as a compound with Day, a Stock compound, a Rep compound keyed by UUID
     * string and Friends as a list of UUID strings.
     */
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider p) {
        CompoundTag towns = new CompoundTag();

        for (Map.Entry<Long, Town> e : this.towns.entrySet()) {
            Town t = e.getValue();
            CompoundTag tag = new CompoundTag();

            tag.putLong("Day", t.day);

            CompoundTag stock = new CompoundTag();
            t.stock.forEach(stock::putFloat);
            tag.put("Stock", stock);

            CompoundTag rep = new CompoundTag();
            t.rep.forEach((u, r) -> rep.putInt(u.toString(), r));
            tag.put("Rep", rep);

            ListTag friends = new ListTag();
            for (UUID f : t.friends) friends.add(StringTag.valueOf(f.toString()));
            tag.put("Friends", friends);

            towns.put(Long.toString(e.getKey()), tag);
        }

        nbt.put("Towns", towns);

        return nbt;
    }
}
