/*
 * Writes a client level's day time into its default clock by setting the clock instance's
 * totalTicks field through reflection. The field is looked up once and cached in static state
 * shared by every level.
 */
package com.torrolor.saga.client.compat;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.client.ClientClockManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;

public final class Clocks {
    private static Field total;
    private static boolean looked;

    private Clocks() {}

    /** Sets the default clock's tick count reflectively; gives up for good after a failure. */
    public static void setDayTime(ClientLevel level, long ticks) {
        Optional clock = level.dimensionType().defaultClock();
        if (clock.isEmpty()
                || !(level.clockManager() instanceof ClientClockManager manager))
            return;
        try {
            if (!looked) {
                // Marked before the lookup, so a failed lookup is never retried; the catch clears
                // the field, and later calls then return without writing.
                looked = true;
                total = ClientClockManager.ClientClockInstance.class
                        .getDeclaredField("totalTicks");
                total.setAccessible(true);
            }
            if (total != null) total.setLong(manager.getInstance((Holder) clock.get()), ticks);
        } catch (ReflectiveOperationException | RuntimeException ignored) { total = null; }
    }
}
