// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private RespawnConfig respawnConfig;
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.advancements = new PlayerAdvancements(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** A move into another level is told on the bus, as the host does. */
    @Override
    public Entity teleport(TeleportTransition transition) {
        ResourceKey<Level> from = level().dimension();
        super.teleport(transition);
        if (from != level().dimension()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level().dimension()));
        return this;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public boolean setGameMode(GameType gameMode) {
        if (gameMode == gameMode()) {
            return false;
        }
        setGameModeValue(gameMode);
        onUpdateAbilities();
        return true;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }

    /** Plays a sound to this player alone; the stand-in has no sound. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    public void awardStat(Stat<?> stat) {
        stats.increment(stat, 1);
    }

    public void sendMerchantOffers(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp,
            boolean showProgress, boolean canRestock) {
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
