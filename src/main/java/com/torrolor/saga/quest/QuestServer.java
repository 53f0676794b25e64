/*
 * Server-side quest engine that keeps each player's Quests.State cached in STATES, loads it lazily
 * from the PlayerPersisted compound, and writes it back there after changes. Kills, entity
 * interactions and calls to flag and reach from other modules record counters and flags. A
 * staggered per-player tick check turns these into met goals and finished quests, grants
 * SkillServer points and syncs the state to the client. Network claims hand out gifts and
 * experience once per finished quest. Login drops and reloads the cache, logout drops it, and
 * clone saves the cached state into the new entity.
 */
package com.torrolor.saga.quest;

import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.skill.SkillServer;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** 服务端任务引擎 (游戏总线): 状态加载/保存/同步, 条件巡检, 击杀统计, 领取发放, 任务书, 指令. */
public final class QuestServer {

    private QuestServer() {}

    /** KEPT compound key 在父级 PlayerPersisted 里. */
    private static final String KEY = "aoso_quests";
    /**
     * Boolean in the same PlayerPersisted compound; once set, the quest book is not handed out
     * again on later logins.
     */
    private static final String BOOK_GIVEN = "aoso_quest_book";

    /**
     * Filled by state() and cleared on login and logout, so after a reconnect the saved tag is
     * read again.
     */
    private static final Map<UUID, Quests.State> STATES = new HashMap<>();

    // ---------- 状态加载 / 保存 ----------

    private static CompoundTag kept(Player p) {
        CompoundTag root = p.getPersistentData();
        CompoundTag sub = root.getCompoundOrEmpty("PlayerPersisted");
        // Putting the sub-compound back makes sure later writes to the returned tag land in the
        // persistent data, even when it did not exist before.
        root.put("PlayerPersisted", sub);
        return sub;
    }

    public static Quests.State state(ServerPlayer p) {
        // A missing KEY gives an empty compound, which Quests.State.load turns into a fresh state.
        return STATES.computeIfAbsent(p.getUUID(),
                id -> Quests.State.load(kept(p).getCompoundOrEmpty(KEY)));
    }

    private static void save(ServerPlayer p, Quests.State s) {
        kept(p).put(KEY, s.save());
    }

    private static void sync(ServerPlayer p, Quests.State s) {
        // Always sends the whole serialized state, never just the changes.
        PacketDistributor.sendToPlayer(p, new QuestNet.Sync(s.save()));
    }

    // ---------- 供其它模块 / 上层对接的事件入口 ----------

    /** 标记一个事件旗 (如 "palace"); 下次巡检即命中. */
    public static void flag(Player p, String flag) {
        if (!(p instanceof ServerPlayer sp)) return;
        var s = state(sp);
        // Saves only when the flag is new, so repeated calls write nothing.
        if (s.flags.add(flag)) save(sp, s);
    }

    /** 把某计数推高到 n; 只升不降. */
    public static void reach(Player p, String counter, int n) {
        if (!(p instanceof ServerPlayer sp)) return;
        var s = state(sp);
        // With the counter at 5, reach(p, c, 3) changes nothing and reach(p, c, 7) stores 7.
        if (n > s.count(counter)) { s.counts.put(counter, n); save(sp, s); }
    }

    /** 玩家持有某物品的数量. */
    public static int count(ServerPlayer p, String itemId) {
        // A malformed id makes Identifier.parse throw; look catches this, so the goal just stays
        // unmet.
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        return p.getInventory().countItem(it);
    }

    // ---------- 条件巡检 ----------

    private static boolean met(ServerPlayer p, Quests.State s, Quests.Goal g) {
        // Have reads the live inventory, Visit and Kill read flags and counters kept in the state,
        // Adv asks the server's advancement tracker, and Check runs the goal's own predicate.
        return switch (g) {
            case Quests.Have h -> count(p, h.item()) >= h.count();
            case Quests.Visit v -> s.flags.contains("dim:" + v.dim());
            case Quests.Kill k -> s.count("kill:" + k.entity()) >= k.count();
            case Quests.Adv a -> {
                var adv = p.level().getServer().getAdvancements()
                        .get(Identifier.parse(a.id()));
                // An advancement id the server doesn't know counts as unmet.
                if (adv == null) yield false;
                var prog = p.getAdvancements().getOrStartProgress(adv);
                yield prog.isDone();
            }
            case Quests.Check c -> c.test().test(p, s);
        };
    }

    /** 20 tick 巡检一次. */
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Adding the entity id spreads players over the 20 ticks: id 7 is checked at tickCount 13,
        // 33, 53 and so on.
        if ((p.tickCount + p.getId()) % 20 != 0 || p.isSpectator()) return;
        look(p);
    }

    /** 手动触发一次巡检, 新完成的任务逐条发消息. */
    public static void look(ServerPlayer p) {
        look(p, true);
    }

    /** 核心巡检. loopMessage 为 true 时逐条发消息, 否则只发一条总结. */
    private static void look(ServerPlayer p, boolean loopMessage) {
        Quests.State s = state(p);
        boolean changed = false;
        // 首次巡检: 不逐条刷屏
        if (!s.flags.contains("init")) {
            s.flags.add("init");
            changed = true;
            loopMessage = false;
        }
        // Records the current dimension as a dim: flag, which Visit goals test later.
        if (s.flags.add("dim:" + p.level().dimension().identifier())) changed = true;
        // Sets palace in the Nether when the squared horizontal distance from x=0, z=-360 is below
        // 10000 (radius 100). For example, x=60, z=-280 gives 3600+6400=10000, which is not
        // inside.
        if (p.level().dimension() == Level.NETHER
                && p.getX() * p.getX() + (p.getZ() + 360) * (p.getZ() + 360) < 10000
                && s.flags.add("palace")) changed = true;

        List<Quests.Quest> fins = new ArrayList<>();
        for (var q : Quests.all()) {
            if (s.done.contains(q.id)) continue;
            boolean all = true;
            for (int i = 0; i < q.goals.size(); i++) {
                // Keys like questId#0 make a met goal stick, so an item goal stays met after the
                // items are gone.
                String key = q.id + "#" + i;
                if (s.goals.contains(key)) continue;
                boolean ok;
                // A goal that throws is treated as unmet for this pass and tried again on the next
                // check.
                try { ok = met(p, s, q.goals.get(i)); } catch (RuntimeException ex) { ok = false; }
                if (ok) { s.goals.add(key); changed = true; }
                else all = false;
            }
            // A quest with no goals completes on its first check because all stays true.
            if (all) {
                s.done.add(q.id);
                fins.add(q);
                changed = true;
                // 完成任务给修为, 终章任务更多
                SkillServer.gain(p, q.finale ? 600L : 80L);
            }
        }
        // With nothing new there is no save, sync or message.
        if (!changed) return;
        save(p, s);
        sync(p, s);
        // On the summary path, flag-only changes such as a new dimension stay silent.
        if (!loopMessage) {
            // 仅在有新完成的任务时发一条简短总结
            if (!fins.isEmpty())
                p.sendSystemMessage(Component.translatable("aoso.quest.found", fins.size())
                        .withStyle(ChatFormatting.GOLD));
            return;
        }
        // 巡检: 新完成的任务逐条消息
        for (var q : fins)
            p.sendSystemMessage(
                    Component.translatable("aoso.quest.done.chat",
                            Component.translatable(q.title()).withStyle(ChatFormatting.GOLD))
                            .withStyle(ChatFormatting.YELLOW));
        if (!fins.isEmpty()) {
            // One finale among the newly finished quests switches the sound to the challenge
            // toast.
            boolean finale = fins.stream().anyMatch(q -> q.finale);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    finale ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.6F, finale ? 1F : 1.3F);
        }
    }

    // ---------- 事件回调 ----------

    /** 击杀计数; 最大生命不低于 300 者同时计给 64 格内的所有玩家. */
    public static void onDeath(LivingDeathEvent e) {
        var mob = e.getEntity();
        // Client-side deaths and player deaths are ignored.
        if (mob.level().isClientSide() || mob instanceof Player) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        List<ServerPlayer> who = new ArrayList<>();
        // The direct attacker is credited first; the mob's kill credit is used only when the
        // attacker is not a server player.
        if (e.getSource().getEntity() instanceof ServerPlayer sp) who.add(sp);
        else if (mob.getKillCredit() instanceof ServerPlayer sp) who.add(sp);
        // Mobs with at least 300 max health also credit every server player inside a box 64 blocks
        // around the mob's block position. The contains check keeps the killer from being counted
        // twice.
        if (mob.getMaxHealth() >= 300 && mob.level() instanceof ServerLevel sl) {
            for (var sp : sl.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(mob.blockPosition()).inflate(64)))
                if (!who.contains(sp)) who.add(sp);
        }
        for (var sp : who) {
            var s = state(sp);
            s.counts.merge("kill:" + id, 1, Integer::sum);
            // Only saves; the client sees the new count after a later check changes something and
            // syncs.
            save(sp, s);
        }
    }

    /** 与 aoso 命名空间的生物交互时打一面对话旗. */
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Limited to the main hand so that one interaction sets the flag once.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        var tgt = e.getTarget();
        if (!(tgt instanceof LivingEntity)) return;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(tgt.getType());
        // Produces flags like talk:aoso:<path>.
        if (id.getNamespace().equals("aoso"))
            flag(p, "talk:" + id);
    }

    // ---------- 领取 (网包入口) ----------

    /** @param id 任务 id, 或 "*n" 领整章 (仅已完成、未领者). */
    public static void claim(ServerPlayer p, String id) {
        var s = state(p);
        List<Quests.Quest> todo = new ArrayList<>();
        // "*1" claims every finished, unclaimed quest of chapter 1. A non-number like "*x" or a
        // chapter outside 0 to 2 does nothing.
        if (id.startsWith("*")) {
            int ch;
            try { ch = Integer.parseInt(id.substring(1)); } catch (NumberFormatException ex) { return; }
            if (ch < 0 || ch >= 3) return;
            for (var q : Quests.chapter(ch))
                if (s.done.contains(q.id) && !s.claimed.contains(q.id)) todo.add(q);
        } else {
            var q = Quests.get(id);
            // An unknown, unfinished or already claimed id does nothing.
            if (q != null && s.done.contains(q.id) && !s.claimed.contains(q.id)) todo.add(q);
        }
        if (todo.isEmpty()) return;
        int xp = 0;
        for (var q : todo) {
            // Marked claimed before the gifts are given, so a second request finds nothing left to
            // claim.
            s.claimed.add(q.id);
            for (var g : q.gifts) {
                ItemStack st = g.stack();
                if (st.isEmpty()) continue;
                // Splits the gift into stacks no larger than the item's max size, so 100 of a
                // 64-stack item gives 64 and then 36. A part the inventory doesn't take is dropped
                // at the player.
                while (!st.isEmpty()) {
                    ItemStack part = st.split(Math.min(st.getCount(), st.getMaxStackSize()));
                    if (!p.getInventory().add(part))
                        p.drop(part, false, Prediction.SERVER_ONLY);
                }
            }
            xp += q.xp;
        }
        // Experience from all claimed quests is added up and given in one call.
        if (xp > 0) p.giveExperiencePoints(xp);
        save(p, s);
        sync(p, s);
        boolean finale = todo.stream().anyMatch(q -> q.finale);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                finale ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8F, finale ? 0.9F : 1.6F);
        // A pickup sound plays on top of the level-up or challenge sound.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 0.9F);
    }

    // ---------- 任务书 / 登入 ----------

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        STATES.remove(p.getUUID()); // 丢弃缓存, 重新从存档载入
        CompoundTag sub = kept(p);
        // The flag is set before the book is given, so the book comes only on the first login.
        if (!sub.getBooleanOr(BOOK_GIVEN, false)) {
            sub.putBoolean(BOOK_GIVEN, true);
            ItemStack b = new ItemStack(AosoItems.QUEST_BOOK.get());
            if (!p.getInventory().add(b))
                p.drop(b, false, Prediction.SERVER_ONLY);
            p.sendSystemMessage(Component.translatable("aoso.quest.given")
                    .withStyle(ChatFormatting.GOLD));
        }
        // 登陆巡检: 只发总结, 不逐条刷屏
        look(p, false);
        // Syncs even when look changed nothing, so the client always gets the state at login.
        sync(p, state(p));
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATES.remove(e.getEntity().getUUID());
    }

    public static void onClone(PlayerEvent.Clone e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Reads STATES directly rather than calling state(), so a player with nothing cached loads
        // nothing here.
        Quests.State s = STATES.get(p.getUUID());
        if (s != null) save(p, s);   // 把缓存状态写回新实体
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Sends the current state to the client again after a respawn.
        if (e.getEntity() instanceof ServerPlayer p) sync(p, state(p));
    }

    // ---------- 指令 ----------

    public static void command(ServerPlayer p, String arg) {
        var s = state(p);
        if (arg.equals("reset")) {
            // Clearing the flags also removes init, so the look that follows counts as a first
            // check and sends only a summary.
            s.done.clear(); s.claimed.clear();
            s.goals.clear(); s.flags.clear(); s.counts.clear();
        } else if (arg.equals("all")) {
            // Marks quests done without checking their goals, which makes them claimable.
            for (var q : Quests.all()) s.done.add(q.id);
        } else if (Quests.get(arg) != null) {
            s.done.add(arg); // 仅设完成, 领取仍可走 UI
        }
        save(p, s);
        sync(p, s);
        // The check afterwards fills in goals and flags again and may give SkillServer points for
        // quests that are not yet done.
        look(p);
    }

    public static void registerCommands(RegisterCommandsEvent e) {
        // Requires gamemaster permission and takes a single word. getPlayerOrException fails for
        // sources that are not players.
        e.getDispatcher().register(Commands.literal("aosoquest")
                .requires(Commands.hasPermission(
                        Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("what",
                        StringArgumentType.word())
                        .executes(c -> {
                            command(c.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(c, "what"));
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "AOSO quests: " + StringArgumentType
                                            .getString(c, "what")), false);
                            return 1;
                        })));
    }
}
