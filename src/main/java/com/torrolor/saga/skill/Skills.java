/*
 * Holds the skill tree as a static table, plus the per-player progress that spends points in it.
 * The static block calls define for six nodes per branch, tiers 0 to 5. define derives each node's
 * kind, per-rank cost, polar position and parent slot keys, then records the node in BY_ID by id
 * and in SLOT by its "branch_tier" key. parents later turns slot keys into node ids through SLOT.
 * State uses get, parents and each node's cost to count spent points, decide whether a node can be
 * learned, and save or load level, XP and ranks as NBT.
 */
package com.torrolor.saga.skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 技能树 —— 静态数据表。
 *
 * <p>每个技能由 (分支,层级) 自动定位、连向同枝上一层。
 */
public final class Skills {
    private Skills() {}

    /** 六枝。顺序即 {@link #BRANCH_ANGLE} 等数组的下标。 */
    public static final int STRENGTH = 0, AGILITY = 1, ARCANA = 2,
            FORTUNE = 3, VITALITY = 4, DEFENSE = 5, BRANCHES = 6;

    /** 各枝的基准角度(度)。 */
    public static final float[] BRANCH_ANGLE = {
            -90f, -30f, 30f, 90f, 150f, 210f
    };
    /** 六枝染色:红 / 青 / 紫 / 黄 / 绿 / 淡蓝。 */
    public static final int[] BRANCH_COLOR = {
            0xE85A44, 0x4FD8C4, 0xB57CF5, 0xF2C94E, 0x6CD45E, 0x8FB0E6
    };
    /** 六枝的寻址键。顺序影响 {@link #BRANCH_ANGLE} / {@link #BRANCH_COLOR} 下标。 */
    public static final String[] BRANCH_KEY =
            {"strength", "agility", "arcana", "fortune", "vitality", "defense"};
    /** 各枝图标。 */
    public static final String[] BRANCH_ICON = {
            "minecraft:iron_sword", "minecraft:feather", "minecraft:amethyst_shard",
            "minecraft:emerald", "minecraft:golden_apple", "minecraft:iron_chestplate"
    };

    /** 节点类型:决定每档耗点。 */
    public enum Kind { MINOR, NOTABLE, KEYSTONE }

    /** 技能的一个属性加成:每档数值与操作方式。 */
    public record Mod(Holder<Attribute> attr, double per,
                       AttributeModifier.Operation op) {}

    /** 技能树节点。 */
    public static final class Node {
        public final String id;
        public final int branch;
        public final Kind kind;
        /**
         * Maximum rank for the node: canLearn stops here, and load caps saved ranks to it.
         */
        public final int ranks;
        /** 每档耗点:微节点 1,要点 2,关键节点 3。 */
        public final int cost;
        /**
         * Polar placement, in degrees and radius, built from the branch base angle plus define's
         * per-tier ring entry.
         */
        public final float angle, radius;
        /** 图标物品 id。 */
        public final String icon;
        /** 父节点槽位键(分支键_层级),空=分支起点。 */
        public final List<String> parents;
        /**
         * Attribute bonuses are added by mod() after construction. The per array keeps the node's
         * per-rank numbers separately from these.
         */
        public final List<Mod> mods = new ArrayList<>();
        /** 节点的每档数值。 */
        public final double[] per;

        /**
         * Within this file, only define builds nodes.
         */
        Node(String id, int branch, Kind kind, int ranks, int cost,
             float angle, float radius, String icon, double[] per, List<String> parents) {
            this.id = id; this.branch = branch; this.kind = kind; this.ranks = ranks;
            this.cost = cost; this.angle = angle; this.radius = radius;
            this.icon = icon; this.per = per; this.parents = parents;
        }

        /**
         * Returns this so the static block can chain several bonuses onto one define call.
         */
        Node mod(Holder<Attribute> attr, double per, AttributeModifier.Operation op) {
            mods.add(new Mod(attr, per, op));
            return this;
        }

        /**
         * Both keys are built from the id, so renaming an id also changes its name and description
         * keys.
         */
        public String name() { return "aoso.skill." + id; }
        public String desc() { return "aoso.skill." + id + ".desc"; }
    }

    /**
     * LinkedHashMap keeps definition order, so all() lists nodes in the order the static block
     * defined them.
     */
    private static final Map<String, Node> BY_ID = new LinkedHashMap<>();
    /**
     * Maps slot keys such as "strength_3" to the id defined in that slot. A second define in the
     * same slot would replace the first.
     */
    private static final Map<String, String> SLOT = new HashMap<>();

    /**
     * Returns null for an unknown id. State.spent and State.load skip such ids.
     */
    public static Node get(String id) { return BY_ID.get(id); }

    /**
     * The values are copied into a fresh list before wrapping, so callers get a read-only snapshot
     * that later map changes do not affect.
     */
    public static List<Node> all() { return Collections.unmodifiableList(new ArrayList<>(BY_ID.values())); }

    /** 登记一个节点:按 (枝,层级) 定位,并连向上一层的槽位。 */
    private static Node define(String id, int branch, int tier, int ranks, String icon, double... per) {
        // 每层相对枝基准角的角度偏移与半径。
        float[][] ring = {{0, 1.35f}, {-11, 2.45f}, {11, 2.45f}, {-13, 3.6f}, {13, 3.6f}, {0, 4.75f}};
        // Tiers 0 to 2 are minor, 3 to 4 notable, and 5 is a keystone. Tier must stay within 0 to
        // 5, because ring has six rows and is indexed by tier below.
        Kind kind = tier >= 5 ? Kind.KEYSTONE : tier >= 3 ? Kind.NOTABLE : Kind.MINOR;
        int cost = kind == Kind.KEYSTONE ? 3 : kind == Kind.NOTABLE ? 2 : 1;
        String p = BRANCH_KEY[branch];
        // Parents are stored as slot keys, not ids, so a node may be defined before its parent.
        // The keys are resolved only when parents() is called.
        List<String> parents = switch (tier) {
            case 0 -> List.of();
            case 1, 2 -> List.of(p + "_0");
            case 3 -> List.of(p + "_1");
            case 4 -> List.of(p + "_2");
            default -> List.of(p + "_3", p + "_4");            // 关键节点连向第 3、4 层两个节点
        };
        // Example: EVADE is agility tier 3, so its kind is NOTABLE, its cost 2, its angle -30 +
        // -13 = -43 degrees, its radius 3.6 and its parents ["agility_1"].
        Node n = new Node(id, branch, kind, ranks, cost,
                BRANCH_ANGLE[branch] + ring[tier][0], ring[tier][1], icon, per, parents);
        BY_ID.put(id, n);
        // The slot key is the branch key plus the tier, the same format the parents switch builds.
        SLOT.put(p + "_" + tier, id);
        return n;
    }

    /** 把槽位键解成节点 id。 */
    public static List<String> parents(Node n) {
        // SLOT.get returns null for a slot nobody defined. Every branch in the static block fills
        // tiers 0 to 5, so each listed slot resolves.
        List<String> ids = new ArrayList<>();
        for (String slot : n.parents) ids.add(SLOT.get(slot));
        return ids;
    }

    /** 属性修饰操作的简写。 */
    private static final AttributeModifier.Operation ADD = AttributeModifier.Operation.ADD_VALUE,
            BASE = AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
            TOTAL = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;

    /**
     * These ids are the keys of BY_ID and State.ranks, and so they are written into saved NBT.
     * State.load drops saved ranks whose id no longer exists.
     */
    public static final String MIGHT = "str_might", HEAVY = "str_heavy",
            CRIT = "str_crit", EXECUTE = "str_exec",
            BLOODLUST = "str_blood", TITAN = "str_titan";
    public static final String SWIFT = "agi_swift", HANDS = "agi_hands",
            LEAP = "agi_leap", EVADE = "agi_evade",
            NIMBLE = "agi_nimble", WIND = "agi_wind";
    public static final String MIND = "arc_mind", RITES = "arc_rites",
            WISDOM = "arc_wisdom", WARD = "arc_ward",
            ECHO = "arc_echo", OVERFLOW = "arc_overflow";
    public static final String LUCK = "for_luck", SPOILS = "for_spoils",
            PROSPECT = "for_prospect", TREASURE = "for_treasure",
            CHANCE = "for_chance", FATE = "for_fate";
    public static final String VIGOR = "vit_vigor", REGEN = "vit_regen",
            BREATH = "vit_breath", SECOND_WIND = "vit_wind",
            STOMACH = "vit_stomach", MOUNTAIN = "vit_mountain";
    public static final String SKIN = "def_skin", TEMPER = "def_temper",
            ROOT = "def_root", BULWARK = "def_bulwark",
            THORNS = "def_thorns", UNBREAKABLE = "def_unbreak";

    static {
        // ── 力量 ─────────────────────────
        define(MIGHT, STRENGTH, 0, 5, "minecraft:iron_sword", 5).mod(Attributes.ATTACK_DAMAGE, .05, TOTAL);
        // The numbers after the icon become the node's per array, here two values. They are
        // separate from the two attribute bonuses chained on after it.
        define(HEAVY, STRENGTH, 1, 3, "minecraft:anvil", 1, .3).mod(Attributes.ATTACK_DAMAGE, 1.0, ADD)
                .mod(Attributes.ATTACK_KNOCKBACK, .3, ADD);
        define(CRIT, STRENGTH, 2, 3, "minecraft:diamond_sword", 15).mod(Attributes.SWEEPING_DAMAGE_RATIO, .1, ADD);
        // A node without mod() gets no attribute bonus from this table, so its per values are its
        // only numbers.
        define(EXECUTE, STRENGTH, 3, 1, "minecraft:netherite_axe", 35, 35);
        define(BLOODLUST, STRENGTH, 4, 2, "minecraft:redstone", 4);
        // Keystone: tier 5, cost 3 per rank, linked to both strength_3 and strength_4, so either
        // one opens it.
        define(TITAN, STRENGTH, 5, 1, "minecraft:mace", 4, 60);

        // ── 敏捷 ─────────────────────────
        define(SWIFT, AGILITY, 0, 5, "minecraft:feather", 4).mod(Attributes.MOVEMENT_SPEED, .04, TOTAL);
        define(HANDS, AGILITY, 1, 4, "minecraft:golden_sword", 6).mod(Attributes.ATTACK_SPEED, .06, TOTAL);
        define(LEAP, AGILITY, 2, 2, "minecraft:rabbit_foot", 10, 25).mod(Attributes.JUMP_STRENGTH, .1, BASE)
                .mod(Attributes.FALL_DAMAGE_MULTIPLIER, -.25, ADD).mod(Attributes.STEP_HEIGHT, .25, ADD);
        define(EVADE, AGILITY, 3, 3, "minecraft:phantom_membrane", 5);
        define(NIMBLE, AGILITY, 4, 1, "minecraft:golden_pickaxe", 40, 30).mod(Attributes.BLOCK_BREAK_SPEED, .4, BASE)
                .mod(Attributes.WATER_MOVEMENT_EFFICIENCY, .3, ADD);
        define(WIND, AGILITY, 5, 1, "minecraft:wind_charge", 10).mod(Attributes.MOVEMENT_SPEED, .1, TOTAL);

        // ── 智力 ─────────────────────────
        define(MIND, ARCANA, 0, 5, "minecraft:amethyst_shard", 6);
        define(RITES, ARCANA, 1, 3, "minecraft:clock", 10);
        define(WISDOM, ARCANA, 2, 3, "minecraft:experience_bottle", 12);
        define(WARD, ARCANA, 3, 1, "minecraft:shield", 6, 25).mod(Attributes.MAX_ABSORPTION, 6.0, ADD);
        define(ECHO, ARCANA, 4, 2, "minecraft:lightning_rod", 12, 50);
        define(OVERFLOW, ARCANA, 5, 1, "minecraft:end_crystal", 12, 50, 6);

        // ── 运势 ─────────────────────────
        define(LUCK, FORTUNE, 0, 4, "minecraft:rabbit_foot", 1).mod(Attributes.LUCK, 1.0, ADD);
        define(SPOILS, FORTUNE, 1, 3, "minecraft:leather", 10);
        define(PROSPECT, FORTUNE, 2, 3, "minecraft:diamond_ore", 10);
        define(TREASURE, FORTUNE, 3, 2, "minecraft:chest", 4);
        define(CHANCE, FORTUNE, 4, 2, "minecraft:milk_bucket", 12);
        define(FATE, FORTUNE, 5, 1, "minecraft:emerald", 2, 5);

        // ── 体能 ─────────────────────────
        define(VIGOR, VITALITY, 0, 5, "minecraft:golden_apple", 2).mod(Attributes.MAX_HEALTH, 2.0, ADD);
        define(REGEN, VITALITY, 1, 3, "minecraft:glistering_melon_slice", 0.5);
        define(BREATH, VITALITY, 2, 3, "minecraft:turtle_helmet", 15).mod(Attributes.OXYGEN_BONUS, 1.0, ADD);
        define(SECOND_WIND, VITALITY, 3, 1, "minecraft:totem_of_undying", 30, 60);
        define(STOMACH, VITALITY, 4, 2, "minecraft:cooked_beef", 1);
        define(MOUNTAIN, VITALITY, 5, 1, "minecraft:enchanted_golden_apple", 10, 25).mod(Attributes.MAX_HEALTH, 10.0, ADD);

        // ── 防护 ─────────────────────────
        define(SKIN, DEFENSE, 0, 5, "minecraft:iron_chestplate", 1.5).mod(Attributes.ARMOR, 1.5, ADD);
        define(TEMPER, DEFENSE, 1, 3, "minecraft:netherite_ingot", 1).mod(Attributes.ARMOR_TOUGHNESS, 1.0, ADD);
        define(ROOT, DEFENSE, 2, 3, "minecraft:oak_log", 12).mod(Attributes.KNOCKBACK_RESISTANCE, .12, ADD)
                .mod(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, .12, ADD);
        define(BULWARK, DEFENSE, 3, 3, "minecraft:shield", 5);
        define(THORNS, DEFENSE, 4, 2, "minecraft:cactus", 15);
        define(UNBREAKABLE, DEFENSE, 5, 1, "minecraft:obsidian", 180);
    }

    /** 第 level 级所需经验。 */
    public static int need(int level) { return 80 + 30 * level; }

    /** 到 level 级共得点数:每级一点,每 5 级另送一点。 */
    public static int earned(int level) { return level + level / 5; }

    public static final int MAX_LEVEL = 100;

    /** 玩家的技能状态:等级、经验与各节点档位。 */
    public static final class State {
        public int level;
        public long xp;
        /**
         * Maps node id to learned rank. Missing ids count as rank 0 through rank().
         */
        public final Map<String, Integer> ranks = new HashMap<>();
        public int rank(String id) { return ranks.getOrDefault(id, 0); }
        /**
         * Sums rank × cost over the learned ids and skips ids that get() does not know. For
         * example, MIGHT at rank 3 (cost 1) plus EXECUTE at rank 1 (cost 2) spends 5.
         */
        public int spent() {
            int s = 0;
            for (var e : ranks.entrySet()) {
                Node n = get(e.getKey());
                if (n != null) s += e.getValue() * n.cost;
            }
            return s;
        }
        /**
         * Recomputed on every call. For example, level 12 earns 12 + 12/5 = 14 points, so with 5
         * spent, 9 remain.
         */
        public int points() { return earned(level) - spent(); }
        /** 可点 = 没到顶 + 点数够 + 可达。 */
        public boolean canLearn(Node n) {
            // The checks run cheapest first. A maxed node fails before points are counted, and
            // reachability, which resolves parents through SLOT, comes last.
            if (rank(n.id) >= n.ranks) return false;
            if (points() < n.cost) return false;
            return reachable(n);
        }
        /** 起点节点没有父,永远可达;否则任一父节点已点即可。 */
        public boolean reachable(Node n) {
            List<String> ps = parents(n);
            if (ps.isEmpty()) return true;
            // Keystones list two parents, so ranking either the tier-3 or the tier-4 node of the
            // branch makes them reachable.
            for (String p : ps) if (rank(p) > 0) return true;
            return false;
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("Level", level);
            t.putLong("Xp", xp);
            CompoundTag r = new CompoundTag();
            // Only positive ranks are written, so entries at zero disappear after a save and load.
            ranks.forEach((k, v) -> { if (v > 0) r.putInt(k, v); });
            t.put("Ranks", r);
            return t;
        }

        public static State load(CompoundTag t) {
            State s = new State();
            s.level = t.getIntOr("Level", 0);
            s.xp = t.getLongOr("Xp", 0L);
            // Missing keys fall back to 0 or an empty tag, so loading an empty tag gives level 0,
            // no XP and no ranks.
            CompoundTag r = t.getCompoundOrEmpty("Ranks");
            // Saved ranks whose id is unknown are dropped. For example, a stored 7 for MIGHT,
            // which has 5 ranks, loads as 5.
            for (String k : r.keySet()) if (get(k) != null) s.ranks.put(k,
                    Math.min(get(k).ranks, r.getIntOr(k, 0)));          // 夹紧到节点的档位上限
            return s;
        }
    }
}
