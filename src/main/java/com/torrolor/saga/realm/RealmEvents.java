/*
 * Reacts on the server to players in realm structures. onPlayerTick checks about once a second
 * which realm piece a player stands in, remembers it in IN, and on entering a new one sets a quest
 * flag and sends an arrival title. onBreak takes a point of reputation for each block a
 * non-creative player breaks in a town at or above the piece's cy, and warns when standing crosses
 * -30 or -50. onLogout forgets the player so the title shows again after the next login.
 */
package com.torrolor.saga.realm;

import com.torrolor.saga.quest.QuestServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;

/**
 * The streets' reactions: arrival titles and reputation loss for breaking blocks in towns.
 */
public final class RealmEvents {

    private RealmEvents() {}

    /**
     * Last realm each player was seen in, for entering triggers.
     */
    private static final Map<UUID, Long> IN = new HashMap<>();

    /**
     * The structure piece containing the position, if any.
     */
    @Nullable
    static RealmStructure.Piece at(ServerLevel level, BlockPos pos) {
        // Realms are only looked up in the overworld; other dimensions always give null.
        if (level.dimension() != Level.OVERWORLD) {
            return null;
        }

        // Kingdom is tried before village, so a position in both resolves to the kingdom.
        for (ResourceKey<Structure> key : new ResourceKey[]{Realm.KINGDOM, Realm.VILLAGE}) {
            Structure structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(key);

            if (structure == null) {
                continue;
            }

            // A structure start only says the position is in some piece's bounds; the loop below
            // still checks each realm piece with inside().
            StructureStart start = level.structureManager().getStructureWithPieceAt(
                    pos.getX(), pos.getY(), pos.getZ(), structure);

            if (!start.isValid()) {
                continue;
            }

            for (StructurePiece p : start.getPieces()) {
                if (p instanceof RealmStructure.Piece realm && realm.inside(pos)) {
                    return realm;
                }
            }
        }

        return null;
    }

    /**
     * Ends early unless the player is on the server and on a tick whose count leaves remainder 7
     * after division by 20, so the check runs once every 20 ticks.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 7) {
            return;
        }

        RealmStructure.Piece here = at(player.level(), player.blockPosition());
        // Town id 0 stands for being outside any realm.
        long townId = here == null ? 0 : here.townId();
        Long prev = IN.get(player.getUUID());

        // Same place as at the last check, including outside to outside: nothing to announce.
        if (prev != null && prev == townId) {
            return;
        }
        // Stored before the null test so leaving a town is recorded too, and walking back in
        // triggers the title again.
        IN.put(player.getUUID(), townId);

        if (here == null) {
            return;
        }

        QuestServer.flag(player, here.kingdom() ? "realm.kingdom" : "realm.village");

        // Entries 0 and 1 build the place name; 2 and 3 name the king and queen, used only for
        // kingdoms.
        int[] names = here.names();
        Component place = RealmNames.place(names[0], names[1]);
        Component title = Component.translatable(here.kingdom() ? "aoso.realm.kingdom" : "aoso.realm.village",
                place).withStyle(ChatFormatting.GOLD);
        Component subtitle;

        if (here.kingdom()) {
            subtitle = Component.translatable("aoso.realm.rulers",
                    RealmNames.king(names[2]), RealmNames.queen(names[3])).withStyle(ChatFormatting.YELLOW);
        } else {
            subtitle = Component.translatable("aoso.realm.village_sub").withStyle(ChatFormatting.GRAY);
        }

        // Timings in ticks: 12 fade in, 60 stay, 24 fade out. Subtitle is sent before the title
        // because the client shows a subtitle only along with the next title.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(12, 60, 24));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    public static void onBreak(BreakBlockEvent event) {
        // Creative players and breaks outside a server level cost nothing.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.isCreative()
            || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        RealmStructure.Piece realm = at(level, event.getPos());

        // Breaks outside any realm piece, or below its cy level, cost no reputation.
        if (realm == null || event.getPos().getY() < realm.cy) {
            return;
        }

        RealmData data = RealmData.get(level.getServer());
        // Read before the change so the messages below fire only when a threshold is crossed:
        // going from -29 to -30 warns once, and so does -49 to -50.
        int before = data.rep(realm.townId(), player.getUUID());
        int now = data.addRep(realm.townId(), player.getUUID(), -1);
        int[] names = realm.names();

        if (now <= -30 && before > -30) {
            player.sendSystemMessage(Component.translatable("aoso.realm.rep.bad", RealmNames.place(names[0], names[1]))
                    .withStyle(ChatFormatting.RED));
        }

        // Both messages can fire on one break only if the step spans both thresholds; with -1 per
        // break each is crossed separately.
        if (now <= -50 && before > -50) {
            player.sendSystemMessage(Component.translatable("aoso.realm.rep.hated", RealmNames.place(names[0], names[1]))
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * Without this the player's last town would persist, and rejoining inside it would show no
     * title.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        IN.remove(event.getEntity().getUUID());
    }
}
