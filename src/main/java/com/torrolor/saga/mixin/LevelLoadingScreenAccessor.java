package com.torrolor.saga.mixin;

import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.LevelLoadTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the loading progress tracker off the load screen. */
@Mixin(LevelLoadingScreen.class)
public interface LevelLoadingScreenAccessor {

	/**
	 * Getter for the private loadTracker field. The name must match the field exactly.
	 */
	@Accessor("loadTracker")
	LevelLoadTracker aoso$progress();
}
