/*
 * Builds a clickable chat menu offering a fight and four paid deals, then settles each choice
 * through the /hades price command. Each menu line runs that command as the player, and pay looks
 * for a Hades within 22 blocks before taking the price and giving the reward. Crown ownership is a
 * boolean kept in the player's PlayerPersisted tag, which the two-second tick handler reads to
 * grant fire resistance and strength in the Nether or Steam City. A separate death handler spends
 * one Hades obol from the inventory or offhand to cancel a death.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The {@link Hades} deal menu and the {@code /hades price} command: a challenge
 * to fight, plus four paid covenants ({@code helm}, {@code obol}, {@code crown},
 * {@code home}). Also applies the crown's effects and the obol's death save.
 */
public final class HadesDeals {

    private HadesDeals() {}

    /** Permanent max-health modifier (-4) paid for the crown. */
    private static final Identifier CROWN_PRICE = Aoso.id("hades_price");
    /** Persisted flag marking that the player holds the crown. */
    public static final String CROWN = "aoso_crown_of_embers";

    /**
     * The order here is the order of the menu lines. Each entry is also the command argument and
     * the suffix of the deal, price, what, short and paid translation keys, so a new deal needs
     * those keys and a case in pay.
     */
    private static final String[] DEALS = {"helm", "obol", "crown", "home"};

    // The offer ──────────────────

    /** Sends the clickable fight challenge and the four covenants to the player. */
    public static void offer(ServerPlayer player, Hades lord) {
        player.sendSystemMessage(Component.translatable("aoso.hades.offer")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        MutableComponent fight = Component.literal("  ⚔ ").withStyle(ChatFormatting.DARK_RED)
                .append(Component.translatable("aoso.hades.deal.fight").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        // The style is set on the outer component after its parts are appended. The parts inherit
        // the click and hover events, so clicking anywhere on the line runs the command.
        fight.withStyle(Style.EMPTY
                .withClickEvent(new ClickEvent.RunCommand("/hades price fight"))
                .withHoverEvent(new HoverEvent.ShowText(
                        Component.translatable("aoso.hades.what.fight"))));
        player.sendSystemMessage(fight);
        for (String deal : DEALS) {
            MutableComponent line = Component.literal("  ▸ ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("aoso.hades.deal." + deal).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" — ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("aoso.hades.price." + deal).withStyle(ChatFormatting.RED));
            line.withStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.RunCommand("/hades price " + deal))
                    .withHoverEvent(new HoverEvent.ShowText(
                            Component.translatable("aoso.hades.what." + deal))));
            player.sendSystemMessage(line);
        }
        player.sendSystemMessage(Component.translatable("aoso.hades.choose").withStyle(ChatFormatting.DARK_GRAY));
    }

    // Command ────────────────────

    public static void registerCommands(RegisterCommandsEvent event) {
        // word() accepts one unquoted token. The command returns 1 when a price was accepted and 0
        // otherwise. getPlayerOrException makes a non-player source, such as the console, fail.
        event.getDispatcher().register(Commands.literal("hades")
                .then(Commands.literal("price")
                        .then(Commands.argument("deal", StringArgumentType.word())
                                .executes(ctx -> pay(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "deal")) ? 1 : 0))));
    }

    /** @return whether the lord accepted this price. */
    private static boolean pay(ServerPlayer player, String deal) {
        ServerLevel level = player.level();
        // The search box is the player's bounding box grown by 22 blocks on every side. When
        // several lords are in range, the first one in the returned list is used.
        List<Hades> lords = level.getEntitiesOfClass(Hades.class, player.getBoundingBox().inflate(22));
        if (lords.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("aoso.hades.far").withStyle(ChatFormatting.GRAY));
            return false;
        }
        Hades lord = lords.get(0);

        // The fight is handled before the switch because it costs nothing and skips the shared
        // sound, particles and paid message. A lord that is not calm refuses it with no message.
        if (deal.equals("fight")) {
            if (!lord.calm()) return false;
            player.sendSystemMessage(Component.translatable("aoso.hades.challenged")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            lord.challenge(player);
            return true;
        }

        // A case yields true only once its price is taken and its reward given. refuse sends the
        // short message and yields false. An unknown deal name yields false with no message.
        boolean paid = switch (deal) {
            case "helm" -> {
                if (!take(player, UnderworldLords.HEART_OF_THE_FORGE.get(), 1)) yield refuse(player, "helm");
                give(player, new ItemStack(UnderworldLords.HELM_OF_DARKNESS.get()));
                yield true;
            }
            case "obol" -> {
                // Creative players skip both the level check and the charge. For example, a
                // survival player at level 34 pays 30 and is left at level 4.
                if (player.experienceLevel < 30 && !player.isCreative()) yield refuse(player, "obol");
                if (!player.isCreative()) player.giveExperienceLevels(-30);
                give(player, new ItemStack(UnderworldLords.HADES_OBOL.get()));
                yield true;
            }
            case "crown" -> {
                CompoundTag kept = persisted(player);
                if (kept.getBooleanOr(CROWN, false)) {
                    player.sendSystemMessage(Component.translatable("aoso.hades.already")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
                    yield false;
                }
                AttributeInstance hp = player.getAttribute(Attributes.MAX_HEALTH);
                // Checking the modifier id keeps the -4 from stacking. On the default 20 max
                // health it leaves 16.
                if (hp != null && hp.getModifier(CROWN_PRICE) == null) {
                    hp.addPermanentModifier(new AttributeModifier(CROWN_PRICE, -4.0, AttributeModifier.Operation.ADD_VALUE));
                }
                // Current health is clamped to the lowered maximum, so a player at 20 of a new 16
                // drops to 16.
                if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
                // kept is the tag that persisted attached to the player data, so this flag is
                // saved with the player.
                kept.putBoolean(CROWN, true);
                yield true;
            }
            case "home" -> {
                // The price is five Underworld obols, not the Hades obol from the obol deal.
                // Creative players pass take without losing any.
                if (!take(player, UnderworldLife.OBOL.get(), 5)) yield refuse(player, "home");
                sendHome(player);
                yield true;
            }
            default -> false;
        };

        // The sound plays at the lord and the particles at the player, only after a price has been
        // accepted.
        if (paid) {
            lord.speak();
            level.playSound(null, lord.getX(), lord.getY(), lord.getZ(),
                    UnderworldLords.HADES_DEAL.get(), SoundSource.HOSTILE, 2f, 0.9f);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY(1.0), player.getZ(),
                    30, 0.4, 0.7, 0.4, 0.04);
            player.sendSystemMessage(Component.translatable("aoso.hades.paid." + deal)
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
        return paid;
    }

    /** Grants the crown without its price: removes the health penalty and heals fully. */
    public static void grantCrown(ServerPlayer player) {
        // The flag is set even without the modifier present, and any penalty paid earlier is
        // lifted before the full heal.
        persisted(player).putBoolean(CROWN, true);
        AttributeInstance hp = player.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getModifier(CROWN_PRICE) != null) hp.removeModifier(CROWN_PRICE);
        player.heal(player.getMaxHealth());
    }

    private static boolean refuse(ServerPlayer player, String deal) {
        player.sendSystemMessage(Component.translatable("aoso.hades.short." + deal)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        return false;
    }

    /**
     * Items are counted before any are removed, so a player short of the amount loses nothing.
     * Removal walks slots in inventory order; stacks of 3 and 4 with an amount of 5 become 0 and
     * 2. Creative players pay nothing.
     */
    private static boolean take(Player player, Item item, int amount) {
        if (player.isCreative()) return true;
        int owned = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) if (stack.is(item)) owned += stack.getCount();
        if (owned < amount) return false;
        int remaining = amount;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (remaining <= 0) break;
            if (!stack.is(item)) continue;
            int used = Math.min(remaining, stack.getCount());
            stack.shrink(used);
            remaining -= used;
        }
        return true;
    }

    private static void give(Player player, ItemStack stack) {
        // When the inventory cannot hold the stack, what remains of it is dropped at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompoundOrEmpty returns a fresh empty tag when the key is absent. Putting it back attaches
        // it, so later writes to it are kept on the player data.
        CompoundTag kept = data.getCompoundOrEmpty("PlayerPersisted");
        data.put("PlayerPersisted", kept);
        return kept;
    }

    /** Home, by request — to the place we came from, or to the overworld spawn. */
    private static void sendHome(ServerPlayer player) {
        // The default is the overworld spawn. A saved return point is used only when its dimension
        // names a level this server has. Missing coordinates in it fall back to 0.
        ServerLevel target = player.getServer().overworld();
        Vec3 pos = null;
        CompoundTag ours = player.getPersistentData();
        if (ours.contains("aoso_underworld_return")) {
            CompoundTag from = ours.getCompoundOrEmpty("aoso_underworld_return");
            ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(from.getStringOr("dim", ""))));
            if (level != null) {
                target = level;
                pos = new Vec3(from.getDoubleOr("x", 0.0), from.getDoubleOr("y", 0.0), from.getDoubleOr("z", 0.0));
            }
        }
        if (pos == null) {
            // The spawn position is raised to the top motion-blocking, non-leaf block. The player
            // lands at the bottom centre of that block, on the surface.
            BlockPos floor = target.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getRespawnData().pos());
            pos = Vec3.atBottomCenterOf(floor);
        }
        // The player keeps their facing and arrives with zero velocity. After the portal-ticket
        // step, ten seconds (200 ticks) of hidden water breathing are added.
        player.teleport(new TeleportTransition(target, pos, Vec3.ZERO, player.getYRot(), player.getXRot(),
                TeleportTransition.PLACE_PORTAL_TICKET.then(e -> {
                    if (e instanceof ServerPlayer sp) {
                        sp.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 200, 0, false, false, true));
                    }
                })));
    }

    // The crown's keeping, the obol's claim ────────────────────────────────────

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This runs every 40 ticks (2 seconds), so the 100-tick effects are renewed well before
        // they run out. They are ambient and show an icon but no particles.
        if (player.tickCount % 40 != 0) return;
        if (!persisted(player).getBooleanOr(CROWN, false)) return;
        // The crown's effects only apply in the Nether and in Steam City.
        if (player.level().dimension() == Level.NETHER || player.level().dimension() == SteamCity.STEAM_CITY) {
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100, 0, true, false, true));
        }
    }

    /**
     * An obol in the main inventory or offhand is spent to cancel a death that
     * does not bypass invulnerability, leaving the player at 10 health with
     * recovery effects.
     */
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Deaths whose damage bypasses invulnerability, such as falling into the void, are never
        // saved.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Main inventory slots are searched first, in order, and the offhand only when none holds
        // an obol. Exactly one obol is spent.
        ItemStack obol = ItemStack.EMPTY;
        for (ItemStack slot : player.getInventory().getNonEquipmentItems()) {
            if (slot.is(UnderworldLords.HADES_OBOL.get())) { obol = slot; break; }
        }
        if (obol.isEmpty() && player.getOffhandItem().is(UnderworldLords.HADES_OBOL.get())) obol = player.getOffhandItem();
        if (obol.isEmpty()) return;

        // Cancelling the event keeps the player alive. Health is set to 10 (five hearts) and every
        // effect is cleared before the recovery set: Regeneration II and Absorption II for 10
        // seconds, and Fire Resistance for 20.
        event.setCanceled(true);
        obol.shrink(1);
        player.setHealth(10f);
        player.removeAllEffects();
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 400, 0));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
        // The particles and sound need a server level. The message below is sent either way.
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY(1.0), player.getZ(),
                    40, 0.5, 0.8, 0.5, 0.06);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY(0.5), player.getZ(),
                    30, 0.5, 0.5, 0.5, 0.05);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    UnderworldLords.HADES_DEAL.get(), SoundSource.PLAYERS, 1.5f, 1.1f);
        }
        player.sendSystemMessage(Component.translatable("aoso.hades.obol.used")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}
