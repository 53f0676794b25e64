// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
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

    @Override
    public Entity teleport(TeleportTransition transition) {
        ResourceKey<Level> from = level().dimension();
        Entity moved = super.teleport(transition);
        changedLevel(from);
        return moved;
    }

    /**
     * A move into another level: the client that follows this player gets a level of the new dimension with its
     * player in it at the new place, then the move is told on the bus, as the host does.
     */
    private void changedLevel(ResourceKey<Level> from) {
        if (from == level().dimension()) return;
        LocalPlayer client = client();
        if (client != null) {
            Minecraft.getInstance().level = new ClientLevel(level().dimension(), level().dimensionTypeRegistration(), level().getSeaLevel());
            client.setLevel(Minecraft.getInstance().level);
            client.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level().dimension()));
    }

    /** The client's player where it follows this one (it has this one's id), else null. */
    private LocalPlayer client() {
        LocalPlayer client = Minecraft.getInstance().player;
        return client != null && client.getId() == getId() ? client : null;
    }

    /** Effects added, removed or run out here are sent to the client's player, as the host does. */
    @Override
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        boolean added = super.addEffect(effect, source);
        if (added && client() != null) client().addEffect(new MobEffectInstance(effect));
        return added;
    }

    @Override
    public boolean removeEffect(Holder<MobEffect> effect) {
        if (client() != null) client().removeEffect(effect);
        return super.removeEffect(effect);
    }

    @Override
    public boolean removeAllEffects() {
        if (client() != null) client().removeAllEffects();
        return super.removeAllEffects();
    }

    @Override
    public void tick() {
        super.tick();
        LocalPlayer client = client();
        if (client == null) return;
        // There are no effect packets here, so each tick every registered effect is checked, and
        // one that the client's player still has but this player has lost is removed from it.
        for (Identifier id : BuiltInRegistries.MOB_EFFECT.keySet()) {
            Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(BuiltInRegistries.MOB_EFFECT.getValue(id));
            if (client.hasEffect(effect) && !hasEffect(effect)) client.removeEffect(effect);
        }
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
        // Unlike the game, nobody else is told of the change here: only the mode and abilities are
        // set.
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

    /**
     * The sendMessage flag is ignored here, while in the game it can send the player a chat
     * message about the new spawn point.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }

    /** Plays a sound to this player alone; the stand-in has no sound. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Only the menu reference changes here: unlike the game, the open menu is not told it was
     * closed and no close packet is sent.
     */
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
