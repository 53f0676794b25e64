// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements ItemInstance {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new HashMap<>());
    /** A non-empty stack as {id, count, damage, components}; only components with a codec are written. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Empty stack");
            }
            Map<String, T> map = new HashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            map.put("count", ops.createInt(stack.count));
            if (stack.damage > 0) {
                // Wear is written as a top-level field; in the game it is the damage component
                // inside the components map.
                map.put("damage", ops.createInt(stack.damage));
            }
            Map<String, T> components = new HashMap<>();
            stack.components.forEach((type, value) -> {
                if (type.codec() != null && !value.equals(stack.item.components().get(type))) {
                    components.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), encode(ops, type, value));
                }
            });
            if (!components.isEmpty()) {
                map.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T id = map.get("id");
                if (id == null) {
                    return DataResult.error(() -> "No item id");
                }
                return Identifier.CODEC.parse(ops, id).flatMap(key -> {
                    Item item = BuiltInRegistries.ITEM.getValue(key);
                    if (item == null || item == Items.AIR) {
                        return DataResult.error(() -> "Unknown item " + key);
                    }
                    // The count is taken as written, even 0 or negative; the game's codec accepts
                    // only 1 to 99.
                    ItemStack stack = new ItemStack(item, intOr(ops, map.get("count"), 1));
                    stack.damage = intOr(ops, map.get("damage"), 0);
                    T components = map.get("components");
                    if (components != null) {
                        ops.getMap(components).result().ifPresent(entries -> entries.entries().forEach(entry -> {
                            DataComponentType<?> type = ops.getStringValue(entry.getFirst()).result()
                                    .map(name -> BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(name)))
                                    .orElse(null);
                            // An unknown type or unparseable value is skipped silently; the game's
                            // codec reports an error.
                            if (type != null && type.codec() != null) {
                                type.codec().parse(ops, entry.getSecond()).result()
                                        .ifPresent(value -> stack.components.put(type, value));
                            }
                        }));
                    }
                    return DataResult.success(stack);
                });
            });
        }

        @SuppressWarnings("unchecked")
        private static <T, V> T encode(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
            return type.codec().encodeStart(ops, (V) value).getOrThrow();
        }

        private static <T> int intOr(DynamicOps<T> ops, T value, int fallback) {
            return value == null ? fallback : ops.getNumberValue(value).result().map(Number::intValue).orElse(fallback);
        }
    };

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new HashMap<>(item.asItem().components()));
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Damage is a field outside the components and is not compared here; in the game, stacks
        // with different wear are not equal.
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    @Override
    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to {@code amount} items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getMaxStackSize() {
        // This reads the item's default; in the game the stack's own max-stack-size component
        // decides.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count, new HashMap<>(components));
        copy.damage = damage;
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<T> type) {
        return (T) components.remove(type);
    }

    /** Wears the stack by {@code amount}; a worn-out stack loses one item. Creative players wear nothing. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        int max = getItem().getMaxDamage();
        if (max <= 0 || entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        // Damage is added as given; the game first lets Unbreaking reduce it and skips unbreakable
        // stacks.
        damage += amount;
        if (damage >= max) {
            shrink(1);
            damage = 0;
        }
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId();
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
