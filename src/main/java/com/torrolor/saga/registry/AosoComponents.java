package com.torrolor.saga.registry;

import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data components.
 */
public final class AosoComponents {

	/**
	 * Holds only static registrations.
	 */
	private AosoComponents() {}

	/**
	 * HAMMER_EYE is network-synchronized only, so it is never saved. EMBER_TARGET is both
	 * persistent and synced.
	 */
	public static final DeferredRegister.DataComponents COMPONENTS =
			DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "aoso");

	/** Synced to clients only; not saved. */
	public static final Supplier<DataComponentType<Long>> HAMMER_EYE = COMPONENTS.registerComponentType(
			"hammer_eye", b -> b.networkSynchronized(ByteBufCodecs.VAR_LONG));

	/**
	 * A saved and synced target position. The global position carries the dimension.
	 */
	public static final Supplier<DataComponentType<GlobalPos>> EMBER_TARGET = COMPONENTS.registerComponentType(
			"ember_target", b -> b.persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC));
}
