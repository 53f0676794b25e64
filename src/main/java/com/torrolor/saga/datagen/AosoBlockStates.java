/*
 * Writes the blockstate files, block models and item models for the mod's blocks under the "aoso"
 * namespace during data generation. The helpers derive each block's model and default texture
 * path, block/<registry path>, from its registry name. registerStatesAndModels first loops over
 * the stone and wood family lists and then handles single blocks group by group. A block model is
 * either built from a NeoForge template, a vanilla parent with new textures, or a hand-made model
 * referenced without an existence check. Several item models reuse block/<name>, so they depend on
 * a block model of that exact name being generated in the same run.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.block.BloodPortalBlock;
import com.torrolor.saga.block.KorzRiftBlock;
import com.torrolor.saga.block.MuralBlock;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.lords.UnderworldLords;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.neoforged.neoforge.client.model.generators.BlockStateProvider;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Generates blockstates and block/item models for every AOSO block. */
public final class AosoBlockStates extends BlockStateProvider {

    /**
     * The "aoso" mod id passed to the parent is the namespace that modLoc resolves into, so every
     * tex and modLoc path below lands in aoso:block/... or aoso:item/....
     */
    public AosoBlockStates(PackOutput output, ExistingFileHelper files) {
        super(output, "aoso", files);
    }

    /**
     * Takes the path of the block's registry key, so "aoso:blood_stone" yields "blood_stone". The
     * block must already be registered, because getKey is called on the result without a check.
     */
    private static String name(Block b) {
        return BuiltInRegistries.BLOCK.getKey(b).getPath();
    }

    /**
     * Maps a bare name to aoso:block/<name>. A missing texture file only shows up when the game
     * loads the model.
     */
    private ResourceLocation tex(String name) {
        return modLoc("block/" + name);
    }

    /**
     * Builds a cube_all model whose texture shares the block's registry path, and reuses that
     * model for the item. Blocks that use cube therefore need a texture file named exactly like
     * the block.
     */
    private void cube(Block b) {
        simpleBlockWithItem(b, cubeAll(b));
    }

    /** Item model that points at the block's own generated model. */
    private void itemFromModel(Block b) {
        // An unchecked model file skips the ExistingFileHelper lookup. It works only because
        // another call in this run generates block/<name>, such as stairsBlock, slabBlock,
        // logBlock or axisBlock.
        simpleBlockItem(b, new ModelFile.UncheckedModelFile(modLoc("block/" + name(b))));
    }

    /**
     * axisBlock writes the vertical model as block/<block name> plus a horizontal variant.
     * itemFromModel then points the item at that vertical model, so the item shows the pillar
     * standing upright.
     */
    private void pillar(RotatedPillarBlock b, String side, String top) {
        axisBlock(b, tex(side), tex(top));
        itemFromModel(b);
    }

    @Override
    protected void registerStatesAndModels() {
        // ---- stone families: full kit off the base texture ----
        for (AosoBlocks.StoneFamily f : AosoBlocks.STONE_FAMILIES) {
            // Each family's stairs, slab and wall are textured from the base block's texture,
            // block/<base name>.
            Block base = f.base().get();
            String n = name(base);
            ResourceLocation t = tex(n);
            // ZAFODIL_PILLAR's blockstate comes from the pillar call further down. A cube here
            // would add a second, conflicting definition for the same block.
            if (base != AosoBlocks.ZAFODIL_PILLAR.get()) cube(base); // the pillar gets its own axis model below
            stairsBlock(f.stairs().get(), t);
            itemFromModel(f.stairs().get());
            // The double-slab state reuses the base block's own model at block/<n> rather than
            // building a new full cube. For the zafodil pillar family, that is the vertical axis
            // model.
            slabBlock(f.slab().get(), modLoc("block/" + n), t);
            itemFromModel(f.slab().get());
            // Walls are optional per family. A wall's item needs the dedicated wallInventory
            // model, because the blockstate is multipart and has no single model the item could
            // point at.
            if (f.wall() != null) {
                wallBlock(f.wall().get(), t);
                simpleBlockItem(f.wall().get(), models().wallInventory(name(f.wall().get()) + "_inventory", t));
            }
        }

        // ---- wood families ----
        for (AosoBlocks.WoodFamily w : AosoBlocks.WOOD_FAMILIES) {
            // logBlock expects two textures, block/<log name> for the sides and block/<log
            // name>_top for the ends.
            logBlock(w.log().get());
            itemFromModel(w.log().get());
            cube(w.planks().get());
            // Stairs, slab, fence and gate all take the planks texture. Because cube already
            // produced block/<planks name>, passing t as the double-slab model also reuses that
            // cube model.
            ResourceLocation t = tex(name(w.planks().get()));
            stairsBlock(w.stairs().get(), t);
            itemFromModel(w.stairs().get());
            slabBlock(w.slab().get(), t, t);
            itemFromModel(w.slab().get());
            fenceBlock(w.fence().get(), t);
            // Fences are multipart like walls, so the item gets its own fenceInventory model named
            // <fence>_inventory.
            simpleBlockItem(w.fence().get(), models().fenceInventory(name(w.fence().get()) + "_inventory", t));
            fenceGateBlock(w.gate().get(), t);
            itemFromModel(w.gate().get());
        }

        // ---- base blocks ----
        cube(AosoBlocks.CHISELED_ASHSTONE.get());
        // Registers the only blockstate for ZAFODIL_PILLAR, which the stone family loop
        // deliberately left out.
        pillar(AosoBlocks.ZAFODIL_PILLAR.get(), "zafodil_pillar", "zafodil_pillar_top");
        cube(AosoBlocks.CHISELED_ZAFODIL.get());
        cube(AosoBlocks.CRACKED_ARASH_STONE_BRICKS.get());

        // ---- sapphire ore + blocks ----
        cube(AosoBlocks.KREKELS_SAPPHIRE_ORE.get());
        cube(AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get());
        cube(AosoBlocks.KRICKLES_SAPPHIRE_ORE.get());
        cube(AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get());

        // ---- analog wood ----
        pillar(AosoBlocks.ANALOG_BARK.get(), "analog_bark", "analog_bark_top");
        pillar(AosoBlocks.SMOLDERING_ANALOG_BARK.get(), "smoldering_analog_bark", "smoldering_analog_bark_top");

        // ---- glyph procession ----
        cube(AosoBlocks.DEAD_ISLET_STONE.get());
        cube(AosoBlocks.WHISPER_STONE.get());
        cube(AosoBlocks.OBELISK_STONE.get());
        cube(AosoBlocks.OBELISK_GLYPH.get());

        // ---- blood nation ----
        cube(AosoBlocks.BLOOD_STONE.get());
        cube(AosoBlocks.HARDENED_BLOOD.get());
        cube(AosoBlocks.BLOOD_SOIL.get());
        // Leaves use cutout_mipped so the transparent pixels in the texture are not drawn as
        // solid.
        simpleBlockWithItem(AosoBlocks.BLOODWOOD_LEAVES.get(),
                models().cubeAll(name(AosoBlocks.BLOODWOOD_LEAVES.get()), tex("bloodwood_leaves"))
                        .renderType("cutout_mipped"));
        // grass block: side / underside / top, like vanilla grass_block.
        simpleBlockWithItem(AosoBlocks.BLOOD_GRASS_BLOCK.get(), models().cubeBottomTop(
                name(AosoBlocks.BLOOD_GRASS_BLOCK.get()),
                tex("blood_grass_block_side"), tex("blood_soil"), tex("blood_grass_block_top")));
        // cross plant + inventory sprite so the item reads like a plant, not a dark block.
        simpleBlock(AosoBlocks.BLOOD_GRASS.get(),
                models().cross(name(AosoBlocks.BLOOD_GRASS.get()), tex("blood_grass"))
                        .renderType("cutout"));
        // The block uses a cross model, which would look wrong as an inventory item. A flat
        // item/generated sprite built from the same texture is used instead.
        itemModels().withExistingParent(name(AosoBlocks.BLOOD_GRASS.get()), mcLoc("item/generated"))
                .texture("layer0", tex("blood_grass"));
        // mud blocks and runed stone
        cube(AosoBlocks.BLOOD_MUD.get());
        cube(AosoBlocks.PACKED_BLOOD_MUD.get());
        cube(AosoBlocks.RUNED_BLOOD_STONE.get());
        // scratched mural: one model per PART (0..8), rotated to facing.
        ModelFile[] mural = new ModelFile[9];
        // Each of the nine PART values gets a model named scratched_mural_<i> with texture
        // scratched_mural_<i>. The template's argument order is down, up, north, south, east,
        // west, so the mural texture sits on the north face.
        for (int i = 0; i < 9; i++) {
            ResourceLocation bs = tex("blood_stone"); // blood stone on every face but the mural one
            mural[i] = models().cube("scratched_mural_" + i, bs, bs, tex("scratched_mural_" + i), bs, bs, bs)
                    .texture("particle", bs);
        }
        // The +180 turns the model's north face toward FACING. For FACING south, toYRot is 0,
        // giving 180; for north, 180 gives 360 % 360 = 0; for east, 270 gives 450 % 360 = 90.
        getVariantBuilder(AosoBlocks.SCRATCHED_MURAL.get())
                .forAllStates(s -> ConfiguredModel.builder()
                        .modelFile(mural[s.getValue(MuralBlock.PART).intValue()])
                        // facing rotation offset by 180 degrees
                        .rotationY(((int) s.getValue(MuralBlock.FACING).toYRot() + 180) % 360).build());
        simpleBlockItem(AosoBlocks.SCRATCHED_MURAL.get(), mural[4]); // inventory: center frame
        // hanging skull: hand-made model, rotated to facing
        horizontalBlock(AosoBlocks.HANGING_SKULL.get(),
                new ModelFile.UncheckedModelFile(modLoc("block/hanging_skull")));
        // The item inherits directly from the hand-made skull model, so the model file has to live
        // under the mod's block models.
        itemModels().withExistingParent(name(AosoBlocks.HANGING_SKULL.get()), modLoc("block/hanging_skull"));
        simpleBlock(AosoBlocks.BLOOD_TORCH.get(),
                models().torch(name(AosoBlocks.BLOOD_TORCH.get()), tex("blood_torch"))
                        .renderType("cutout"));
        // horizontalBlock turns the wall-torch model by (toYRot + 90) % 360. For example, east
        // gives (270 + 90) % 360 = 0 and south gives 90. This block gets no item model of its own;
        // the blood_torch sprite below stands for the torch.
        horizontalBlock(AosoBlocks.BLOOD_WALL_TORCH.get(),
                models().torchWall(name(AosoBlocks.BLOOD_WALL_TORCH.get()), tex("blood_torch"))
                        .renderType("cutout"), 90);
        itemModels().withExistingParent("blood_torch", mcLoc("item/generated"))
                .texture("layer0", tex("blood_torch"));
        // blood lantern: vanilla lantern templates with the blood texture.
        ModelFile lantern = models().withExistingParent("blood_lantern", mcLoc("block/template_lantern"))
                .texture("lantern", tex("blood_lantern")).renderType("cutout");
        // LanternBlock.HANGING chooses between the two templates. Both get the same blood_lantern
        // texture and cutout rendering.
        ModelFile hanging = models().withExistingParent("blood_lantern_hanging", mcLoc("block/template_hanging_lantern"))
                .texture("lantern", tex("blood_lantern")).renderType("cutout");
        getVariantBuilder(AosoBlocks.BLOOD_LANTERN.get())
                .forAllStates(s -> ConfiguredModel.builder()
                        .modelFile(s.getValue(net.minecraft.world.level.block.LanternBlock.HANGING) ? hanging : lantern).build());
        // The lantern item takes its sprite from item/blood_lantern, not from the block texture
        // used by the two block models.
        itemModels().withExistingParent("blood_lantern", mcLoc("item/generated"))
                .texture("layer0", modLoc("item/blood_lantern"));
        // blood fluid: empty model, only the particle texture.
        simpleBlock(AosoBlocks.BLOOD.get(), models().getBuilder("blood")
                .texture("particle", tex("blood_still")));
        // blood portal: vanilla nether-portal plane models retextured, one per axis.
        ModelFile px = models().withExistingParent("blood_portal_ns", mcLoc("block/nether_portal_ns"))
                .texture("portal", tex("blood_still")).texture("particle", tex("blood_still"))
                .renderType("translucent");
        // Vanilla puts axis X on the ns plane and axis Z on the ew plane, and the AXIS selector
        // below keeps that pairing. Translucent rendering lets the portal be seen through.
        ModelFile pz = models().withExistingParent("blood_portal_ew", mcLoc("block/nether_portal_ew"))
                .texture("portal", tex("blood_still")).texture("particle", tex("blood_still"))
                .renderType("translucent");
        getVariantBuilder(AosoBlocks.BLOOD_PORTAL.get())
                .forAllStates(s -> ConfiguredModel.builder()
                        .modelFile(s.getValue(BloodPortalBlock.AXIS) == Direction.Axis.X ? px : pz).build());
        // seal sockets: stone shell with the seal on the front face.
        ModelFile ws = models().orientable("whisper_seal_socket",
                tex("obelisk_stone"), tex("whisper_seal_socket"), tex("obelisk_stone"));
        // orientable places the front texture on the model's north face. horizontalBlock's default
        // offset of 180 maps FACING north to (180 + 180) % 360 = 0, so the seal shows on the
        // facing side.
        horizontalBlock(AosoBlocks.WHISPER_SEAL_SOCKET.get(), ws);
        ModelFile bs = models().orientable("blood_seal_socket",
                tex("blood_stone_bricks"), tex("blood_seal_socket"), tex("runed_blood_stone"));
        // This socket takes runed blood stone for the top, blood stone bricks for the sides and
        // its own seal texture for the front. It gets no item model here.
        horizontalBlock(AosoBlocks.BLOOD_SEAL_SOCKET.get(), bs);
        // korz rift: same portal-plane models with the rift texture.
        ModelFile rx = models().withExistingParent("korz_rift_ns", mcLoc("block/nether_portal_ns"))
                .texture("portal", tex("korz_rift")).texture("particle", tex("korz_rift"))
                .renderType("translucent");
        ModelFile rz = models().withExistingParent("korz_rift_ew", mcLoc("block/nether_portal_ew"))
                .texture("portal", tex("korz_rift")).texture("particle", tex("korz_rift"))
                .renderType("translucent");
        // Uses the same axis-to-model rule as the blood portal: X picks the ns plane and anything
        // else picks the ew plane.
        getVariantBuilder(AosoBlocks.KORZ_RIFT.get())
                .forAllStates(s -> ConfiguredModel.builder()
                        .modelFile(s.getValue(KorzRiftBlock.AXIS) == Direction.Axis.X ? rx : rz).build());

        // ---- riddles ----
        cube(AosoBlocks.RIDDLE_STONE.get());
        cube(AosoBlocks.CHISELED_RIDDLE_STONE.get());
        // Both leaf blocks follow the bloodwood pattern: one cube_all model in cutout_mipped,
        // reused for the item.
        simpleBlockWithItem(AosoBlocks.ASHEN_LEAVES.get(),
                models().cubeAll(name(AosoBlocks.ASHEN_LEAVES.get()), tex("ashen_leaves"))
                        .renderType("cutout_mipped"));
        simpleBlockWithItem(AosoBlocks.WHISPERWOOD_LEAVES.get(),
                models().cubeAll(name(AosoBlocks.WHISPERWOOD_LEAVES.get()), tex("whisperwood_leaves"))
                        .renderType("cutout_mipped"));

        // ---- seal altar ----
        simpleBlockWithItem(AosoBlocks.SEAL_ALTAR.get(), models().cubeBottomTop(
                name(AosoBlocks.SEAL_ALTAR.get()), tex("seal_altar_side"), tex("obelisk_stone"),
                tex("seal_altar_top")));

        // ---- Cosmos ----
        cube(Cosmos.NEPTUNE_FROST.get());
        // Each of these Cosmos blocks gets a cube_all model with a texture named after its own
        // registry path.
        cube(Cosmos.NEPTUNE_ROCK.get());
        cube(Cosmos.ANCIENT_STONE.get());
        cube(Cosmos.CRACKED_ANCIENT_STONE_BRICKS.get());
        cube(Cosmos.ENGRAVED_ANCIENT_STONE.get());

        cube(Cosmos.KRICKLES_SOIL.get());
        cube(Cosmos.KRICKLES_STONE.get());
        cube(Cosmos.KRICKLES_CRYSTAL.get());
        cube(Cosmos.CHISELED_KRICKLES_STONE.get());
        cube(Cosmos.GILDED_KRICKLES_STONE.get());

        // pillar; its item uses the existing pillar model
        axisBlock(Cosmos.KRICKLES_PILLAR.get(),
                tex("krickles_pillar"),
                tex("krickles_pillar_top"));
        // getExistingFile looks the model up through ExistingFileHelper. It must come after the
        // axisBlock call that builds block/krickles_pillar in this same run.
        simpleBlockItem(Cosmos.KRICKLES_PILLAR.get(),
                models().getExistingFile(modLoc("block/krickles_pillar")));

        for (var b : new net.minecraft.world.level.block.Block[]{
                Cosmos.NEPTUNE_CRYSTAL.get(), Cosmos.NEPTUNE_CRYSTAL_BRICKS.get(), Cosmos.GANDI_GLASS.get()}) {
            // Glass-like blocks render translucent. The model name and the texture name both come
            // from the registry path.
            simpleBlockWithItem(b, models().cubeAll(name(b), tex(name(b))).renderType("translucent"));
        }

        // frostgrass: side / underside (soil) / top
        simpleBlockWithItem(Cosmos.KRICKLES_FROSTGRASS.get(), models().cubeBottomTop(
                name(Cosmos.KRICKLES_FROSTGRASS.get()),
                tex("krickles_frostgrass_side"), tex("krickles_soil"), tex("krickles_frostgrass_top")));

        // silverwood leaves
        simpleBlockWithItem(Cosmos.SILVERWOOD_LEAVES.get(),
                models().cubeAll(name(Cosmos.SILVERWOOD_LEAVES.get()), tex("silverwood_leaves"))
                        .renderType("cutout_mipped"));

        // krickles shard: directional cross model + inventory sprite
        directionalBlock(Cosmos.KRICKLES_SHARD.get(),
                models().cross("krickles_shard", tex("krickles_shard"))
                        .renderType("cutout"));
        // directionalBlock turns the cross model to match the block's facing. The item gets a flat
        // sprite from the same texture instead of the rotated cross.
        itemModels().withExistingParent("krickles_shard", mcLoc("item/generated"))
                .texture("layer0", tex("krickles_shard"));
        // gandi relay: cross model + inventory sprite
        simpleBlock(Cosmos.GANDI_RELAY.get(),
                models().cross("gandi_relay", tex("gandi_relay")).renderType("cutout"));
        // Uses the same cross-plus-sprite pattern as blood grass, with no rotation.
        itemModels().withExistingParent("gandi_relay", mcLoc("item/generated"))
                .texture("layer0", tex("gandi_relay"));

        // ---- Shackles ----
        horizontalBlock(
                AosoBlocks.SHACKLES.get(),
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/shackles")),
                0
        );

        // ---- Underworld ----
        for (var b : new net.minecraft.world.level.block.Block[]{
                Underworld.INFERNAL_ROCK.get(), Underworld.CRACKED_INFERNAL_BRICKS.get(),
                Underworld.HORNED_INFERNAL_BRICKS.get(), Underworld.SMOLDERING_ROCK.get(),
                Underworld.ASH.get(), Underworld.EMBER_ASH.get()}) cube(b);
        // Infernal pillar textures follow the _top convention that pillar expects.
        pillar(Underworld.INFERNAL_PILLAR.get(), "infernal_pillar", "infernal_pillar_top");
        // ember grass: cross plant + inventory sprite
        simpleBlock(Underworld.EMBER_GRASS.get(),
                models().cross("ember_grass", tex("ember_grass"))
                        .renderType("cutout"));
        // Gives ember grass its flat inventory sprite, since its block model is a cross.
        itemModels().withExistingParent("ember_grass", mcLoc("item/generated"))
                .texture("layer0", tex("ember_grass"));
        // ember cluster: directional cross model like the krickles shard
        directionalBlock(Underworld.EMBER_CLUSTER.get(),
                models().cross("ember_cluster", tex("ember_cluster"))
                        .renderType("cutout"));
        // Gives ember cluster the same kind of flat sprite as the krickles shard.
        itemModels().withExistingParent("ember_cluster", mcLoc("item/generated"))
                .texture("layer0", tex("ember_cluster"));
        // A single hand-made model for every state of the gate, with no rotation, and no item
        // model here.
        simpleBlock(Underworld.GATE.get(),
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/underworld_gate")));

        // shackles item uses the block model
        simpleBlockItem(AosoBlocks.SHACKLES.get(),
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/shackles")));

        // ---- Pomegranate bush: a cross plant (cutout) per AGE stage ----
        getVariantBuilder(UnderworldLife.POMEGRANATE_BUSH.get()).forAllStates(st -> {
            // The model name and texture both carry the stage number. For AGE 2, the state uses
            // pomegranate_bush_stage2 with texture block/pomegranate_bush_stage2. The lambda runs
            // once per state, and repeated builder names refer to the same generated model.
            int age = st.getValue(com.torrolor.saga.underworld.life.PomegranateBushBlock.AGE);
            return ConfiguredModel.builder()
                    .modelFile(models().cross("pomegranate_bush_stage" + age,
                            tex("pomegranate_bush_stage" + age)).renderType("cutout"))
                    .build();
        });

        // ---- Asphodel: an Underworld flower (a cross plant, cutout) ----
        simpleBlock(UnderworldLife.ASPHODEL.get(),
                models().cross("asphodel", tex("asphodel")).renderType("cutout"));

        // ---- Great Anvil: vanilla anvil template retextured, horizontally oriented ----
        net.neoforged.neoforge.client.model.generators.ModelFile anvil = models().withExistingParent(
                        "great_anvil", mcLoc("block/template_anvil"))
                .texture("top", tex("great_anvil_top"))
                .texture("body", tex("great_anvil"))
                .texture("particle", tex("great_anvil"));
        // An offset of 0 turns the anvil by FACING's toYRot alone. North gives 180, east gives
        // 270, south gives 0 and west gives 90.
        horizontalBlock(UnderworldLords.GREAT_ANVIL.get(), anvil, 0);
        // The item shows the same retextured anvil model as the block.
        simpleBlockItem(UnderworldLords.GREAT_ANVIL.get(), anvil);
        // Asphodel's block has only a cross model, so its item gets a flat sprite from the flower
        // texture.
        itemModels().withExistingParent("asphodel", mcLoc("item/generated"))
                .texture("layer0", tex("asphodel"));

        // ---- Everglow ----
        for (var b : new net.minecraft.world.level.block.Block[]{
                Everglow.LUMEN_STONE.get(), Everglow.CHISELED_GLOWKEEPER_BRICKS.get(),
                Everglow.GLOW_MOSS.get(), Everglow.GLIMMER_SAND.get(),
                Everglow.GLOWCAP_CAP.get(), Everglow.AZURE_CRYSTAL.get(),
                Everglow.VIOLET_CRYSTAL.get(), Everglow.DEEP_DOOR_LOCK.get()}) cube(b);
        // Both Everglow pillars use pillar, so each item shows the upright model.
        pillar(Everglow.GLOWKEEPER_PILLAR.get(), "glowkeeper_pillar", "glowkeeper_pillar_top");
        pillar(Everglow.GLOWCAP_STEM.get(), "glowcap_stem", "glowcap_stem_top");
        // plants: cross models + inventory sprites
        for (var b : new net.minecraft.world.level.block.Block[]{
                Everglow.GLOW_SPROUTS.get(), Everglow.GLOWCAP.get()}) {
            // The plant's model, its texture and its item sprite all share the registry path.
            simpleBlock(b, models().cross(name(b), tex(name(b))).renderType("cutout"));
            itemModels().withExistingParent(name(b), mcLoc("item/generated"))
                    .texture("layer0", tex(name(b)));
        }
        // wall crystals: directional cross models
        for (var b : new net.minecraft.world.level.block.Block[]{
                Everglow.AZURE_CLUSTER.get(), Everglow.VIOLET_CLUSTER.get()}) {
            // These clusters differ from the plants above only in turning with the block's facing.
            directionalBlock(b, models().cross(name(b), tex(name(b))).renderType("cutout"));
            itemModels().withExistingParent(name(b), mcLoc("item/generated"))
                    .texture("layer0", tex(name(b)));
        }
        // hanging growth: TIP picks the tip or body model; the item shows the tip
        for (var b : new net.minecraft.world.level.block.Block[]{
                Everglow.LUMEN_VINES.get(), Everglow.GLOWWORM_SILK.get()}) {
            // Each hanging block needs two textures, <name> for the body and <name>_tip for the
            // end.
            String n = name(b);
            net.neoforged.neoforge.client.model.generators.ModelFile body =
                    models().cross(n, tex(n)).renderType("cutout");
            net.neoforged.neoforge.client.model.generators.ModelFile tip =
                    models().cross(n + "_tip", tex(n + "_tip")).renderType("cutout");
            getVariantBuilder(b).forAllStates(st -> ConfiguredModel.builder()
                    .modelFile(st.getValue(com.torrolor.saga.everglow.HangingGlowBlock.TIP) ? tip : body)
                    .build());
            // The item sprite uses the tip texture, not the body texture.
            itemModels().withExistingParent(n, mcLoc("item/generated"))
                    .texture("layer0", tex(n + "_tip"));
        }
        // gate: separate hand-made models for the dark and lit states
        net.neoforged.neoforge.client.model.generators.ModelFile poolDark =
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/everglow_gate_dark"));
        // Neither gate model is checked for existence, and the gate gets no item model here.
        net.neoforged.neoforge.client.model.generators.ModelFile poolLit =
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/everglow_gate_lit"));
        getVariantBuilder(Everglow.GATE.get()).forAllStates(st -> ConfiguredModel.builder()
                .modelFile(st.getValue(com.torrolor.saga.everglow.EverglowGateBlock.LIT) ? poolLit : poolDark)
                .build());
        // keeper seal: the seal texture on top
        net.neoforged.neoforge.client.model.generators.ModelFile seal = models().cubeBottomTop(
                "keeper_seal", tex("chiseled_glowkeeper_bricks"), tex("glowkeeper_bricks"),
                tex("keeper_seal"));
        // cubeBottomTop's argument order is side, bottom, top. The chiseled bricks go on the
        // sides, plain bricks underneath and the seal on top, and the item reuses this model.
        simpleBlockWithItem(Everglow.KEEPER_SEAL.get(), seal);

        // ---- Steam City ----
        net.neoforged.neoforge.client.model.generators.ModelFile vent = models().cubeBottomTop(
                "steam_vent", tex("steam_vent_side"), tex("steam_vent_top"), tex("steam_vent_top"));
        // The vent's top texture fills both the bottom and the top slots, so both ends of the
        // block look the same.
        simpleBlockWithItem(SteamCity.STEAM_VENT.get(), vent);
        // getExistingFile fails at data generation if the hand-made chimney_pot model is not in
        // the resources.
        simpleBlockWithItem(SteamCity.CHIMNEY_POT.get(),
                models().getExistingFile(modLoc("block/chimney_pot")));
        // Uses horizontalBlock's default offset of 180. The item is the sprite defined below, not
        // this model.
        horizontalBlock(SteamCity.BRASS_GEAR.get(),
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/brass_gear")));
        // clock: empty model with a copper particle texture
        simpleBlock(SteamCity.GREAT_CLOCK.get(), models().getBuilder("great_clock")
                .texture("particle", mcLoc("block/cut_copper")));
        // Both items here are flat sprites. The gear's sprite comes from the block texture folder,
        // while the clock's comes from item/great_clock.
        itemModels().withExistingParent("brass_gear", mcLoc("item/generated"))
                .texture("layer0", tex("brass_gear"));
        itemModels().withExistingParent("great_clock", mcLoc("item/generated"))
                .texture("layer0", modLoc("item/great_clock"));

        cube(SteamCity.RUSTED_PLATING.get());
        // engine: orientable, front texture on the facing side
        net.neoforged.neoforge.client.model.generators.ModelFile engine = models().orientable(
                "steam_engine", tex("steam_engine_side"), tex("steam_engine_front"),
                tex("steam_engine_top"));
        // Uses the same orientable layout as the seal sockets, so the front texture faces FACING.
        // The item shows the unrotated model.
        horizontalBlock(SteamCity.STEAM_ENGINE.get(), engine);
        simpleBlockItem(SteamCity.STEAM_ENGINE.get(), engine);
        // pipe: one model, rotated per axis
        net.neoforged.neoforge.client.model.generators.ModelFile pipe =
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/copper_pipe"));
        // The model as authored is used unchanged for axis Y. For Z, a 90 degree X rotation lays
        // it along Z. For X, the extra 90 degree Y rotation swings that Z-aligned model onto X.
        getVariantBuilder(SteamCity.COPPER_PIPE.get()).forAllStates(st -> {
            net.minecraft.core.Direction.Axis a = st.getValue(
                    net.minecraft.world.level.block.RotatedPillarBlock.AXIS);
            ConfiguredModel.Builder<?> b = ConfiguredModel.builder().modelFile(pipe);
            if (a == net.minecraft.core.Direction.Axis.Z) b.rotationX(90);
            if (a == net.minecraft.core.Direction.Axis.X) b.rotationX(90).rotationY(90);
            return b.build();
        });
        // The item shows the pipe in its unrotated, axis-Y form.
        simpleBlockItem(SteamCity.COPPER_PIPE.get(), pipe);
        // gate: X axis -> yaw 0, Z axis -> yaw 90
        net.neoforged.neoforge.client.model.generators.ModelFile steam =
                new net.neoforged.neoforge.client.model.generators.ModelFile.UncheckedModelFile(
                        modLoc("block/steam_gate"));
        // Only two yaw values are used, so the gate model is turned to match the AXIS state. This
        // block gets no item model here.
        getVariantBuilder(SteamCity.STEAM_GATE.get()).forAllStates(st -> ConfiguredModel.builder()
                .modelFile(steam)
                .rotationY(st.getValue(com.torrolor.saga.steam.SteamGateBlock.AXIS)
                        == net.minecraft.core.Direction.Axis.X ? 0 : 90)
                .build());
    }
}
