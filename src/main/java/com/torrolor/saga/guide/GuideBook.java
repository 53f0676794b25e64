/*
 * Keeps a fixed, ordered table of guide chapters and pages whose ids build translation keys, plus
 * a login handler that hands out the guide item or announces a new edition. The Chapter and Entry
 * records turn their ids into lang keys, and the small factory methods fill in the entity and
 * scale a page leaves out. onLogin compares the version stored in the player's persistent data
 * with the running mod version. It gives the book when nothing is stored and sends an update note
 * when the versions differ, then records the current version so later logins on that version do
 * nothing. openScreen is a replaceable hook that defaults to a no-op.
 */
package com.torrolor.saga.guide;

import com.torrolor.saga.registry.AosoItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** "Aoso's Guide" — the mod's in-world help book. Everyone gets one on first join;
 *  bumping the mod version re-notifies existing players with the fresh edition.
 *
 *  Data-driven: each Entry names an icon item/block and (optionally) an entity
 *  shown on its page. Lang keys follow aoso.guide.<chapter>.<entry>.{title,body}. */
public final class GuideBook {

    /**
     * Only static members are used, so instances are never made.
     */
    private GuideBook() {}

    /** One guide page: its icon id, an optional entity id (null for item/block only)
     *  and the entity's scale. */
    public record Entry(String id, String icon, @Nullable String entity, float scale) {
        /**
         * The key includes the chapter passed in, so ids reused across chapters stay distinct:
         * entry "map" gives "aoso.guide.whisper.map.title" in chapter "whisper" and
         * "aoso.guide.blood.map.title" in chapter "blood".
         */
        public String title(Chapter chapter) { return "aoso.guide." + chapter.id() + "." + id + ".title"; }
        /**
         * Same prefix as title() with a ".body" suffix, so each page needs both keys in the lang
         * files.
         */
        public String body(Chapter chapter)  { return "aoso.guide." + chapter.id() + "." + id + ".body"; }
    }

    /**
     * A chapter's icon is an item or block id string, and its entries keep the order they are
     * listed in.
     */
    public record Chapter(String id, String icon, List<Entry> entries) {
        /**
         * Unlike entry keys there is no suffix, so chapter "start" uses "aoso.guide.start"
         * directly.
         */
        public String title() { return "aoso.guide." + id; }
    }

    /**
     * Item/block-only page: entity is null and scale is left at 0f.
     */
    private static Entry e(String id, String icon) { return new Entry(id, icon, null, 0f); }
    /**
     * Page with an entity and scale left at 0f; callers may still pass null as the entity, as
     * "falkreth" and "aigorthal" do, which gives the same record as e().
     */
    private static Entry m(String id, String icon, String entity) { return new Entry(id, icon, entity, 0f); }
    /**
     * Page with an explicit entity scale, such as 0.9f for the citizen or 1.8f for the cogbird.
     */
    private static Entry m(String id, String icon, String entity, float scale) { return new Entry(id, icon, entity, scale); }

    /**
     * List.of makes both the chapter list and each entry list unmodifiable, and their order is the
     * order written here; twelve chapters are defined.
     */
    public static final List<Chapter> CHAPTERS = List.of(
            new Chapter("start", "aoso:aoso_guide", List.of(
                    e("welcome", "aoso:aoso_guide"),
                    e("news", "minecraft:writable_book"),
                    e("quests", "aoso:quest_book"),
                    e("skills", "minecraft:nether_star"),
                    e("settings", "minecraft:comparator")
            )),
            new Chapter("way", "aoso:whisper_stone", List.of(
                    e("portal", "minecraft:echo_shard"),
                    e("trapped", "minecraft:iron_bars"),
                    e("seals", "aoso:ruin_seal"),
                    e("blood", "aoso:blood_stone"),
                    e("rings", "aoso:ring_of_aigorthal"),
                    e("beds", "minecraft:red_bed"),
                    e("lords", "minecraft:shield")
            )),
            new Chapter("whisper", "aoso:whisper_essence", List.of(
                    e("map", "minecraft:filled_map"),
                    m("ruin", "aoso:ruin_seal", "aoso:ruin_whisperer"),
                    m("armored", "aoso:armored_seal", "aoso:armored_whisperer"),
                    m("echo", "aoso:echo_seal", "aoso:echo_whisperer"),
                    m("silent", "aoso:silent_seal", "aoso:silent_whisperer"),
                    m("raven", "aoso:raw_raven", "aoso:raven")
            )),
            new Chapter("blood", "aoso:blood_essence", List.of(
                    e("map", "minecraft:filled_map"),
                    m("camps", "aoso:blood_torch", "aoso:camp_victim"),
                    m("wolf", "aoso:raw_blood_wolf_meat", "aoso:blood_wolf"),
                    m("mutant", "minecraft:rotten_flesh", "aoso:blood_mutant"),
                    m("dweller", "minecraft:iron_axe", "aoso:camp_dweller")
            )),
            new Chapter("lords", "aoso:ring_of_thalaghor", List.of(
                    m("thalaghor", "aoso:ring_of_thalaghor", "aoso:thalaghor"),
                    m("mountain", "aoso:ring_of_the_mountain", "aoso:mountain_entity"),
                    m("falkreth", "aoso:ring_of_falkreth", null),
                    m("chained", "aoso:ring_of_the_chained_smile", "aoso:chained_smile"),
                    m("rotten", "aoso:ring_of_the_rotten", "aoso:rotten"),
                    m("priest", "aoso:priest_staff", "aoso:priest"),
                    m("aigorthal", "aoso:aigorthal_chain", null)
            )),
            new Chapter("relics", "aoso:ring_of_falkreth", List.of(
                    e("seals", "aoso:echo_seal"),
                    e("rings", "aoso:ring_of_the_rotten")
            )),
            new Chapter("arsenal", "aoso:falkreth_hammer", List.of(
                    e("materials", "aoso:krekels_sapphire"),
                    e("energy", "aoso:energy_greatsword"),
                    e("bow", "aoso:energy_bow"),
                    e("blood", "aoso:blood_sword"),
                    e("relics", "aoso:falkreth_hammer"),
                    e("abyss", "aoso:abyss_greatsword"),
                    e("last_hope", "aoso:last_hope"),
                    e("food", "aoso:northern_coffee")
            )),
            new Chapter("planets", "aoso:gandi_orb", List.of(
                    m("gandi", "aoso:gandi_orb", "aoso:gandi"),
                    e("voyage", "minecraft:diamond"),
                    m("worlds", "aoso:krekels_sapphire", "aoso:krickles_folk"),
                    e("kingdom", "aoso:krickles_roof_tiles"),
                    e("castle", "aoso:gilded_krickles_stone"),
                    m("krekels", "aoso:blue_gem", "aoso:king_sivaros")
            )),
            new Chapter("steam_city", "aoso:brass_gear", List.of(
                    e("gate", "aoso:guiding_ember"),
                    e("door", "aoso:key_of_the_deep"),
                    e("city", "aoso:steam_vent"),
                    e("works", "aoso:steam_engine"),
                    m("people", "aoso:copper_pipe", "aoso:citizen", 0.9f),
                    e("hall", "aoso:great_clock"),
                    m("automatons", "aoso:brass_cog", "aoso:automaton", 0.9f),
                    m("merchants", "aoso:brass_cog", "aoso:brass_merchant", 0.9f),
                    m("cogbirds", "aoso:brass_gear", "aoso:cogbird", 1.8f),
                    e("furnace", "aoso:rusted_plating"),
                    m("hades", "aoso:hades_obol", "aoso:hades", 0.9f),
                    m("hades_wrath", "aoso:eye_of_hades", "aoso:hades", 0.9f),
                    e("hades_serpent", "aoso:eye_of_hades")
            )),
            new Chapter("underworld", "aoso:horned_mask", List.of(
                    e("gate", "aoso:ember_cluster"),
                    e("palace", "aoso:horned_infernal_bricks"),
                    e("home", "aoso:guiding_ember"),
                    m("legion", "aoso:obol", "aoso:legionnaire"),
                    m("hounds", "aoso:cinder_heart", "aoso:ember_hound"),
                    m("wraiths", "aoso:wraith_ash", "aoso:ash_wraith"),
                    m("souls", "aoso:obol", "aoso:lost_soul"),
                    m("growing", "aoso:pomegranate", "aoso:cinder_beetle"),
                    m("hefastos", "aoso:horned_mask", "aoso:hefastos", 0.9f)
            )),
            new Chapter("realms", "aoso:gold_crown", List.of(
                    m("villages", "aoso:copper_bit", "aoso:townsfolk"),
                    e("kingdoms", "aoso:gold_crown"),
                    e("market", "aoso:silver_mark"),
                    m("people", "aoso:horse_deed", "aoso:townsfolk")
            )),
            new Chapter("everglow", "aoso:everglow_shard", List.of(
                    e("pool", "aoso:everglow_shard"),
                    e("cave", "aoso:azure_cluster"),
                    m("moths", "aoso:glow_dust", "aoso:glowmoth", 1.6f),
                    m("crawlers", "aoso:azure_shard", "aoso:crystal_crawler"),
                    m("danglers", "aoso:glowfruit", "aoso:dangler", 1.4f),
                    m("keeper", "aoso:prism_blade", "aoso:keeper", 0.9f),
                    e("deep", "aoso:key_of_the_deep")
            ))
    );

    /** Client hook for opening the guide screen; does nothing until set. */
    public static Runnable openScreen = () -> {};

    /**
     * Name of the string field inside the persisted tag that records the mod version the player
     * was last greeted for.
     */
    private static final String GIVEN = "aoso_guide_version";

    /** The running mod's version, or "?" if it can't be found. */
    public static String version() {
        // Looks up the container for mod id "aoso"; if it is absent, "?" is returned and is stored
        // and compared like any other version.
        return ModList.get().getModContainerById("aoso")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }

    /** Give a fresh book on a first join, or a note on a version bump. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled, so the book is given and the version recorded only on
        // the server side.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // getCompoundOrEmpty can hand back a new empty tag that is not attached, which is why it
        // is put back after writing.
        CompoundTag persisted = player.getPersistentData()
                .getCompoundOrEmpty("PlayerPersisted");
        // An empty string means no version was ever recorded, which is treated as a first join.
        String given = persisted.getStringOr(GIVEN, "");
        String now = version();
        // Example: stored "1.2.0" and running "1.2.0" returns here; stored "1.1.0" goes on to the
        // update note with "1.2.0" as its argument.
        if (given.equals(now)) return;
        if (given.isEmpty()) {
            ItemStack book = new ItemStack(AosoItems.AOSO_GUIDE.get());
            // If Inventory.add reports no room, the stack is dropped into the world instead, so a
            // full inventory still gets the book.
            if (!player.getInventory().add(book)) player.drop(book, false, Prediction.SERVER_ONLY);
            player.sendSystemMessage(Component.translatable("aoso.guide.given")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // The new version string is passed as the translation argument; no item is given on
            // this path.
            player.sendSystemMessage(Component.translatable("aoso.guide.updated", now)
                    .withStyle(ChatFormatting.GOLD));
        }
        // Recording the version last makes the next login with the same version stop at the
        // equality check.
        persisted.putString(GIVEN, now);
        // Re-inserting the tag keeps the write even when getCompoundOrEmpty returned a detached
        // empty tag.
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
