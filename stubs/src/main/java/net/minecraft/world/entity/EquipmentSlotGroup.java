// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    MAINHAND, FEET, LEGS, CHEST, HEAD, BODY;

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
            case MAINHAND -> MAINHAND;
            default -> throw new IllegalArgumentException("no group for " + slot);
        };
    }
}
