/*
 * Generates the block tag data for the aoso namespace: which tool mines each block quickly, which
 * tool tier each block needs, and membership in vanilla and NeoForge convention tags such as logs,
 * ores, portals and wither or dragon immunity. The data generator constructs the provider and then
 * calls addTags once. Every tag(key) call returns the builder for that key, so blocks added to the
 * same tag in different places all end up in one tag file.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.UnderworldLife;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.data.BlockTagsProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * Block tags: which block is mined by which tool, plus tool-tiers. Correct tags give
 * breaking speed and correct drops.
 */
public final class AosoBlockTags extends BlockTagsProvider {

    /**
     * The lookup future and file helper are passed straight to the parent, which resolves
     * registries before addTags runs and checks that referenced tag files exist.
     */
    public AosoBlockTags(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup, ExistingFileHelper files) {
        // "aoso" is the mod namespace handed to the parent provider, which it uses when checking
        // and naming this provider's output.
        super(output, lookup, "aoso", files);
    }

    /**
     * Calls get() on each registered block, so all registry objects must be bound before
     * generation. The lookup provider parameter is not used here.
     */
    @Override
    protected void addTags(HolderLookup.Provider provider) {
        // Asphodel becomes a small flower, so the game's small-flower checks apply to it.
        tag(BlockTags.SMALL_FLOWERS).add(UnderworldLife.ASPHODEL.get());

        tag(BlockTags.SWORD_EFFICIENT).add(UnderworldLife.POMEGRANATE_BUSH.get());

        // ---- pickaxe tag: every stone family + the special blocks ----
        var pick = tag(BlockTags.MINEABLE_WITH_PICKAXE);
        // Each stone family adds its base, stairs and slab to the pickaxe tag, stairs to STAIRS
        // and slabs to SLABS. For example, a family with a wall contributes four pickaxe entries
        // and one without contributes three.
        for (AosoBlocks.StoneFamily f : AosoBlocks.STONE_FAMILIES) {
            pick.add(f.base().get(), f.stairs().get(), f.slab().get());
            tag(BlockTags.STAIRS).add(f.stairs().get());
            tag(BlockTags.SLABS).add(f.slab().get());
            // The wall is optional. Without this null check, wall().get() would throw on families
            // that have none.
            if (f.wall() != null) {
                pick.add(f.wall().get());
                tag(BlockTags.WALLS).add(f.wall().get());
            }
        }
        // These are the pickaxe blocks outside the stone families. The sapphire ores, the sapphire
        // block and both obelisk blocks must also be here, because the iron-tier tag below only
        // sets the required tier, not the tool.
        pick.add(
                AosoBlocks.CHISELED_ASHSTONE.get(),
                AosoBlocks.ZAFODIL_PILLAR.get(),
                AosoBlocks.CHISELED_ZAFODIL.get(),
                AosoBlocks.CRACKED_ARASH_STONE_BRICKS.get(),
                AosoBlocks.KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.KRICKLES_SAPPHIRE_ORE.get(),
                AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get(),
                AosoBlocks.DEAD_ISLET_STONE.get(),
                AosoBlocks.WHISPER_STONE.get(),
                AosoBlocks.OBELISK_STONE.get(),
                AosoBlocks.OBELISK_GLYPH.get(),
                AosoBlocks.BLOOD_STONE.get(),
                AosoBlocks.HARDENED_BLOOD.get(),
                AosoBlocks.RIDDLE_STONE.get(),
                AosoBlocks.CHISELED_RIDDLE_STONE.get());

        // ---- the iron-tier ----
        tag(BlockTags.NEEDS_IRON_TOOL).add(
                AosoBlocks.KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.KRICKLES_SAPPHIRE_ORE.get(),
                AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get(),
                AosoBlocks.OBELISK_STONE.get(),
                AosoBlocks.OBELISK_GLYPH.get());

        // This is the shared convention tag for ores. All three ores join it, but the Krickles ore
        // gets neither of the ground tags below.
        tag(Tags.Blocks.ORES).add(
                AosoBlocks.KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get(),
                AosoBlocks.KRICKLES_SAPPHIRE_ORE.get());
        // The ground tags record the host stone: plain Krekels ore sits in stone, and its
        // deepslate variant in deepslate.
        tag(Tags.Blocks.ORES_IN_GROUND_STONE).add(AosoBlocks.KREKELS_SAPPHIRE_ORE.get());
        tag(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE).add(AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get());

        // A sapphire block can form part of a beacon pyramid.
        tag(BlockTags.BEACON_BASE_BLOCKS).add(AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get());

        // ---- the axe tag: bark and every wood family ----
        var axe = tag(BlockTags.MINEABLE_WITH_AXE);
        // Bark is not part of a wood family, so it is added by hand. Both the plain and the
        // smoldering form are included.
        axe.add(AosoBlocks.ANALOG_BARK.get(), AosoBlocks.SMOLDERING_ANALOG_BARK.get());
        // Each wood family adds six blocks to the axe tag. Each part also joins its matching
        // vanilla tag (logs, planks, wooden stairs, slabs and fences, fence gates), so every
        // family is treated like vanilla wood.
        for (AosoBlocks.WoodFamily w : AosoBlocks.WOOD_FAMILIES) {
            axe.add(w.log().get(), w.planks().get(), w.stairs().get(), w.slab().get(), w.fence().get(), w.gate().get());
            tag(BlockTags.LOGS).add(w.log().get());
            tag(BlockTags.PLANKS).add(w.planks().get());
            tag(BlockTags.WOODEN_STAIRS).add(w.stairs().get());
            tag(BlockTags.WOODEN_SLABS).add(w.slab().get());
            tag(BlockTags.WOODEN_FENCES).add(w.fence().get());
            tag(BlockTags.FENCE_GATES).add(w.gate().get());
        }
        // Whisperwood burns.
        tag(BlockTags.LOGS_THAT_BURN).add(AosoBlocks.WHISPERWOOD.log().get());

        // ---- growths & soil ----
        tag(BlockTags.MINEABLE_WITH_SHOVEL).add(
                AosoBlocks.BLOOD_SOIL.get(), AosoBlocks.BLOOD_GRASS_BLOCK.get(), AosoBlocks.BLOOD_MUD.get());
        // Blood soil, grass block and mud count as dirt.
        tag(BlockTags.DIRT).add(AosoBlocks.BLOOD_SOIL.get(), AosoBlocks.BLOOD_GRASS_BLOCK.get(), AosoBlocks.BLOOD_MUD.get());
        // This reuses the same pickaxe builder as the pick variable, so these blocks join the
        // earlier entries.
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(AosoBlocks.PACKED_BLOOD_MUD.get(), AosoBlocks.RUNED_BLOOD_STONE.get(),
                AosoBlocks.SCRATCHED_MURAL.get(), AosoBlocks.BLOOD_LANTERN.get(), AosoBlocks.HANGING_SKULL.get());
        // Blood grass is replaceable like grass and breaks quickly with a sword.
        tag(BlockTags.REPLACEABLE).add(AosoBlocks.BLOOD_GRASS.get());
        // Blood grass is also in the sword-efficient tag, like the pomegranate bush at the top.
        tag(BlockTags.SWORD_EFFICIENT).add(AosoBlocks.BLOOD_GRASS.get());

        // Only the stitched-hide base block joins WOOL, not its other variants.
        tag(BlockTags.WOOL).add(AosoBlocks.STITCHED_HIDE.base().get());

        // ---- Cosmos ----
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(
                Cosmos.NEPTUNE_ROCK.get(), Cosmos.NEPTUNE_CRYSTAL.get(), Cosmos.NEPTUNE_CRYSTAL_BRICKS.get(),
                Cosmos.ANCIENT_STONE.get(), Cosmos.CRACKED_ANCIENT_STONE_BRICKS.get(), Cosmos.ENGRAVED_ANCIENT_STONE.get(),
                Cosmos.KRICKLES_STONE.get(), Cosmos.KRICKLES_CRYSTAL.get(), Cosmos.KRICKLES_SHARD.get(),
                AosoBlocks.SHACKLES.get());
        // Neptune frost and both Krickles ground blocks break fastest with a shovel.
        tag(BlockTags.MINEABLE_WITH_SHOVEL).add(Cosmos.NEPTUNE_FROST.get(),
                Cosmos.KRICKLES_SOIL.get(), Cosmos.KRICKLES_FROSTGRASS.get());
        tag(BlockTags.DIRT).add(Cosmos.KRICKLES_SOIL.get(), Cosmos.KRICKLES_FROSTGRASS.get());
        // Silverwood leaves use the hoe and the leaves tag, matching the other leaves further
        // down.
        tag(BlockTags.MINEABLE_WITH_HOE).add(Cosmos.SILVERWOOD_LEAVES.get());
        tag(BlockTags.LEAVES).add(Cosmos.SILVERWOOD_LEAVES.get());
        // The Silverwood log is flammable here, like Whisperwood. No other log gets this tag.
        tag(BlockTags.LOGS_THAT_BURN).add(Cosmos.SILVERWOOD.log().get());
        // Shackles are in the pickaxe tag above and need a diamond-tier tool.
        tag(BlockTags.NEEDS_DIAMOND_TOOL).add(AosoBlocks.SHACKLES.get());

        // Gandi glass and relay withstand withers and the dragon.
        tag(BlockTags.WITHER_IMMUNE).add(Cosmos.GANDI_GLASS.get(), Cosmos.GANDI_RELAY.get());
        // The same two Gandi blocks appear in both immunity tags. Adding a block to only one would
        // leave it breakable by the other boss.
        tag(BlockTags.DRAGON_IMMUNE).add(Cosmos.GANDI_GLASS.get(), Cosmos.GANDI_RELAY.get());

        // ---- portals ----
        tag(BlockTags.PORTALS).add(AosoBlocks.BLOOD_PORTAL.get(), AosoBlocks.KORZ_RIFT.get());

        // Seal sockets and the rift cannot be destroyed by withers or the dragon.
        tag(BlockTags.WITHER_IMMUNE).add(AosoBlocks.WHISPER_SEAL_SOCKET.get(), AosoBlocks.BLOOD_SEAL_SOCKET.get(),
                AosoBlocks.KORZ_RIFT.get());
        tag(BlockTags.DRAGON_IMMUNE)
                .add(AosoBlocks.WHISPER_SEAL_SOCKET.get(), AosoBlocks.BLOOD_SEAL_SOCKET.get(), AosoBlocks.KORZ_RIFT.get());

        // ---- hoe-tier leaves and growths ----
        tag(BlockTags.MINEABLE_WITH_HOE).add(
                AosoBlocks.BLOODWOOD_LEAVES.get(), AosoBlocks.HARDENED_BLOOD.get());
        // Three leaf blocks join LEAVES. Bloodwood was already given the hoe just above, and the
        // other two get it on the next line.
        tag(BlockTags.LEAVES).add(
                AosoBlocks.BLOODWOOD_LEAVES.get(),
                AosoBlocks.ASHEN_LEAVES.get(),
                AosoBlocks.WHISPERWOOD_LEAVES.get());
        // Hardened blood, on the preceding hoe line, is also in the pickaxe list, so it ends up in
        // two mineable tags.
        tag(BlockTags.MINEABLE_WITH_HOE).add(AosoBlocks.ASHEN_LEAVES.get(), AosoBlocks.WHISPERWOOD_LEAVES.get());

        // ---- Everglow ----
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(
                Everglow.LUMEN_STONE.get(), Everglow.CHISELED_GLOWKEEPER_BRICKS.get(),
                Everglow.GLOWKEEPER_PILLAR.get(), Everglow.AZURE_CRYSTAL.get(),
                Everglow.VIOLET_CRYSTAL.get(), Everglow.AZURE_CLUSTER.get(), Everglow.VIOLET_CLUSTER.get());
        // Glimmer sand is the only Everglow block dug with a shovel.
        tag(BlockTags.MINEABLE_WITH_SHOVEL).add(Everglow.GLIMMER_SAND.get());
        tag(BlockTags.MINEABLE_WITH_HOE).add(Everglow.GLOW_MOSS.get(), Everglow.GLOWCAP_CAP.get());
        tag(BlockTags.MINEABLE_WITH_AXE).add(Everglow.GLOWCAP_STEM.get());
        // Lumen vines and glowworm silk can be climbed like ladders or vines.
        tag(BlockTags.CLIMBABLE).add(Everglow.LUMEN_VINES.get(), Everglow.GLOWWORM_SILK.get());

        // The Everglow and Steam City gates join the same PORTALS tag as the blood portal and the
        // rift.
        tag(BlockTags.PORTALS).add(Everglow.GATE.get());
        tag(BlockTags.PORTALS).add(SteamCity.STEAM_GATE.get());

        // ---- Steam City, plus the Krickles stone variants ----
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(
                SteamCity.STEAM_VENT.get(), SteamCity.CHIMNEY_POT.get(), SteamCity.BRASS_GEAR.get(),
                SteamCity.GREAT_CLOCK.get(),
                SteamCity.RUSTED_PLATING.get(),
                SteamCity.STEAM_ENGINE.get(), SteamCity.COPPER_PIPE.get(),
                Cosmos.CHISELED_KRICKLES_STONE.get(), Cosmos.GILDED_KRICKLES_STONE.get(),
                Cosmos.KRICKLES_PILLAR.get());

        // The steam gate, like every portal gate here, is listed in both the wither and the dragon
        // immunity tags.
        tag(BlockTags.WITHER_IMMUNE).add(SteamCity.STEAM_GATE.get());
        tag(BlockTags.DRAGON_IMMUNE).add(SteamCity.STEAM_GATE.get());

        // The Everglow gate, deep door lock and keeper seal are protected from both bosses.
        tag(BlockTags.WITHER_IMMUNE).add(Everglow.GATE.get(), Everglow.DEEP_DOOR_LOCK.get(),
                Everglow.KEEPER_SEAL.get());
        tag(BlockTags.DRAGON_IMMUNE).add(Everglow.GATE.get(), Everglow.DEEP_DOOR_LOCK.get(),
                Everglow.KEEPER_SEAL.get());

        // Glow moss is both dirt and hoe-mineable.
        tag(BlockTags.DIRT).add(Everglow.GLOW_MOSS.get());

        // ---- the Underworld ----
        tag(BlockTags.MINEABLE_WITH_PICKAXE).add(
                Underworld.INFERNAL_ROCK.get(), Underworld.CRACKED_INFERNAL_BRICKS.get(),
                Underworld.HORNED_INFERNAL_BRICKS.get(), Underworld.INFERNAL_PILLAR.get(),
                Underworld.SMOLDERING_ROCK.get(), Underworld.EMBER_CLUSTER.get());
        // Ash and ember ash break fastest with a shovel.
        tag(BlockTags.MINEABLE_WITH_SHOVEL).add(Underworld.ASH.get(), Underworld.EMBER_ASH.get());

        // Fire on infernal and smoldering rock burns forever.
        tag(BlockTags.INFINIBURN_NETHER).add(Underworld.INFERNAL_ROCK.get(),
                Underworld.SMOLDERING_ROCK.get());
        // Ash gives soul fire when lit and speeds up boots enchanted with Soul Speed, as soul soil
        // does.
        tag(BlockTags.SOUL_FIRE_BASE_BLOCKS).add(Underworld.ASH.get());
        tag(BlockTags.SOUL_SPEED_BLOCKS).add(Underworld.ASH.get());

        // The Underworld gate is the last portal, and the immunity lines below protect it as they
        // do the other gates.
        tag(BlockTags.PORTALS).add(Underworld.GATE.get());
        // the gate withstands withers and the dragon
        tag(BlockTags.WITHER_IMMUNE).add(Underworld.GATE.get());
        tag(BlockTags.DRAGON_IMMUNE).add(Underworld.GATE.get());
    }
}
