/*
 * Tells whether an entity is the local player viewed through a first-person camera.
 */
package com.torrolor.saga.client.item;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class AbyssClient {
    private AbyssClient() {
    }

    public static boolean ownFirstPerson(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // Compares by reference, so only the client's own player object qualifies.
        return minecraft.player == entity && minecraft.options.getCameraType().isFirstPerson();
    }
}
