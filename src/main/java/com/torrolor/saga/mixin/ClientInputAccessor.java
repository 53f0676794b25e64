package com.torrolor.saga.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code ClientInput}'s private move vector for writing.
 */
@Mixin(ClientInput.class)
public interface ClientInputAccessor {

	/**
	 * Generated setter that writes the private moveVector field directly.
	 */
	@Accessor("moveVector")
	void aoso$setMoveVector(Vec2 moveVector);
}
