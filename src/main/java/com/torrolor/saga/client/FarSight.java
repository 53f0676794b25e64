package com.torrolor.saga.client;

import com.torrolor.saga.client.cutscene.CutscenePlayer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

/**
 * Which entities should always be rendered regardless of distance: the cutscene focus, and the mod's own large or
 * far-rendering entities.
 */
public final class FarSight {

	private FarSight() {}

	public static boolean always(Entity entity) {
		// The cutscene focus always renders.
		if (entity.getId() == CutscenePlayer.focusId()) return true;
		// A prefix match: any namespace beginning with "aoso" passes.
		if (!BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().startsWith("aoso")) return false;
		// Large entities, or those that would render at 2000 blocks.
		return entity.getBoundingBox().getSize() > 1.5 || entity.shouldRenderAtSqrDistance(2000D * 2000D);
	}
}
