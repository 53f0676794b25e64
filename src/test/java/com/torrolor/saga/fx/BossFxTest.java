/*
 * Checks which players receive the server's boss effect, slash and shake packets, and that each
 * arrives with the fields it was sent with. The three client-side hooks are swapped for one
 * collecting list, and a single fake player stands at P to receive them. start places that player
 * once and saves the original hooks, listen points the hooks at the current test's list, and
 * restore puts the hooks back and removes the player. count clears the list, runs one send and
 * returns how many messages arrived, so each assertion measures exactly one call.
 */
package com.torrolor.saga.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.cosmos.CosmosNet;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server side of the effect packets: who they reach, and that they arrive as sent. */
class BossFxTest {

    /**
     * The lone listener's position; every distance below is an offset from it.
     */
    private static final Vec3 P = new Vec3(35000.5, 100, 35000.5);
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * The original hooks, kept from start so restore can put them back once the whole class has
     * run.
     */
    private static Consumer<BossFx.Fx> fxClient;
    private static Consumer<Slashes.Slash> slashClient;
    private static Consumer<CosmosNet.Shake> shakeClient;
    /**
     * JUnit makes a new instance for each test method by default, so each test starts with its own
     * empty list.
     */
    private final List<Object> got = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        level = Launcher.running().server.overworld();
        player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "FxTest"));
        player.snapTo(P.x, P.y, P.z, 0f, 0f);
        // Added to the level, not only constructed, so that sends which look for players around a
        // point can find it.
        level.addFreshEntity(player);
        fxClient = BossFx.onClient;
        slashClient = Slashes.onClient;
        shakeClient = CosmosNet.onShake;
    }

    @BeforeEach
    void listen() {
        // Rebound before every test because the hooks are static but the method references point
        // at this instance's list.
        BossFx.onClient = got::add;
        Slashes.onClient = got::add;
        CosmosNet.onShake = got::add;
    }

    @AfterAll
    static void restore() {
        BossFx.onClient = fxClient;
        Slashes.onClient = slashClient;
        CosmosNet.onShake = shakeClient;
        player.discard();
    }

    private int count(Runnable send) {
        got.clear();
        send.run();
        return got.size();
    }

    @Test
    void anEffectReachesPlayersWithinItsReachAndArrivesAsSent() {
        Vec3 near = P.add(0, 0, 140);
        BossFx.impact(level, BossFx.FIRE, near, 2f);
        // An impact carries its point as both ends; 140 blocks away is inside its reach, while 150
        // on the next line is outside it.
        assertEquals(List.of(new BossFx.Fx(BossFx.IMPACT, BossFx.FIRE, 0, near.x, near.y, near.z, near.x, near.y, near.z, 2f, 28, 0)), got);
        assertEquals(0, count(() -> BossFx.impact(level, BossFx.FIRE, P.add(0, 0, 150), 2f)));
        // The eclipse palette and the bolt are seen from 300 blocks.
        assertEquals(1, count(() -> BossFx.impact(level, BossFx.ECLIPSE, P.add(0, 0, 290), 2f)));
        // The bolt starts 290 away and still arrives, like the eclipse impact above.
        assertEquals(1, count(() -> BossFx.bolt(level, BossFx.STORM, P.add(290, 0, 0), P.add(290, -40, 0), 1f)));
        // A beam is ranged from its middle with half its length added: the far end is 400 away, the middle 150.
        assertEquals(1, count(() -> BossFx.beam(level, BossFx.SOUL, P.add(0, 0, -400), P.add(0, 0, 100), 1f, 20, -7, true)));
        assertEquals(new BossFx.Fx(BossFx.BEAM, BossFx.SOUL, 1, P.x, P.y, P.z - 400, P.x, P.y, P.z + 100, 1f, 20, -7), got.get(0));
        // Here the middle is 600 away and half the length is 100, which puts the range at 700, so
        // nothing arrives.
        assertEquals(0, count(() -> BossFx.beam(level, BossFx.SOUL, P.add(0, 0, 500), P.add(0, 0, 700), 1f, 20, 0, true)));
    }

    @Test
    void aSlashReachesPlayersWithin128OfItsStart() {
        assertEquals(1, count(() -> Slashes.groundRing(level, P.x, P.y, P.z + 120, 4f, 20, true)));
        // A slash 120 from the player arrives with all its fields intact; at 130 on the next line
        // it does not.
        assertEquals(new Slashes.Slash(Slashes.GROUND_RING, P.x, P.y, P.z + 120, 0, 0, 0, 4f, 20, 1), got.get(0));
        assertEquals(0, count(() -> Slashes.groundRing(level, P.x, P.y, P.z + 130, 4f, 20, true)));
        // An inhale's life is held to what its byte carries.
        assertEquals(1, count(() -> Slashes.inhale(level, P, 6f, 400, false)));
        assertEquals(120, ((Slashes.Slash) got.get(0)).life());
    }

    @Test
    void aShakeFallsOffWithDistanceAndStopsAtTheRadius() {
        assertEquals(1, count(() -> BossFx.shake(level, P.add(10, 0, 0), 20, 1f)));
        // A shake 10 blocks out, with a radius of 20 and full strength 1, arrives at 0.7.
        assertEquals(0.7f, ((CosmosNet.Shake) got.get(0)).amount(), 1e-6);
        // At exactly the radius nothing is sent, and with a radius of 0 nothing is sent even at
        // the centre.
        assertEquals(0, count(() -> BossFx.shake(level, P.add(20, 0, 0), 20, 1f)));
        assertEquals(0, count(() -> BossFx.shake(level, P, 0, 1f)));
    }
}
