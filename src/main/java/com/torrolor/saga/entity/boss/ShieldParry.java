package com.torrolor.saga.entity.boss;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/**
 * Judges shield blocks against a {@link Poise} holder: a block raised within
 * {@link #PARRY_TICKS} counts as a parry, otherwise as a plain guard.
 */
public final class ShieldParry {

    public static final int PARRY_TICKS = 6;

    private ShieldParry() {}

    public static void onBlock(LivingShieldBlockEvent event) {
        if (!(event.getDamageSource().getEntity() instanceof PoiseHolder ph)) return;
        if (!(event.getEntity() instanceof Player p) || p.level().isClientSide()) return;
        // Only blocks that would succeed are judged, so failed blocks never add posture.
        if (!event.getBlocked()) return;
        Poise poise = ph.poise();
        // Unblockable attacks go through the shield.
        if (poise.unblockable()) { event.setBlocked(false); return; }
        // A shield raised for six ticks or fewer parries. A shield held longer only guards.
        if (p.isUsingItem() && p.getTicksUsingItem() <= PARRY_TICKS) poise.parried(p);
        else poise.guarded(p);
    }
}
