package com.torrolor.saga.mixin;

import com.torrolor.saga.client.fx.LateSky;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While {@link LateSky} is drawing, keeps the depth state the sky code asks for
 * inside LateSky's depth bands instead of letting it reach GL unchanged.
 */
@Mixin(value = RenderSystem.class, remap = false)
public abstract class RenderSystemLateMixin {

    /**
     * Cancelled, so the depth test stays on. The near band sits in front of the far-band sky but
     * still behind the level's own depth.
     */
    @Inject(method = "disableDepthTest", at = @At("HEAD"), cancellable = true, remap = false)
    private static void aoso$lateNoTest(CallbackInfo ci) {
        if (LateSky.active) {
            // Keep the test on, but move into the near band instead.
            GL11.glDepthRange(LateSky.NEAR_LO, LateSky.NEAR_HI);
            ci.cancel();
        }
    }

    /**
     * Not cancelled: the test is enabled as asked, and the sky goes back to the far band.
     */
    @Inject(method = "enableDepthTest", at = @At("HEAD"), remap = false)
    private static void aoso$lateTest(CallbackInfo ci) {
        if (LateSky.active) {
            GL11.glDepthRange(LateSky.FAR_LO, LateSky.FAR_HI);
        }
    }

    @Inject(method = "depthFunc", at = @At("HEAD"), cancellable = true, remap = false)
    private static void aoso$lateFunc(int func, CallbackInfo ci) {
        // LEQUAL, or any call outside the late sky, goes through unchanged.
        if (!LateSky.active || func == GL11.GL_LEQUAL) {
            return;
        }
        // ALWAYS is treated like disableDepthTest and uses the near band.
        if (func == GL11.GL_ALWAYS) {
            GL11.glDepthRange(LateSky.NEAR_LO, LateSky.NEAR_HI);
        }
        // Any test other than LEQUAL is dropped; the late sky keeps LEQUAL.
        ci.cancel();
    }

    /** Strips the depth bit from clears made during the late sky, so the level's depth survives. */
    @ModifyVariable(method = "clear", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private static int aoso$lateClear(int mask) {
        // A colour-and-depth clear becomes colour only; a depth-only clear becomes a mask of 0.
        return LateSky.active ? (mask & ~GL11.GL_DEPTH_BUFFER_BIT) : mask;
    }
}
