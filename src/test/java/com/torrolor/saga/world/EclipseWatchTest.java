/*
 * Kills a priest on a stone floor far from the origin and checks that one Aigorthal then appears
 * 95 blocks to the west, that clients are told an eclipse began, and that once the god is
 * discarded the last message ends it and no more follow. The CosmosNet.onEclipse hook is wrapped
 * so each Eclipse sent is recorded while the previous handler still gets it; the finally block
 * restores the hook and removes the entities, since both are shared with other tests.
 */
package com.torrolor.saga.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.entity.Aigorthal;
import com.torrolor.saga.entity.Priest;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class EclipseWatchTest {

    @Test
    void theSlainPriestCallsAigorthalWhoseEclipseThePlayersAreToldOfUntilHeIsGone() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        int x = 9000, z = -9000;
        // A stone floor at y 63 from 110 blocks west to 20 east of the priest and 20 north and
        // south, wide enough for the god's expected spot; flag 2 sends the change to clients.
        for (BlockPos f : BlockPos.betweenClosed(new BlockPos(x - 110, 63, z - 20), new BlockPos(x + 20, 63, z + 20)))
            level.setBlock(f, Blocks.STONE.defaultBlockState(), 2);
        Priest priest = AosoEntities.PRIEST.get().create(level, EntitySpawnReason.COMMAND);
        priest.snapTo(x + 0.5, 64, z + 0.5, 0f, 0f);
        level.addFreshEntity(priest);
        // the witness stands east, so the god comes from the west
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Witness"));
        p.snapTo(x + 10.5, 64, z + 0.5, 0f, 0f);
        p.setGameMode(GameType.CREATIVE);
        level.addFreshEntity(p);
        AABB far = new AABB(x - 320, 0, z - 320, x + 320, 320, z + 320);

        List<CosmosNet.Eclipse> told = new ArrayList<>();
        Consumer<CosmosNet.Eclipse> client = CosmosNet.onEclipse;
        // The wrapper records first and then passes on, so whatever handler was installed keeps
        // working during the test.
        CosmosNet.onEclipse = e -> { told.add(e); client.accept(e); };
        try {
            priest.kill(level);
            // Runs two ticks past the priest's death delay so whatever follows its death has had
            // time to run.
            l.tick(Priest.DEATH_TICKS + 2);
            List<Aigorthal> gods = level.getEntitiesOfClass(Aigorthal.class, far);
            assertEquals(1, gods.size());
            // The priest stands at x 9000.5, so the god is expected at 8905.5, within one block,
            // on the side away from the witness.
            assertEquals(x + 0.5 - 95, gods.get(0).getX(), 1.0);
            assertTrue(told.contains(new CosmosNet.Eclipse(true, false)), told.toString());

            gods.get(0).discard();
            // Checked straight after discard with no tick in between, so removing the god itself
            // sends the closing Eclipse.
            assertEquals(new CosmosNet.Eclipse(false, false), told.get(told.size() - 1));
            told.clear();
            l.tick(40);
            // Forty further ticks with nothing recorded show the eclipse is not announced again
            // once the god is gone.
            assertTrue(told.isEmpty(), "still told of a god that is gone");
        } finally {
            CosmosNet.onEclipse = client;
            level.getEntitiesOfClass(Aigorthal.class, far).forEach(Aigorthal::discard);
            priest.discard();
            p.discard();
        }
    }
}
