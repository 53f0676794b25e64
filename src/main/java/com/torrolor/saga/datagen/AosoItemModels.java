/*
 * Generates the item model JSON files under the aoso namespace during data generation.
 * registerModels gives each listed item one of three model shapes. The first is a flat sprite from
 * basicItem. The second is a parent-only model on the vanilla template_spawn_egg. The third is a
 * held model that takes a handheld-style parent plus one layer0 texture. The held helper builds
 * both the model name and the texture path from the item's registry path, so each sprite file must
 * carry that same name under the item textures folder. Items are reached through their registry
 * holders, so the holders must be bound to registered items when this provider runs.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.underworld.lords.UnderworldLords;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.client.model.generators.ItemModelProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Item models: flat sprites, held weapons and spawn eggs. */
public final class AosoItemModels extends ItemModelProvider {

    /**
     * The "aoso" id passed to super becomes the namespace that modLoc resolves against, and the
     * folder the models are written into.
     */
    public AosoItemModels(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "aoso", existingFileHelper);
    }

    /**
     * Writes a model named after the item's registry path, with the given parent and one layer0
     * texture at aoso:item/<path>. For an item registered with the path foo and the parent
     * "minecraft:item/handheld", it yields model item/foo with texture aoso:item/foo. The parent
     * string must name a model the ExistingFileHelper knows, or withExistingParent fails during
     * generation.
     */
    private void held(net.minecraft.world.item.Item item, String parent) {
        // Only the path of the registry key is kept, so the model and its texture are always
        // placed under aoso whatever namespace the item was registered in.
        String n = BuiltInRegistries.ITEM.getKey(item).getPath();
        withExistingParent(n, parent).texture("layer0", modLoc("item/" + n));
    }

    /**
     * Every group below is written in a single pass. The arrays call get() while they are being
     * built, so each holder must already resolve to an item before its loop body runs.
     */
    @Override
    protected void registerModels() {
        // Flat sprites.
        for (var it : new net.minecraft.world.item.Item[]{
                AosoItems.AOSO_GUIDE.get(), AosoItems.QUEST_BOOK.get(),
                AosoItems.ROYAL_SIGIL.get(), AosoItems.KREKELS_SAPPHIRE.get(),
                AosoItems.NORTHERN_COFFEE.get(), AosoItems.ANALOG_SPLINTER.get(),
                AosoItems.WHISPER_ESSENCE.get(), AosoItems.BLOOD_ESSENCE.get(),
                AosoItems.RIDDLE_FRAGMENT.get(),
                AosoItems.RAW_BLOOD_WOLF_MEAT.get(), AosoItems.COOKED_BLOOD_WOLF_MEAT.get(),
                AosoItems.RAW_RAVEN.get(), AosoItems.COOKED_RAVEN.get(),
                AosoItems.BLOOD_BUCKET.get(), AosoItems.EYE_OF_THALAGHOR.get(),
                // Seals and rings.
                AosoItems.ARMORED_SEAL.get(), AosoItems.RUIN_SEAL.get(),
                AosoItems.ECHO_SEAL.get(), AosoItems.SILENT_SEAL.get(),
                AosoItems.RING_OF_THALAGHOR.get(), AosoItems.RING_OF_THE_MOUNTAIN.get(),
                AosoItems.RING_OF_THE_CHAINED_SMILE.get(), AosoItems.RING_OF_THE_ROTTEN.get(),
                AosoItems.RING_OF_FALKRETH.get(), AosoItems.RING_OF_AIGORTHAL.get(),
                AosoItems.RING_OF_THE_PRIEST.get()}) {
            // basicItem makes an item/generated model whose layer0 texture matches the item's
            // registry path, so each sprite must be named after its item.
            basicItem(it);
        }
        // Spawn eggs use the vanilla template_spawn_egg parent.
        withExistingParent(AosoItems.BLOOD_WOLF_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // Underworld items are flat sprites; the Forge Gauntlet is a held
        // weapon (handheld model).
        for (var it : new net.minecraft.world.item.Item[]{
                UnderworldLords.HEART_OF_THE_FORGE.get(), UnderworldLords.HORNED_MASK.get(),
                UnderworldLords.HELM_OF_DARKNESS.get(), UnderworldLords.HADES_OBOL.get(),
                UnderworldLords.MOLTEN_GLOB_ITEM.get(), UnderworldLords.EYE_OF_HADES.get()}) {
            basicItem(it);
        }
        // Unlike held(), the texture path here is written out by hand, so renaming the gauntlet's
        // registry id does not move the texture it looks for.
        withExistingParent(UnderworldLords.FORGE_GAUNTLET.getId().getPath(),
                mcLoc("item/handheld")).texture("layer0", modLoc("item/forge_gauntlet"));
        // Spawn eggs get no texture layer; the vanilla template parent supplies their whole look.
        withExistingParent(
                UnderworldLords.HEFASTOS_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(
                UnderworldLords.HADES_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // Everglow: flat sprites; Prism Blade a held sword
        // (handheld model); spawn eggs template_spawn_egg.
        for (var it : new net.minecraft.world.item.Item[]{
                com.torrolor.saga.everglow.Everglow.EVERGLOW_SHARD.get(),
                com.torrolor.saga.everglow.Everglow.KEY_OF_THE_DEEP.get(),
                com.torrolor.saga.everglow.Everglow.AZURE_SHARD.get(),
                com.torrolor.saga.everglow.Everglow.VIOLET_SHARD.get(),
                com.torrolor.saga.everglow.Everglow.GLOW_DUST.get(),
                com.torrolor.saga.everglow.Everglow.GLOWFRUIT.get(),
                com.torrolor.saga.everglow.Everglow.LUMEN_JELLY.get()}) {
            basicItem(it);
        }
        // The crown is registered on EverglowLife rather than Everglow, so it is handled here
        // outside the shard loop.
        basicItem(com.torrolor.saga.everglow.EverglowLife.CROWN_OF_GLOW.get());
        // The Prism Blade, like the gauntlet, hard-codes its texture path instead of deriving it
        // from the id.
        withExistingParent(
                com.torrolor.saga.everglow.EverglowLife.PRISM_BLADE.getId().getPath(),
                mcLoc("item/handheld")).texture("layer0", modLoc("item/prism_blade"));
        // The egg holders are iterated without get(); getId() reads only the holder's id, which is
        // all a parent-only model needs.
        for (var egg : java.util.List.of(
                com.torrolor.saga.everglow.EverglowLife.GLOWMOTH_EGG,
                com.torrolor.saga.everglow.EverglowLife.LUMEN_JELLY_EGG,
                com.torrolor.saga.everglow.EverglowLife.CRYSTAL_CRAWLER_EGG,
                com.torrolor.saga.everglow.EverglowLife.DANGLER_EGG,
                com.torrolor.saga.everglow.EverglowLife.KEEPER_EGG)) {
            withExistingParent(egg.getId().getPath(), mcLoc("item/template_spawn_egg"));
        }
        // The single steam-city item is a flat sprite.
        basicItem(com.torrolor.saga.steam.SteamCity.BRASS_COG.get());
        // This list holds the holders themselves and resolves each one with get() only inside the
        // loop, unlike the array loops, which resolve every item up front.
        for (var it : java.util.List.of(
                com.torrolor.saga.realm.Realm.COPPER_BIT,
                com.torrolor.saga.realm.Realm.SILVER_MARK,
                com.torrolor.saga.realm.Realm.GOLD_CROWN,
                com.torrolor.saga.realm.Realm.CIDER,
                com.torrolor.saga.realm.Realm.HONEY_MILK,
                com.torrolor.saga.realm.Realm.HORSE_DEED)) {
            basicItem(it.get());
        }
        // The townsfolk egg uses the same template parent as every other spawn egg in this method.
        withExistingParent(com.torrolor.saga.realm.Realm.TOWNSFOLK_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // Steam-city creature eggs, written the same parent-only way as the Everglow eggs above.
        for (var egg : java.util.List.of(
                com.torrolor.saga.steam.SteamFolk.AUTOMATON_EGG,
                com.torrolor.saga.steam.SteamFolk.MERCHANT_EGG,
                com.torrolor.saga.steam.SteamFolk.COGBIRD_EGG,
                com.torrolor.saga.steam.SteamFolk.CITIZEN_EGG)) {
            withExistingParent(egg.getId().getPath(), mcLoc("item/template_spawn_egg"));
        }
        // Underworld drops, foods and currency are all flat generated sprites.
        for (var it : new net.minecraft.world.item.Item[]{
                com.torrolor.saga.underworld.life.UnderworldLife.OBOL.get(),
                com.torrolor.saga.underworld.life.UnderworldLife.WRAITH_ASH.get(),
                com.torrolor.saga.underworld.life.UnderworldLife.CINDER_HEART.get(),
                com.torrolor.saga.underworld.life.UnderworldLife.CINDER_SHELL.get(),
                com.torrolor.saga.underworld.life.UnderworldLife.RAW_CINDER_BEETLE.get(),
                com.torrolor.saga.underworld.life.UnderworldLife.ROASTED_CINDER_BEETLE.get(),
                com.torrolor.saga.underworld.life.UnderworldLife.POMEGRANATE.get()}) {
            basicItem(it);
        }
        // Underworld creature eggs take the template parent and no texture.
        for (var egg : java.util.List.of(
                com.torrolor.saga.underworld.life.UnderworldLife.LEGIONNAIRE_SPAWN_EGG,
                com.torrolor.saga.underworld.life.UnderworldLife.EMBER_HOUND_SPAWN_EGG,
                com.torrolor.saga.underworld.life.UnderworldLife.ASH_WRAITH_SPAWN_EGG,
                com.torrolor.saga.underworld.life.UnderworldLife.LOST_SOUL_SPAWN_EGG,
                com.torrolor.saga.underworld.life.UnderworldLife.CINDER_BEETLE_SPAWN_EGG)) {
            withExistingParent(egg.getId().getPath(), mcLoc("item/template_spawn_egg"));
        }
        // The Cosmos egg and orb follow the same two patterns: a parent-only egg and a flat
        // sprite.
        withExistingParent(
                com.torrolor.saga.cosmos.Cosmos.KRICKLES_FOLK_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // The orb is registered as a separate item object, and that item is what gets the flat
        // model.
        basicItem(com.torrolor.saga.cosmos.Cosmos.GANDI_ORB_ITEM.get());
        // Remaining spawn eggs.
        withExistingParent(AosoItems.RAVEN_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // Each remaining AosoItems egg repeats the same template-parent call. A new egg needs its
        // own line like these, or it is left without a model.
        withExistingParent(AosoItems.CAMP_DWELLER_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.CAMP_VICTIM_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.RUIN_WHISPERER_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.ARMORED_WHISPERER_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.ECHO_WHISPERER_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.SILENT_WHISPERER_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.THALAGHOR_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.MOUNTAIN_ENTITY_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.FALKRETH_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.PRIEST_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.ARASH_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.CHAINED_SMILE_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.AIGORTHAL_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.ROTTEN_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        withExistingParent(AosoItems.BLOOD_MUTANT_SPAWN_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // The plate is a flat sprite, not a held model.
        basicItem(AosoItems.SHADOW_PLATE.get());
        // Dagger renders one-handed (handheld); greatsword uses aoso's
        // big_handheld parent.
        held(AosoItems.ENERGY_DAGGER.get(), "minecraft:item/handheld");

        // Krekel's tools + gear.
        for (var it : new net.minecraft.world.item.Item[]{
                AosoItems.KREKELS_SWORD.get(), AosoItems.KREKELS_AXE.get(),
                AosoItems.KREKELS_PICKAXE.get(), AosoItems.KREKELS_SHOVEL.get(),
                AosoItems.KREKELS_HOE.get()}) {
            // Tools take the vanilla handheld parent, so they are drawn angled in hand; their
            // textures must sit at aoso:item/<registry path>.
            held(it, "minecraft:item/handheld");
        }
        for (var it : new net.minecraft.world.item.Item[]{
                AosoItems.KREKELS_HELMET.get(), AosoItems.KREKELS_CHESTPLATE.get(),
                AosoItems.KREKELS_LEGGINGS.get(), AosoItems.KREKELS_BOOTS.get()}) {
            // Armor pieces are flat inventory sprites from basicItem.
            basicItem(it);
        }
        // Blood gear + ingot.
        for (var it : new net.minecraft.world.item.Item[]{
                AosoItems.BLOOD_SWORD.get(), AosoItems.BLOOD_AXE.get(),
                AosoItems.BLOOD_PICKAXE.get(), AosoItems.BLOOD_SHOVEL.get(),
                AosoItems.BLOOD_HOE.get()}) {
            // The blood tools are built exactly like Krekel's, through held() with the vanilla
            // handheld parent.
            held(it, "minecraft:item/handheld");
        }
        for (var it : new net.minecraft.world.item.Item[]{
                AosoItems.BLOOD_HELMET.get(), AosoItems.BLOOD_CHESTPLATE.get(),
                AosoItems.BLOOD_LEGGINGS.get(), AosoItems.BLOOD_BOOTS.get(),
                AosoItems.BLOOD_INGOT.get()}) {
            // The blood ingot shares the armor loop because it is also a flat sprite.
            basicItem(it);
        }
        // The greatsword's parent lives in the aoso namespace, so big_handheld must be present as
        // an existing model resource when generation runs.
        held(AosoItems.ENERGY_GREATSWORD.get(), "aoso:item/big_handheld");

        // Last Hope items are flat; the Aigorthal chain uses big_handheld.
        basicItem(com.torrolor.saga.hope.LastHope.HOPE_HEART.get());
        // The hearts and ambrosia are plain flat sprites.
        basicItem(com.torrolor.saga.hope.LastHope.HADES_HEART.get());
        basicItem(com.torrolor.saga.hope.LastHope.AMBROSIA.get());
        // The chain reuses the aoso big_handheld parent, so it is drawn with the same held
        // transform as the greatsword.
        held(AosoItems.AIGORTHAL_CHAIN.get(), "aoso:item/big_handheld");
        // Sivaros items are flat sprites; spawn eggs use the template.
        for (var it : new net.minecraft.world.item.Item[]{
                com.torrolor.saga.sivaros.Sivaros.BLUE_GEM.get(),
                com.torrolor.saga.sivaros.Sivaros.SIGIL.get(),
                com.torrolor.saga.sivaros.Sivaros.MEDAL.get(),
                com.torrolor.saga.sivaros.Sivaros.ROAST.get(),
                com.torrolor.saga.sivaros.Sivaros.RICE.get(),
                com.torrolor.saga.sivaros.Sivaros.JUICE.get()}) {
            // The Sivaros gems, insignia and foods all use basicItem.
            basicItem(it);
        }
        // The two Sivaros eggs get the template parent, just like the eggs above.
        withExistingParent(com.torrolor.saga.sivaros.Sivaros.FOLK_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
        // This is the last model written; anything not listed in this method gets no generated
        // model from this provider.
        withExistingParent(com.torrolor.saga.sivaros.Sivaros.KING_EGG.getId().getPath(),
                mcLoc("item/template_spawn_egg"));
    }
}
