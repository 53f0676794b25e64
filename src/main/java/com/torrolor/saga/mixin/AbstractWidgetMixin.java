package com.torrolor.saga.mixin;

import com.torrolor.saga.client.gui.AosoMenus;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * AOSO's menu colour on button labels while its menus are on.
 */
@Mixin(AbstractButton.class)
public abstract class AbstractWidgetMixin {

	/**
	 * Recolours the label in {@code extractDefaultLabel}. Buttons given their own
	 * label colour keep it; the rest get the disabled, hovered or default colour.
	 */
	@ModifyVariable(method = "extractDefaultLabel", at = @At("STORE"), ordinal = 0)
	private Component aoso$colour(Component message) {
		// Cast through Object because the mixin class isn't an AbstractWidget at compile time.
		AbstractWidget self = (AbstractWidget) (Object) this;
		if (!AosoMenus.on() || message == null) return message;
		// A non-null labelTextColor means the button chose its own colour, so it is kept.
		if (((AbstractWidgetAccessor) self).aoso$labelColor() != null) return message;

		int colour;
		if (!self.active) colour = 0x7A7484;
		else if (self.isHoveredOrFocused()) colour = 0xF2C66D;
		else colour = 0xEFE9DC;
		// Styles a copy, so the original message stays unchanged. Only the colour is replaced.
		return message.copy().withStyle((UnaryOperator<Style>) style -> style.withColor(colour));
	}
}
