package com.torrolor.saga.block;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Players of the block tests' own, logged in where a test needs them and logged out after. */
final class Sector {
    private Sector() {}

    static ServerPlayer join(ServerLevel level, String name, double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        p.snapTo(x, y, z, 0f, 0f);
        level.addFreshEntity(p);
        level.getServer().getPlayerList().getPlayers().add(p);
        return p;
    }

    static void leave(ServerPlayer p) {
        p.level().getServer().getPlayerList().getPlayers().remove(p);
        p.discard();
    }

    /** The translation keys of what the player was told, oldest first. */
    static List<String> told(ServerPlayer p) {
        return p.receivedMessages().stream().map(Component::getContents)
                .map(c -> c instanceof TranslatableContents t ? t.getKey() : "").toList();
    }
}
