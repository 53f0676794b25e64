/*
 * Widens sanitizeValue's clamp for the max-health attribute alone, and only when its cap is
 * exactly 1,024. Values are then kept between the attribute's minimum and 1.0E7; every other
 * attribute, and max health with any other cap, falls through to the normal method.
 */
package com.torrolor.saga.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lifts the max-health ceiling from vanilla's 1,024 to {@code 1.0E7}.
 */
@Mixin(RangedAttribute.class)
public abstract class RangedAttributeMixin {

	/**
	 * Upper bound that replaces the 1,024 cap.
	 */
	@Unique
	private static final double aoso$HEALTH_CEILING = 1.0E7;

	@Shadow
	@Final
	private double minValue;

	@Shadow
	@Final
	private double maxValue;

	@Inject(method = "sanitizeValue", at = @At("HEAD"), cancellable = true)
	private void aoso$liftHealthCeiling(double value, CallbackInfoReturnable<Double> cir) {
		if (this.maxValue >= aoso$HEALTH_CEILING) { // already at or above the ceiling
			return;
		}
		if (this.maxValue != 1024.0) { // only the vanilla 1,024 cap is lifted
			return;
		}
		// Identifies max health by its description id.
		if (!"attribute.name.max_health".equals(((Attribute) (Object) this).getDescriptionId())) {
			return;
		}
		// NaN maps to the minimum; otherwise 2.0E7 becomes 1.0E7, while 5.0E6 is kept.
		cir.setReturnValue(Double.isNaN(value) ? this.minValue : Mth.clamp(value, this.minValue, aoso$HEALTH_CEILING));
	}
}
