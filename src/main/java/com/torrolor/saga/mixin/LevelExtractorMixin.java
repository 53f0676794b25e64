/*
 * Replaces the visibility check for entities that FarSight.always picks out: the dispatcher's
 * shouldRender answers on its own and the rest of isEntityVisible is skipped. Every other entity
 * runs the normal method unchanged.
 */
package com.torrolor.saga.mixin;

import com.torrolor.saga.client.FarSight;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For entities {@link FarSight} always shows, visibility comes straight from the
 * entity render dispatcher's {@code shouldRender} check.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

	/**
	 * Shadowed so the hook can reach the renderer's entity render dispatcher.
	 */
	@Shadow
	@Final
	private LevelRenderer levelRenderer;

	/**
	 * Runs at HEAD and cancels only when it sets a return value.
	 */
	@Inject(method = "isEntityVisible", at = @At("HEAD"), cancellable = true)
	private void aoso$seenFromAfar(Entity entity, Frustum frustum, double camX, double camY, double camZ,
								   float partialTickTime, long checkExisting, CallbackInfoReturnable<Boolean> cir) {
		if (FarSight.always(entity)) {
			cir.setReturnValue(this.levelRenderer.entityRenderDispatcher()
					.shouldRender(entity, frustum, camX, camY, camZ, partialTickTime));
		}
	}
}
