// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;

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
