/*
 * Checks how the echo and silent whisperers react to chat, to their fight moves and to game
 * events. Each test spawns its whisperer and a player near it through the AosoBossTest helpers,
 * sends events straight onto the NeoForge bus or calls the entity's methods, and then reads what
 * the player received or what the world now holds. Entities are discarded in finally blocks
 * because the server is shared.
 */
package com.torrolor.saga.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;

import org.junit.jupiter.api.Test;

class WhisperersTest {


    @Test
    void theEchoWhispererSaysWhatWasSaidNearItBackInThreeFadingEchoes() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        EchoWhisperer echo = AosoBossTest.spawn(AosoEntities.ECHO_WHISPERER.get(), -9200, 9000);
        // The speaker stands ten blocks from the echo whisperer.
        ServerPlayer p = AosoBossTest.player(level, "Speaker", -9200.5, 64, 9010.5);
        p.setGameMode(GameType.CREATIVE);
        try {
            // The line is delivered by posting a ServerChatEvent on the bus directly, so only
            // listeners on that bus see it.
            NeoForge.EVENT_BUS.post(new ServerChatEvent(p, "who walks in the wood"));
            l.tick(100);
            // The received messages become plain strings, so this compares text and ignores
            // styling.
            List<String> heard = p.receivedMessages().stream().map(Component::getString).toList();
            // The equality demands exactly three messages in this order: the whole phrase, then
            // its last three words, then its last word. Any other message to the player fails it.
            assertEquals(List.of("…who walks in the wood…", "…in the wood…", "…wood…"), heard);
        } finally {
            p.discard();
            echo.discard();
        }
    }

    @Test
    void theEchoWhispererKeepsItsCopiesThroughABlinkStrikeInItsSplit() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        EchoWhisperer echo = AosoBossTest.spawn(AosoEntities.ECHO_WHISPERER.get(), -9400, 9000);
        ServerPlayer p = AosoBossTest.player(level, "Split", -9400.5, 64, 9003.5);
        AABB around = new AABB(p.blockPosition()).inflate(16);
        try {
            // The moves run in this order, fight first and then split, so the blink strike happens
            // while the split is active.
            echo.debugMove("fight", p);
            echo.debugMove("split", p);
            echo.blinkStrike(p);
            l.tick(2);
            // At least one illusion copy must still exist within 16 blocks two ticks after the
            // strike.
            assertFalse(level.getEntitiesOfClass(EchoWhisperer.class, around, EchoWhisperer::isIllusion).isEmpty());
        } finally {
            // The split is ended before the whisperer itself is discarded.
            echo.endSplit(false);
            p.discard();
            echo.discard();
        }
    }

    @Test
    void aLoudNoiseBreaksTheSilentWhisperersSilenceOnlyWhileItHunts() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        SilentWhisperer silent = AosoBossTest.spawn(AosoEntities.SILENT_WHISPERER.get(), -9300, 9000);
        ServerPlayer p = AosoBossTest.player(level, "Bellringer", -9300.5, 64, 9006.5);
        try {
            var explode = GameEvent.EXPLODE;
            // This explosion comes before anything has hurt the whisperer, so the player must get
            // no message at all.
            NeoForge.EVENT_BUS.post(new VanillaGameEvent(level, explode, silent.position()));
            assertTrue(p.receivedMessages().isEmpty());

            // A single point of player damage starts the hunt that the later explosion needs.
            silent.hurtServer(level, level.damageSources().playerAttack(p), 1f);
            // An explosion 20 blocks east of the whisperer still breaks its silence.
            NeoForge.EVENT_BUS.post(new VanillaGameEvent(level, explode, silent.position().add(20, 0, 0)));
            assertTrue(silent.isCurrentlyGlowing());
            // The last message the player received must carry this translation key. The cast
            // assumes that message is translatable.
            assertEquals("aoso.silent_whisperer.broken",
                    ((TranslatableContents) p.receivedMessages().get(p.receivedMessages().size() - 1).getContents()).getKey());
        } finally {
            p.discard();
            silent.discard();
        }
    }
}
