/*
 * Runs Gandi's voyages on the running launcher's player. Using the orb item summons Gandi, and
 * interacting with her opens a star map through CosmosNet.openMap. Sending a Choose packet starts
 * a voyage that charges the fare, stores an Earth return point and shields the voyager. It then
 * moves the player into the GANDI_ORB level strapped into a Seat, and finally lands them on
 * Neptune. The other tests cover refusals, a blue-gem ambush that turns a Krickles voyage to
 * Neptune with a rescue on login, and the gandi commands. end resets the player after every test,
 * and standAt gives each test its own floor.
 */
package com.torrolor.saga.cosmos;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.cosmos.world.GandiHouse;
import com.torrolor.saga.sivaros.Sivaros;
import com.torrolor.saga.world.SectorGates;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VoyagesTest {

    /**
     * One launcher is shared by every test, as is its player.
     */
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** No voyage left running, no Gandi left waiting, the player bare-handed on the overworld's spawn, told nothing yet. */
    @AfterEach
    void end() {
        ServerPlayer p = launcher.player;
        // Logging out ends any voyage still running.
        Voyages.onLogout(new PlayerEvent.PlayerLoggedOutEvent(p));
        for (ServerLevel level : launcher.server.getAllLevels())
            level.getEntitiesOfClass(Gandi.class, new AABB(-30000, -100, -30000, 30000, 400, 30000)).forEach(Gandi::discard);
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, ItemStack.EMPTY);
        p.getPersistentData().remove("aoso_earth_return");
        p.getPersistentData().remove("aoso_voyage_to");
        SectorGates.grantPass(p, p.level());
        p.teleportTo(launcher.server.overworld(), 0.5, -60, 0.5, Set.of(), 0f, 0f, true);
        p.receivedMessages().clear();
    }

    /** The player on a stone floor of its own in the overworld, looking along +z, open to the sky. */
    private static ServerPlayer standAt(int x, int z) {
        ServerLevel level = launcher.server.overworld();
        // A 17 by 17 stone floor one block under the feet; flag 2 sends the change to clients.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(x - 8, -61, z - 8), new BlockPos(x + 8, -61, z + 8)))
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        ServerPlayer p = launcher.player;
        p.teleportTo(level, x + 0.5, -60, z + 0.5, Set.of(), 0f, 0f, true);
        // Clearing messages here means told only sees what the test itself caused.
        p.receivedMessages().clear();
        return p;
    }

    private static boolean told(ServerPlayer p, String key) {
        return p.receivedMessages().stream().anyMatch(c -> says(c, key));
    }

    /** A line of the key, or one quoting it as Gandi says it. */
    private static boolean says(Object line, String key) {
        // Translation arguments may be components themselves, so the search walks into them, as
        // when Gandi's line quotes another key.
        return line instanceof Component c && (c.getString().contains(key)
                || c.getContents() instanceof TranslatableContents t && t.getArgs().stream().anyMatch(a -> says(a, key)));
    }

    /** Ticks until the voyage is over, at most {@code n}. */
    private static void travel(ServerPlayer p, int n) {
        // Stops as soon as the voyage ends, so n is only an upper bound.
        for (int i = 0; i < n && Voyages.traveling(p); i++) launcher.tick(1);
    }

    @Test
    void theOrbCallsGandiWhoCarriesThePlayerToNeptuneForTheFare() {
        ServerPlayer p = standAt(6000, 0);
        // Five diamonds; two are left once the fare is paid below.
        p.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        ItemStack orb = new ItemStack(Cosmos.GANDI_ORB_ITEM.get());
        assertEquals(InteractionResult.CONSUME, orb.getItem().use(p.level(), p, InteractionHand.MAIN_HAND));
        // Sixty ticks let Gandi arrive and begin waiting.
        launcher.tick(60);
        Gandi gandi = p.level().getEntitiesOfClass(Gandi.class, p.getBoundingBox().inflate(8)).get(0);
        assertTrue(gandi.isWaiting());
        assertTrue(told(p, "aoso.gandi.arrive"));

        // The real handlers are saved here and restored in finally, so later tests see them again.
        Consumer<CosmosNet.StarMap> openMap = CosmosNet.openMap;
        Consumer<CosmosNet.Voyage> onVoyage = CosmosNet.onVoyage;
        List<CosmosNet.StarMap> maps = new ArrayList<>();
        List<CosmosNet.Voyage> voyages = new ArrayList<>();
        CosmosNet.openMap = maps::add;
        // Each voyage update is recorded and still passed to the real handler, so the client goes
        // on to follow the voyage.
        CosmosNet.onVoyage = v -> { voyages.add(v); onVoyage.accept(v); };
        try {
            gandi.mobInteract(p, InteractionHand.MAIN_HAND);
            // The map names Gandi, the current planet Earth, the player's 5 diamonds and the fare.
            assertEquals(List.of(new CosmosNet.StarMap(gandi.getId(), Planet.EARTH.ordinal(), 5, Voyages.FARE)), maps);

            ClientPacketDistributor.sendToServer(new CosmosNet.Choose(gandi.getId(), Planet.NEPTUNE.ordinal()));
            assertTrue(Voyages.traveling(p));
            assertEquals(2, Voyages.diamonds(p));
            // The return point keeps the x the player stood at.
            assertEquals(6000, p.getPersistentData().getCompoundOrEmpty("aoso_earth_return").getIntOr("x", 0));
            // no harm comes to a voyager
            float health = p.getHealth();
            // Five points of generic damage leave health unchanged.
            p.hurtServer(p.level(), p.damageSources().generic(), 5f);
            assertEquals(health, p.getHealth());

            // lifted off, the voyager sits strapped into the orb
            launcher.tick(Voyages.BOARD_T + Voyages.LIFTOFF_T + 2);
            assertSame(launcher.server.getLevel(Cosmos.GANDI_ORB), p.level());
            Seat seat = (Seat) p.getVehicle();
            assertNotNull(seat);
            // free to walk in the cruise; the empty seat goes
            for (int i = 0; i < 80 && p.isPassenger(); i++) launcher.tick(1);
            // One more tick lets the empty seat be removed.
            launcher.tick(1);
            assertTrue(seat.isRemoved());
            Voyages.hurry(p);
            assertTrue(told(p, "aoso.gandi.relay.hurry"));

            // down on Neptune, she lands once the client, there too, tells the world is there
            travel(p, 600);
            assertFalse(Voyages.traveling(p));
            assertSame(launcher.server.getLevel(Cosmos.NEPTUNE), p.level());
            assertEquals(Cosmos.NEPTUNE, Minecraft.getInstance().level.dimension());
            // The last update sent to the client is phase NONE.
            assertEquals(Voyages.Phase.NONE.ordinal(), voyages.get(voyages.size() - 1).phase());
            assertTrue(told(p, "aoso.gandi.arrived"));
            assertFalse(p.getPersistentData().contains("aoso_voyage_to"));
            // The voyager's scale is back to 1 after landing.
            assertEquals(1.0, p.getScale(), 1e-6);
        } finally {
            CosmosNet.openMap = openMap;
            CosmosNet.onVoyage = onVoyage;
        }
    }

    @Test
    void gandiRefusesAShortFareHomeOrAFarCall() {
        ServerPlayer p = standAt(6000, 100);
        // Gandi is placed three blocks in front of the player.
        Gandi gandi = Gandi.arrive(p.level(), p.position().add(0, 0, 3), p, false, 2);
        launcher.tick(4);
        // Two diamonds fall short of the fare, so the choice is refused with the fare message.
        p.getInventory().add(new ItemStack(Items.DIAMOND, 2));
        ClientPacketDistributor.sendToServer(new CosmosNet.Choose(gandi.getId(), Planet.NEPTUNE.ordinal()));
        assertTrue(told(p, "aoso.gandi.fare"));
        p.getInventory().add(new ItemStack(Items.DIAMOND, 2));
        // Four diamonds now, but choosing Earth, the planet already stood on, starts nothing.
        ClientPacketDistributor.sendToServer(new CosmosNet.Choose(gandi.getId(), Planet.EARTH.ordinal()));
        assertFalse(Voyages.traveling(p));
        // Fifteen blocks off, Gandi refuses Neptune, and the four diamonds stay unspent.
        gandi.teleportTo(p.getX(), p.getY(), p.getZ() + 15);
        ClientPacketDistributor.sendToServer(new CosmosNet.Choose(gandi.getId(), Planet.NEPTUNE.ordinal()));
        assertFalse(Voyages.traveling(p));
        assertEquals(4, Voyages.diamonds(p));

        // the orb is not heard off the planets
        p.teleportTo(launcher.server.getLevel(AosoWorld.BLOOD_SECTOR), 0.5, 100, 0.5, Set.of(), 0f, 0f, true);
        ItemStack orb = new ItemStack(Cosmos.GANDI_ORB_ITEM.get());
        // In the blood sector the orb fails and tells why.
        assertEquals(InteractionResult.FAIL, orb.getItem().use(p.level(), p, InteractionHand.MAIN_HAND));
        assertTrue(told(p, "aoso.gandi.orb.unheard"));
    }

    @Test
    void theBlueGemDrawsAnAmbushThatTurnsTheKricklesVoyageToNeptuneAndALoginInTheOrbRescues() {
        ServerPlayer p = standAt(6000, 200);
        p.getInventory().add(new ItemStack(Sivaros.BLUE_GEM.get()));
        p.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        // The debug command starts a voyage to Krickles with the blue gem carried.
        List<String> said = launcher.command("/aosoboss voyage " + Planet.KRICKLES.ordinal());
        assertEquals(List.of("voyage: true"), said);
        // Ticks until the destination has been turned to Neptune, at most 1200.
        for (int i = 0; i < 1200 && !"neptune".equals(p.getPersistentData().getStringOr("aoso_voyage_to", "")); i++)
            launcher.tick(1);
        for (int n = 1; n <= 5; n++) assertTrue(told(p, "aoso.sivaros.ambush." + n));
        assertEquals("neptune", p.getPersistentData().getStringOr("aoso_voyage_to", ""));

        // cut short in the orb, the voyager is put down where the voyage was bound
        assertSame(launcher.server.getLevel(Cosmos.GANDI_ORB), p.level());
        // The blue gem is taken away before the player logs out and back in.
        p.getInventory().clearOrCountMatchingItems(s -> s.is(Sivaros.BLUE_GEM.get()), -1, p.inventoryMenu.getCraftSlots());
        Voyages.onLogout(new PlayerEvent.PlayerLoggedOutEvent(p));
        // Logging in while still in the orb ends the voyage and sets the player down on Neptune.
        Voyages.onLogin(new PlayerEvent.PlayerLoggedInEvent(p));
        assertFalse(Voyages.traveling(p));
        assertSame(launcher.server.getLevel(Cosmos.NEPTUNE), p.level());
        // The block under the feet is solid, not air.
        assertFalse(p.level().getBlockState(p.blockPosition().below()).isAir());
    }

    @Test
    void gandiComesWhenTheCommandCallsAndTheHouseIsBuiltAnew() {
        ServerPlayer p = standAt(6000, 300);
        // The command gives no feedback, and exactly one Gandi comes within 100 blocks.
        assertEquals(List.of(), launcher.command("/aosoboss gandi"));
        assertEquals(1, p.level().getEntitiesOfClass(Gandi.class, p.getBoundingBox().inflate(100)).size());

        ServerLevel orb = launcher.server.getLevel(Cosmos.GANDI_ORB);
        // The block just below the house's seat 2.
        BlockPos relay = BlockPos.containing(GandiHouse.seat(2)).below();
        assertEquals(List.of("Gandi's house built anew"), launcher.command("/aosoboss gandihouse"));
        // After the rebuild that block is no longer air.
        assertFalse(orb.getBlockState(relay).isAir());
    }
}
