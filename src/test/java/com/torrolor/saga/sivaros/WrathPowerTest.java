/*
 * Drives the Wrath power end to end on the shared launcher and its one player: flight that comes
 * and goes with the effect, the slam that ends a long fall, the bare-handed fist, the burning
 * sigil, and the call that grants them in a fight. Most tests lay a stone floor far from spawn at
 * -3000, -60, 3000 and set their targets straight ahead along +z. Most payloads are checked right
 * after they are sent, so the tests count on the server handling them at once. After each test
 * SivarosWorld.end puts the player back in survival, empty-handed, at the overworld's spawn.
 */
package com.torrolor.saga.sivaros;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WrathPowerTest {

    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @AfterEach
    void end() {
        SivarosWorld.end(launcher);
    }

    /** The player on a stone floor of its own in the level, looking along +z, told nothing yet. */
    private static ServerPlayer standAt(ServerLevel level, int x, int y, int z) {
        // The slab reaches 24 blocks ahead but only 8 behind, room for targets set up to 12 blocks
        // along +z; flag 2 sends the change to clients without neighbour updates.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(x - 8, y - 1, z - 8), new BlockPos(x + 8, y - 1, z + 24)))
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        ServerPlayer p = launcher.player;
        p.teleportTo(level, x + 0.5, y, z + 0.5, Set.of(), 0f, 0f, true);
        // Cleared here so that told sees only what the test itself sets off.
        p.receivedMessages().clear();
        return p;
    }

    /**
     * True when any message since the last clear has the key within its text; neither order nor
     * count is checked.
     */
    private static boolean told(ServerPlayer p, String key) {
        return p.receivedMessages().stream().anyMatch(c -> c.getString().contains(key));
    }

    @Test
    void wrathLendsFlightWhileItLasts() {
        ServerPlayer p = standAt(launcher.server.overworld(), -3000, -60, 3000);
        p.addEffect(new MobEffectInstance(Sivaros.WRATH, 100));
        launcher.tick(1);
        assertTrue(p.getAbilities().mayfly);
        // Flight must go on the tick after the effect is taken, not only when the effect runs out.
        p.removeEffect(Sivaros.WRATH);
        launcher.tick(1);
        assertFalse(p.getAbilities().mayfly);
    }

    @Test
    void aLongFallUnderWrathEndsInALandingSlam() {
        ServerLevel level = launcher.server.overworld();
        ServerPlayer p = standAt(level, -3000, -60, 3000);
        SivarosFolk guard = SivarosFolk.make(level, SivarosFolk.GUARD, 0, new Vec3(-2997.5, -60, 3002.5), 180f);
        level.addFreshEntity(guard);
        p.addEffect(new MobEffectInstance(Sivaros.WRATH, 100));
        launcher.tick(1);
        // Lifted to -52, eight blocks above the floor's top at -60, and held there a tick before
        // the drop.
        p.teleportTo(p.getX(), -52, p.getZ());
        p.move(MoverType.SELF, Vec3.ZERO);
        launcher.tick(1);
        // An 8.5 drop meets the floor after 8 blocks; the guard stands 2 across and 2 ahead, about
        // 2.8 blocks off, so the slam has to reach that far.
        p.move(MoverType.SELF, new Vec3(0, -8.5, 0));
        launcher.tick(1);
        assertTrue(guard.getHealth() < guard.getMaxHealth());
        guard.discard();
    }

    @Test
    void theDragonFistStrikesAlongTheLookOnlyBareHandedUnderWrathAndNotTwiceInItsCooldown() {
        ServerLevel level = launcher.server.overworld();
        ServerPlayer p = standAt(level, -3000, -60, 3000);
        // a shield turns aside every blow but one dealt under Wrath
        SivarosFolk shield = SivarosFolk.make(level, SivarosFolk.SHIELD, 0, new Vec3(-2999.5, -60, 3008.5), 180f);
        // 200 health lets the first landed blow be read exactly: 200 less 32 gives the 168 checked
        // below.
        shield.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        shield.setHealth(200);
        level.addFreshEntity(shield);

        // Sent before Wrath is added; the unchanged 200 checked after the stick covers this blow
        // too.
        ClientPacketDistributor.sendToServer(new CosmosNet.Fist(WrathPower.PUNCH));
        p.addEffect(new MobEffectInstance(Sivaros.WRATH, 200));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        ClientPacketDistributor.sendToServer(new CosmosNet.Fist(WrathPower.PUNCH));
        assertEquals(200f, shield.getHealth());

        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ClientPacketDistributor.sendToServer(new CosmosNet.Fist(WrathPower.PUNCH));
        // The bare fist lands for 32 and drives the shield more than 2 along +z, the way the
        // player looks.
        assertEquals(168f, shield.getHealth(), 1e-3);
        assertTrue(shield.getDeltaMovement().z > 2);
        // Motion zeroed so that a second blow, if it landed, would show as fresh movement.
        shield.setDeltaMovement(Vec3.ZERO);
        ClientPacketDistributor.sendToServer(new CosmosNet.Fist(WrathPower.PUNCH));
        assertEquals(Vec3.ZERO, shield.getDeltaMovement());
        shield.discard();
    }

    @Test
    void theBurningSigilStaysDarkWithoutWrath() {
        ServerLevel level = launcher.server.overworld();
        ServerPlayer p = standAt(level, -3000, -60, 3000);
        ItemStack sigil = new ItemStack(Sivaros.SIGIL.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, sigil);
        assertEquals(InteractionResult.FAIL, sigil.getItem().use(level, p, InteractionHand.MAIN_HAND));
        assertTrue(told(p, "item.aoso.burning_sigil.dark"));

        SivarosFolk guard = SivarosFolk.make(level, SivarosFolk.GUARD, 0, new Vec3(-2999.5, -60, 3012.5), 180f);
        level.addFreshEntity(guard);
        p.addEffect(new MobEffectInstance(Sivaros.WRATH, 200));
        // With Wrath the same stack succeeds, reaches the guard 12 blocks ahead and puts the sigil
        // on cooldown.
        assertEquals(InteractionResult.SUCCESS, sigil.getItem().use(level, p, InteractionHand.MAIN_HAND));
        assertTrue(guard.getHealth() < guard.getMaxHealth());
        assertTrue(p.getCooldowns().isOnCooldown(sigil));
        guard.discard();
    }

    @Test
    void kazanovAnswersACallInAKorzFightOnly() {
        ServerLevel sector = launcher.server.getLevel(AosoWorld.BLOOD_SECTOR);
        ServerPlayer p = standAt(sector, 3000, 100, 3000);
        // Nothing has hurt the player yet, so this first call is refused as out of a fight.
        ClientPacketDistributor.sendToServer(new CosmosNet.CallKazanov());
        assertTrue(told(p, "aoso.kazanov.call.not_fight"));

        SivarosFolk foe = SivarosFolk.make(sector, SivarosFolk.GUARD, 0, new Vec3(3000.5, 100, 3010.5), 180f);
        sector.addFreshEntity(foe);
        // Being hurt by the guard is what makes this count as a fight for the call.
        p.setLastHurtByMob(foe);
        ClientPacketDistributor.sendToServer(new CosmosNet.CallKazanov());
        // The grant comes GRANT_AT ticks after the call, so one tick more is waited.
        launcher.tick(KazanovCall.GRANT_AT + 1);
        assertTrue(told(p, "aoso.kazanov.call.granted"));
        assertTrue(p.hasEffect(Sivaros.WRATH));
        assertTrue(p.getInventory().contains(new ItemStack(Sivaros.SIGIL.get())));
        ClientPacketDistributor.sendToServer(new CosmosNet.CallKazanov());
        assertTrue(told(p, "aoso.kazanov.call.held"));

        // the power fades with the effect, and the next call waits out the cooldown
        p.removeEffect(Sivaros.WRATH);
        launcher.tick(1);
        assertTrue(told(p, "aoso.kazanov.call.faded"));
        assertFalse(p.getAbilities().mayfly);
        // Marked hurt again so that the refusal below comes from the cooldown, not from being out
        // of a fight.
        p.setLastHurtByMob(foe);
        ClientPacketDistributor.sendToServer(new CosmosNet.CallKazanov());
        assertTrue(told(p, "aoso.kazanov.call.wait"));
        foe.discard();
        // The cooldown is kept in persistent data under this key, which SivarosWorld.end does not
        // clear, so it is taken off here for later calls.
        p.getPersistentData().remove("aoso_kazanov_call");
    }
}
