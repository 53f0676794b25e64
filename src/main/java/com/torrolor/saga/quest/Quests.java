/*
 * Defines the static quest catalogue for three chapters and the per-player progress record that
 * goals are checked against. A static initializer runs the three chapter builders in order; each
 * call to q creates a Quest and registers it by id and in its chapter list, and the chained
 * builder calls then append goals and gifts and set xp and the finale mark. Goals are plain
 * records except Check, which carries a predicate; those predicates read State tallies and flags,
 * the PlayerPersisted compound, held items through QuestServer.count, advancement progress and
 * sector gates. State keeps completed, claimed and met-goal ids plus flags and counts, and
 * round-trips them through NBT.
 */
package com.torrolor.saga.quest;

import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.sivaros.SivarosEvent;
import com.torrolor.saga.world.SectorGates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The quest book — three chapters, authored as data.
 *
 * <p>Each {@link Quest} carries a chart position, prerequisites, a set of {@link Goal}s to complete,
 * and gift rewards. Content that already exists elsewhere is referenced rather than restated: lord
 * oaths through persistent-player data, achievements through advancements, and the Sivaros story
 * through its saved phase.
 */
public final class Quests {

    /**
     * Holds only static data and helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private Quests() {}

    /**
     * Matches the three lists in BY_CHAPTER and the three CHAPTER_ICON entries; valid chapter
     * indexes are therefore 0, 1 and 2.
     */
    public static final int CHAPTERS = 3;

    /**
     * Declared sealed with no permits clause, so its permitted subtypes are exactly the five
     * records in this file, and a switch over Goal can cover them exhaustively.
     */
    public sealed interface Goal {}

    /**
     * Item id and the amount required, e.g. c1_cogs asks for 24 of "aoso:brass_cog".
     */
    public record Have(String item, int count) implements Goal {}
    /**
     * Holds a dimension id such as "aoso:steam_city"; it names a dimension, not an item, even
     * where the two ids coincide, as with "aoso:gandi_orb".
     */
    public record Visit(String dim) implements Goal {}
    /**
     * Entity id and kill total; the Check predicates in this file read tallies in the form "kill:"
     * plus the entity id, e.g. "kill:aoso:hefastos".
     */
    public record Kill(String entity, int count) implements Goal {}
    /** An advancement is granted. */
    public record Adv(String id, String title) implements Goal {}
    /** An arbitrary check against the player and their quest state. */
    public record Check(String key, BiPredicate<ServerPlayer, State> test) implements Goal {}

    /** An item reward. */
    public record Gift(String item, int count) {
        /**
         * Builds a new stack on every call, so callers may modify the result without touching the
         * Gift; the count is passed through unchanged.
         */
        public ItemStack stack() {
            // Identifier.parse throws on an id with invalid characters. A well-formed id
            // that is not registered resolves to the item registry's default entry rather than to
            // null.
            Item value = BuiltInRegistries.ITEM.getValue(Identifier.parse(item));
            return new ItemStack(value, count);
        }
    }

    /**
     * Identity and chart fields are final, while goals, gifts, xp and finale are filled by the
     * chained builder calls during class initialization.
     */
    public static final class Quest {
        public final String id;
        /**
         * chapter indexes BY_CHAPTER; x and y are chart grid coordinates and may be negative, e.g.
         * c1_steam sits at 1, -2 next to c1_ember at 0, 0.
         */
        public final int chapter, x, y;
        public final String icon;
        /**
         * Ids of prerequisite quests, resolvable through get; q stores them as an immutable
         * List.of copy of its varargs.
         */
        public final List<String> parents;
        public final List<Goal> goals = new ArrayList<>();
        public final List<Gift> gifts = new ArrayList<>();
        /**
         * Stays 0 when a quest never calls xp(); every quest defined here sets it.
         */
        public int xp;
        /** Marks a chapter-closing quest. */
        public boolean finale;

        /**
         * Package-private; the quests in this file are created only through q, which also
         * registers them in both indexes.
         */
        Quest(int chapter, String id, int x, int y, String icon, List<String> parents) {
            this.chapter = chapter;
            this.id = id;
            this.x = x;
            this.y = y;
            this.icon = icon;
            this.parents = parents;
        }

        /**
         * Uses the single-item ItemStack constructor, so the icon always has a count of one; an
         * unregistered icon id resolves the same way as in Gift.stack.
         */
        public ItemStack iconStack() {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(icon)));
        }

        /**
         * Returns a translation key rather than text, e.g. id c1_ember gives
         * "aoso.quest.c1_ember.title".
         */
        public String title() {
            return "aoso.quest." + id + ".title";
        }

        public String desc() {
            return "aoso.quest." + id + ".desc";
        }

        /**
         * Each goal method appends in call order, and that position becomes the goal's index in
         * State.met, e.g. c2_armor's four Have goals are indexes 0 to 3.
         */
        Quest have(String item, int count) { goals.add(new Have(item, count)); return this; }
        Quest visit(String dim) { goals.add(new Visit(dim)); return this; }
        Quest kill(String id, int count) { goals.add(new Kill(id, count)); return this; }
        Quest adv(String id, String title) { goals.add(new Adv(id, title)); return this; }
        /**
         * key names the goal, while test is evaluated against the player and their State; the
         * flag, sivaros and inline predicates in this file are all built through here.
         */
        Quest check(String key, BiPredicate<ServerPlayer, State> test) { goals.add(new Check(key, test)); return this; }
        /** Goal met once the given story flag has been recorded. */
        Quest flag(String key, String flag) { return check(key, (p, s) -> s.flags.contains(flag)); }
        /**
         * Gifts accumulate in order and the same item may appear more than once.
         */
        Quest give(String item, int count) { gifts.add(new Gift(item, count)); return this; }
        /**
         * Overwrites rather than adds, so the last call wins.
         */
        Quest xp(int value) { this.xp = value; return this; }
        /**
         * Exactly one quest per chapter calls this: c1_final, c2_medal and c3_last_hope.
         */
        Quest finale() { this.finale = true; return this; }
    }

    /**
     * Per-player quest state, saved to and loaded from NBT.
     */
    public static final class State {
        /**
         * Ids of completed quests; a quest in this set counts every one of its goals as met.
         */
        public final Set<String> done = new HashSet<>();
        /** Quests whose gifts have already been delivered. */
        public final Set<String> claimed = new HashSet<>();
        /** {@code questId#goalIndex} entries for goals already met. */
        public final Set<String> goals = new HashSet<>();
        /** Story events observed by the server. */
        public final Set<String> flags = new HashSet<>();
        /** Cumulative progress counts, e.g. {@code kill:aoso:legionnaire}. */
        public final Map<String, Integer> counts = new HashMap<>();

        /** Current count for a tally key — zero when never observed. */
        public int count(String key) {
            return counts.getOrDefault(key, 0);
        }

        /**
         * Looks up "questId#index", e.g. quest c2_armor index 2 checks "c2_armor#2"; membership in
         * done short-circuits, so completed quests report true for any index.
         */
        public boolean met(Quest quest, int index) {
            return done.contains(quest.id) || goals.contains(quest.id + "#" + index);
        }

        /**
         * Writes four string lists and one compound of ints; the lists come from HashSets, so
         * entry order in the saved tag carries no meaning.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.put("Done", list(done));
            tag.put("Claimed", list(claimed));
            tag.put("Goals", list(goals));
            tag.put("Flags", list(flags));
            CompoundTag totals = new CompoundTag();
            // Each tally becomes an int tag named by its own key, e.g. "kill:aoso:legionnaire"
            // holding the current count.
            counts.forEach(totals::putInt);
            tag.put("Counts", totals);
            return tag;
        }

        /**
         * Missing keys read as empty lists or an empty compound, so an empty tag loads as a fresh
         * State with nothing done.
         */
        public static State load(CompoundTag tag) {
            State state = new State();
            read(tag, "Done", state.done);
            read(tag, "Claimed", state.claimed);
            read(tag, "Goals", state.goals);
            read(tag, "Flags", state.flags);
            CompoundTag totals = tag.getCompoundOrEmpty("Counts");
            // Each key present in Counts is read with a default of 0, so a key whose tag is not an
            // int loads as zero.
            for (String key : totals.keySet()) state.counts.put(key, totals.getIntOr(key, 0));
            return state;
        }

        /**
         * Wraps each string in a StringTag; load reads them back through read.
         */
        private static ListTag list(Set<String> set) {
            ListTag tag = new ListTag();
            for (String entry : set) tag.add(StringTag.valueOf(entry));
            return tag;
        }

        private static void read(CompoundTag tag, String key, Set<String> into) {
            // Entries whose asString yields no value are skipped, so only string tags reach the
            // set, and duplicates collapse in the Set.
            for (Tag entry : tag.getListOrEmpty(key)) entry.asString().ifPresent(into::add);
        }
    }

    /** Icon item for each chapter. */
    public static final String[] CHAPTER_ICON = {
            "aoso:heart_of_the_forge", "aoso:blue_gem", "aoso:ruin_seal"};

    private static final Map<String, Quest> BY_ID = new LinkedHashMap<>();
    /**
     * The outer List.of is fixed at three entries; each inner ArrayList is filled by q during
     * static initialization.
     */
    private static final List<List<Quest>> BY_CHAPTER = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    /**
     * Returns null for an id that was never registered.
     */
    public static Quest get(String id) {
        return BY_ID.get(id);
    }

    /**
     * Copies the values into a new list and wraps it unmodifiable, so callers get a snapshot that
     * cannot alter BY_ID.
     */
    public static List<Quest> all() {
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    /**
     * Returns the backing ArrayList itself, not a copy; an index outside 0 to 2 throws
     * IndexOutOfBoundsException.
     */
    public static List<Quest> chapter(int index) {
        return BY_CHAPTER.get(index);
    }

    /**
     * Registers the quest in both indexes before returning it for chaining; List.of rejects null
     * elements, so a null parent id throws here.
     */
    private static Quest q(int chapter, String id, int x, int y, String icon, String... parents) {
        Quest quest = new Quest(chapter, id, x, y, icon, List.of(parents));
        BY_ID.put(id, quest);
        BY_CHAPTER.get(chapter).add(quest);
        return quest;
    }

    /**
     * Reads the "PlayerPersisted" compound inside the player's persistent data; when it is absent
     * an empty compound is returned, so every reader below falls back to its default.
     */
    private static CompoundTag kept(ServerPlayer player) {
        return player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
    }

    /**
     * Count stored under "aoso_lords", 0 when absent; the checks below compare it against
     * thresholds 1, 2 and 3.
     */
    private static int lords(ServerPlayer player) {
        return kept(player).getIntOr("aoso_lords", 0);
    }

    /**
     * True when QuestServer.count reports at least one of the item for this player.
     */
    private static boolean has(ServerPlayer player, String item) {
        return com.torrolor.saga.quest.QuestServer.count(player, item) > 0;
    }

    /**
     * getLevel returns null when the server has no level for the key, which yields false instead
     * of calling SectorGates.isOpen.
     */
    private static boolean sectorOpen(ServerPlayer player, ResourceKey<Level> key) {
        ServerLevel level = player.getServer().getLevel(key);
        return level != null && SectorGates.isOpen(level);
    }

    /**
     * An id with no registered advancement gives a null holder and false; otherwise the player's
     * progress for it decides.
     */
    private static boolean advDone(ServerPlayer player, String id) {
        AdvancementHolder holder = player.getServer().getAdvancements().get(Identifier.parse(id));
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * A goal met once the Sivaros story has reached at least {@code phase}.
     */
    private static BiPredicate<ServerPlayer, State> sivaros(String phase) {
        // valueOf throws IllegalArgumentException for an unknown phase name, and this runs while
        // the chapter builders execute, so a bad name fails class initialization; the predicate
        // then compares the "sivaros" tally with that phase's ordinal, and a phase with ordinal 0
        // is met even when no tally was ever recorded.
        int needed = SivarosEvent.Phase.valueOf(phase).ordinal();
        return (p, s) -> s.count("sivaros") >= needed;
    }

    static {
        // Chapters are built in index order, which fixes the order of BY_ID and of all(); this
        // block runs once, on first use of the class.
        buildChapterOne();
        buildChapterTwo();
        buildChapterThree();
    }

    // ── Chapter I ────────────────────────────────────────────────────────────
    private static void buildChapterOne() {
        // Chapter I's root: no parents, met by holding one guiding ember.
        q(0, "c1_ember", 0, 0, "aoso:guiding_ember")
                .have("aoso:guiding_ember", 1)
                .give("minecraft:blaze_rod", 4)
                .xp(100);

        q(0, "c1_steam", 1, -2, "aoso:brass_cog", "c1_ember")
                .visit("aoso:steam_city")
                .give("aoso:brass_cog", 8)
                .give("minecraft:cooked_beef", 8)
                .xp(150);

        q(0, "c1_cogs", 2, -3, "aoso:great_clock", "c1_steam")
                .have("aoso:brass_cog", 24)
                .give("aoso:great_clock", 1)
                .xp(150);

        // Completes once the State flags contain "talk:aoso:hades".
        q(0, "c1_hades_meet", 2, -1, "aoso:hades_obol", "c1_steam")
                .flag("hades_meet", "talk:aoso:hades")
                .give("minecraft:gold_ingot", 6)
                .xp(200);

        // Any one of three conditions is enough: holding the helm, holding the obol, or the
        // crown-of-embers boolean in PlayerPersisted.
        q(0, "c1_hades_deal", 3, -2, "aoso:helm_of_darkness", "c1_hades_meet")
                .check("hades_deal", (p, s) -> has(p, "aoso:helm_of_darkness") || has(p, "aoso:hades_obol")
                        || kept(p).getBooleanOr("aoso_crown_of_embers", false))
                .give("minecraft:golden_apple", 2)
                .xp(300);

        // Either the "palace" flag or at least one lord counted in PlayerPersisted completes this.
        q(0, "c1_palace", 1, 1, "minecraft:blackstone", "c1_ember")
                .check("palace", (p, s) -> s.flags.contains("palace") || lords(p) >= 1)
                .give("minecraft:magma_cream", 4)
                .give("minecraft:golden_carrot", 8)
                .xp(200);

        q(0, "c1_legion", 2, 2, "minecraft:shield", "c1_palace")
                .kill("aoso:legionnaire", 5)
                .give("minecraft:iron_ingot", 8)
                .give("minecraft:bone_block", 4)
                .xp(250);

        q(0, "c1_hounds", 3, 2, "aoso:cinder_heart", "c1_legion")
                .kill("aoso:ember_hound", 3)
                .give("aoso:cinder_heart", 2)
                .xp(200);

        q(0, "c1_wraith", 3, 3, "aoso:wraith_ash", "c1_legion")
                .have("aoso:wraith_ash", 1)
                .give("minecraft:soul_lantern", 2)
                .give("minecraft:ghast_tear", 1)
                .xp(150);

        q(0, "c1_beetle", 4, 2, "aoso:roasted_cinder_beetle", "c1_hounds")
                .have("aoso:roasted_cinder_beetle", 1)
                .give("aoso:roasted_cinder_beetle", 8)
                .xp(100);

        q(0, "c1_souls", 4, 3, "aoso:obol", "c1_wraith")
                .have("aoso:obol", 10)
                .give("minecraft:netherite_scrap", 1)
                .xp(300);

        q(0, "c1_pomegranate", 5, 3, "aoso:pomegranate", "c1_souls")
                .have("aoso:pomegranate", 1)
                .give("minecraft:golden_apple", 1)
                .xp(100);

        q(0, "c1_allies", 2, 0, "minecraft:snowball", "c1_palace")
                .check("allies", (p, s) -> lords(p) >= 1)
                .give("minecraft:golden_apple", 3)
                .give("minecraft:arrow", 32)
                .xp(300);

        // Met by two or more lords, any recorded hefastos kill, or holding the forge heart.
        q(0, "c1_hefastos", 3, 0, "aoso:heart_of_the_forge", "c1_allies")
                .check("hefastos", (p, s) -> lords(p) >= 2 || s.count("kill:aoso:hefastos") > 0
                        || has(p, "aoso:heart_of_the_forge"))
                .give("minecraft:netherite_ingot", 2)
                .give("minecraft:diamond", 8)
                .xp(1500);

        // Two Have goals, indexes 0 and 1, each tracked separately in State.goals.
        q(0, "c1_forge_gifts", 4, 1, "aoso:forge_gauntlet", "c1_hefastos")
                .have("aoso:forge_gauntlet", 1)
                .have("aoso:horned_mask", 1)
                .give("minecraft:enchanted_golden_apple", 1)
                .xp(500);

        // Has two parents, and its check accepts three or more lords or holding any of three
        // items.
        q(0, "c1_hades_wrath", 4, -1, "aoso:eye_of_hades", "c1_hefastos", "c1_hades_meet")
                .check("hades_wrath", (p, s) -> lords(p) >= 3 || has(p, "aoso:eye_of_hades")
                        || has(p, "aoso:heart_of_hades") || has(p, "aoso:everglow_shard"))
                .give("minecraft:netherite_ingot", 3)
                .give("minecraft:totem_of_undying", 1)
                .xp(2500);

        // Reads the same crown-of-embers boolean that c1_hades_deal also accepts.
        q(0, "c1_crown", 5, -2, "minecraft:magma_block", "c1_hades_wrath")
                .check("crown", (p, s) -> kept(p).getBooleanOr("aoso_crown_of_embers", false))
                .give("aoso:obol", 10)
                .xp(600);

        q(0, "c1_lords_done", 5, 0, "minecraft:soul_campfire", "c1_hades_wrath")
                .check("lords_done", (p, s) -> lords(p) >= 3)
                .give("aoso:hero_ambrosia", 2)
                .xp(2000);

        q(0, "c1_everglow", 6, -1, "aoso:everglow_shard", "c1_hades_wrath")
                .visit("aoso:everglow")
                .give("aoso:glowfruit", 8)
                .xp(300);

        q(0, "c1_crawlers", 7, -2, "aoso:azure_shard", "c1_everglow")
                .kill("aoso:crystal_crawler", 3)
                .give("aoso:azure_shard", 8)
                .give("aoso:violet_shard", 8)
                .xp(300);

        // Met by one recorded keeper kill or by holding the deep key.
        q(0, "c1_keeper", 7, 0, "aoso:key_of_the_deep", "c1_everglow")
                .check("keeper", (p, s) -> s.count("kill:aoso:keeper") > 0 || has(p, "aoso:key_of_the_deep"))
                .give("minecraft:diamond", 12)
                .xp(1500);

        q(0, "c1_keeper_gifts", 8, -1, "aoso:prism_blade", "c1_keeper")
                .have("aoso:prism_blade", 1)
                .have("aoso:crown_of_glow", 1)
                .give("minecraft:enchanted_golden_apple", 1)
                .xp(600);

        // Its check requires both parents to be in done, so it completes only after both branches
        // of the chapter finish.
        q(0, "c1_final", 9, 0, "aoso:heart_of_hades", "c1_lords_done", "c1_keeper")
                .check("c1_all", (p, s) -> s.done.contains("c1_lords_done") && s.done.contains("c1_keeper"))
                .give("minecraft:netherite_ingot", 4)
                .give("aoso:hero_ambrosia", 3)
                .give("minecraft:enchanted_golden_apple", 2)
                .xp(5000)
                .finale();
    }

    // ── Chapter II ───────────────────────────────────────────────────────────
    private static void buildChapterTwo() {
        // Chapter II's root, with no parents.
        q(1, "c2_orb", 0, 0, "aoso:gandi_orb")
                .have("aoso:gandi_orb", 1)
                .give("minecraft:diamond", 3)
                .xp(150);

        q(1, "c2_voyage", 1, 0, "minecraft:ender_eye", "c2_orb")
                .visit("aoso:gandi_orb")
                .give("minecraft:diamond", 3)
                .xp(200);

        q(1, "c2_krickles", 2, -1, "aoso:polished_krickles_stone", "c2_voyage")
                .visit("aoso:krickles")
                .give("minecraft:golden_carrot", 16)
                .xp(300);

        q(1, "c2_neptune", 2, 1, "minecraft:blue_ice", "c2_voyage")
                .visit("aoso:neptune")
                .give("aoso:neptune_roast", 4)
                .give("aoso:neptune_juice", 2)
                .xp(300);

        // Key and flag are both "krickles_king" here.
        q(1, "c2_king", 3, -3, "minecraft:golden_helmet", "c2_krickles")
                .flag("krickles_king", "krickles_king")
                .give("minecraft:gold_block", 2)
                .xp(200);

        q(1, "c2_sapphire", 3, -1, "aoso:krekels_sapphire", "c2_krickles")
                .have("aoso:krekels_sapphire", 1)
                .give("aoso:krekels_sapphire", 4)
                .xp(300);

        // Needs all four armour pieces; each is its own goal index, 0 to 3.
        q(1, "c2_armor", 4, -2, "aoso:krekels_chestplate", "c2_sapphire")
                .have("aoso:krekels_helmet", 1)
                .have("aoso:krekels_chestplate", 1)
                .have("aoso:krekels_leggings", 1)
                .have("aoso:krekels_boots", 1)
                .give("minecraft:diamond", 6)
                .xp(600);

        q(1, "c2_sigil", 4, -1, "aoso:royal_sigil", "c2_sapphire")
                .have("aoso:royal_sigil", 1)
                .give("minecraft:amethyst_shard", 16)
                .xp(300);

        q(1, "c2_energy", 5, -2, "aoso:energy_greatsword", "c2_sigil")
                .check("energy", (p, s) -> has(p, "aoso:energy_dagger") || has(p, "aoso:energy_greatsword")
                        || has(p, "aoso:energy_bow"))
                .give("aoso:krekels_sapphire", 4)
                .xp(600);

        // Joins the two Krickles branches through its parents c2_king and c2_sapphire.
        q(1, "c2_gem", 4, 0, "aoso:blue_gem", "c2_king", "c2_sapphire")
                .have("aoso:blue_gem", 1)
                .give("minecraft:lapis_block", 4)
                .xp(400);

        // Starts the Sivaros line; each following quest asks for a later-named phase, and how far
        // the tally must climb depends on the order of SivarosEvent.Phase.
        q(1, "c2_battalion", 5, 1, "minecraft:iron_chestplate", "c2_gem", "c2_neptune")
                .check("sivaros_rise", sivaros("RISE"))
                .give("minecraft:cooked_beef", 16)
                .xp(300);

        q(1, "c2_cell", 6, 1, "minecraft:iron_bars", "c2_battalion")
                .check("sivaros_cell", sivaros("CELL"))
                .give("minecraft:bread", 8)
                .xp(300);

        q(1, "c2_escape", 7, 1, "minecraft:iron_door", "c2_cell")
                .check("sivaros_escape", sivaros("MARKET"))
                .give("minecraft:shield", 1)
                .xp(500);

        q(1, "c2_gandi_free", 8, 1, "minecraft:target", "c2_escape")
                .check("sivaros_tower", sivaros("ANNOUNCE"))
                .give("minecraft:diamond", 4)
                .xp(500);

        q(1, "c2_heist", 9, 1, "minecraft:gold_block", "c2_gandi_free")
                .check("sivaros_heist", sivaros("BATTALION"))
                .give("minecraft:golden_apple", 3)
                .xp(600);

        q(1, "c2_hall", 10, 1, "minecraft:cracked_stone_bricks", "c2_heist")
                .check("sivaros_hall", sivaros("OUTSIDE"))
                .give("minecraft:totem_of_undying", 1)
                .xp(600);

        q(1, "c2_wrath", 11, 1, "aoso:burning_sigil", "c2_hall")
                .check("sivaros_wrath", sivaros("WRATH"))
                .give("aoso:hero_ambrosia", 1)
                .xp(800);

        q(1, "c2_sivaros", 12, 1, "minecraft:netherite_helmet", "c2_wrath")
                .check("sivaros_king", sivaros("VANISH"))
                .give("minecraft:netherite_ingot", 2)
                .give("minecraft:diamond", 16)
                .xp(3000);

        // Chapter II finale; it needs both c2_sivaros and c2_king as parents.
        q(1, "c2_medal", 13, 0, "aoso:krekels_medal", "c2_sivaros", "c2_king")
                .have("aoso:krekels_medal", 1)
                .give("minecraft:netherite_ingot", 3)
                .give("minecraft:enchanted_golden_apple", 2)
                .give("aoso:hero_ambrosia", 2)
                .give("minecraft:diamond_block", 4)
                .xp(5000)
                .finale();

        // ── Realm line: founding a village and growing it into a kingdom.
        q(1, "c2_village", 0, 3, "minecraft:bell")
                .flag("realm_village", "realm.village")
                .give("minecraft:bread", 16)
                .give("aoso:copper_bit", 18)
                .xp(100);

        // Realm line, first step after founding the village: hold one gold crown.
        q(1, "c2_coin", 1, 3, "aoso:gold_crown", "c2_village")
                .have("aoso:gold_crown", 1)
                .give("minecraft:emerald", 8)
                .xp(300);

        // Waits for the "realm.kingdom" flag; it is a sibling of c2_coin, both under c2_village.
        q(1, "c2_kingdom", 1, 4, "minecraft:white_banner", "c2_village")
                .flag("realm_kingdom", "realm.kingdom")
                .give("aoso:silver_mark", 9)
                .xp(300);

        q(1, "c2_horse", 2, 3, "aoso:horse_deed", "c2_coin")
                .have("aoso:horse_deed", 1)
                .give("minecraft:golden_carrot", 16)
                .xp(300);

        // Needs both realm branches, c2_kingdom and c2_coin, plus the "realm.friend" flag.
        q(1, "c2_friend", 2, 4, "minecraft:golden_horse_armor", "c2_kingdom", "c2_coin")
                .flag("realm_friend", "realm.friend")
                .give("aoso:gold_crown", 3)
                .xp(1000);
    }

    // ── Chapter III ──────────────────────────────────────────────────────────
    private static void buildChapterThree() {
        // Chapter III's root, with no parents; it asks for two echo shards.
        q(2, "c3_echo", 0, 0, "minecraft:echo_shard")
                .have("minecraft:echo_shard", 2)
                .give("minecraft:arrow", 32)
                .xp(200);

        q(2, "c3_stone", 1, 0, "aoso:whisper_stone", "c3_echo")
                .have("aoso:whisper_stone", 8)
                .give("minecraft:golden_carrot", 8)
                .xp(150);

        // Completes on visiting the "aoso:whisper_sector" dimension and opens the whisperer
        // quests.
        q(2, "c3_enter", 2, 0, "aoso:obelisk_stone", "c3_stone")
                .visit("aoso:whisper_sector")
                .give("minecraft:cooked_beef", 16)
                .give("minecraft:golden_apple", 2)
                .xp(300);

        // ── Four whisperers: each met by holding its seal, its advancement, or a kill ────
        q(2, "c3_ruin", 3, -2, "aoso:ruin_seal", "c3_enter")
                .check("ruin", (p, s) -> has(p, "aoso:ruin_seal")
                        || advDone(p, "aoso:korz/freed_the_ruin_whisperer")
                        || s.count("kill:aoso:ruin_whisperer") > 0)
                .give("aoso:whisper_essence", 4)
                .give("minecraft:golden_apple", 2)
                .xp(1200);
        // Chained after c3_ruin, unlike the other three whisperers, which hang directly off
        // c3_enter.
        q(2, "c3_armored", 4, -2, "aoso:armored_seal", "c3_ruin")
                .check("armored", (p, s) -> has(p, "aoso:armored_seal")
                        || advDone(p, "aoso:korz/shattered_the_armored_whisperer")
                        || s.count("kill:aoso:armored_whisperer") > 0)
                .give("minecraft:diamond", 6)
                .xp(1200);
        // The id c3_echo_w differs from the chapter root c3_echo; the two must stay distinct keys
        // in BY_ID.
        q(2, "c3_echo_w", 3, -1, "aoso:echo_seal", "c3_enter")
                .check("echo", (p, s) -> has(p, "aoso:echo_seal")
                        || advDone(p, "aoso:korz/defeated_the_echo_whisperer")
                        || s.count("kill:aoso:echo_whisperer") > 0)
                .give("minecraft:ender_pearl", 8)
                .xp(1200);
        // Seal, advancement, or one recorded kill: any one completes it.
        q(2, "c3_silent", 3, 0, "aoso:silent_seal", "c3_enter")
                .check("silent", (p, s) -> has(p, "aoso:silent_seal")
                        || advDone(p, "aoso:korz/defeated_the_silent_whisperer")
                        || s.count("kill:aoso:silent_whisperer") > 0)
                .give("minecraft:golden_apple", 2)
                .give("minecraft:note_block", 2)
                .xp(1200);

        // A single raven kill is enough.
        q(2, "c3_raven", 3, 1, "aoso:raw_raven", "c3_enter")
                .kill("aoso:raven", 1)
                .give("aoso:cooked_raven", 8)
                .xp(150);

        // Waits for the "kazanov" flag.
        q(2, "c3_kazanov", 3, 2, "aoso:burning_sigil", "c3_enter")
                .flag("kazanov", "kazanov")
                .give("minecraft:enchanted_golden_apple", 1)
                .xp(800);

        // Needs all four whisperer quests as parents; its check accepts an open whisper-sector
        // gate or the "dim:aoso:blood_sector" flag.
        q(2, "c3_seals", 5, -1, "aoso:obelisk_glyph", "c3_ruin", "c3_armored", "c3_echo_w", "c3_silent")
                .check("seals", (p, s) -> sectorOpen(p, AosoWorld.WHISPER_SECTOR)
                        || s.flags.contains("dim:aoso:blood_sector"))
                .give("minecraft:diamond", 8)
                .xp(2000);

        // Gateway to the blood sector branches: prisoner, bed, rings and wolves all hang off it.
        q(2, "c3_blood", 6, -1, "aoso:blood_grass_block", "c3_seals")
                .visit("aoso:blood_sector")
                .give("aoso:cooked_blood_wolf_meat", 8)
                .xp(400);

        // Waits for the "talk:aoso:camp_victim" flag.
        q(2, "c3_prisoner", 7, -3, "minecraft:iron_chain", "c3_blood")
                .flag("prisoner", "talk:aoso:camp_victim")
                .give("minecraft:golden_carrot", 8)
                .xp(200);

        // Key and flag are both "bed".
        q(2, "c3_bed", 7, -2, "minecraft:red_bed", "c3_blood")
                .flag("bed", "bed")
                .give("aoso:blood_torch", 16)
                .xp(150);

        // ── The six rings ────────────────────────────────────────────────────
        q(2, "c3_thalaghor", 7, -1, "aoso:ring_of_thalaghor", "c3_blood")
                .adv("aoso:korz/defeated_thalaghor", "advancements.aoso.korz.first_ring.title")
                .give("minecraft:netherite_ingot", 1)
                .give("minecraft:golden_apple", 4)
                .xp(2000);
        // Adv goals pair the advancement id with a translation key for its title.
        q(2, "c3_mountain", 8, -1, "aoso:ring_of_the_mountain", "c3_thalaghor")
                .adv("aoso:korz/second_ring", "advancements.aoso.korz.second_ring.title")
                .give("minecraft:netherite_ingot", 1)
                .give("minecraft:diamond", 8)
                .xp(2000);
        q(2, "c3_falkreth", 9, -1, "aoso:ring_of_falkreth", "c3_mountain")
                .adv("aoso:korz/third_ring", "advancements.aoso.korz.third_ring.title")
                .give("minecraft:netherite_ingot", 2)
                .give("minecraft:totem_of_undying", 1)
                .xp(2500);
        q(2, "c3_hammer", 10, -2, "aoso:falkreth_hammer", "c3_falkreth")
                .have("aoso:falkreth_hammer", 1)
                .give("minecraft:enchanted_golden_apple", 1)
                .xp(800);
        q(2, "c3_chained", 10, -1, "aoso:ring_of_the_chained_smile", "c3_falkreth")
                .adv("aoso:korz/fourth_ring", "advancements.aoso.korz.fourth_ring.title")
                .give("minecraft:netherite_ingot", 1)
                .give("minecraft:golden_apple", 4)
                .xp(2500);
        // Branches off c3_falkreth and later feeds c3_aigorthal alongside c3_rotten.
        q(2, "c3_priest", 10, 0, "aoso:priest_staff", "c3_falkreth")
                .adv("aoso:korz/threads_cut", "advancements.aoso.korz.threads_cut.title")
                .give("minecraft:netherite_ingot", 2)
                .give("minecraft:totem_of_undying", 1)
                .xp(3000);
        q(2, "c3_rotten", 11, -1, "aoso:ring_of_the_rotten", "c3_chained")
                .adv("aoso:korz/fifth_ring", "advancements.aoso.korz.fifth_ring.title")
                .give("minecraft:netherite_ingot", 1)
                .give("minecraft:diamond", 8)
                .xp(2500);
        // Joins the ring line and the priest branch; both c3_rotten and c3_priest are parents.
        q(2, "c3_aigorthal", 12, -1, "aoso:ring_of_aigorthal", "c3_rotten", "c3_priest")
                .adv("aoso:korz/sixth_ring", "advancements.aoso.korz.sixth_ring.title")
                .give("minecraft:netherite_ingot", 4)
                .give("minecraft:enchanted_golden_apple", 2)
                .give("aoso:hero_ambrosia", 2)
                .xp(6000);

        q(2, "c3_chain", 13, -2, "aoso:aigorthal_chain", "c3_aigorthal")
                .have("aoso:aigorthal_chain", 1)
                .give("minecraft:nether_star", 1)
                .xp(1000);
        // Met only when the blood sector's gate is open; the level must exist for this to be true.
        q(2, "c3_home", 13, -1, "aoso:runed_blood_stone", "c3_aigorthal")
                .check("home", (p, s) -> sectorOpen(p, AosoWorld.BLOOD_SECTOR))
                .give("minecraft:diamond_block", 4)
                .xp(3000);

        // Blood wolves and the gear line that ends in the Last Hope.
        q(2, "c3_wolves", 7, 1, "aoso:raw_blood_wolf_meat", "c3_blood")
                .kill("aoso:blood_wolf", 5)
                .give("aoso:blood_essence", 4)
                .xp(500);
        // Gives back two blood ingots for holding one.
        q(2, "c3_ingot", 8, 1, "aoso:blood_ingot", "c3_wolves")
                .have("aoso:blood_ingot", 1)
                .give("aoso:blood_ingot", 2)
                .xp(300);
        q(2, "c3_sword", 9, 2, "aoso:blood_sword", "c3_ingot")
                .have("aoso:blood_sword", 1)
                .give("minecraft:experience_bottle", 8)
                .xp(300);
        // Branches from c3_ingot beside c3_sword and leads on to the abyss gear.
        q(2, "c3_bow", 9, 1, "aoso:energy_bow", "c3_ingot")
                .have("aoso:energy_bow", 1)
                .give("minecraft:diamond", 4)
                .xp(800);
        q(2, "c3_abyss", 10, 1, "aoso:abyss_greatsword", "c3_bow")
                .have("aoso:abyss_greatsword", 1)
                .give("minecraft:netherite_ingot", 2)
                .xp(3000);
        // Four Have goals, indexes 0 to 3, one per abyssal armour piece.
        q(2, "c3_abyssal", 11, 2, "aoso:abyssal_chestplate", "c3_abyss")
                .have("aoso:abyssal_helmet", 1)
                .have("aoso:abyssal_chestplate", 1)
                .have("aoso:abyssal_leggings", 1)
                .have("aoso:abyssal_boots", 1)
                .give("minecraft:totem_of_undying", 2)
                .xp(3000);
        // Shares the parent c3_abyss with c3_abyssal.
        q(2, "c3_heart", 12, 1, "aoso:heart_of_last_hope", "c3_abyss")
                .have("aoso:heart_of_last_hope", 1)
                .give("minecraft:nether_star", 2)
                .xp(4000);
        q(2, "c3_balance", 13, 1, "aoso:balance", "c3_heart")
                .have("aoso:balance", 1)
                .give("minecraft:end_crystal", 2)
                .xp(1000);
        // Chapter III finale and the largest xp reward here; it needs c3_balance and c3_home as
        // parents.
        q(2, "c3_last_hope", 14, 0, "aoso:last_hope", "c3_balance", "c3_home")
                .have("aoso:last_hope", 1)
                .give("minecraft:netherite_block", 2)
                .give("aoso:hero_ambrosia", 5)
                .give("minecraft:enchanted_golden_apple", 5)
                .xp(15000)
                .finale();
    }
}
