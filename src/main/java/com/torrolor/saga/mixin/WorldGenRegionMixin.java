/*
 * Cancels the region's out-of-zone read warning when its level's dimension is in the aoso
 * namespace; every other dimension still warns.
 */
package com.torrolor.saga.mixin;

import net.minecraft.server.level.WorldGenRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Silences the worldgen region's out-of-zone read warning in AOSO's own dimensions.
 */
@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {

	@Inject(method = "warnIfReadOutsideWriteZone", at = @At("HEAD"), cancellable = true)
	private void aoso$quiet(int chunkX, int chunkZ, CallbackInfo ci) {
		// Compares only the namespace, so every dimension in that namespace is covered.
		if ("aoso".equals(((WorldGenRegion) (Object) this).getLevel().dimension().identifier().getNamespace())) {
			ci.cancel();
		}
	}
}
