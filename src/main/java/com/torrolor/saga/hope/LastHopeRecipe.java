/*
 * Implements a shapeless, count-based crafting recipe for the sword. matches passes only when
 * every non-empty slot holds an item from the needs table and the totals per item, summed across
 * slots, reach each minimum; assemble ignores the grid. Vanilla crafting takes one item per
 * occupied slot, so onCrafted, given the crafted-item event, removes the rest of each required
 * count and leaves that one per slot. needs builds a new map on every call, so matches and
 * onCrafted each work on their own copy.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.underworld.lords.UnderworldLords;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * <b>弑神者巨剑</b>的配方: 特殊的「内容匹配」.
 *
 * <p>配方整体是一张数量表: 任意摆放, 只看包含的物品种类与最低数量, 表外的物品一律不匹配.
 *
 * <p>产物固定为 {@link LastHope#SWORD} ({@link #assemble} 无视格子内容).
 */
public class LastHopeRecipe extends CustomRecipe {

    /**
     * The LinkedHashMap keeps insertion order, which is the order matches checks the minimums in.
     * Totems of undying and the mace stack to one, so the five totems alone fill five grid slots.
     */
    static Map<Item, Integer> needs() {
        Map<Item, Integer> need = new LinkedHashMap<>();
        need.put(LastHope.HOPE_HEART.get(), 1);
        need.put(Items.DIAMOND_BLOCK, 64);
        need.put(Items.NETHERITE_INGOT, 64);
        need.put(Items.GOLD_BLOCK, 64);
        need.put(Items.IRON_BLOCK, 64);
        need.put(UnderworldLords.HEART_OF_THE_FORGE.get(), 1);
        need.put(LastHope.HADES_HEART.get(), 1);
        need.put(Items.NETHER_STAR, 10);
        need.put(Items.DRAGON_HEAD, 10);
        need.put(Items.MACE, 1);
        need.put(Items.TOTEM_OF_UNDYING, 5);
        need.put(Items.END_CRYSTAL, 10);
        return need;
    }

    public static final LastHopeRecipe INSTANCE = new LastHopeRecipe();
    /**
     * Unit codecs carry no data: encoding writes nothing and decoding yields INSTANCE.
     */
    public static final MapCodec<LastHopeRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
    public static final StreamCodec<RegistryFriendlyByteBuf, LastHopeRecipe> STREAM_CODEC = StreamCodec.unit(INSTANCE);
    public static final RecipeSerializer<LastHopeRecipe> SERIALIZER =
            new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    @Override
    public boolean matches(CraftingInput input, Level level) {
        Map<Item, Integer> need = needs();
        Map<Item, Integer> have = new LinkedHashMap<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) {
                continue;
            }
            // An unlisted item rejects the grid at once, even when every minimum is already met.
            if (!need.containsKey(s.getItem())) {
                return false; // 塞了需求表之外的东西 = 直接失败
            }
            // Counts are summed per item, so 40 iron blocks in one slot plus 24 in another count
            // as 64.
            have.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        // Only minimums are checked; extra copies of a listed item still match.
        for (Map.Entry<Item, Integer> e : need.entrySet()) {
            if (have.getOrDefault(e.getKey(), 0) < e.getValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return new ItemStack((ItemLike) LastHope.SWORD.get());
    }

    @Override
    public RecipeSerializer<LastHopeRecipe> getSerializer() {
        return LastHope.RECIPE.get();
    }

    /**
     * 按 {@link #needs} 规定的数量消耗材料: 原版合成每格只扣一个, 其余由这里手动扣除.
     */
    static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        // The test is on the result item, so the deduction runs for any craft whose result is the
        // sword.
        if (!event.getCrafting().is(LastHope.SWORD.get())) {
            return;
        }
        Container grid = event.getInventory();
        Map<Item, Integer> need = needs();
        // 原版每格会扣 1 个, 先从需求中减去.
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack s = grid.getItem(i);
            if (!s.isEmpty() && need.containsKey(s.getItem())) {
                need.merge(s.getItem(), -1, Integer::sum);
            }
        }
        // 每格最多动 count - 1, 留下的那个交给原版扣除.
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack s = grid.getItem(i);
            if (s.isEmpty()) {
                continue;
            }
            Integer left = need.get(s.getItem());
            if (left != null && left > 0) {
                int take = Math.min(left, s.getCount() - 1);
                if (take > 0) {
                    s.shrink(take);
                    need.put(s.getItem(), left - take);
                }
            }
        }
        grid.setChanged();
    }

    /** 数量表本身就是配方. */
    public static Supplier<Map<Item, Integer>> requirements() {
        // Each get() on the returned supplier builds a fresh table, so callers may change what
        // they receive.
        return LastHopeRecipe::needs;
    }
}
