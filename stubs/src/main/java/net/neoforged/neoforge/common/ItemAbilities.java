// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common;

/** The abilities the stand-in knows. */
public final class ItemAbilities {
    /** A sword's sweeping attack. */
    public static final ItemAbility SWORD_SWEEP = new ItemAbility("sword_sweep");

    private ItemAbilities() {}
}
