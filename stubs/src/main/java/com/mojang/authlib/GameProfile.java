// Stand-in of the host's API for this project: not the real host.
package com.mojang.authlib;

import java.util.UUID;

/** Who a player is: an id and a name. */
public record GameProfile(UUID id, String name) {
}
