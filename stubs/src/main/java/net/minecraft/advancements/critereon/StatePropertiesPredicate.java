// Stand-in of the host's API for this project: not the real host.
package net.minecraft.advancements.critereon;

public class StatePropertiesPredicate {
    public static class Builder {
    }
}
