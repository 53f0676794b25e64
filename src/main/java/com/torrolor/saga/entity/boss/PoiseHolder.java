/*
 * Exposes an entity's Poise and optional combat hooks; only poise() lacks a default, so
 * implementers override just the hooks they use.
 */
package com.torrolor.saga.entity.boss;

import com.torrolor.saga.combat.CombatMemory;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

public interface PoiseHolder {

  Poise poise();

  /**
   * Defaults to null, so callers must handle holders without combat memory.
   */
  @Nullable
  default CombatMemory combatMemory() { return null; }

  default void onReel(int clip) {}

  default boolean freeToEvade() { return true; }

  default boolean mayRage() { return true; }

  default boolean debugMove(String clip, Player player) { return false; }
}
