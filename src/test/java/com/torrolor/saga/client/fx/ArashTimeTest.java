package com.torrolor.saga.client.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrolor.saga.entity.Arash;

import host.Launcher;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Arash's stopped time as the frozen player sees it. */
class ArashTimeTest {

    @Test
    void whileThePlayerIsFrozenTheFogGoesGreyAndClearsAfterTheThaw() throws Exception {
        Launcher launcher = Launcher.running();
        AttributeInstance speed = Minecraft.getInstance().player.getAttribute(Attributes.MOVEMENT_SPEED);
        // As Arash's freeze leaves the player's speed, synced to the client.
        speed.addTransientModifier(new AttributeModifier(Arash.FREEZE, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        try {
            launcher.tick(5);
            // Fully faded in, each channel goes 80% of the way to its share of the grey 0.3.
            ViewportEvent.ComputeFogColor fog = fog();
            assertEquals(0.8F * 0.3F * 0.85F + 0.2F * 0.6F, fog.getRed(), 1e-5F);
            assertEquals(0.8F * 0.3F * 1.05F + 0.2F * 0.1F, fog.getBlue(), 1e-5F);
        } finally {
            speed.removeModifier(Arash.FREEZE);
        }
        launcher.tick(9);
        assertEquals(0.6F, fog().getRed());
    }

    private static ViewportEvent.ComputeFogColor fog() {
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(new Camera(), 1F, 0.6F, 0.2F, 0.1F));
    }
}
