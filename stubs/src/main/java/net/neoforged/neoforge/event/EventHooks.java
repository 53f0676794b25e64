// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Hooks the host's code calls at points mods can change. */
public final class EventHooks {
    private EventHooks() {}

    /** Whether the entity may change blocks; the stand-in has no game rules, so griefing stays on as by default. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        return true;
    }

    /** A bow being drawn: null lets the use go on. */
    public static InteractionResult onArrowNock(ItemStack bow, Level level, Player player, InteractionHand hand, boolean hasAmmo) {
        return null;
    }

    /** A bow being released: the charge the shot uses, negative to cancel it. */
    public static int onArrowLoose(ItemStack bow, Level level, Player player, int charge, boolean hasAmmo) {
        return charge;
    }
}
