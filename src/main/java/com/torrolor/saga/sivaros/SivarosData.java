/*
 * Stores the Sivaros state for a level as SavedData: a record of every block state the builder
 * replaced, plus the event's progress. The record keeps positions and palette slots in two
 * parallel lists, where entry i pairs pos[i] with was[i]. Each slot indexes a palette of distinct
 * states, and a reverse map keeps remember from storing a state twice. save writes these lists as
 * NBT arrays, and load rebuilds both the palette and its reverse map.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.compat.Nbt;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Sivaros, remembered: the blocks the city replaced, with a deduplicated palette, and the progress
 * of the event.
 */
public final class SivarosData extends SavedData {
    private static final String NAME = "aoso_sivaros";

    /** Palette-indexed, parallel: {@code was[i]} stood at {@code pos[i]} before the builder was here. */
    public final LongArrayList pos = new LongArrayList();
    /**
     * Each value is a slot in palette, not a block state itself.
     */
    public final IntArrayList was = new IntArrayList();
    public final List<BlockState> palette = new ArrayList<>();
    /**
     * Reverse of palette, from state to slot; it is never saved, and load rebuilds it.
     */
    private final Map<BlockState, Integer> index = new HashMap<>();

    public boolean standing;
    public int phase;
    @Nullable
    public UUID hero;
    public boolean gemTaken;
    public final List<UUID> owed = new ArrayList<>();
    public int undone;

    /**
     * Returns the level's single instance, loading it from disk or creating an empty one on first
     * access.
     */
    public static SivarosData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Nbt.savedType(NAME, SivarosData::new, SivarosData::load,
                d -> d.save(new CompoundTag(), Nbt.registries())));
    }

    /** Notes the block that stood at a position, reusing its palette slot if it was seen before. */
    public void remember(long at, BlockState previous) {
        // For example, remembering stone at a, dirt at b and stone at c gives palette [stone,
        // dirt], was [0, 1, 0] and pos [a, b, c].
        var slot = index.get(previous);
        if (slot == null) { slot = palette.size(); palette.add(previous); index.put(previous, slot); }
        pos.add(at);
        was.add(slot);
    }

    public void forget() {
        // Only the block record and the standing flag are cleared; phase, hero, gemTaken, owed and
        // undone keep their values.
        pos.clear(); was.clear(); palette.clear(); index.clear(); standing = false;
    }

    static SivarosData load(CompoundTag tag, HolderLookup.Provider registries) {
        var d = new SivarosData();
        d.standing = tag.getBooleanOr("Standing", false);
        d.phase = tag.getIntOr("Phase", 0);
        d.gemTaken = tag.getBooleanOr("GemTaken", false);
        d.undone = tag.getIntOr("Undone", 0);
        // When no Hero entry is present, hero stays null.
        if (tag.read("Hero", UUIDUtil.CODEC).isPresent()) d.hero = tag.read("Hero", UUIDUtil.CODEC).orElse(null);
        for (Tag u : tag.getListOrEmpty("Owed")) d.owed.add(Nbt.uuid(u));
        var palette = tag.getListOrEmpty("Palette");
        var blocks = registries.lookupOrThrow(Registries.BLOCK);
        for (int i = 0; i < palette.size(); i++) {
            BlockState state = NbtUtils.readBlockState(blocks, palette.getCompoundOrEmpty(i));
            d.palette.add(state);
            // If two saved entries decode to the same state, the map keeps the earliest slot,
            // while was values still point at their own slots.
            d.index.putIfAbsent(state, i);
        }
        long[] positions = tag.getLongArray("Pos").orElse(new long[0]);
        int[] slots = tag.getIntArray("Was").orElse(new int[0]);
        // Reading only up to the shorter array keeps the pairs aligned, and a missing array yields
        // no entries.
        for (int i = 0, n = Math.min(positions.length, slots.length); i < n; i++) {
            d.pos.add(positions[i]); d.was.add(slots[i]);
        }
        return d;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Standing", standing);
        tag.putInt("Phase", phase);
        tag.putBoolean("GemTaken", gemTaken);
        tag.putInt("Undone", undone);
        // The Hero key is left out when hero is null, which load then reads back as null.
        if (hero != null) tag.store("Hero", UUIDUtil.CODEC, hero);
        ListTag owed = new ListTag(); for (UUID u : this.owed) owed.add(Nbt.uuid(u)); tag.put("Owed", owed);
        ListTag palette = new ListTag();
        for (BlockState s : this.palette) palette.add(NbtUtils.writeBlockState(s));
        tag.put("Palette", palette);
        // Both arrays are written in list order, so index i still pairs a position with its slot
        // after reload.
        tag.putLongArray("Pos", pos.toLongArray());
        tag.putIntArray("Was", was.toIntArray());
        return tag;
    }
}
