// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** A kind of in-world happening that listeners can hear. */
public final class GameEvent {
    public static final Holder<GameEvent> BLOCK_CHANGE = create();
    public static final Holder<GameEvent> EXPLODE = create();
    public static final Holder<GameEvent> INSTRUMENT_PLAY = create();
    public static final Holder<GameEvent> LIGHTNING_STRIKE = create();
    public static final Holder<GameEvent> NOTE_BLOCK_PLAY = create();
    public static final Holder<GameEvent> RESONATE_15 = create();
    public static final Holder<GameEvent> SHRIEK = create();

    private GameEvent() {}

    private static Holder<GameEvent> create() {
        return Holder.direct(new GameEvent());
    }
}
