package com.torrolor.saga.compat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Stable sound seam: sends a sound packet to a single player at their position,
 * so only the targeted player hears it.
 */
public final class Snd {

    private Snd() {}

    /** {@code ClientboundSoundPacket} needs a holder rather than the event directly. */
    public static void notify(

            ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch) {

        // wrapAsHolder returns a direct holder when the event is not registered, so unregistered
        // events can be sent too.
        final Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);

        // The packet goes only over this player's connection, so nearby players hear nothing. The
        // random long seeds the sound's variant choice.
        player.connection.send(new ClientboundSoundPacket(

                holder, source, player.getX(), player.getY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }
}
