/*
 * Runs /aosoboss subcommands through l.command and compares the lines they print. Before each test
 * the shared player is moved onto a stone floor at 8000, 8000 and set to creative, and the old
 * position and game mode are saved in fields. After each test every mob listed by the spawn helper
 * is discarded and the player is put back. Each test therefore sees only the bosses it spawned
 * itself.
 */
package com.torrolor.saga.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BossCommandsTest {

    private Launcher l;
    private ServerLevel level;
    /**
     * Position and game mode from before the test, restored in back().
     */
    private Vec3 was;
    private GameType mode;
    /**
     * Every mob made by spawn() is added here so back() can discard it, even after a failed
     * assertion.
     */
    private final List<Mob> spawned = new ArrayList<>();

    /** The player stands on a floor of their own far out, where only this test's bosses are. */
    @BeforeEach
    void away() throws Exception {
        l = Launcher.running();
        level = l.server.overworld();
        // a cutscene plays sound on the client
        if (Minecraft.getInstance().getSoundManager() == null) Minecraft.getInstance().setSoundManager(new SoundManager());
        was = l.player.position();
        mode = l.player.gameMode();
        // A 41 by 41 stone floor at y 63, so the player at y 64 stands on it.
        for (BlockPos f : BlockPos.betweenClosed(new BlockPos(7980, 63, 7980), new BlockPos(8020, 63, 8020)))
            level.setBlock(f, Blocks.STONE.defaultBlockState(), 2);
        l.player.setGameMode(GameType.CREATIVE);
        l.player.teleportTo(level, 8000.5, 64, 8000.5, Set.of(), 0f, 0f, true);
    }

    @AfterEach
    void back() {
        // Bosses are discarded before the player is moved, so nothing left over reaches later
        // tests.
        spawned.forEach(Mob::discard);
        l.player.setGameMode(mode);
        l.player.teleportTo(level, was.x, was.y, was.z, Set.of(), 0f, 0f, true);
    }

    /**
     * Places a mob at an offset from the floor's centre, adds it to the level with the COMMAND
     * reason and records it for cleanup.
     */
    private <T extends Mob> T spawn(EntityType<T> type, double dx, double dz) {
        T mob = type.create(level, EntitySpawnReason.COMMAND);
        mob.snapTo(8000.5 + dx, 64, 8000.5 + dz, 0f, 0f);
        level.addFreshEntity(mob);
        spawned.add(mob);
        return mob;
    }

    @Test
    void theCommandDrivesTheNearestBoss() {
        Mob boss = spawn(AosoEntities.THALAGHOR.get(), 0, 6);
        // a farther one is not the one driven
        Mob far = spawn(AosoEntities.SILENT_WHISPERER.get(), 0, 15);
        Poise poise = ((PoiseHolder) boss).poise();
        // Posture is printed as a float, so one parry shows as 0.33333334.
        assertEquals(List.of("entity.aoso.thalaghor posture 0.33333334"), l.command("/aosoboss parry"));
        assertTrue(poise.busy());
        assertEquals(List.of("entity.aoso.thalaghor broken: true (posture 1.0)"), l.command("/aosoboss break"));
        // The boss 15 blocks away keeps posture 0, which shows the commands reach only the nearest
        // boss.
        assertEquals(0f, ((PoiseHolder) far).poise().posture());
        assertEquals(List.of("entity.aoso.thalaghor → whirl"), l.command("/aosoboss move whirl"));
        assertEquals(List.of("entity.aoso.thalaghor does not know 'nap'"), l.command("/aosoboss move nap"));

        // The trace command flips a static flag and prints its new value; the second call flips it
        // back so other tests see the old setting.
        boolean trace = com.torrolor.saga.combat.MoveChooser.trace;
        assertEquals(List.of("choice trace " + !trace), l.command("/aosoboss trace"));
        l.command("/aosoboss trace");

        // an effect reaches the client
        List<BossFx.Fx> seen = new ArrayList<>();
        // The client hook is wrapped so every effect is recorded and still passed on, and the
        // finally block puts the original hook back.
        Consumer<BossFx.Fx> client = BossFx.onClient;
        BossFx.onClient = f -> { seen.add(f); client.accept(f); };
        try {
            l.command("/aosoboss fx 3 2");
        } finally {
            BossFx.onClient = client;
        }
        // The arguments 3 and 2 must produce a pillar effect with the prism palette as the first
        // effect seen.
        assertEquals(BossFx.PILLAR, seen.get(0).kind());
        assertEquals(BossFx.PRISM, seen.get(0).palette());

        // The argument 20 is reported as "for 1", and the player is left watching the cutscene.
        assertEquals(List.of("cine test about entity.aoso.thalaghor for 1"), l.command("/aosoboss cine test 20"));
        assertTrue(Cutscenes.isWatching(l.player));
        // Ticks through the cutscene so it does not outlast the test.
        l.tick(20);
    }

    @Test
    void onlyAVisibleBossWithin160IsReachedAndArashAnswersHisOwn() {
        // This boss is 170 blocks away, beyond the 160 reach, and the whisperer is invisible, so
        // both commands print nothing.
        spawn(AosoEntities.THALAGHOR.get(), 170, 0);
        spawn(AosoEntities.RUIN_WHISPERER.get(), 0, 6).setInvisible(true);
        assertEquals(List.of(), l.command("/aosoboss parry"));
        assertEquals(List.of(), l.command("/aosoboss arash calm"));

        spawn(AosoEntities.FALKRETH.get(), 6, 0);
        l.tick(1);
        // Falkreth's parts, by id after his own
        String parts = l.command("/aosoboss parts").get(0);
        // The parts listing must begin with id 1.
        assertTrue(parts.startsWith("1:"), parts);
        spawn(AosoEntities.ARASH.get(), -6, 0);
        assertEquals(List.of("Arash → calm"), l.command("/aosoboss arash calm"));
        // An unknown move name for Arash gets the "does not know" reply.
        assertEquals(List.of("Arash does not know 'nap'"), l.command("/aosoboss arash nap"));
    }
}
