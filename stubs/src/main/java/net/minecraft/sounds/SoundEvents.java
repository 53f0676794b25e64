// Stand-in of the host's API for this project: not the real host.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The host's sounds, registered under minecraft:<name>; some are handed out as holders. */
public final class SoundEvents {
    public static final Holder<SoundEvent> AMBIENT_BASALT_DELTAS_MOOD = holder("ambient_basalt_deltas_mood");
    public static final Holder<SoundEvent> AMBIENT_CAVE = holder("ambient_cave");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("amethyst_cluster_break");
    public static final SoundEvent AMETHYST_CLUSTER_PLACE = register("amethyst_cluster_place");
    public static final SoundEvent AMETHYST_CLUSTER_STEP = register("amethyst_cluster_step");
    public static final SoundEvent ANVIL_DESTROY = register("anvil_destroy");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent ANVIL_PLACE = register("anvil_place");
    public static final SoundEvent ANVIL_USE = register("anvil_use");
    public static final Holder<SoundEvent> ARMOR_EQUIP_CHAIN = holder("armor_equip_chain");
    public static final Holder<SoundEvent> ARMOR_EQUIP_DIAMOND = holder("armor_equip_diamond");
    public static final Holder<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("armor_equip_netherite");
    public static final SoundEvent BASALT_BREAK = register("basalt_break");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BLAZE_DEATH = register("blaze_death");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BOOK_PAGE_TURN = register("book_page_turn");
    public static final SoundEvent BREEZE_JUMP = register("breeze_jump");
    public static final SoundEvent BUBBLE_COLUMN_WHIRLPOOL_AMBIENT = register("bubble_column_whirlpool_ambient");
    public static final SoundEvent BUCKET_EMPTY = register("bucket_empty");
    public static final SoundEvent BUCKET_FILL = register("bucket_fill");
    public static final SoundEvent CHAIN_BREAK = register("chain_break");
    public static final SoundEvent CHAIN_HIT = register("chain_hit");
    public static final SoundEvent CHAIN_PLACE = register("chain_place");
    public static final SoundEvent CHAIN_STEP = register("chain_step");
    public static final SoundEvent DECORATED_POT_HIT = register("decorated_pot_hit");
    public static final SoundEvent DEEPSLATE_BREAK = register("deepslate_break");
    public static final SoundEvent DRAGON_FIREBALL_EXPLODE = register("dragon_fireball_explode");
    public static final SoundEvent ELYTRA_FLYING = register("elytra_flying");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("ender_dragon_flap");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
    public static final SoundEvent END_PORTAL_SPAWN = register("end_portal_spawn");
    public static final SoundEvent EVOKER_CAST_SPELL = register("evoker_cast_spell");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = register("evoker_prepare_attack");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("evoker_prepare_summon");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge_use");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework_rocket_large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST_FAR = register("firework_rocket_large_blast_far");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework_rocket_launch");
    public static final SoundEvent FIRE_AMBIENT = register("fire_ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire_extinguish");
    public static final SoundEvent GENERIC_BIG_FALL = register("generic_big_fall");
    public static final Holder<SoundEvent> GENERIC_EAT = holder("generic_eat");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
    public static final SoundEvent GENERIC_SPLASH = register("generic_splash");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent HORSE_AMBIENT = register("horse_ambient");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("illusioner_mirror_move");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron_door_close");
    public static final SoundEvent IRON_DOOR_OPEN = register("iron_door_open");
    public static final SoundEvent IRON_GOLEM_DEATH = register("iron_golem_death");
    public static final SoundEvent IRON_GOLEM_HURT = register("iron_golem_hurt");
    public static final SoundEvent ITEM_BREAK = register("item_break");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent LAVA_AMBIENT = register("lava_ambient");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava_extinguish");
    public static final SoundEvent LAVA_POP = register("lava_pop");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning_bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning_bolt_thunder");
    public static final SoundEvent MACE_SMASH_GROUND = register("mace_smash_ground");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = register("mace_smash_ground_heavy");
    public static final SoundEvent MUD_BREAK = register("mud_break");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("player_attack_knockback");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_BREATH = register("player_breath");
    public static final SoundEvent PLAYER_DEATH = register("player_death");
    public static final SoundEvent PLAYER_HURT = register("player_hurt");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent POINTED_DRIPSTONE_LAND = register("pointed_dripstone_land");
    public static final SoundEvent POWDER_SNOW_BREAK = register("powder_snow_break");
    public static final Holder<SoundEvent> RAID_HORN = holder("raid_horn");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted_dirt_break");
    public static final SoundEvent SCULK_CLICKING_STOP = register("sculk_clicking_stop");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk_shrieker_shriek");
    public static final Holder<SoundEvent> SHIELD_BLOCK = holder("shield_block");
    public static final Holder<SoundEvent> SHIELD_BREAK = holder("shield_break");
    public static final SoundEvent SKELETON_HURT = register("skeleton_hurt");
    public static final Holder<SoundEvent> SOUL_ESCAPE = holder("soul_escape");
    public static final SoundEvent STONE_BREAK = register("stone_break");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final Holder<SoundEvent> TRIDENT_THROW = holder("trident_throw");
    public static final Holder<SoundEvent> TRIDENT_THUNDER = holder("trident_thunder");
    public static final SoundEvent UI_BUTTON_CLICK = register("ui_button_click");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui_toast_challenge_complete");
    public static final SoundEvent VILLAGER_AMBIENT = register("villager_ambient");
    public static final SoundEvent VILLAGER_DEATH = register("villager_death");
    public static final SoundEvent VILLAGER_HURT = register("villager_hurt");
    public static final SoundEvent VILLAGER_NO = register("villager_no");
    public static final SoundEvent VILLAGER_YES = register("villager_yes");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WARDEN_ROAR = register("warden_roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden_sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden_sonic_charge");
    public static final Holder<SoundEvent> WIND_CHARGE_BURST = holder("wind_charge_burst");
    public static final SoundEvent WITCH_CELEBRATE = register("witch_celebrate");
    public static final SoundEvent WITCH_DRINK = register("witch_drink");
    public static final SoundEvent WITCH_THROW = register("witch_throw");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent WITHER_SPAWN = register("wither_spawn");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = register("zombie_attack_wooden_door");
    public static final SoundEvent ZOMBIE_BREAK_WOODEN_DOOR = register("zombie_break_wooden_door");
    public static final SoundEvent ZOMBIE_STEP = register("zombie_step");
    public static final SoundEvent ZOMBIE_VILLAGER_CURE = register("zombie_villager_cure");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return holder(name).value();
    }

    private static Holder<SoundEvent> holder(String name) {
        // Ids here are the field's name in lower snake case, such as minecraft:anvil_land, unlike
        // the game's dotted ids such as minecraft:block.anvil.land, so a lookup by the game's id
        // finds no sound here.
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
