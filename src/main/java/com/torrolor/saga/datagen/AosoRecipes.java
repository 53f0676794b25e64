/*
 * Generates this mod's recipe data during data generation. The RecipeProvider base class calls
 * buildRecipes with one RecipeOutput, and every recipe below is written through it. buildRecipes
 * first calls abyss and coins, then loops over the stone and wood families, then builds explicit
 * recipes region by region. The small helpers cut, seal, ring, bricks4 and piece wrap repeated
 * builder chains. A save without an id names the recipe after its result item, so a second recipe
 * for the same result is saved under its own id.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.abyss.Abyss;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.realm.Realm;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.sivaros.Sivaros;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Underworld;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.data.recipes.ShapelessRecipeBuilder;
import net.minecraft.data.recipes.SimpleCookingRecipeBuilder;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * Crafting, cooking and stonecutting recipes for Aoso's content. Stone and wood
 * families are handled generically in {@link #buildRecipes}; everything else
 * (coins, Abyssal Scourge and the rest) gets explicit recipes.
 */
public final class AosoRecipes extends RecipeProvider {

    /**
     * Hands the pack output and the pending registry lookup to RecipeProvider, which writes the
     * files; no recipe is built until the base class calls buildRecipes.
     */
    public AosoRecipes(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output, registries);
    }

    /**
     * Builds an id string in the aoso namespace for save(out, String). For example,
     * id("white_dye_from_asphodel") gives "aoso:white_dye_from_asphodel". It is used where a
     * result already has a recipe under its default id, or where the result is a vanilla item.
     */
    private static String id(String path) {
        return "aoso:" + path;
    }

    /** Stonecutter recipe in the building-blocks category. */
    private void cut(RecipeOutput out, ItemLike result, ItemLike from, int count) {
        // The vanilla helper builds the recipe id from both result and base with a stonecutting
        // suffix, so each result/base pair can be cut only once. count is the yield per base
        // block: 2 for slabs, 1 for everything else here.
        stonecutterResultFromBase(out, RecipeCategory.BUILDING_BLOCKS, result, from, count);
    }

    /**
     * Recipe ids must be unique across this whole method, including those saved by abyss and
     * coins, because they all share the same output.
     */
    @Override
    protected void buildRecipes(RecipeOutput out) {
        // The Abyssal Scourge chain and the coin exchange are emitted first through the same
        // output; their placement changes only write order, not the result.
        abyss(out);
        coins(out);

        // --- Stone & wood families ---------------------------------------------
        for (var f : AosoBlocks.STONE_FAMILIES) {
            // Each stone family crafts stairs and a slab from its base block, and also cuts them
            // on the stonecutter, at 1 stair or 2 slabs per base block.
            Block base = f.base().get();
            // stairBuilder returns an unsaved builder, so the unlock criterion and the save are
            // chained here; the slab and wall helpers save on their own.
            stairBuilder(f.stairs().get(), Ingredient.of(base)).unlockedBy(getHasName(base), has(base)).save(out);
            slab(out, RecipeCategory.BUILDING_BLOCKS, f.slab().get(), base);
            cut(out, f.stairs().get(), base, 1);
            cut(out, f.slab().get(), base, 2);
            // wall() is null for families without a wall; the check keeps get() from being called
            // on it and skips both the crafted and the cut wall.
            if (f.wall() != null) {
                wall(out, RecipeCategory.DECORATIONS, f.wall().get(), base);
                cut(out, f.wall().get(), base, 1);
            }
        }
        // One log crafts 4 planks shapeless, and the planks then feed stairs, slab, fence and
        // gate. The group names place these recipes in the recipe-book groups of the same name.
        for (var w : AosoBlocks.WOOD_FAMILIES) {
            ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, w.planks().get(), 4)
                    .requires(w.log().get()).group("planks")
                    .unlockedBy(getHasName(w.log().get()), has(w.log().get())).save(out);
            stairBuilder(w.stairs().get(), Ingredient.of(w.planks().get())).group("wooden_stairs")
                    .unlockedBy(getHasName(w.planks().get()), has(w.planks().get())).save(out);
            slab(out, RecipeCategory.BUILDING_BLOCKS, w.slab().get(), w.planks().get());
            fenceBuilder(w.fence().get(), Ingredient.of(w.planks().get())).group("wooden_fence")
                    .unlockedBy(getHasName(w.planks().get()), has(w.planks().get())).save(out);
            fenceGateBuilder(w.gate().get(), Ingredient.of(w.planks().get())).group("wooden_fence_gate")
                    .unlockedBy(getHasName(w.planks().get()), has(w.planks().get())).save(out);
        }

        // --- Specialty stone recipes ---------------------------------------------
        Block a = AosoBlocks.ASHSTONE.base().get();
        // Ashstone runs raw, then polished, then bricks, then chiseled. The stonecutter lines
        // below let raw or polished stone skip the crafting steps.
        Block aPol = AosoBlocks.POLISHED_ASHSTONE.base().get();
        Block aBr = AosoBlocks.ASHSTONE_BRICKS.base().get();
        // The vanilla polished helper turns a 2x2 of the ingredient into 4 results: 4 ashstone
        // give 4 polished ashstone, and 4 polished give 4 bricks.
        polished(out, RecipeCategory.BUILDING_BLOCKS, aPol, a);
        polished(out, RecipeCategory.BUILDING_BLOCKS, aBr, aPol);
        // The chiseled helper stacks two of the given slabs into one block, so a chiseled ashstone
        // costs one brick's worth of slabs.
        chiseled(out, RecipeCategory.BUILDING_BLOCKS, AosoBlocks.CHISELED_ASHSTONE.get(),
                AosoBlocks.ASHSTONE_BRICKS.slab().get());
        // Stonecutter shortcuts at one result per block: raw to polished, raw to bricks, polished
        // to bricks, and raw to chiseled.
        cut(out, aPol, a, 1);
        cut(out, aBr, a, 1);
        cut(out, aBr, aPol, 1);
        cut(out, AosoBlocks.CHISELED_ASHSTONE.get(), a, 1);

        Block z = AosoBlocks.ZAFODIL_BRICKS.base().get();
        // Eight calcite around one gold ingot yield 8 bricks, so each gold ingot stretches over a
        // full ring of calcite.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, z, 8)
                .pattern("CCC").pattern("CGC").pattern("CCC")
                .define('C', Items.CALCITE).define('G', Items.GOLD_INGOT)
                .unlockedBy("has_calcite", has(Items.CALCITE)).save(out);
        // Two bricks stacked vertically give 2 pillars, a one-for-one trade that the stonecutter
        // line below matches.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.ZAFODIL_PILLAR.get(), 2)
                .pattern("Z").pattern("Z").define('Z', z)
                .unlockedBy(getHasName(z), has(z)).save(out);
        chiseled(out, RecipeCategory.BUILDING_BLOCKS, AosoBlocks.CHISELED_ZAFODIL.get(),
                AosoBlocks.ZAFODIL_BRICKS.slab().get());
        // The stonecutter gives the same pillar and chiseled blocks straight from one brick,
        // without the crafted intermediates.
        cut(out, AosoBlocks.ZAFODIL_PILLAR.get(), z, 1);
        cut(out, AosoBlocks.CHISELED_ZAFODIL.get(), z, 1);

        Block ar = AosoBlocks.ARASH_STONE_BRICKS.base().get();
        // Eight polished deepslate around an iron ingot yield 8 bricks; the unlock fires on the
        // deepslate, not the iron.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, ar, 8)
                .pattern("DDD").pattern("DID").pattern("DDD")
                .define('D', Items.POLISHED_DEEPSLATE).define('I', Items.IRON_INGOT)
                .unlockedBy("has_polished_deepslate", has(Items.POLISHED_DEEPSLATE)).save(out);
        // Furnace cracking of the bricks gives 0.1 experience over 200 ticks, which is 10 seconds
        // at 20 ticks per second.
        SimpleCookingRecipeBuilder.smelting(Ingredient.of(ar), RecipeCategory.BUILDING_BLOCKS,
                        AosoBlocks.CRACKED_ARASH_STONE_BRICKS.get(), 0.1f, 200)
                .unlockedBy(getHasName(ar), has(ar)).save(out);

        // --- Krekel's Sapphire line ----------------------------------------------
        Item sapphire = AosoItems.KREKELS_SAPPHIRE.get();
        // The vanilla storage helper writes both directions: 9 sapphires pack into one block, and
        // one block unpacks into 9 sapphires.
        nineBlockStorageRecipes(out, RecipeCategory.MISC, sapphire, RecipeCategory.BUILDING_BLOCKS,
                AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get());
        // Three ore blocks share one ingredient list, so both cooking helpers below cover all
        // three.
        List<ItemLike> sapphireOres = List.of(AosoBlocks.KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get(), AosoBlocks.KRICKLES_SAPPHIRE_ORE.get());
        // The vanilla ore helper writes one recipe per ore, naming each from result, cooking kind
        // and ore; "krekels_sapphire" is the recipe-book group. Smelting takes 200 ticks and gives
        // 1.0 experience.
        oreSmelting(out, sapphireOres, RecipeCategory.MISC, sapphire, 1.0f, 200, "krekels_sapphire");
        // Blasting takes 100 ticks, half the furnace time, with the same experience, matching
        // vanilla ore balance.
        oreBlasting(out, sapphireOres, RecipeCategory.MISC, sapphire, 1.0f, 100, "krekels_sapphire");

        // Short aliases for the sapphire tool and armor patterns; stick is the vanilla stick used
        // as every handle.
        Item s = sapphire;
        var stick = Items.STICK;
        // Tool shapes follow vanilla: the sword is two sapphires over a stick, and the axe,
        // pickaxe, shovel and hoe use 3, 3, 1 and 2 sapphires with 2 sticks (the sword uses 1).
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.KREKELS_SWORD.get())
                .pattern("S").pattern("S").pattern("T").define('S', s).define('T', stick)
                .unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.KREKELS_AXE.get())
                .pattern("SS").pattern("ST").pattern(" T").define('S', s).define('T', stick)
                .unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.KREKELS_PICKAXE.get())
                .pattern("SSS").pattern(" T ").pattern(" T ").define('S', s).define('T', stick)
                .unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.KREKELS_SHOVEL.get())
                .pattern("S").pattern("T").pattern("T").define('S', s).define('T', stick)
                .unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.KREKELS_HOE.get())
                .pattern("SS").pattern(" T").pattern(" T").define('S', s).define('T', stick)
                .unlockedBy(getHasName(s), has(s)).save(out);
        // Armor follows the vanilla piece counts, with no other ingredient: helmet 5, chestplate
        // 8, leggings 7, boots 4 sapphires.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.KREKELS_HELMET.get())
                .pattern("SSS").pattern("S S").define('S', s).unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.KREKELS_CHESTPLATE.get())
                .pattern("S S").pattern("SSS").pattern("SSS").define('S', s).unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.KREKELS_LEGGINGS.get())
                .pattern("SSS").pattern("S S").pattern("S S").define('S', s).unlockedBy(getHasName(s), has(s)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.KREKELS_BOOTS.get())
                .pattern("S S").pattern("S S").define('S', s).unlockedBy(getHasName(s), has(s)).save(out);

        // Each requires adds one slot, so two cocoa lines demand two beans; the recipe fills five
        // slots and yields one coffee.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.FOOD, AosoItems.NORTHERN_COFFEE.get())
                .requires(Items.GLASS_BOTTLE).requires(Items.COCOA_BEANS).requires(Items.COCOA_BEANS)
                .requires(Items.SUGAR).requires(Items.SNOWBALL)
                .unlockedBy("has_cocoa", has(Items.COCOA_BEANS)).save(out);

        // Gold ingots in the corners, amethyst shards on the edges and one sapphire in the center
        // make one sigil, which the three energy weapons below consume.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, AosoItems.ROYAL_SIGIL.get())
                .pattern("GAG").pattern("ASA").pattern("GAG")
                .define('G', Items.GOLD_INGOT).define('A', Items.AMETHYST_SHARD).define('S', s)
                .unlockedBy(getHasName(s), has(s)).save(out);
        // The dagger is a single column of amethyst, sapphire and sigil. All three energy weapons
        // unlock on the sigil rather than on their raw materials.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.ENERGY_DAGGER.get())
                .pattern(" A ").pattern(" S ").pattern(" R ").define('A', Items.AMETHYST_SHARD)
                .define('S', s).define('R', AosoItems.ROYAL_SIGIL.get())
                .unlockedBy(getHasName(AosoItems.ROYAL_SIGIL.get()), has(AosoItems.ROYAL_SIGIL.get())).save(out);
        // Two sapphire storage blocks, 18 sapphires in all, plus two amethyst shards and a sigil
        // make the greatsword.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.ENERGY_GREATSWORD.get())
                .pattern(" B ").pattern("ABA").pattern(" R ").define('B', AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get())
                .define('A', Items.AMETHYST_SHARD).define('R', AosoItems.ROYAL_SIGIL.get())
                .unlockedBy(getHasName(AosoItems.ROYAL_SIGIL.get()), has(AosoItems.ROYAL_SIGIL.get())).save(out);
        // Sapphire blocks at the top and bottom of the middle column, a column of three blood
        // ingots on the right, and the sigil left of a vanilla bow. The blood ingot recipes later
        // in this method supply those ingots; write order does not matter.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.ENERGY_BOW.get())
                .pattern(" KI").pattern("RWI").pattern(" KI")
                .define('K', AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get()).define('I', AosoItems.BLOOD_INGOT.get())
                .define('W', Items.BOW).define('R', AosoItems.ROYAL_SIGIL.get())
                .unlockedBy(getHasName(AosoItems.ROYAL_SIGIL.get()), has(AosoItems.ROYAL_SIGIL.get())).save(out);

        // --- Underworld ------------------------------------------------------------
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, Underworld.GUIDING_EMBER.get())
                .pattern(" H ").pattern("BCB").pattern(" M ")
                .define('H', Items.HEART_OF_THE_SEA).define('B', Items.BLAZE_POWDER)
                .define('C', Items.COMPASS).define('M', Items.MAGMA_CREAM)
                .unlockedBy(getHasName(Items.HEART_OF_THE_SEA), has(Items.HEART_OF_THE_SEA)).save(out);

        // Infernal rock runs rock, then polished, then bricks, then pillar, with cracked and
        // horned variants made from the bricks.
        Block ir = Underworld.INFERNAL_ROCK.get();
        Block ib = Underworld.INFERNAL_BRICKS.base().get();
        // A 2x2 of raw rock gives 4 polished rock through the vanilla polished helper.
        polished(out, RecipeCategory.BUILDING_BLOCKS, Underworld.POLISHED_INFERNAL_ROCK.base().get(), ir);
        // A 2x2 of polished rock gives 4 bricks. The unlock is on raw rock, so the recipe appears
        // before the player holds polished rock.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, ib, 4)
                .pattern("RR").pattern("RR").define('R', Underworld.POLISHED_INFERNAL_ROCK.base().get())
                .unlockedBy(getHasName(ir), has(ir)).save(out);
        // Two bricks stacked vertically give 2 pillars.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, Underworld.INFERNAL_PILLAR.get(), 2)
                .pattern("B").pattern("B").define('B', ib).unlockedBy(getHasName(ib), has(ib)).save(out);
        // Smelting one brick into a cracked brick gives 0.1 experience over 200 ticks.
        SimpleCookingRecipeBuilder.smelting(Ingredient.of(ib), RecipeCategory.BUILDING_BLOCKS,
                        Underworld.CRACKED_INFERNAL_BRICKS.get(), 0.1f, 200)
                .unlockedBy(getHasName(ib), has(ib)).save(out);
        // One brick and one bone, in any slots, give one horned brick.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, Underworld.HORNED_INFERNAL_BRICKS.get())
                .requires(ib).requires(Items.BONE).unlockedBy(getHasName(ib), has(ib)).save(out);

        // --- Steam City ----------------------------------------------------------------
        ShapelessRecipeBuilder.shapeless(RecipeCategory.DECORATIONS, SteamCity.CHIMNEY_POT.get(), 2)
                .requires(Items.TERRACOTTA).requires(Items.TERRACOTTA).requires(Items.CAMPFIRE)
                .unlockedBy(getHasName(Items.CAMPFIRE), has(Items.CAMPFIRE)).save(out);

        // Stonecutter shortcuts from raw rock to polished rock and to bricks, one for one; these
        // reuse ir and ib declared in the Underworld section.
        cut(out, Underworld.POLISHED_INFERNAL_ROCK.base().get(), ir, 1);
        cut(out, ib, ir, 1);

        // --- Everglow ---------------------------------------------------------------
        Block ls = Everglow.LUMEN_STONE.get();
        // Everglow: lumen stone polishes into polished lumen stone, and glow dust with calcite
        // makes the glowkeeper bricks.
        Block pls = Everglow.POLISHED_LUMEN_STONE.base().get();
        Block gkb = Everglow.GLOWKEEPER_BRICKS.base().get();
        Item gd = Everglow.GLOW_DUST.get();
        // A 2x2 of lumen stone gives 4 polished, and the stonecutter line after it gives one
        // polished per stone.
        polished(out, RecipeCategory.BUILDING_BLOCKS, pls, ls);
        cut(out, pls, ls, 1);
        // Four calcite in a plus shape around one glow dust yield 4 bricks.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, gkb, 4)
                .pattern(" C ").pattern("CDC").pattern(" C ").define('C', Items.CALCITE)
                .define('D', gd).unlockedBy(getHasName(gd), has(gd)).save(out);
        // Two bricks stacked vertically give 2 pillars.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, Everglow.GLOWKEEPER_PILLAR.get(), 2)
                .pattern("B").pattern("B").define('B', gkb).unlockedBy(getHasName(gkb), has(gkb)).save(out);
        // One brick and one azure shard, shapeless, give one chiseled brick.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, Everglow.CHISELED_GLOWKEEPER_BRICKS.get())
                .requires(gkb).requires(Everglow.AZURE_SHARD.get()).unlockedBy(getHasName(gkb), has(gkb)).save(out);
        // Four shards in a 2x2 compress into one crystal block; the violet recipe below mirrors
        // this.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, Everglow.AZURE_CRYSTAL.get())
                .pattern("SS").pattern("SS").define('S', Everglow.AZURE_SHARD.get())
                .unlockedBy(getHasName(Everglow.AZURE_SHARD.get()), has(Everglow.AZURE_SHARD.get())).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, Everglow.VIOLET_CRYSTAL.get())
                .pattern("SS").pattern("SS").define('S', Everglow.VIOLET_SHARD.get())
                .unlockedBy(getHasName(Everglow.VIOLET_SHARD.get()), has(Everglow.VIOLET_SHARD.get())).save(out);
        // Two glow dust give 2 vanilla glowstone dust. The result is a vanilla item, so the
        // explicit id keeps this recipe in the aoso namespace.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, Items.GLOWSTONE_DUST, 2)
                .requires(gd).requires(gd).unlockedBy(getHasName(gd), has(gd))
                .save(out, id("glowstone_dust_from_glow_dust"));

        // --- Whisper stone and blood stone ------------------------------------------------
        Block ws = AosoBlocks.WHISPER_STONE.get();
        Block wsb = AosoBlocks.WHISPER_STONE_BRICKS.base().get();
        // The polished helper turns a 2x2 of whisper stone into 4 bricks, and the stonecutter line
        // gives one brick per stone.
        polished(out, RecipeCategory.BUILDING_BLOCKS, wsb, ws);
        cut(out, wsb, ws, 1);
        // Eight vanilla stone around one echo shard yield 8 whisper stone.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, ws, 8)
                .pattern("SSS").pattern("SES").pattern("SSS")
                .define('S', Items.STONE).define('E', Items.ECHO_SHARD)
                .unlockedBy(getHasName(Items.ECHO_SHARD), has(Items.ECHO_SHARD)).save(out);

        Block bs = AosoBlocks.BLOOD_STONE.get();
        Block bsb = AosoBlocks.BLOOD_STONE_BRICKS.base().get();
        // Blood stone bricks come from blood stone the same way: 4 from a 2x2 at the table, or 1
        // for 1 on the stonecutter.
        polished(out, RecipeCategory.BUILDING_BLOCKS, bsb, bs);
        cut(out, bsb, bs, 1);
        // Same ring shape as whisper stone, with whisper essence in the center, yielding 8. It is
        // saved under an explicit id rather than the default one.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, bs, 8)
                .pattern("SSS").pattern("SES").pattern("SSS")
                .define('S', Items.STONE).define('E', AosoItems.WHISPER_ESSENCE.get())
                .unlockedBy(getHasName(AosoItems.WHISPER_ESSENCE.get()), has(AosoItems.WHISPER_ESSENCE.get()))
                .save(out, id("blood_stone_from_whisper_essence"));
        // Four blood stone in a plus shape around one blood essence yield 4 runed blood stone.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.RUNED_BLOOD_STONE.get(), 4)
                .pattern(" S ").pattern("SES").pattern(" S ").define('S', bs).define('E', AosoItems.BLOOD_ESSENCE.get())
                .unlockedBy(getHasName(AosoItems.BLOOD_ESSENCE.get()), has(AosoItems.BLOOD_ESSENCE.get())).save(out);

        // Blood mud is packed, then turned into bricks; packed mud has two recipes, so the second
        // needs its own id.
        Block mud = AosoBlocks.BLOOD_MUD.get();
        Block pm = AosoBlocks.PACKED_BLOOD_MUD.get();
        Block mb = AosoBlocks.BLOOD_MUD_BRICKS.base().get();
        // Blood mud plus wheat gives one packed blood mud, saved under the default id taken from
        // the result.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, pm)
                .requires(mud).requires(Items.WHEAT).unlockedBy(getHasName(mud), has(mud)).save(out);
        // Blood grass can stand in for the wheat. Without the explicit id, this recipe would
        // collide with the one above.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, pm)
                .requires(mud).requires(AosoBlocks.BLOOD_GRASS.get()).unlockedBy(getHasName(mud), has(mud))
                .save(out, id("packed_blood_mud_from_red_grass"));
        // A 2x2 of packed mud gives 4 mud bricks; the stonecutter line gives 1 per packed block.
        polished(out, RecipeCategory.BUILDING_BLOCKS, mb, pm);
        cut(out, mb, pm, 1);
        // Four leather in a 2x2 give 2 stitched hide blocks.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.STITCHED_HIDE.base().get(), 2)
                .pattern("LL").pattern("LL").define('L', Items.LEATHER).unlockedBy(getHasName(Items.LEATHER), has(Items.LEATHER)).save(out);
        // Essence over coal over stick yields 4 torches; the COALS tag lets either coal or
        // charcoal fill the middle slot.
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, AosoItems.BLOOD_TORCH.get(), 4)
                .pattern("E").pattern("C").pattern("S").define('E', AosoItems.BLOOD_ESSENCE.get())
                .define('C', ItemTags.COALS).define('S', Items.STICK)
                .unlockedBy(getHasName(AosoItems.BLOOD_ESSENCE.get()), has(AosoItems.BLOOD_ESSENCE.get())).save(out);
        // Eight iron nuggets around one blood torch give one lantern, mirroring the vanilla
        // lantern shape.
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, AosoBlocks.BLOOD_LANTERN.get())
                .pattern("NNN").pattern("NTN").pattern("NNN").define('N', Items.IRON_NUGGET)
                .define('T', AosoItems.BLOOD_TORCH.get())
                .unlockedBy(getHasName(AosoItems.BLOOD_TORCH.get()), has(AosoItems.BLOOD_TORCH.get())).save(out);
        // Skull, string and blood essence, in any slots, give one hanging skull.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.DECORATIONS, AosoBlocks.HANGING_SKULL.get())
                .requires(Items.SKELETON_SKULL).requires(Items.STRING).requires(AosoItems.BLOOD_ESSENCE.get())
                .unlockedBy(getHasName(Items.SKELETON_SKULL), has(Items.SKELETON_SKULL)).save(out);
        // One blood bucket gives one hardened blood. The explicit id is needed because the 2x2
        // essence recipe further down saves hardened blood under the default id.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.HARDENED_BLOOD.get())
                .requires(AosoItems.BLOOD_BUCKET.get()).unlockedBy(getHasName(AosoItems.BLOOD_BUCKET.get()), has(AosoItems.BLOOD_BUCKET.get()))
                .save(out, id("hardened_blood_from_bucket"));
        Item bi = AosoItems.BLOOD_INGOT.get();
        // Smelting hardened blood gives one blood ingot, 0.7 experience and 200 ticks, saved under
        // the default id.
        SimpleCookingRecipeBuilder.smelting(Ingredient.of(AosoBlocks.HARDENED_BLOOD.get()), RecipeCategory.MISC,
                        bi, 0.7f, 200).unlockedBy(getHasName(AosoBlocks.HARDENED_BLOOD.get()), has(AosoBlocks.HARDENED_BLOOD.get())).save(out);
        // Blasting does the same in 100 ticks and needs its own id to stay apart from the smelting
        // recipe.
        SimpleCookingRecipeBuilder.blasting(Ingredient.of(AosoBlocks.HARDENED_BLOOD.get()), RecipeCategory.MISC,
                        bi, 0.7f, 100).unlockedBy(getHasName(AosoBlocks.HARDENED_BLOOD.get()), has(AosoBlocks.HARDENED_BLOOD.get()))
                .save(out, id("blood_ingot_from_blasting"));

        // stickR is the vanilla stick again; only the sword below uses a bone handle instead.
        var stickR = Items.STICK;
        // The blood tool set uses the same shapes as the sapphire set, with blood ingots as the
        // head material.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.BLOOD_SWORD.get())
                .pattern("S").pattern("S").pattern("T").define('S', bi).define('T', Items.BONE).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.BLOOD_AXE.get())
                .pattern("SS").pattern("ST").pattern(" T").define('S', bi).define('T', stickR).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.BLOOD_PICKAXE.get())
                .pattern("SSS").pattern(" T ").pattern(" T ").define('S', bi).define('T', stickR).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.BLOOD_SHOVEL.get())
                .pattern("S").pattern("T").pattern("T").define('S', bi).define('T', stickR).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, AosoItems.BLOOD_HOE.get())
                .pattern("SS").pattern(" T").pattern(" T").define('S', bi).define('T', stickR).unlockedBy(getHasName(bi), has(bi)).save(out);
        // Blood armor uses the vanilla piece counts: 5, 8, 7 and 4 ingots.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.BLOOD_HELMET.get())
                .pattern("SSS").pattern("S S").define('S', bi).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.BLOOD_CHESTPLATE.get())
                .pattern("S S").pattern("SSS").pattern("SSS").define('S', bi).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.BLOOD_LEGGINGS.get())
                .pattern("SSS").pattern("S S").pattern("S S").define('S', bi).unlockedBy(getHasName(bi), has(bi)).save(out);
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.BLOOD_BOOTS.get())
                .pattern("S S").pattern("S S").define('S', bi).unlockedBy(getHasName(bi), has(bi)).save(out);

        // --- Riddle stone family ----------------------------------------------------------
        Block rs = AosoBlocks.RIDDLE_STONE.get();
        Block rt = AosoBlocks.RIDDLE_TILES.base().get();
        // A 2x2 of riddle stone gives 4 tiles, and two tile slabs stack into one chiseled riddle
        // stone.
        polished(out, RecipeCategory.BUILDING_BLOCKS, rt, rs);
        chiseled(out, RecipeCategory.BUILDING_BLOCKS, AosoBlocks.CHISELED_RIDDLE_STONE.get(),
                AosoBlocks.RIDDLE_TILES.slab().get());
        // Stonecutter shortcuts from raw riddle stone to tiles and to chiseled stone, one for one.
        cut(out, rt, rs, 1);
        cut(out, AosoBlocks.CHISELED_RIDDLE_STONE.get(), rs, 1);

        // --- Obelisk, analog bark and hardened blood -------------------------------------
        Item we = AosoItems.WHISPER_ESSENCE.get();
        // Aliases for the essences and the splinter, which are reused by the recipes below and by
        // the ring and staff recipes.
        Item be = AosoItems.BLOOD_ESSENCE.get();
        Item splinter = AosoItems.ANALOG_SPLINTER.get();

        // Four whisper essence in a plus shape around one obelisk stone give one glyph.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.OBELISK_GLYPH.get())
                .pattern(" E ").pattern("EOE").pattern(" E ").define('E', we)
                .define('O', AosoBlocks.OBELISK_STONE.get()).unlockedBy(getHasName(we), has(we)).save(out);
        // One analog bark splits into 2 splinters.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, splinter, 2)
                .requires(AosoBlocks.ANALOG_BARK.get())
                .unlockedBy(getHasName(AosoBlocks.ANALOG_BARK.get()), has(AosoBlocks.ANALOG_BARK.get())).save(out);
        // Bark, a splinter and blaze powder, shapeless, give one smoldering bark; this consumes
        // half of a bark's splinter output.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.SMOLDERING_ANALOG_BARK.get())
                .requires(AosoBlocks.ANALOG_BARK.get()).requires(splinter).requires(Items.BLAZE_POWDER)
                .unlockedBy(getHasName(splinter), has(splinter)).save(out);
        // Hardened Blood from four Blood Essence in a 2x2.
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, AosoBlocks.HARDENED_BLOOD.get())
                .pattern("EE").pattern("EE").define('E', be).unlockedBy(getHasName(be), has(be)).save(out);

        // Blood wolf meat: smelting, smoking and campfire cooking.
        Item raw = AosoItems.RAW_BLOOD_WOLF_MEAT.get();
        // The same raw meat cooks three ways, all at 0.35 experience: furnace 200 ticks, smoker
        // 100, campfire 600.
        Item cooked = AosoItems.COOKED_BLOOD_WOLF_MEAT.get();
        // The furnace recipe takes the default id, so the smoker and campfire versions below each
        // pass their own.
        SimpleCookingRecipeBuilder.smelting(Ingredient.of(raw), RecipeCategory.FOOD, cooked, 0.35f, 200)
                .unlockedBy(getHasName(raw), has(raw)).save(out);
        SimpleCookingRecipeBuilder.smoking(Ingredient.of(raw), RecipeCategory.FOOD, cooked, 0.35f, 100)
                .unlockedBy(getHasName(raw), has(raw)).save(out, id("cooked_blood_wolf_meat_from_smoking"));
        SimpleCookingRecipeBuilder.campfireCooking(Ingredient.of(raw), RecipeCategory.FOOD, cooked, 0.35f, 600)
                .unlockedBy(getHasName(raw), has(raw)).save(out, id("cooked_blood_wolf_meat_from_campfire_cooking"));

        // --- Raven meat (cooking) -------------------------------------------------------
        Item rawRaven = AosoItems.RAW_RAVEN.get();
        // Raven meat repeats the three-way cooking pattern at 0.3 experience, with explicit ids on
        // the smoker and campfire variants.
        Item cookedRaven = AosoItems.COOKED_RAVEN.get();
        SimpleCookingRecipeBuilder.smelting(Ingredient.of(rawRaven), RecipeCategory.FOOD, cookedRaven, 0.3f, 200)
                .unlockedBy(getHasName(rawRaven), has(rawRaven)).save(out);
        SimpleCookingRecipeBuilder.smoking(Ingredient.of(rawRaven), RecipeCategory.FOOD, cookedRaven, 0.3f, 100)
                .unlockedBy(getHasName(rawRaven), has(rawRaven)).save(out, id("cooked_raven_from_smoking"));
        SimpleCookingRecipeBuilder.campfireCooking(Ingredient.of(rawRaven), RecipeCategory.FOOD, cookedRaven, 0.3f, 600)
                .unlockedBy(getHasName(rawRaven), has(rawRaven)).save(out, id("cooked_raven_from_campfire_cooking"));

        // --- Cinder Beetle (cooking) ---------------------------------------------------------
        Item rawB = com.torrolor.saga.underworld.life.UnderworldLife.RAW_CINDER_BEETLE.get();
        // Cinder beetle follows the same three-way pattern at 0.3 experience, with the same reason
        // for the explicit ids.
        Item roastB = com.torrolor.saga.underworld.life.UnderworldLife.ROASTED_CINDER_BEETLE.get();
        SimpleCookingRecipeBuilder.smelting(Ingredient.of(rawB), RecipeCategory.FOOD, roastB, 0.3f, 200)
                .unlockedBy(getHasName(rawB), has(rawB)).save(out);
        SimpleCookingRecipeBuilder.smoking(Ingredient.of(rawB), RecipeCategory.FOOD, roastB, 0.3f, 100)
                .unlockedBy(getHasName(rawB), has(rawB)).save(out, id("roasted_cinder_beetle_from_smoking"));
        SimpleCookingRecipeBuilder.campfireCooking(Ingredient.of(rawB), RecipeCategory.FOOD, roastB, 0.3f, 600)
                .unlockedBy(getHasName(rawB), has(rawB)).save(out, id("roasted_cinder_beetle_from_campfire_cooking"));

        // Asphodel crafts into white dye.
        Item asph = ((com.torrolor.saga.underworld.life.AsphodelBlock)
                com.torrolor.saga.underworld.life.UnderworldLife.ASPHODEL.get()).asItem();
        // One asphodel gives one vanilla white dye; the explicit id keeps the recipe in the aoso
        // namespace.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, Items.WHITE_DYE)
                .requires(asph).unlockedBy(getHasName(asph), has(asph)).save(out, id("white_dye_from_asphodel"));

        // Cinder Shell around a Cinder Heart makes two lanterns.
        Item shell = com.torrolor.saga.underworld.life.UnderworldLife.CINDER_SHELL.get();
        // Shell over heart over shell gives 2 vanilla lanterns; the unlock is on the heart, the
        // rarer part.
        Item heart = com.torrolor.saga.underworld.life.UnderworldLife.CINDER_HEART.get();
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, Items.LANTERN, 2)
                .pattern("S").pattern("H").pattern("S").define('S', shell).define('H', heart)
                .unlockedBy(getHasName(heart), has(heart)).save(out, id("lantern_from_cinder_heart"));

        // --- Seals: Whisper Essence and Whisper Stone around a core item --------------------
        seal(out, AosoItems.ARMORED_SEAL.get(), Items.IRON_INGOT);
        // Each seal wraps a different vanilla core item in the shared whisper essence and whisper
        // stone frame.
        seal(out, AosoItems.RUIN_SEAL.get(), Items.ECHO_SHARD);
        seal(out, AosoItems.ECHO_SEAL.get(), Items.ENDER_EYE);
        seal(out, AosoItems.SILENT_SEAL.get(), Items.WHITE_WOOL);

        // Rings: Blood Essence and gold around a core item.
        ring(out, AosoItems.RING_OF_THALAGHOR.get(), Items.FIRE_CHARGE);
        // Each ring sets a different vanilla core item in the shared blood essence and gold frame.
        ring(out, AosoItems.RING_OF_THE_MOUNTAIN.get(), Items.BONE_BLOCK);
        ring(out, AosoItems.RING_OF_THE_CHAINED_SMILE.get(), Items.CHAIN);
        ring(out, AosoItems.RING_OF_THE_ROTTEN.get(), Items.ROTTEN_FLESH);
        ring(out, AosoItems.RING_OF_FALKRETH.get(), Items.GOLDEN_APPLE);

        // Weapons built on Bloodwood and Blood Essence.
        Block bwLog = AosoBlocks.BLOODWOOD.log().get();
        // The hammer consumes a Ring of Falkreth, made by the ring call above, and unlocks when
        // that ring is held.
        Item fRing = AosoItems.RING_OF_FALKRETH.get();
        // The top row holds two netherite ingots with the ring between; the middle row has
        // hardened blood on both sides of a nether star; a bloodwood log sits at the bottom.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.FALKRETH_HAMMER.get())
                .pattern("NRN").pattern("HSH").pattern(" L ")
                .define('N', Items.NETHERITE_INGOT).define('R', fRing).define('H', AosoBlocks.HARDENED_BLOOD.get())
                .define('S', Items.NETHER_STAR).define('L', bwLog)
                .unlockedBy(getHasName(fRing), has(fRing)).save(out);
        // The staff runs diagonally: a log bottom left, then a log in the center, bones beside it,
        // and blood essence top right.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.PRIEST_STAFF.get())
                .pattern(" BE").pattern(" LB").pattern("L  ")
                .define('B', Items.BONE).define('E', be).define('L', bwLog)
                .unlockedBy(getHasName(be), has(be)).save(out);
        // Eight blood essence around one ender eye give one eye.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, AosoItems.EYE_OF_THALAGHOR.get())
                .pattern("EEE").pattern("EYE").pattern("EEE")
                .define('E', be).define('Y', Items.ENDER_EYE)
                .unlockedBy(getHasName(be), has(be)).save(out);

        // --- Guidebooks ------------------------------------------------------------------
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, AosoItems.AOSO_GUIDE.get())
                .requires(Items.BOOK).requires(Items.AMETHYST_SHARD)
                .unlockedBy(getHasName(Items.BOOK), has(Items.BOOK)).save(out);
        // Book, gold ingot and feather, shapeless, give one quest book.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, AosoItems.QUEST_BOOK.get())
                .requires(Items.BOOK).requires(Items.GOLD_INGOT).requires(Items.FEATHER)
                .unlockedBy(getHasName(Items.BOOK), has(Items.BOOK)).save(out);

        // --- Gandi orb ------------------------------------------------------------------------
        ShapedRecipeBuilder.shaped(RecipeCategory.TRANSPORTATION, Cosmos.GANDI_ORB_ITEM.get())
                .pattern(" A ").pattern("GEG").pattern(" A ")
                .define('A', Items.AMETHYST_SHARD).define('G', Items.GLOWSTONE_DUST).define('E', Items.ENDER_EYE)
                .unlockedBy("has_ender_eye", has(Items.ENDER_EYE)).save(out);

        // --- Cosmos bricks ---
        bricks4(out, Cosmos.NEPTUNE_ROCK_BRICKS.base().get(), Cosmos.NEPTUNE_ROCK.get());
        // Each bricks4 call turns a 2x2 of the second block into 4 of the first, so 4 stone give 4
        // bricks.
        bricks4(out, Cosmos.ANCIENT_STONE_BRICKS.base().get(), Cosmos.ANCIENT_STONE.get());
        bricks4(out, Cosmos.NEPTUNE_CRYSTAL_BRICKS.get(), Cosmos.NEPTUNE_CRYSTAL.get());
        bricks4(out, Cosmos.KRICKLES_STONE_BRICKS.base().get(), Cosmos.KRICKLES_STONE.get());
        // Polished krickles stone is made from krickles bricks, not from raw krickles stone, so it
        // sits one step further down the chain.
        bricks4(out, Cosmos.POLISHED_KRICKLES_STONE.base().get(), Cosmos.KRICKLES_STONE_BRICKS.base().get());

    }

    /**
     * Builds one seal: whisper essence in the four corners, whisper stone on the four edges, the
     * core in the center. Unlock is on whisper essence, so all seals appear together.
     */
    private void seal(RecipeOutput out, Item result, Item core) {
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, result)
                .pattern("EWE").pattern("WCW").pattern("EWE")
                .define('E', AosoItems.WHISPER_ESSENCE.get()).define('W', AosoBlocks.WHISPER_STONE.get())
                .define('C', core)
                .unlockedBy(getHasName(AosoItems.WHISPER_ESSENCE.get()), has(AosoItems.WHISPER_ESSENCE.get())).save(out);
    }

    /**
     * Builds one ring from one blood essence on top, gold ingots left, right and below, and the
     * core in the center: 1 essence, 3 gold and 1 core.
     */
    private void ring(RecipeOutput out, Item result, Item core) {
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, result)
                .pattern(" E ").pattern("GCG").pattern(" G ")
                .define('E', AosoItems.BLOOD_ESSENCE.get()).define('G', Items.GOLD_INGOT).define('C', core)
                .unlockedBy(getHasName(AosoItems.BLOOD_ESSENCE.get()), has(AosoItems.BLOOD_ESSENCE.get())).save(out);
    }

    /** Four blocks of {@code result} from a 2x2 of {@code from}. */
    private static void bricks4(RecipeOutput out, ItemLike result, ItemLike from) {
        // Static because it uses only the static helpers. The unlock name is built from the item
        // registry path, so an item whose key path is "x" gets the criterion "has_x".
        ShapedRecipeBuilder.shaped(RecipeCategory.BUILDING_BLOCKS, result, 4)
                .pattern("SS").pattern("SS").define('S', from)
                .unlockedBy("has_" + BuiltInRegistries.ITEM.getKey(from.asItem()).getPath(), has(from)).save(out);
    }

    // --- The Abyssal Scourge -------------------------------------------------------

    private void abyss(RecipeOutput out) {
        // Aliases for the Abyssal Scourge chain. Base materials make the plate and nine sword
        // pieces; the pieces make the greatsword, and nine greatswords make the Hope Heart.
        Item v = Abyss.VOID_STEEL_INGOT.get();
        Item sh = Abyss.ABYSS_SHARD.get();
        Item ru = Abyss.BLOOD_RUNE.get();
        Item co = Abyss.HELLFIRE_CORE.get();
        Item th = Abyss.SHADOW_THREAD.get();
        Item p = Abyss.ABYSSAL_PLATE.get();
        Item star = Items.NETHER_STAR;

        // Four netherite ingots, four echo shards and one nether star yield 3 void steel ingots.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, v, 3)
                .pattern("NEN").pattern("ESE").pattern("NEN")
                .define('N', Items.NETHERITE_INGOT).define('E', Items.ECHO_SHARD).define('S', star)
                .unlockedBy(getHasName(star), has(star)).save(out);
        // One dragon's breath is framed by crying obsidian in the corners and whisper essence on
        // the edges to make one abyss shard.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, sh)
                .pattern("CWC").pattern("WDW").pattern("CWC")
                .define('C', Items.CRYING_OBSIDIAN).define('W', AosoItems.WHISPER_ESSENCE.get()).define('D', Items.DRAGON_BREATH)
                .unlockedBy(getHasName(Items.DRAGON_BREATH), has(Items.DRAGON_BREATH)).save(out);
        // Redstone blocks on the edges and blood essence in the corners around a ghast tear make
        // one blood rune.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, ru)
                .pattern("BRB").pattern("RGR").pattern("BRB")
                .define('B', AosoItems.BLOOD_ESSENCE.get()).define('R', Items.REDSTONE_BLOCK).define('G', Items.GHAST_TEAR)
                .unlockedBy(getHasName(AosoItems.BLOOD_ESSENCE.get()), has(AosoItems.BLOOD_ESSENCE.get())).save(out);
        // Blaze rods in the corners and magma blocks on the edges around blood essence make one
        // hellfire core.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, co)
                .pattern("ZMZ").pattern("MHM").pattern("ZMZ")
                .define('Z', Items.BLAZE_ROD).define('M', Items.MAGMA_BLOCK).define('H', AosoItems.BLOOD_ESSENCE.get())
                .unlockedBy(getHasName(Items.BLAZE_ROD), has(Items.BLAZE_ROD)).save(out);
        // Phantom membranes in the corners and echo shards on the edges around a shadow plate make
        // one shadow thread.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, th)
                .pattern("PEP").pattern("ESE").pattern("PEP")
                .define('P', Items.PHANTOM_MEMBRANE).define('E', Items.ECHO_SHARD).define('S', AosoItems.SHADOW_PLATE.get())
                .unlockedBy(getHasName(AosoItems.SHADOW_PLATE.get()), has(AosoItems.SHADOW_PLATE.get())).save(out);

        // The plate uses 4 void steel in the corners, 2 shards, 2 runes and one core in the
        // center; the armor at the end of this method consumes it.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, p)
                .pattern("VAV").pattern("RHR").pattern("VAV")
                .define('V', v).define('A', sh).define('R', ru).define('H', co)
                .unlockedBy(getHasName(v), has(v)).save(out);

        // Each piece call passes three pattern rows, then alternating character and item pairs.
        // The first item listed becomes the unlock criterion, so the blade tip unlocks on the
        // abyss shard.
        piece(out, Abyss.BLADE_TIP.get(), new String[]{"AVA", "VSV", "AVA"}, 'A', sh, 'V', v, 'S', star);
        piece(out, Abyss.BLADE_UPPER.get(), new String[]{"VRV", "AVA", "VRV"}, 'V', v, 'R', ru, 'A', sh);
        piece(out, Abyss.BLADE_MIDDLE.get(), new String[]{"VHV", "AVA", "VHV"}, 'V', v, 'H', co, 'A', sh);
        piece(out, Abyss.BLADE_LOWER.get(), new String[]{"VAV", "RHR", "VSV"}, 'V', v, 'A', sh, 'R', ru, 'H', co, 'S', star);
        // The two guards share a pattern and differ only in the item at T. Each is saved under the
        // default id taken from its own result, so they do not collide.
        piece(out, Abyss.GUARD_LEFT.get(), new String[]{"VVA", "RHT", "VVA"}, 'V', v, 'A', sh, 'R', ru, 'H', co, 'T', Items.TOTEM_OF_UNDYING);
        piece(out, Abyss.GUARD_RIGHT.get(), new String[]{"VVA", "RHT", "VVA"}, 'V', v, 'A', sh, 'R', ru, 'H', co, 'T', Items.HEART_OF_THE_SEA);
        piece(out, Abyss.HEART.get(), new String[]{"HRH", "RSR", "HRH"}, 'H', co, 'R', ru, 'S', star);
        piece(out, Abyss.GRIP.get(), new String[]{"TVT", "TRT", "TVT"}, 'T', th, 'V', v, 'R', ru);
        piece(out, Abyss.POMMEL.get(), new String[]{"VAV", "ASA", "VAV"}, 'V', v, 'A', sh, 'S', Items.WITHER_SKELETON_SKULL);

        // All nine pieces fill the grid in fixed positions, one each, and the recipe unlocks on
        // the heart piece.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, Abyss.GREATSWORD.get())
                .pattern("UTM").pattern("LHR").pattern("WGP")
                .define('U', Abyss.BLADE_UPPER.get()).define('T', Abyss.BLADE_TIP.get()).define('M', Abyss.BLADE_MIDDLE.get())
                .define('L', Abyss.GUARD_LEFT.get()).define('H', Abyss.HEART.get()).define('R', Abyss.GUARD_RIGHT.get())
                .define('W', Abyss.BLADE_LOWER.get()).define('G', Abyss.GRIP.get()).define('P', Abyss.POMMEL.get())
                .unlockedBy(getHasName(Abyss.HEART.get()), has(Abyss.HEART.get())).save(out);

        // Hope Heart from nine Abyssal Greatswords.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, LastHope.HOPE_HEART.get())
                .pattern("GGG").pattern("GGG").pattern("GGG")
                .define('G', Abyss.GREATSWORD.get())
                .unlockedBy(getHasName(Abyss.GREATSWORD.get()), has(Abyss.GREATSWORD.get())).save(out);

        // Balance, unlocked by the Hope Heart.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, LastHope.BALANCE.get())
                .pattern("GNG").pattern(" C ").pattern("OOO")
                .define('G', Items.GOLD_BLOCK).define('N', Items.NETHERITE_INGOT)
                .define('C', Items.CHAIN).define('O', Items.CRYING_OBSIDIAN)
                .unlockedBy(getHasName(LastHope.HOPE_HEART.get()), has(LastHope.HOPE_HEART.get()))
                .save(out, Aoso.id("balance"));

        // Blue Gem from lapis blocks, amethyst and a diamond block.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, Sivaros.BLUE_GEM.get())
                .pattern("LAL").pattern("ADA").pattern("LAL")
                .define('L', Items.LAPIS_BLOCK).define('A', Items.AMETHYST_SHARD)
                .define('D', Items.DIAMOND_BLOCK)
                .unlockedBy(getHasName(Items.DIAMOND_BLOCK), has(Items.DIAMOND_BLOCK)).save(out);

        // Sivaros food.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.FOOD, Sivaros.ROAST.get())
                .requires(Items.COOKED_BEEF).requires(Items.SWEET_BERRIES).requires(Items.GLOW_BERRIES)
                .unlockedBy(getHasName(Items.COOKED_BEEF), has(Items.COOKED_BEEF)).save(out);
        // Bowl, two wheat and wheat seeds, shapeless, give one rice.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.FOOD, Sivaros.RICE.get())
                .requires(Items.BOWL).requires(Items.WHEAT).requires(Items.WHEAT).requires(Items.WHEAT_SEEDS)
                .unlockedBy(getHasName(Items.WHEAT), has(Items.WHEAT)).save(out);
        // Glass bottle, both berry kinds and sugar, shapeless, give one juice.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.FOOD, Sivaros.JUICE.get())
                .requires(Items.GLASS_BOTTLE).requires(Items.SWEET_BERRIES).requires(Items.GLOW_BERRIES)
                .requires(Items.SUGAR)
                .unlockedBy(getHasName(Items.SWEET_BERRIES), has(Items.SWEET_BERRIES)).save(out);

        // Ambrosia: a golden apple in the center of gold blocks, diamonds, blaze powder and a ghast tear.
        ShapedRecipeBuilder.shaped(RecipeCategory.FOOD, LastHope.AMBROSIA.get())
                .pattern("GDG").pattern("BAT").pattern("GDG")
                .define('G', Items.GOLD_BLOCK).define('D', Items.DIAMOND)
                .define('A', Items.GOLDEN_APPLE).define('B', Items.BLAZE_POWDER)
                .define('T', Items.GHAST_TEAR)
                .unlockedBy(getHasName(Items.GOLDEN_APPLE), has(Items.GOLDEN_APPLE)).save(out);

        // Helmet: 4 plates and 1 hellfire core.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, Abyss.HELMET.get())
                .pattern("PHP").pattern("P P").define('P', p).define('H', co)
                .unlockedBy(getHasName(p), has(p)).save(out);
        // Chestplate: 7 plates and 1 core.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, Abyss.CHESTPLATE.get())
                .pattern("P P").pattern("PHP").pattern("PPP").define('P', p).define('H', co)
                .unlockedBy(getHasName(p), has(p)).save(out);
        // Leggings: 6 plates and 1 core.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, Abyss.LEGGINGS.get())
                .pattern("PHP").pattern("P P").pattern("P P").define('P', p).define('H', co)
                .unlockedBy(getHasName(p), has(p)).save(out);
        // Boots: 4 plates, with a nether star where the other pieces take a core.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, Abyss.BOOTS.get())
                .pattern("PHP").pattern("P P").define('P', p).define('H', star)
                .unlockedBy(getHasName(p), has(p)).save(out);
    }

    /**
     * Builds a shaped MISC recipe from loose arguments. keys must alternate a char and an Item,
     * hold at least one pair, and have even length. A char literal is boxed to Character, which
     * the cast below relies on; any other type fails the cast, and an odd length runs past the
     * array end.
     */
    private void piece(RecipeOutput out, Item result, String[] rows, Object... keys) {
        // Adds the rows in the order given, so rows[0] is the top row of the grid.
        ShapedRecipeBuilder b = ShapedRecipeBuilder.shaped(RecipeCategory.MISC, result);
        for (String r : rows) {
            b.pattern(r);
        }
        // first keeps the first Item in keys; the unlock criterion on the last line depends on it
        // being set.
        Item first = null;
        // Steps two slots at a time. For keys 'A', sh, 'V', v, the pairs are (0,1) and (2,3),
        // which define A and V, and first becomes sh.
        for (int i = 0; i < keys.length; i += 2) {
            Item it = (Item) keys[i + 1];
            if (first == null) {
                first = it;
            }
            b.define((Character) keys[i], it);
        }
        // Saves under the default id taken from the result, so each piece result may appear in
        // only one piece call.
        b.unlockedBy(getHasName(first), has(first)).save(out);
    }

    // --- Realm coins --------------------------------------------------------------

    private void coins(RecipeOutput out) {
        // Coins run in steps of nine: copper bit, silver mark, gold crown. Every conversion is
        // saved under an explicit id, since silver and copper are each the result of two recipes.
        Item c = Realm.COPPER_BIT.get();
        Item s = Realm.SILVER_MARK.get();
        Item g = Realm.GOLD_CROWN.get();

        // A full 3x3 of 9 copper bits gives 1 silver mark.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, s)
                .pattern("CCC").pattern("CCC").pattern("CCC")
                .define('C', c).unlockedBy("has_copper_bit", has(c))
                .save(out, Aoso.id("silver_mark_from_copper"));
        // One silver mark breaks back into 9 copper bits, so the exchange is lossless both ways.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, c, 9)
                .requires(s).unlockedBy("has_silver_mark", has(s))
                .save(out, Aoso.id("copper_bit_from_silver"));
        // Nine silver marks give 1 gold crown, so 81 copper bits give 9 silver marks, which give 1
        // crown.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, g)
                .pattern("SSS").pattern("SSS").pattern("SSS")
                .define('S', s).unlockedBy("has_silver_mark", has(s))
                .save(out, Aoso.id("gold_crown_from_silver"));
        // One gold crown breaks into 9 silver marks; this recipe's id stays apart from the
        // silver_mark_from_copper recipe above.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, s, 9)
                .requires(g).unlockedBy("has_gold_crown", has(g))
                .save(out, Aoso.id("silver_mark_from_gold"));
    }
}
