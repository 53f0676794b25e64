package com.torrolor.saga.realm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/**
 * THE TOWN ECONOMY.
 * <p>
 * Everything here prices things in COINS (copper bit → Silver Mark → Gold Crown),
 * but trading itself stays on vanilla MERCHANT MENUS: the coin items stand in
 * as the costs and payouts of each offer.
 * <p>
 * Each town is a small economy with a STOCK per good.  Prices fall as a good
 * piles up and rise as it runs dry; a trader whose stock hits zero is out of
 * stock until the days top it up again (drift()).  Towns differ: every town
 * carries a stable per-good quirk, traders sell above and buy below the base
 * price, and reputation and friendship bend offers further.
 */
public final class Market {
    private Market() {}

    // ── coin maths — powers of three; copper is the bit itself ─────────────────

    public static final int SILVER = 9;   // copper per silver mark
    /**
     * Nine silver marks, i.e. 81 copper bits.
     */
    public static final int GOLD = 81;    // copper per gold crown

    /** A trading good.  Stock (and thus price) is tracked per (town, id). */
    record Good(String id, Supplier<ItemStack> stack, int lot, int price, float keep, boolean fixed) {
        ItemStack make() {
            // The stack is copied before its count is set, so a supplier that hands back a shared
            // stack is never altered.
            ItemStack s = stack.get().copy();
            s.setCount(lot);
            return s;
        }
    }

    private static final Map<String, Good> GOODS = new LinkedHashMap<>();
    private static final Map<Townsfolk.Role, List<Good>> SELLS = new EnumMap<>(Townsfolk.Role.class);
    private static final Map<Townsfolk.Role, List<Good>> BUYS = new EnumMap<>(Townsfolk.Role.class);
    private static boolean ready;

    private static Good g(String id, ItemLike item, int lot, int base) {
        // computeIfAbsent means a repeated id keeps the first registration's item, lot and price.
        // The later arguments are ignored.
        return GOODS.computeIfAbsent(id, k -> new Good(id, () -> new ItemStack(item), lot, base, 16f, false));
    }

    private static Good gs(String id, Supplier<ItemStack> stack, int lot, int base, float keep) {
        return GOODS.computeIfAbsent(id, k -> new Good(id, stack, lot, base, keep, false));
    }

    private static Good coin(String id, Supplier<ItemStack> stack, int lot, int cost) {
        // Coins are fixed. local() and lean() return 1 for them, offers() ignores reputation on
        // them, and traded() never moves their stock.
        return GOODS.computeIfAbsent(id, k -> new Good(id, stack, lot, cost, 64f, true));
    }

    private static void sells(Townsfolk.Role role, Good... whats) {
        SELLS.computeIfAbsent(role, r -> new ArrayList<>()).addAll(List.of(whats));
    }

    private static void buys(Townsfolk.Role role, Good... whats) {
        BUYS.computeIfAbsent(role, r -> new ArrayList<>()).addAll(List.of(whats));
    }

    private static void init() {
        // The flag is set before anything is built, so a re-entrant call returns at once.
        if (ready) return;
        ready = true;
        // ---- the common wares: what a villager that makes it would sell ----
        var wheat = g("wheat", Items.WHEAT, 8, 10);
        var carrot = g("carrot", Items.CARROT, 8, 10);
        var potato = g("potato", Items.POTATO, 8, 10);
        var beetroot = g("beetroot", Items.BEETROOT, 8, 10);
        var pumpkin = g("pumpkin", Items.PUMPKIN, 1, 6);
        var melon = g("melon", Items.MELON_SLICE, 8, 8);
        var egg = g("egg", Items.EGG, 6, 8);
        var seeds = g("seeds", Items.WHEAT_SEEDS, 8, 3);
        var hay = g("hay", Items.HAY_BLOCK, 1, 12);
        var apple = g("apple", Items.APPLE, 4, 12);
        var bonemeal = g("bone_meal", Items.BONE_MEAL, 8, 8);
        var sugar = g("sugar", Items.SUGAR, 6, 10);
        var honey = g("honey", Items.HONEY_BOTTLE, 1, 12);
        var berries = g("berries", Items.SWEET_BERRIES, 8, 8);
        var bread = g("bread", Items.BREAD, 3, 14);
        var cake = g("cake", Items.CAKE, 1, 45);
        var cookie = g("cookie", Items.COOKIE, 6, 10);
        var pie = g("pie", Items.PUMPKIN_PIE, 1, 18);
        var steak = g("cooked_beef", Items.COOKED_BEEF, 2, 18);
        var pork = g("cooked_pork", Items.COOKED_PORKCHOP, 2, 16);
        var kebab = g("cooked_chicken", Items.COOKED_CHICKEN, 2, 13);
        var haggis = g("cooked_mutton", Items.COOKED_MUTTON, 2, 14);
        var stew = g("rabbit_stew", Items.RABBIT_STEW, 1, 18);
        var leather = g("leather", Items.LEATHER, 2, 18);
        var rawBeef = g("beef", Items.BEEF, 3, 12);
        var rawPork = g("pork", Items.PORKCHOP, 3, 11);
        var rawChk = g("chicken", Items.CHICKEN, 3, 9);
        var rawLamb = g("mutton", Items.MUTTON, 3, 9);
        var rabbit = g("rabbit", Items.RABBIT, 2, 7);
        var coal = g("coal", Items.COAL, 8, 10);
        var ironI = g("iron", Items.IRON_INGOT, 4, 70);
        var goldI = g("gold", Items.GOLD_INGOT, 2, 95);
        var flint = g("flint", Items.FLINT, 6, 6);
        var diamond = g("diamond", Items.DIAMOND, 1, 350);
        // ---- arms & tools, stocked in small lots ----
        var sword = g("iron_sword", Items.IRON_SWORD, 1, 110);
        var axe = g("iron_axe", Items.IRON_AXE, 1, 100);
        var shield = g("shield", Items.SHIELD, 1, 80);
        var crossbow = g("crossbow", Items.CROSSBOW, 1, 120);
        var pick = g("iron_pickaxe", Items.IRON_PICKAXE, 1, 100);
        var shovel = g("iron_shovel", Items.IRON_SHOVEL, 1, 50);
        var hoe = g("iron_hoe", Items.IRON_HOE, 1, 40);
        var dsword = gs("diamond_sword", () -> new ItemStack(Items.DIAMOND_SWORD), 1, 950, 2f);
        // ---- mail and plate ----
        var maiHelm = g("chain_helmet", Items.CHAINMAIL_HELMET, 1, 120);
        var maiChest = g("chain_chest", Items.CHAINMAIL_CHESTPLATE, 1, 210);
        var maiLeg = g("chain_legs", Items.CHAINMAIL_LEGGINGS, 1, 190);
        var maiBoot = g("chain_boots", Items.CHAINMAIL_BOOTS, 1, 110);
        var ironHelm = g("iron_helmet", Items.IRON_HELMET, 1, 150);
        var ironChest = g("iron_chest", Items.IRON_CHESTPLATE, 1, 250);
        var ironLeg = g("iron_legs", Items.IRON_LEGGINGS, 1, 220);
        var ironBoot = g("iron_boots", Items.IRON_BOOTS, 1, 130);
        // ---- the bowyer ----
        var bow = g("bow", Items.BOW, 1, 60);
        var arrow = g("arrow", Items.ARROW, 16, 20);
        var tipped = g("spectral_arrow", Items.SPECTRAL_ARROW, 8, 40);
        var rod = g("stick", Items.STICK, 16, 6);
        var feather = g("feather", Items.FEATHER, 8, 10);
        var string = g("string", Items.STRING, 6, 12);
        var leathA = g("leather_helmet", Items.LEATHER_HELMET, 1, 35);
        var leathB = g("leather_chest", Items.LEATHER_CHESTPLATE, 1, 60);
        var leathC = g("leather_legs", Items.LEATHER_LEGGINGS, 1, 50);
        var leathD = g("leather_boots", Items.LEATHER_BOOTS, 1, 30);
        // ---- the weaver, dyer & tailor ----
        var weave = g("wool", Items.WHITE_WOOL, 4, 14);
        var redW = g("red_wool", Items.RED_WOOL, 4, 18);
        var blueW = g("blue_wool", Items.BLUE_WOOL, 4, 18);
        var banner = g("banner", Items.WHITE_BANNER, 1, 25);
        var bed = g("bed", Items.RED_BED, 1, 35);
        var art = g("painting", Items.PAINTING, 1, 30);
        var carpet = g("carpet", Items.RED_CARPET, 4, 12);
        var rabbitHide = g("rabbit_hide", Items.RABBIT_HIDE, 4, 10);
        var dye = g("dye", Items.BLUE_DYE, 4, 12);
        // ---- the general store ----
        var torch = g("torch", Items.TORCH, 8, 8);
        var lantern = g("lantern", Items.LANTERN, 1, 25);
        var bucket = g("bucket", Items.BUCKET, 1, 60);
        var paper = g("paper", Items.PAPER, 6, 10);
        var book = g("book", Items.BOOK, 1, 25);
        var map = g("map", Items.MAP, 1, 35);
        var compass = g("compass", Items.COMPASS, 1, 110);
        var bottle = g("bottle", Items.GLASS_BOTTLE, 4, 10);
        var candle = g("candle", Items.CANDLE, 2, 12);
        var lead = g("lead", Items.LEAD, 1, 30);
        var nameTag = gs("name_tag", () -> new ItemStack(Items.NAME_TAG), 1, 150, 3f);
        var emerald = g("emerald", Items.EMERALD, 1, 60);

        // ---- exotics the merchant buys ----
        var amethyst = g("amethyst", Items.AMETHYST_SHARD, 4, 40);
        var honeycomb = g("honeycomb", Items.HONEYCOMB, 4, 24);
        var ink = g("ink", Items.INK_SAC, 4, 12);
        var glowInk = g("glow_ink", Items.GLOW_INK_SAC, 2, 20);
        var enderPearl = g("ender_pearl", Items.ENDER_PEARL, 1, 55);
        var gunpowder = g("gunpowder", Items.GUNPOWDER, 4, 30);
        var slime = g("slime", Items.SLIME_BALL, 2, 25);
        var spyglass = gs("spyglass", () -> new ItemStack(Items.SPYGLASS), 1, 160, 4f);

        // ---- the innkeeper's fare ----
        var hardCider = gs("cider", () -> new ItemStack(Realm.CIDER.get()), 1, 12, 24f);
        var honeyMilk = gs("honey_milk", () -> new ItemStack(Realm.HONEY_MILK.get()), 1, 18, 16f);
        var mushStew = g("mushroom_stew", Items.MUSHROOM_STEW, 1, 12);
        var friedFish = g("cooked_cod", Items.COOKED_COD, 2, 12);
        var salmonCo = g("cooked_salmon", Items.COOKED_SALMON, 2, 15);
        var spudBake = g("baked_potato", Items.BAKED_POTATO, 3, 12);
        // what innkeepers buy off fishers and foragers:
        var fish = g("cod", Items.COD, 3, 10);
        var catch_ = g("salmon", Items.SALMON, 3, 13);

        // ---- the stablemaster: what every rider on the road wants sooner or later ----
        var horseDeed = gs("horse_deed", () -> new ItemStack(Realm.HORSE_DEED.get()), 1, 420, 3f);
        var saddle = gs("saddle", () -> new ItemStack(Items.SADDLE), 1, 150, 6f);
        var ironBarding = gs("iron_horse_armor", () -> new ItemStack(Items.IRON_HORSE_ARMOR), 1, 300, 3f);
        var goldBarding = gs("golden_horse_armor", () -> new ItemStack(Items.GOLDEN_HORSE_ARMOR), 1, 450, 2f);
        var leatherBard = gs("leather_horse_armor", () -> new ItemStack(Items.LEATHER_HORSE_ARMOR), 1, 90, 4f);
        var carrotOnA = g("golden_carrot", Items.GOLDEN_CARROT, 2, 60);

        // ---- the priest's wares ----
        var medHeal = gs("healing", () -> PotionContents.createItemStack(Items.POTION, Potions.HEALING), 1, 55, 8f);
        var medRegen = gs("regeneration", () -> PotionContents.createItemStack(Items.POTION, Potions.REGENERATION), 1, 85, 6f);
        var medApple = gs("golden_apple", () -> new ItemStack(Items.GOLDEN_APPLE), 1, 320, 3f);
        var xpBottle = gs("experience", () -> new ItemStack(Items.EXPERIENCE_BOTTLE), 2, 30, 12f);
        var rawB = g("bone", Items.BONE, 8, 6);
        var rawF = g("rotten_flesh", Items.ROTTEN_FLESH, 16, 4);

        // ---- the bell ----
        var bell = gs("bell", () -> new ItemStack(Items.BELL), 1, 480, 2f);

        // the coins themselves, at fixed prices
        var bitC = coin("copper9", () -> new ItemStack(Realm.COPPER_BIT.get()), 9, 9);
        var markS = coin("silver9", () -> new ItemStack(Realm.SILVER_MARK.get()), 9, 81);
        // The sell-side mark is a lot of one, so one mark costs 9 bits. The changer's buy-side
        // "silver9" takes nine marks for 81 copper.
        var markS1 = coin("silver1", () -> new ItemStack(Realm.SILVER_MARK.get()), 1, 9);
        var crownG = coin("gold1", () -> new ItemStack(Realm.GOLD_CROWN.get()), 1, 81);
        // precious things the changer buys:
        var gold1 = g("raw_gold", Items.RAW_GOLD, 1, 50);
        var goldN = g("gold_nugget", Items.GOLD_NUGGET, 9, 55);
        var lazuli = g("lapis", Items.LAPIS_LAZULI, 4, 30);

        // ==== who trades in what ====
        sells(Townsfolk.Role.FARMER, wheat, carrot, potato, beetroot, pumpkin, melon, egg, seeds, hay, apple);
        buys(Townsfolk.Role.FARMER, bonemeal, hoe, rawB);
        sells(Townsfolk.Role.BAKER, bread, cake, cookie, pie);
        buys(Townsfolk.Role.BAKER, wheat, sugar, egg, pumpkin, honey);
        sells(Townsfolk.Role.BUTCHER, steak, pork, kebab, haggis, stew, leather);
        buys(Townsfolk.Role.BUTCHER, rawBeef, rawPork, rawChk, rawLamb, rabbit, coal);
        sells(Townsfolk.Role.SMITH, sword, axe, shield, crossbow, pick, shovel, dsword, bell);
        buys(Townsfolk.Role.SMITH, ironI, coal, goldI, flint, diamond);
        sells(Townsfolk.Role.ARMORER, maiHelm, maiChest, maiLeg, maiBoot, ironHelm, ironChest, ironLeg, ironBoot, shield);
        buys(Townsfolk.Role.ARMORER, ironI, leather, coal);
        sells(Townsfolk.Role.FLETCHER, bow, arrow, crossbow, tipped);
        buys(Townsfolk.Role.FLETCHER, rod, feather, flint, string);
        sells(Townsfolk.Role.TAILOR, leathA, leathB, leathC, leathD, weave, redW, blueW, carpet, banner, bed, art, dye);
        buys(Townsfolk.Role.TAILOR, weave, leather, string, rabbitHide);
        sells(Townsfolk.Role.MERCHANT, torch, lantern, bucket, paper, book, map, compass, bottle, candle, lead, nameTag, spyglass);
        buys(Townsfolk.Role.MERCHANT, emerald, amethyst, honeycomb, ink, glowInk, enderPearl, gunpowder, slime);
        // ---- the innkeeper ----
        sells(Townsfolk.Role.INNKEEPER, hardCider, honeyMilk, mushStew, bread, friedFish, salmonCo, spudBake, cookie, honey);
        buys(Townsfolk.Role.INNKEEPER, fish, catch_, apple, honey, berries, wheat);
        sells(Townsfolk.Role.CHANGER, markS1, crownG, emerald, nameTag);
        buys(Townsfolk.Role.CHANGER, bitC, markS, goldI, goldN, diamond, emerald, lazuli, amethyst, gold1);
        // ---- the stablemaster ----
        sells(Townsfolk.Role.STABLEMASTER, horseDeed, saddle, lead, hay, leatherBard, ironBarding, goldBarding);
        buys(Townsfolk.Role.STABLEMASTER, hay, apple, carrotOnA, leather, wheat);
        // ---- the priest ----
        sells(Townsfolk.Role.PRIEST, medHeal, medRegen, medApple, candle, book, xpBottle);
        buys(Townsfolk.Role.PRIEST, honeycomb, rawB, rawF, emerald, candle);
    }

    // ── the economy ────────────────────────────────────────────────────────────

    /** A town's fixed quirk for a good: cheaper here, or dear, or about the realm average. */
    static float local(long townId, Good good) {
        if (good.fixed()) return 1f;
        long h = RWriter.hash(townId, good.id().hashCode(), 502558L);
        // one good in twelve leans cheap, one in twelve leans dear, the rest about 1.0
        int band = (int) Math.floorMod(h, 12);
        // Bands 2 to 11 spread from 0.92 to 1.08 using eight other bits of the same hash. The
        // inputs are only the town id, the good id's String.hashCode and a constant, so a town's
        // quirk stays the same between runs.
        float quirk = band == 0 ? 0.65f : band == 1 ? 1.55f : 0.92f + ((h >>> 8) & 0xFF) / 255f * 0.16f;
        return quirk;
    }

    static float stock(RealmData.Town town, Good good) {
        // An untraded good reads as its usual level, so its lean is 1.0.
        return town.stock.getOrDefault(good.id(), good.keep());
    }

    /** Stock pressure: a dry larder charges a premium, a full one sells cheap. */
    static float lean(RealmData.Town town, Good good) {
        if (good.fixed()) return 1f;
        float have = stock(town, good);
        // The 0.5 floor keeps an empty shelf from dividing by zero. With keep 16: 4 on hand gives
        // 4^0.6, about 2.30; none gives 32^0.6, about 8, clamped to 2.4; 64 on hand gives about
        // 0.44, clamped to 0.55.
        float pressure = good.keep() / Math.max(have, 0.5f);
        return (float) Math.max(0.55, Math.min(2.4, Math.pow(pressure, 0.6)));
    }

    /** Once per in-game day (up to six days at once), each town's stock drifts back toward its usual level. */
    static void drift(RealmData data, long townId, ServerLevel level) {
        RealmData.Town town = data.town(townId);
        // One in-game day is 24000 ticks of day time.
        long today = level.getOverworldClockTime() / 24000L;
        if (town.day == today) return;
        // A negative day marks a town never seen before, so it only records today and does not
        // drift. More than six days' gap still drifts just six times. If the clock went backwards,
        // days is negative, the loop skips, and the earlier day is stored.
        long days = town.day < 0 ? 0 : Math.min(6, today - town.day);
        town.day = today;
        for (int i = 0; i < days; i++) {
            for (var e : town.stock.entrySet()) {
                // Only goods already in the stock map drift. A good never traded has no entry and
                // reads as keep() anyway.
                Good good = GOODS.get(e.getKey());
                if (good == null) continue;
                float have = e.getValue();
                e.setValue(have + (good.keep() - have) * 0.33f);   // swing a third of the way back
            }
        }
        // Marked dirty whenever the day changes, even on a town's first visit when nothing
        // drifted.
        data.setDirty();
    }

    /** Builds the two price slots out of economy copper.  A null second slot = none. */
    static ItemCost[] cost(int copper) {
        long c = Math.max(1, copper);
        if (c < SILVER) return new ItemCost[]{new ItemCost(Realm.COPPER_BIT.get(), (int) c), null};
        if (c < GOLD) {
            int s = (int) (c / SILVER), rest = (int) (c % SILVER);
            return new ItemCost[]{new ItemCost(Realm.SILVER_MARK.get(), s),
                    rest > 0 ? new ItemCost(Realm.COPPER_BIT.get(), rest) : null};
        }
        int gold = (int) Math.min(64, c / GOLD);
        int silverChange = Math.round((c % GOLD) / (float) SILVER);   // rounding up to nine marks makes a whole crown
        if (silverChange >= SILVER) { gold = Math.min(64, gold + 1); silverChange = 0; }
        return new ItemCost[]{new ItemCost(Realm.GOLD_CROWN.get(), gold),
                silverChange > 0 ? new ItemCost(Realm.SILVER_MARK.get(), silverChange) : null};
    }

    /** A price as a payout slot: the single coin kind that fits. */
    static ItemStack pay(int copper) {
        // A payout is one coin kind, rounded, so it can drift from the price: 100 copper pays 11
        // marks (99), and 600 pays 7 crowns (567). The top payout is 64 crowns.
        int c = Math.max(1, copper);
        if (c < SILVER) return new ItemStack(Realm.COPPER_BIT.get(), c);
        if (c < SILVER * 64) return new ItemStack(Realm.SILVER_MARK.get(), Math.max(1, Math.round(c / (float) SILVER)));
        return new ItemStack(Realm.GOLD_CROWN.get(), Math.min(64, Math.max(1, Math.round(c / (float) GOLD))));
    }

    // ── the menu ───────────────────────────────────────────────────────────────

    /** The offers, built per look at this merchant, this town's shelves and this standing. */
    static MerchantOffers offers(Townsfolk tf, Player player) {
        init();
        MerchantOffers out = new MerchantOffers();
        if (!(tf.level() instanceof ServerLevel level)) return out;
        RealmData data = RealmData.get(level.getServer());
        long town = tf.townId();
        drift(data, town, level);
        RealmData.Town shop = data.town(town);
        int rep = data.rep(town, player.getUUID());
        boolean friend = shop.friends.contains(player.getUUID());
        // reputation bends every price: a townsman's friend pays less and is paid more.
        float kind = 1f - rep * 0.0015f - (friend ? 0.10f : 0f);   // price multiplier on what they sell
        float warm = 1f + rep * 0.0010f + (friend ? 0.08f : 0f);   // payout bonus on what they buy

        for (Good good : SELLS.getOrDefault(tf.role(), List.of())) {
            // Traders sell at 1.15 times base. For example, bread at base 14 with quirk 1, lean 1
            // and kind 0.85 rounds to 14 copper. Any price at or below zero becomes one bit in
            // cost().
            int price = Math.round(good.price() * 1.15f * local(town, good) * lean(shop, good) * kind);
            if (good.fixed()) price = good.price();               // the realm won't have its coin repriced
            ItemCost[] cost = good.fixed() && price < GOLD ? new ItemCost[]{new ItemCost(Realm.COPPER_BIT.get(), price), null}
                    : good.fixed() ? new ItemCost[]{new ItemCost(Realm.SILVER_MARK.get(), price / SILVER), null} : cost(price);
            // Stock is floored, so 2.9 on the shelf allows two trades. Coins always allow 64.
            int have = good.fixed() ? 64 : (int) Math.floor(stock(shop, good));
            // With uses 0, xp 0 and a price multiplier of 0, vanilla demand and discounts leave
            // the price alone, so pricing is left to this class.
            MerchantOffer offer = new MerchantOffer(cost[0], Optional.ofNullable(cost[1]),
                    good.make(), 0, Math.max(0, have), 0, 0f);
            if (have <= 0) offer.setToOutOfStock();
            out.add(offer);
        }
        for (Good good : BUYS.getOrDefault(tf.role(), List.of())) {
            // Traders buy at 0.55 times base, so buying a good back always costs well above what
            // it pays out, for the same quirk and lean.
            int price = Math.round(good.price() * 0.55f * local(town, good) * lean(shop, good) * warm);
            if (good.fixed()) price = good.price();
            ItemStack haul = good.make();
            // The trader keeps buying until stock reaches 2.2 times keep. With keep 16 and 16 on
            // hand, that is 35.2 - 16, truncated to 19 lots.
            int want = good.fixed() ? 64 : (int) Math.max(0, good.keep() * 2.2f - stock(shop, good));
            MerchantOffer offer = new MerchantOffer(new ItemCost(haul.getItem(), haul.getCount()),
                    Optional.empty(), good.fixed() && price >= GOLD ? new ItemStack(Realm.GOLD_CROWN.get(), price / GOLD) : pay(price), 0, want, 0, 0f);
            if (want <= 0) offer.setToOutOfStock();
            out.add(offer);
        }
        return out;
    }

    /** A deal struck: move the stock both ways and raise the player's reputation. */
    static void traded(Townsfolk tf, MerchantOffer offer, Player player) {
        init();
        if (!(tf.level() instanceof ServerLevel level)) return;
        RealmData data = RealmData.get(level.getServer());
        long town = tf.townId();
        RealmData.Town shop = data.town(town);
        ItemStack sold = offer.getResult();
        // an offer selling one good: its result decides which of our sell-goods stock fell.
        for (Good good : SELLS.getOrDefault(tf.role(), List.of())) {
            if (good.fixed()) continue;
            if (ItemStack.isSameItemSameComponents(good.make(), sold)) {
                // One trade moves stock by one lot, whatever the lot size. Stock never goes below
                // zero.
                shop.stock.put(good.id(), Math.max(0f, stock(shop, good) - 1f));
                break;
            }
        }
        ItemStack paid = offer.getCostA();
        for (Good good : BUYS.getOrDefault(tf.role(), List.of())) {
            if (good.fixed()) continue;
            // A buy-good is matched by item and lot count only, not by components. The first match
            // in list order wins.
            if (good.make().is(paid.getItem()) && good.lot() == paid.getCount()) {
                shop.stock.put(good.id(), stock(shop, good) + 1f);
                break;
            }
        }
        UUID who = player.getUUID();
        int rep = data.rep(town, who);
        int now = data.addRep(town, who, 1);
        // crossing 40 reputation offers the honour to a player who isn't a friend yet.
        if (now >= 40 && rep < 40 && !shop.friends.contains(who)) tf.offerHonour(player);
        data.setDirty();
    }

    // ── town flavour ───────────────────────────────────────────────────────────

    /** What this town makes cheap and what it asks a premium for. */
    static String[] extremes(long town) {
        init();
        Good cheap = null, dear = null;
        // Ties keep the earliest good in registration order, because the comparisons are strict.
        // When there are no goods, both entries are empty strings.
        for (Good g : GOODS.values()) {
            if (g.fixed()) continue;
            float q = local(town, g);
            if (cheap == null || q < local(town, cheap)) cheap = g;
            if (dear == null || q > local(town, dear)) dear = g;
        }
        // These are translation keys, not display names.
        return new String[]{cheap == null ? "" : cheap.make().getDescriptionId(),
                dear == null ? "" : dear.make().getDescriptionId()};
    }

    static boolean trades(Townsfolk.Role role) {
        init();
        // True for any role with at least one sell or buy entry.
        return SELLS.containsKey(role) || BUYS.containsKey(role);
    }
}
