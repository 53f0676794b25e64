package com.torrolor.saga.client.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.fx.BossFx;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BossFxClientTest {

    private static final Holder<DimensionType> TYPE =
            Holder.direct(new DimensionType(0, 256, OptionalLong.empty(), Optional.empty()));

    @BeforeAll
    static void register() {
        BossFx.register(new RegisterPayloadHandlersEvent());
        BossFxClient.register();
        RoyalAura.register();
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD, TYPE, 63);
    }

    @BeforeEach
    void clear() {
        BossFxClient.ACTIVE.clear();
    }

    @Test
    void anEffectTheServerSendsToANearbyPlayerBecomesALiveEffect() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("bossfx-test")), Level.OVERWORLD, TYPE, 63, null, 0L);
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Near"));
        level.addFreshEntity(player);

        BossFx.impact(level, BossFx.FIRE, new Vec3(3, 0, 4), 2F);

        assertEquals(1, BossFxClient.ACTIVE.size());
        BossFx.Fx fx = BossFxClient.ACTIVE.get(0).fx();
        assertEquals(BossFx.IMPACT, fx.kind());
        assertEquals(28, fx.life());
    }

    @Test
    void aKeyedEffectReplacesItsPredecessorWhileUnkeyedOnesStack() {
        BossFx.onClient.accept(fx(BossFx.THREAD, 1F, 8, 5));
        BossFx.onClient.accept(fx(BossFx.THREAD, 2F, 8, 5));
        BossFx.onClient.accept(fx(BossFx.FLARE, 1F, 8, 0));
        BossFx.onClient.accept(fx(BossFx.FLARE, 1F, 8, 0));

        assertEquals(3, BossFxClient.ACTIVE.size());
        assertEquals(2F, BossFxClient.ACTIVE.get(0).fx().size());
    }

    @Test
    void anAuraMarksItsEntityForTheRoyalAuraUntilTurnedOff() {
        BossFx.onClient.accept(fx(BossFx.AURA, 1F, 40, 7));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        float on = RoyalAura.on(7);
        assertTrue(on > 0);
        assertTrue(BossFxClient.ACTIVE.isEmpty());

        // auraOff: size 0 and life 0
        BossFx.onClient.accept(fx(BossFx.AURA, 0F, 0, 7));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(RoyalAura.on(7) < on);
    }

    private static BossFx.Fx fx(int kind, float size, int life, int key) {
        return new BossFx.Fx(kind, 0, 0, 0, 0, 0, 1, 1, 1, size, life, key);
    }
}
