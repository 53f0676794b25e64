/*
 * Puts a Townsfolk into the level at a fixed home, whose packed position doubles as its town key,
 * and talks to it through mobInteract. The first test records a trade through notifyTrade, then
 * reads the player's standing and the town's shelf stock back from RealmData, and finally drops
 * the standing to see the talk refused. The second test reads the coin changer's offers by fixed
 * index. Each test discards its entity in finally so it never outlives the test.
 */
package com.torrolor.saga.realm;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

class TownsfolkTest {

    @Test
    void aBakerTradesForCoinAndATradeRaisesStandingWhileBadStandingEndsTheTalk() throws Exception {
        Launcher launcher = Launcher.running();
        ServerPlayer p = launcher.player;
        // The message list is cleared so that the final check for the bad-standing message can
        // only match something sent during this test.
        p.receivedMessages().clear();
        ServerLevel level = p.level();
        BlockPos home = new BlockPos(-7000, -60, 7000);
        // BlockPos.asLong packs the home position into the town key that setup receives and that
        // RealmData is later queried with.
        long town = home.asLong();
        Townsfolk baker = new Townsfolk(Realm.TOWNSFOLK.get(), level);
        baker.setup(Townsfolk.Role.BAKER, 7L, town, false, home, false, DyeColor.RED);
        // The entity is centred on its home block (x + 0.5, z + 0.5) before it is added to the
        // level.
        baker.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(baker);
        try {
            baker.mobInteract(p, InteractionHand.MAIN_HAND);
            // A first interaction at neutral standing opens trading and makes p the trading
            // player.
            assertSame(p, baker.getTradingPlayer());
            // four goods sold for coin, five bought
            assertEquals(9, baker.getOffers().size());
            MerchantOffer bread = baker.getOffers().get(0);
            assertTrue(bread.getResult().is(Items.BREAD));
            assertTrue(bread.getCostA().is(Realm.COPPER_BIT.get()) || bread.getCostA().is(Realm.SILVER_MARK.get()));

            RealmData data = RealmData.get(launcher.server);
            // notifyTrade is called directly, with no real purchase, and it both credits p with
            // one point of standing in this town and takes one from the bread stock.
            baker.notifyTrade(bread);
            assertEquals(1, data.rep(town, p.getUUID()));
            // a loaf lot off the usual sixteen on the shelf
            assertEquals(15f, data.town(town).stock.get("bread"));
            // Trading is closed here so that the assertNull below shows a refusal, not the talk
            // still open from the first interaction.
            baker.setTradingPlayer(null);

            // Adding -31 to a standing of 1 leaves -30, which is low enough that mobInteract opens
            // no trade and sends the message keyed aoso.realm.rep.bad instead.
            data.addRep(town, p.getUUID(), -31);
            baker.mobInteract(p, InteractionHand.MAIN_HAND);
            assertNull(baker.getTradingPlayer());
            assertTrue(p.receivedMessages().stream().anyMatch(c -> c.getString().equals("aoso.realm.rep.bad")));
        } finally {
            baker.discard();
        }
    }

    @Test
    void theChangerChangesEachCoinForAnotherKind() throws Exception {
        Launcher launcher = Launcher.running();
        ServerPlayer p = launcher.player;
        ServerLevel level = p.level();
        BlockPos home = new BlockPos(-7100, -60, 7000);
        Townsfolk changer = new Townsfolk(Realm.TOWNSFOLK.get(), level);
        changer.setup(Townsfolk.Role.CHANGER, 7L, home.asLong(), false, home, false, DyeColor.RED);
        changer.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(changer);
        try {
            // The offers are read by fixed index, so any change to the order of the changer's list
            // breaks these lookups; both directions trade at nine to one.
            changer.mobInteract(p, InteractionHand.MAIN_HAND);
            // sold: a mark for nine bits, a crown for nine marks; bought: nine marks for a crown
            MerchantOffer mark = changer.getOffers().get(0), crown = changer.getOffers().get(1), marks = changer.getOffers().get(5);
            assertTrue(mark.getResult().is(Realm.SILVER_MARK.get()));
            assertTrue(mark.getCostA().is(Realm.COPPER_BIT.get()));
            assertEquals(9, mark.getCostA().getCount());
            assertTrue(crown.getResult().is(Realm.GOLD_CROWN.get()));
            assertTrue(crown.getCostA().is(Realm.SILVER_MARK.get()));
            assertEquals(9, crown.getCostA().getCount());
            assertEquals(9, marks.getCostA().getCount());
            assertTrue(marks.getCostA().is(Realm.SILVER_MARK.get()));
            assertTrue(marks.getResult().is(Realm.GOLD_CROWN.get()));
            assertEquals(1, marks.getResult().getCount());
        } finally {
            // mobInteract opened trading above, so the trading player is cleared before the entity
            // is discarded.
            changer.setTradingPlayer(null);
            changer.discard();
        }
    }
}
