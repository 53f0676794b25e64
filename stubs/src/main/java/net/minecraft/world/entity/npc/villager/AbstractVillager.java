// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Npc {
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /** The offers, filled by {@link #updateTrades} the first time they are asked for on the server. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) {
                updateTrades(server);
            }
        }
        return offers;
    }

    protected abstract void updateTrades(ServerLevel level);

    protected abstract void rewardTradeXp(MerchantOffer offer);

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    public void notifyTrade(MerchantOffer offer) {
        rewardTradeXp(offer);
    }

    public boolean showProgressBar() {
        return true;
    }

    public SoundEvent getNotifyTradeSound() {
        return null;
    }

    protected SoundEvent getTradeUpdatedSound(boolean positive) {
        return null;
    }

    /** Shows the offers to the player; the stand-in has no screen to open. */
    public void openTradingScreen(Player player, Component name, int level) {
    }
}
