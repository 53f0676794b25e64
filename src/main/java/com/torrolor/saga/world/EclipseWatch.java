package com.torrolor.saga.world;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.entity.Aigorthal;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Savedata côté serveur pour la présence d'Aigorthal dans la dimension. Deux rôles :
 * <ul>
 *   <li>horloge d'absence : si le dieu reste introuvable alors que sa zone est
 *       chargée, il est déclaré disparu.</li>
 *   <li>synchronisation client : à la première apparition et à la disparition, on
 *       envoie un paquet Eclipse à tous les joueurs de la dimension.</li>
 * </ul>
 */
public final class EclipseWatch {

    /**
     * Static entry points only; the state lives in the per-level Data below.
     */
    private EclipseWatch() {
    }

    /**
     * Persisted fields are God (omitted when null), At and Dying. The missing counter is not
     * written by save, so it starts again at 0 after a reload.
     */
    private static final class Data extends SavedData {
        @Nullable UUID god;
        BlockPos at = BlockPos.ZERO;
        boolean dying;
        int missing;

        static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data d = new Data();
            // With no God entry, god stays null and the level is treated as having no tracked god.
            if (tag.read("God", UUIDUtil.CODEC).isPresent()) {
                d.god = tag.read("God", UUIDUtil.CODEC).orElse(null);
            }
            d.at = BlockPos.of(tag.getLongOr("At", 0L));
            d.dying = tag.getBooleanOr("Dying", false);
            return d;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            if (god != null) {
                tag.store("God", UUIDUtil.CODEC, god);
            }
            tag.putLong("At", at.asLong());
            tag.putBoolean("Dying", dying);
            return tag;
        }
    }

    private static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Nbt.savedType("aoso_eclipse", Data::new, Data::load,
                data -> data.save(new CompoundTag(), Nbt.registries())));
    }

    /**
     * Signale que l'Aigorthal a été vu. On compare avec la dernière vue ; si quelque
     * chose a changé, on met à jour la savedata, et s'il s'agit d'une première vue,
     * on envoie Eclipse à tous les joueurs de la dimension.
     */
    public static void seen(ServerLevel level, Aigorthal god) {
        Data d = data(level);
        boolean dying = god.isDeadOrDying();
        // Saved data is rewritten when the UUID differs, the dying flag changes, or the god is
        // more than 64 blocks from the stored position (4096 = 64 squared).
        if (!god.getUUID().equals(d.god) || d.dying != dying
                || d.at.distSqr(god.blockPosition()) > 4096.0D) {
            // Only a sighting with nothing tracked broadcasts. Later changes reach clients through
            // the once-per-second resend.
            boolean first = d.god == null;
            d.god = god.getUUID();
            d.at = god.blockPosition();
            d.dying = dying;
            d.setDirty();
            if (first) {
                tell(level, d);
            }
        }
        // Every sighting clears the absence count, even when nothing else changed.
        d.missing = 0;
    }

    /** Appelé quand l'Aigorthal disparaît pour de bon (mort, despawn). */
    public static void gone(ServerLevel level, UUID id) {
        Data d = data(level);
        // Ids other than the tracked god are ignored, so a stale or duplicate call changes
        // nothing.
        if (d.god == null || !d.god.equals(id)) {
            return;
        }
        d.god = null;
        d.dying = false;
        d.setDirty();
        // god is now null, so players receive Eclipse(false, false).
        tell(level, d);
    }

    private static void tell(ServerLevel level, Data d) {
        PacketDistributor.sendToPlayersInDimension(level,
                new CosmosNet.Eclipse(d.god != null, d.dying));
    }

    /**
     * Tick périodique (une fois par seconde) : vérifie si le dieu est toujours là.
     * Après 15 vérifications où le chunk est chargé mais l'entité introuvable, on le
     * déclare disparu.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs once every 20 game ticks, on the tick where the time modulo 20 is 11.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 11) {
            return;
        }
        Data d = data(level);
        if (d.god == null) {
            return;
        }
        // A check counts only when the stored chunk and its entities are loaded. An unloaded area
        // can never make the god vanish.
        if (level.getEntity(d.god) == null
                && level.isLoaded(d.at)
                && level.areEntitiesLoaded(ChunkPos.pack(d.at))) {
            // Only seen resets this count, so the 15 checks need not be consecutive.
            d.missing++;
            if (d.missing >= 15) {
                gone(level, d.god);
                // Return so the resend below does not tell players the god is present again.
                return;
            }
        }
        // Rappel de synchro pour les joueurs arrivés après.
        for (ServerPlayer player : level.players()) {
            // Always sends present = true, because a null god already returned earlier.
            PacketDistributor.sendToPlayer(player, new CosmosNet.Eclipse(true, d.dying));
        }
    }
}
