/*
 * Mixin merges this interface into Screen, so casting any Screen to it exposes a setter for the
 * title field.
 */
package com.torrolor.saga.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Opens the final {@code Screen.title} to writes. */
@Mixin(Screen.class)
public interface ScreenAccessor {

    /**
     * Mutable drops the final modifier so the generated setter can assign the field.
     */
    @Mutable
    @Accessor("title")
    void aoso$setTitle(Component title);
}
