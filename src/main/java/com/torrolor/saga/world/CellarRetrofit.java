/*
 * Lays the cellar dressing into each cellar camp's house once, recording finished camps by name in
 * saved data. Every 40 ticks it skips finished camps and waits for the chunks around the house. It
 * then collects the dressing blocks into parallel lists and writes them only when every position
 * is loaded. For the "chained" camp it also adds knife item frames if the house box holds none,
 * then marks the camp done.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Mahzenli kamplarda mahzen döşemesini kamp başına bir kez yeniden uygular;
 * "chained" kampına ayrıca bıçak çerçevelerini ekler.
 */
public final class CellarRetrofit {
    private CellarRetrofit() {}

    /**
     * A different stored version loads as empty, so every cellar camp is dressed again.
     */
    private static final int VERSION = 1;

    private static final class Done extends SavedData {
        final Set<String> camps = new HashSet<>();

        static Done load(CompoundTag tag, HolderLookup.Provider regs) {
            Done d = new Done();
            if (tag.getIntOr("Version", 0) == VERSION) {
                ListTag list = tag.getListOrEmpty("Camps");
                for (int i = 0; i < list.size(); i++) d.camps.add(list.getStringOr(i, ""));
            }
            return d;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
            tag.putInt("Version", VERSION);
            ListTag list = new ListTag();
            for (String camp : camps) list.add(StringTag.valueOf(camp));
            tag.put("Camps", list);
            return tag;
        }
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Unlike CampBeds, this runs even when no players are present.
        if (level.dimension() != AosoWorld.BLOOD_SECTOR || level.getGameTime() % 40 != 7) return;

        Done done = level.getDataStorage().computeIfAbsent(
                Nbt.savedType("aoso_cellar_fix", Done::new, Done::load, d -> d.save(new CompoundTag(), Nbt.registries())));

        for (BloodSectorLayout.Camp camp : BloodSectorLayout.CAMPS) {
            if (!camp.cellar() || done.camps.contains(camp.boss())) continue;
            BloodStructures.House cellarHouse = BloodStructures.plan(camp).cellarHouse();
            // Camps whose plan has no cellar house are marked done at once, so their plan is not
            // rebuilt on every pass.
            if (cellarHouse == null) {
                // Mahzenli ev yoksa yapılacak bir şey yok.
                done.camps.add(camp.boss());
                done.setDirty();
                continue;
            }
            // The house must have a 25×25 block area loaded around it.
            int m = 12;
            if (!level.hasChunksAt(cellarHouse.x() - m, cellarHouse.z() - m,
                    cellarHouse.x() + m, cellarHouse.z() + m)) continue;

            // Önce tüm blokları topla; hepsi yüklü değilse sonraki denemeye bırak.
            List<BlockPos> positions = new ArrayList<>();
            // positions and states are parallel lists: index i of each comes from the same
            // callback.
            List<BlockState> states = new ArrayList<>();
            BloodStructures.cellarDressing((x, y, z, s) -> {
                positions.add(new BlockPos(x, y, z));
                states.add(s);
            }, camp, cellarHouse);
            boolean ready = true;
            // One unloaded position postpones the whole camp, so a cellar is never written
            // halfway.
            for (BlockPos p : positions) if (!level.isLoaded(p)) {
                ready = false;
                break;
            }
            if (!ready) continue;

            for (int i = 0; i < positions.size(); i++) {
                // Only UPDATE_CLIENTS is passed, so neighbours get no update from these writes.
                level.setBlock(positions.get(i), states.get(i), Block.UPDATE_CLIENTS);
            }

            if (camp.boss().equals("chained")) {
                AABB house = new AABB(cellarHouse.x() - 11, 60, cellarHouse.z() - 11,
                        cellarHouse.x() + 11, 72, cellarHouse.z() + 11);
                // The box reaches 11 blocks each way from the house and spans y 60 to 72. Frames
                // are spawned only when it holds none, so existing frames are not duplicated.
                if (level.getEntitiesOfClass(ItemFrame.class, house).isEmpty()) {
                    for (ItemFrame frame : BloodStructures.knives(level, camp, cellarHouse)) {
                        level.addFreshEntity(frame);
                    }
                }
            }
            done.camps.add(camp.boss());
            done.setDirty();
        }
    }
}
