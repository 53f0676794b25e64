// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (the first 9 are the hotbar) and the off hand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int OFFHAND_SLOT = 40;

    private final Player player;
    private final List<ItemStack> slots = new ArrayList<>();
    private ItemStack offhand = ItemStack.EMPTY;
    /**
     * Nothing in this stub changes the selected slot, so it stays 0, the first hotbar slot; in the
     * game the player chooses it from the hotbar.
     */
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            slots.add(ItemStack.EMPTY);
        }
    }

    /** The 36 main slots, without armour or off hand. */
    public List<ItemStack> getNonEquipmentItems() {
        return slots;
    }

    public ItemStack getSelectedItem() {
        return slots.get(selected);
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }

    public int getSelectedSlot() {
        return selected;
    }

    @Override
    public int getContainerSize() {
        return OFFHAND_SLOT + 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < INVENTORY_SIZE) {
            return slots.get(slot);
        }
        return slot == OFFHAND_SLOT ? offhand : player.getItemBySlot(armorSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < INVENTORY_SIZE) {
            slots.set(slot, stack);
        } else if (slot == OFFHAND_SLOT) {
            offhand = stack;
        } else {
            player.setItemSlot(armorSlot(slot), stack);
        }
    }

    private static net.minecraft.world.entity.EquipmentSlot armorSlot(int slot) {
        return net.minecraft.world.entity.EquipmentSlot.values()[slot - INVENTORY_SIZE + 2];
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the stack into the inventory, topping up equal stacks first, then empty slots. What
     * fits is taken out of {@code stack}; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Unlike the game, this stub does not top up the selected slot or the off hand first; it
        // tops up the main slots in index order.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack have = slots.get(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                int moved = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                if (moved > 0) {
                    have.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots.set(i, stack.split(moved));
            }
        }
        return stack.isEmpty();
    }

    public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public boolean contains(ItemStack stack) {
        return contains(held -> !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack));
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (predicate.test(getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes up to {@code max} matching slots (all of them when {@code max} is negative) from
     * this inventory, then from {@code craftSlots}; returns how many were removed.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int max, Container craftSlots) {
        // With max 0 this stub removes nothing and returns 0, whereas the game then only counts
        // the matching items; the game also clears or counts the stack carried in the open menu.
        int removed = clear(this, predicate, max);
        return craftSlots == null ? removed : removed + clear(craftSlots, predicate, max < 0 ? max : max - removed);
    }

    private static int clear(Container container, Predicate<ItemStack> predicate, int max) {
        int removed = 0;
        for (int i = 0; i < container.getContainerSize() && (max < 0 || removed < max); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && predicate.test(stack)) {
                int take = max < 0 ? stack.getCount() : Math.min(stack.getCount(), max - removed);
                stack.shrink(take);
                removed += take;
                if (stack.isEmpty()) {
                    container.setItem(i, ItemStack.EMPTY);
                }
            }
        }
        return removed;
    }
}
