/*
 * Furnishes the blood sector's camp houses and tents with beds once each, and turns bed clicks
 * there into a way to set the spawn point. onLevelTick runs every 40 ticks while players are
 * present and walks each camp's plan. It records a key in saved data for each finished house or
 * tent, so loaded areas are furnished once and unloaded ones are retried later. onRightClickBlock
 * cancels vanilla bed use; for a main-hand click within reach it sets the respawn point at the bed
 * head.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.quest.QuestServer;
import com.torrolor.saga.registry.AosoWorld;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Kamp yatakları: ev ve çadırlara yatakları bir kez yerleştirir; Kan Sektörü'nde yatağa
 * tıklamak uyutmaz, yalnızca doğma noktasını ayarlar.
 */
public final class CampBeds {
    private CampBeds() {}

    /**
     * Saved data carrying another version number loads as empty, so every bed is placed again.
     */
    private static final int VERSION = 1;

    private static final class Done extends SavedData {
        /**
         * Keys are boss name plus ":h" or ":t" and the index in the camp plan. The plan must
         * therefore list houses and tents in the same order on every run.
         */
        final Set<String> keys = new HashSet<>();

        static Done load(CompoundTag tag, HolderLookup.Provider regs) {
            Done d = new Done();
            if (tag.getIntOr("Version", 0) == VERSION) {
                ListTag list = tag.getListOrEmpty("Done");
                for (int i = 0; i < list.size(); i++) d.keys.add(list.getStringOr(i, ""));
            }
            return d;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
            tag.putInt("Version", VERSION);
            ListTag list = new ListTag();
            for (String key : keys) list.add(StringTag.valueOf(key));
            tag.put("Done", list);
            return tag;
        }
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Remainder 13 out of 40 differs from the 7 used by CellarRetrofit, so the two never run
        // on the same tick.
        if (level.dimension() != AosoWorld.BLOOD_SECTOR || level.getGameTime() % 40 != 13) return;
        // With nobody in the level nothing is placed and nothing is marked.
        if (level.players().isEmpty()) return;

        Done done = level.getDataStorage().computeIfAbsent(
                Nbt.savedType("aoso_camp_beds", Done::new, Done::load, d -> d.save(new CompoundTag(), Nbt.registries())));

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Flags 2 | 16 send the change to clients and skip neighbour shape updates; one mutable
        // position is reused for every put.
        BloodStructures.Put put = (x, y, z, state) -> level.setBlock(pos.set(x, y, z), state, 2 | 16);
        BloodStructures.Get get = (x, y, z) -> level.getBlockState(new BlockPos(x, y, z));

        for (BloodSectorLayout.Camp camp : BloodSectorLayout.CAMPS) {
            BloodStructures.Plan plan = BloodStructures.plan(camp);
            List<BloodStructures.House> houses = plan.houses();
            for (int i = 0; i < houses.size(); i++) {
                BloodStructures.House h = houses.get(i);
                String key = camp.boss() + ":h" + i;
                if (done.keys.contains(key)) continue;
                // Skips the house until the 17×17 area around it is loaded. The key is added only
                // after placement, so a skipped house is tried again on a later pass.
                if (!level.hasChunksAt(h.x() - 8, h.z() - 8, h.x() + 8, h.z() + 8)) continue;
                BloodStructures.houseBeds(put, get, h);
                done.keys.add(key);
                done.setDirty();
            }
            List<BloodStructures.Tent> tents = plan.tents();
            for (int i = 0; i < tents.size(); i++) {
                BloodStructures.Tent t = tents.get(i);
                String key = camp.boss() + ":t" + i;
                if (done.keys.contains(key)) continue;
                // Tents wait for a smaller 13×13 area.
                if (!level.hasChunksAt(t.x() - 6, t.z() - 6, t.x() + 6, t.z() + 6)) continue;
                BloodStructures.tentBed(put, get, t);
                done.keys.add(key);
                done.setDirty();
            }
        }
    }

    /** Kan Sektörü'nde yatağa tıklamak uyutmaz; doğma noktasını yatağa taşır. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != AosoWorld.BLOOD_SECTOR) return;
        BlockState state = level.getBlockState(event.getPos());
        if (!(state.getBlock() instanceof BedBlock)) return;

        // Normal yatak davranışı her iki el için de engellenir.
        event.setCanceled(true);
        // The event is cancelled before the hand check, so the off-hand event is blocked too. Only
        // the main hand continues, so one click sets the spawn once.
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Clicking the foot half steps one block along FACING to reach the head.
        BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD
                ? event.getPos()
                : event.getPos().relative(state.getValue(BedBlock.FACING));
        // Reach is measured from the centre of the head block, at 3.5 blocks.
        if (!player.position().closerThan(Vec3.atCenterOf(head), 3.5)) {
            player.sendOverlayMessage(Component.translatable("block.minecraft.bed.too_far_away"));
            return;
        }

        Direction facing = state.getValue(BedBlock.FACING);
        // The respawn yaw faces opposite to the bed's FACING.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(AosoWorld.BLOOD_SECTOR, head, facing.getOpposite().toYRot(), 0.0F),
                false), true);
        QuestServer.flag(player, "bed");
        player.sendSystemMessage(Component.translatable("aoso.blood.bed")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }
}
