/*
 * Generates the item tag JSON for the aoso pack. addTags first copies a set of vanilla and
 * NeoForge block tags into their matching item tags, using the block tag contents supplied through
 * the constructor. It then adds mod items to vanilla, NeoForge and custom tags. Calls to tag()
 * with the same key keep adding to one builder, so tags such as SWORDS, MEAT and the armor-slot
 * tags collect entries from several separate calls. The ward helper groups armor pieces into
 * per-percent tags obtained from ArmorWard.tag.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.registry.AosoItems;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.ItemTagsProvider;
import net.minecraft.data.tags.TagsProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Item tags — the Beacon payment tag + the tool/sword tag splits. */
public final class AosoItemTags extends ItemTagsProvider {

    /**
     * The blockTags future carries the finished block tag contents that every copy call reads. The
     * lookups future carries the registry lookups the provider resolves against.
     */
    public AosoItemTags(PackOutput output,
                        CompletableFuture<HolderLookup.Provider> lookups,
                        CompletableFuture<TagsProvider.TagLookup<Block>> blockTags,
                        ExistingFileHelper helper) {
        // The "aoso" id sets the mod namespace this provider generates its tags for.
        super(output, lookups, blockTags, "aoso", helper);
    }

    /**
     * The copy calls run first, but their order does not matter; each one only maps a block tag
     * onto its item tag.
     */
    @Override
    protected void addTags(HolderLookup.Provider provider) {
        // Mirror the block tags onto their item twins.
        copy(net.minecraft.tags.BlockTags.STAIRS, net.minecraft.tags.ItemTags.STAIRS);
        // Each copy takes the blocks in the block tag and writes their item forms into the item
        // tag.
        copy(net.minecraft.tags.BlockTags.SLABS, net.minecraft.tags.ItemTags.SLABS);
        copy(net.minecraft.tags.BlockTags.WALLS, net.minecraft.tags.ItemTags.WALLS);
        copy(net.minecraft.tags.BlockTags.LOGS, net.minecraft.tags.ItemTags.LOGS);
        copy(net.minecraft.tags.BlockTags.LOGS_THAT_BURN, net.minecraft.tags.ItemTags.LOGS_THAT_BURN);
        copy(net.minecraft.tags.BlockTags.PLANKS, net.minecraft.tags.ItemTags.PLANKS);
        copy(net.minecraft.tags.BlockTags.WOODEN_STAIRS, net.minecraft.tags.ItemTags.WOODEN_STAIRS);
        copy(net.minecraft.tags.BlockTags.WOODEN_SLABS, net.minecraft.tags.ItemTags.WOODEN_SLABS);
        copy(net.minecraft.tags.BlockTags.WOODEN_FENCES, net.minecraft.tags.ItemTags.WOODEN_FENCES);
        copy(net.minecraft.tags.BlockTags.FENCE_GATES, net.minecraft.tags.ItemTags.FENCE_GATES);
        copy(net.minecraft.tags.BlockTags.LEAVES, net.minecraft.tags.ItemTags.LEAVES);
        // Ore item tags mirror the ore block tags.
        copy(net.neoforged.neoforge.common.Tags.Blocks.ORES, net.neoforged.neoforge.common.Tags.Items.ORES);
        // The NeoForge ore tags are copied for both stone and deepslate ground types as well as
        // the general ORES tag.
        copy(net.neoforged.neoforge.common.Tags.Blocks.ORES_IN_GROUND_STONE,
                net.neoforged.neoforge.common.Tags.Items.ORES_IN_GROUND_STONE);
        copy(net.neoforged.neoforge.common.Tags.Blocks.ORES_IN_GROUND_DEEPSLATE,
                net.neoforged.neoforge.common.Tags.Items.ORES_IN_GROUND_DEEPSLATE);

        // The energy weapons, the Falkreth hammer and the Priest's staff
        // count as swords.
        tag(net.minecraft.tags.ItemTags.SWORDS)
                .add(AosoItems.ENERGY_DAGGER.get(), AosoItems.ENERGY_GREATSWORD.get(),
                        AosoItems.FALKRETH_HAMMER.get(), AosoItems.PRIEST_STAFF.get());
        // Enchantability for the Eye of Thalaghor and the energy bow.
        tag(net.minecraft.tags.ItemTags.DURABILITY_ENCHANTABLE)
                .add(AosoItems.EYE_OF_THALAGHOR.get(), AosoItems.ENERGY_BOW.get());
        // The energy bow appears in three enchantable tags, each added by its own call.
        tag(net.minecraft.tags.ItemTags.BOW_ENCHANTABLE).add(AosoItems.ENERGY_BOW.get());
        // VANISHING_ENCHANTABLE takes only the bow, not the Eye of Thalaghor.
        tag(net.minecraft.tags.ItemTags.VANISHING_ENCHANTABLE)
                .add(AosoItems.ENERGY_BOW.get());

        // Krekel's and blood swords.
        tag(net.minecraft.tags.ItemTags.SWORDS)
                .add(AosoItems.KREKELS_SWORD.get(), AosoItems.BLOOD_SWORD.get());

        // Magical-armor ward percentages per piece.
        ward(5, AosoItems.KREKELS_HELMET.get(), AosoItems.KREKELS_BOOTS.get());
        // Per-piece percentages for the Krekel set are 5, 8, 7 and 5, which total 25 across the
        // four pieces.
        ward(7, AosoItems.KREKELS_LEGGINGS.get());
        ward(8, AosoItems.KREKELS_CHESTPLATE.get());
        // The blood set lists 6, 10, 8 and 6, a total of 30.
        ward(6, AosoItems.BLOOD_HELMET.get(), AosoItems.BLOOD_BOOTS.get());
        ward(8, AosoItems.BLOOD_LEGGINGS.get());
        ward(10, AosoItems.BLOOD_CHESTPLATE.get());
        // Underworld helms.
        ward(10, com.torrolor.saga.underworld.lords.UnderworldLords.HORNED_MASK.get(),
                com.torrolor.saga.underworld.lords.UnderworldLords.HELM_OF_DARKNESS.get());
        // Everglow crown.
        ward(8, com.torrolor.saga.everglow.EverglowLife.CROWN_OF_GLOW.get());
        // The Abyss set carries the heaviest wards.
        ward(10, com.torrolor.saga.abyss.Abyss.HELMET.get(), com.torrolor.saga.abyss.Abyss.BOOTS.get());
        // The Abyss pieces list 10, 16, 14 and 10, a total of 50, the largest of the three full
        // sets.
        ward(14, com.torrolor.saga.abyss.Abyss.LEGGINGS.get());
        // Percent 16 is used only for this chestplate.
        ward(16, com.torrolor.saga.abyss.Abyss.CHESTPLATE.get());

        // The legendary sword tier: the Abyss greatsword, Last Hope, the
        // energy dagger and greatsword, the Falkreth hammer and the Priest's
        // staff.
        tag(com.torrolor.saga.item.SwordBoost.LEGENDARY)
                .add(com.torrolor.saga.abyss.Abyss.GREATSWORD.get(),
                        com.torrolor.saga.hope.LastHope.SWORD.get(),
                        AosoItems.ENERGY_DAGGER.get(), AosoItems.ENERGY_GREATSWORD.get(),
                        AosoItems.FALKRETH_HAMMER.get(), AosoItems.PRIEST_STAFF.get());
        // Last Hope also belongs to the vanilla sword category.
        tag(net.minecraft.tags.ItemTags.SWORDS)
                .add(com.torrolor.saga.hope.LastHope.SWORD.get());

        // Tool + armor category splits for Krekel's + blood gear.
        tag(net.minecraft.tags.ItemTags.AXES)
                .add(AosoItems.KREKELS_AXE.get(), AosoItems.BLOOD_AXE.get());
        tag(net.minecraft.tags.ItemTags.PICKAXES)
                .add(AosoItems.KREKELS_PICKAXE.get(), AosoItems.BLOOD_PICKAXE.get());
        tag(net.minecraft.tags.ItemTags.SHOVELS)
                .add(AosoItems.KREKELS_SHOVEL.get(), AosoItems.BLOOD_SHOVEL.get());
        tag(net.minecraft.tags.ItemTags.HOES)
                .add(AosoItems.KREKELS_HOE.get(), AosoItems.BLOOD_HOE.get());

        // The Abyss greatsword is in both the vanilla sword tag and
        // aoso_combat's greatsword tag.
        tag(net.minecraft.tags.ItemTags.SWORDS).add(com.torrolor.saga.abyss.Abyss.GREATSWORD.get());
        // This tag key lives in the aoso_combat namespace, so its file is written under that
        // namespace in this pack's output rather than under aoso.
        tag(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("aoso_combat", "greatsword")))
                .add(com.torrolor.saga.abyss.Abyss.GREATSWORD.get());

        // The Abyss armor pieces are sorted into the vanilla slot tags one piece per tag.
        tag(net.minecraft.tags.ItemTags.HEAD_ARMOR).add(com.torrolor.saga.abyss.Abyss.HELMET.get());
        tag(net.minecraft.tags.ItemTags.CHEST_ARMOR).add(com.torrolor.saga.abyss.Abyss.CHESTPLATE.get());
        tag(net.minecraft.tags.ItemTags.LEG_ARMOR).add(com.torrolor.saga.abyss.Abyss.LEGGINGS.get());
        tag(net.minecraft.tags.ItemTags.FOOT_ARMOR).add(com.torrolor.saga.abyss.Abyss.BOOTS.get());

        // These calls add to the same slot builders as the Abyss lines, so each slot tag ends up
        // with three pieces.
        tag(net.minecraft.tags.ItemTags.HEAD_ARMOR)
                .add(AosoItems.KREKELS_HELMET.get(), AosoItems.BLOOD_HELMET.get());
        tag(net.minecraft.tags.ItemTags.CHEST_ARMOR)
                .add(AosoItems.KREKELS_CHESTPLATE.get(), AosoItems.BLOOD_CHESTPLATE.get());
        tag(net.minecraft.tags.ItemTags.LEG_ARMOR)
                .add(AosoItems.KREKELS_LEGGINGS.get(), AosoItems.BLOOD_LEGGINGS.get());
        tag(net.minecraft.tags.ItemTags.FOOT_ARMOR)
                .add(AosoItems.KREKELS_BOOTS.get(), AosoItems.BLOOD_BOOTS.get());
        // Trims apply to all 8 pieces.
        tag(ItemTags.TRIMMABLE_ARMOR)
                .add(AosoItems.KREKELS_HELMET.get(), AosoItems.KREKELS_CHESTPLATE.get(),
                        AosoItems.KREKELS_LEGGINGS.get(), AosoItems.KREKELS_BOOTS.get(),
                        AosoItems.BLOOD_HELMET.get(), AosoItems.BLOOD_CHESTPLATE.get(),
                        AosoItems.BLOOD_LEGGINGS.get(), AosoItems.BLOOD_BOOTS.get());
        // Asphodel sits in vanilla's small-flower tag.
        tag(net.minecraft.tags.ItemTags.SMALL_FLOWERS)
                .add(((com.torrolor.saga.underworld.life.AsphodelBlock)
                        com.torrolor.saga.underworld.life.UnderworldLife.ASPHODEL.get()).asItem());

        // Meat tag.
        tag(ItemTags.MEAT)
                .add(com.torrolor.saga.underworld.life.UnderworldLife.RAW_CINDER_BEETLE.get(),
                        com.torrolor.saga.underworld.life.UnderworldLife.ROASTED_CINDER_BEETLE.get());
        // A second call to MEAT appends to the same builder, so the tag holds six items in total.
        tag(ItemTags.MEAT)
                .add(AosoItems.RAW_BLOOD_WOLF_MEAT.get(), AosoItems.COOKED_BLOOD_WOLF_MEAT.get(),
                        AosoItems.RAW_RAVEN.get(), AosoItems.COOKED_RAVEN.get());
        // The sapphire counts as a gem and as beacon payment.
        tag(net.neoforged.neoforge.common.Tags.Items.GEMS)
                .add(AosoItems.KREKELS_SAPPHIRE.get());
        // The sapphire is also added to BEACON_PAYMENT_ITEMS, so it can be used to pay a beacon.
        tag(net.minecraft.tags.ItemTags.BEACON_PAYMENT_ITEMS)
                .add(AosoItems.KREKELS_SAPPHIRE.get());
    }

    /**
     * Adds the given items to the tag that ArmorWard.tag returns for this percent. Several calls
     * pass 10 and two pass 8, and each call adds to whatever builder that key maps to.
     */
    private void ward(int percent, net.minecraft.world.item.Item... items) {
        // The varargs items go straight to add, so one call can tag any number of pieces with the
        // same percent.
        tag(com.torrolor.saga.armor.ArmorWard.tag(percent)).add(items);
    }
}
