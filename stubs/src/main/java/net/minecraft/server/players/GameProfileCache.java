// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The players the server has known, online or not; whoever logs a player in adds its profile. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    public void add(GameProfile profile) {
        profiles.put(profile.id(), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }
}
