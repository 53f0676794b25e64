// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbility;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Properties properties;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.properties = properties;
        this.components = Map.copyOf(properties.components);
    }

    /** The item placing the given block, or AIR. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    public int getMaxDamage() {
        return properties.maxDamage;
    }

    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return properties.attributes;
    }

    public String getDescriptionId() {
        // A missing id falls back to the registry key here, while the game's Item constructor
        // throws when no id was set.
        Identifier key = properties.id != null ? properties.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        String prefix = properties.descriptionPrefix != null ? properties.descriptionPrefix
                : this instanceof BlockItem ? "block" : "item";
        return prefix + "." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStackTemplate getCraftingRemainder(ItemInstance instance) {
        return properties.craftingRemainder == null ? null
                : new ItemStackTemplate(properties.craftingRemainder.builtInRegistryHolder(), 1, DataComponentPatch.EMPTY);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always PASS here; in the game a stack with a consumable component starts being eaten or
        // drunk from this call.
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // This reads the item's properties, not the stack's components, so a stack whose
        // consumable component was changed still eats as the item's.
        if (properties.consumable == null) {
            return stack;
        }
        properties.consumable.onConsume(level, entity, stack);
        if (properties.usingConvertsTo == null || entity instanceof Player p && p.getAbilities().instabuild) {
            return stack;
        }
        ItemStack rest = new ItemStack(properties.usingConvertsTo);
        if (stack.isEmpty()) {
            return rest;
        }
        if (entity instanceof Player player) {
            player.getInventory().add(rest);
        }
        return stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingTicks) {
        return false;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return properties.consumable == null ? 0 : properties.consumable.consumeTicks();
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return properties.consumable == null ? ItemUseAnimation.NONE : properties.consumable.animation();
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        // Only the glint override counts here; the game also shows glint on enchanted stacks when
        // no override is set.
        return Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
    }

    public boolean canPerformAction(ItemInstance stack, ItemAbility ability) {
        return false;
    }

    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        return !ItemStack.isSameItem(from, to) || slotChanged;
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public interface TooltipContext {
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();
        private ResourceKey<Item> id;
        private String descriptionPrefix;
        private Item craftingRemainder;
        private Item usingConvertsTo;
        /**
         * Stack size, durability, rarity, fire resistance, enchantability and modifiers are plain
         * fields here, where the game stores them as components, so stacks never carry them.
         */
        private int maxStackSize = 64;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private boolean fireResistant;
        private Consumable consumable;
        private ItemAttributeModifiers attributes;
        private int enchantable;
        private EntityType<?> spawnEgg;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** Components resolved against the registries at load: the stand-in does not resolve them. */
        public <T> Properties delayedComponent(DataComponentType<T> type, Function<HolderLookup.Provider, T> value) {
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            return stacksTo(1);
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            fireResistant = true;
            return this;
        }

        public Properties food(FoodProperties food, Consumable consumable) {
            this.consumable = consumable;
            // Only the food becomes a component here; the game stores the consumable as a
            // component too.
            return component(DataComponents.FOOD, food);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            attributes = modifiers;
            return this;
        }

        public Properties enchantable(int value) {
            enchantable = value;
            return this;
        }

        /** The item an anvil repairs this one with: the stand-in has no anvil, so it is not kept. */
        public Properties repairable(Item item) {
            return this;
        }

        public Properties craftRemainder(Item item) {
            craftingRemainder = item;
            return this;
        }

        public Properties usingConvertsTo(Item item) {
            usingConvertsTo = item;
            return this;
        }

        public Properties useItemDescriptionPrefix() {
            descriptionPrefix = "item";
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            descriptionPrefix = "block";
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            spawnEgg = type;
            return this;
        }
    }
}
