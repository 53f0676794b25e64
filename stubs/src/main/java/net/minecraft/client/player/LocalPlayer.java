// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player, moved by its input. */
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
