package com.torrolor.saga.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code AbstractWidget}'s private {@code labelTextColor} so the label
 * colouring can leave buttons that were given their own colour alone.
 */
@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {

	/**
	 * remap = false looks the field up by this exact name. A null result means no custom colour.
	 */
	@Accessor(value = "labelTextColor", remap = false)
	@Nullable Integer aoso$labelColor();
}
