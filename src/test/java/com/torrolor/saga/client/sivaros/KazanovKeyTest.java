/*
 * Presses and releases the call key, then ticks once so the client acts on the press. The last
 * message the player received must then be the translation key for a refused call, because the
 * player is outside the sectors.
 */
package com.torrolor.saga.client.sivaros;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

/** The key that calls Kazanov, from the press to the server's answer. */
class KazanovKeyTest {

    @Test
    void aPressOfTheCallKeyReachesTheServerWhichRefusesOutsideTheSectors() throws Exception {
        Launcher launcher = Launcher.running();
        KazanovKey.CALL.setDown(true);
        KazanovKey.CALL.setDown(false);
        launcher.tick(1);
        List<Component> got = launcher.player.receivedMessages();
        assertEquals("aoso.kazanov.call.not_korz", ((TranslatableContents) got.get(got.size() - 1).getContents()).getKey());
    }
}
