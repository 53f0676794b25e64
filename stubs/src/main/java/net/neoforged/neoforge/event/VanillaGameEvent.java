// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

/** A game event (a sound, a block change, an explosion...) at a position in a level. */
public class VanillaGameEvent extends Event {
    private final Level level;
    private final Holder<GameEvent> vanillaEvent;
    private final Vec3 eventPosition;

    public VanillaGameEvent(Level level, Holder<GameEvent> vanillaEvent, Vec3 eventPosition) {
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.eventPosition = eventPosition;
    }

    public Level getLevel() {
        return level;
    }

    public Holder<GameEvent> getVanillaEvent() {
        return vanillaEvent;
    }

    public Vec3 getEventPosition() {
        return eventPosition;
    }
}
