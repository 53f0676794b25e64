/*
 * Turns input and HUD state into packets and hints for the wrath effect and the Kazanov call. A
 * key mapping is registered on the mod bus. Each client tick drains its clicks into call packets
 * and counts down a fight timer, which is refilled while hostile mobs are near the player in a
 * sector dimension. The HUD layer fades a call hint from that timer, or shows fist hints instead
 * when the local player has wrath and an empty main hand. In that bare-handed state, the mouse
 * listeners turn attack and use presses into fist packets.
 */
package com.torrolor.saga.client.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Keys;
import com.torrolor.saga.client.compat.Parts;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.sivaros.Sivaros;
import com.torrolor.saga.world.SectorGates;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/// 召唤卡扎诺夫的按键，以及怒火状态下空手出拳的客户端输入处理。
public final class KazanovKey {

    private KazanovKey() { }

    /**
     * Defaults to the equals key and is registered through Keys.register when the key mapping
     * event fires.
     */
    public static final KeyMapping CALL = new KeyMapping("key.aoso.call_kazanov",
            InputConstants.Type.KEYBOARD, InputConstants.KEY_EQUALS, Keys.CATEGORY);

    /// 最近一次在打架(周围有敌对生物)。倒计时。
    private static int fightSeen;

    /**
     * Must be given the mod event bus, which carries the key and GUI layer registration events;
     * tick and input listeners go on the game bus. The two mouse listeners run at HIGHEST priority
     * with receiveCanceled set to true, so they run early and still fire when another listener has
     * already cancelled the event.
     */
    public static void register(IEventBus bus) {
        bus.addListener(KazanovKey::keys);
        bus.addListener(KazanovKey::gui);
        NeoForge.EVENT_BUS.addListener(KazanovKey::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, OnMouse::press);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, OnMouse::click);
        NeoForge.EVENT_BUS.addListener(OnMouse::empty);
    }

    private static void keys(RegisterKeyMappingsEvent event) {
        Keys.register(event, CALL);
    }

    private static void gui(RegisterGuiLayersEvent event) {
        event.registerAboveAll(Aoso.id("kazanov_call"),
                (graphics, deltaTracker) -> hint(GuiGraphics.of(graphics)));
    }

    /**
     * Holds the input listeners and the deduplication state for fist packets. press and click can
     * both react to one attack click, so send drops a repeat of the same kind within a game tick.
     */
    static final class OnMouse {

        private OnMouse() { }

        /// 空手按下攻击键或使用键时发拳包；使用键的点击会被取消。
        static void press(InputEvent.MouseButton.Pre event) {
            final var minecraft = Minecraft.getInstance();
            // 1 = 按下
            if (event.getAction() != 1 || minecraft.gui.screen() != null
                            || minecraft.player == null || !bare(minecraft.player)) {
                return;
            }
            // The button info is wrapped in an event at 0,0 only so the bound attack key can be
            // compared with it. An attack that hits a block or entity is left to vanilla and sends
            // nothing.
            if (minecraft.options.keyAttack.matchesMouse(new MouseButtonEvent(0.0, 0.0, event.getMouseButtonInfo()))) {
                if (miss(minecraft)) {
                    send(REACH);
                }
            } else if (minecraft.options.keyUse.matchesMouse(new MouseButtonEvent(0.0, 0.0, event.getMouseButtonInfo()))
                            && (miss(minecraft) || onGround(minecraft))) {
                // Example: right-clicking the top face of plain stone with wrath and an empty hand
                // swings and sends USE. It then cancels the click so vanilla use handling does not
                // also run.
                minecraft.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                send(USE);
                event.setCanceled(true);
            }
        }

        /// 点在可以出拳的地面上：不是方块实体、不是可打开菜单的方块，也不是门、活板门、床、按钮或栅栏门。
        private static boolean onGround(Minecraft minecraft) {
            if (!(minecraft.hitResult instanceof BlockHitResult hit)
                            || hit.getType() != HitResult.Type.BLOCK) {
                return false;
            }
            // Any block with a block entity, such as a chest, is rejected before its state is
            // read.
            if (minecraft.level.getBlockEntity(hit.getBlockPos()) != null) {
                return false;
            }
            final BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
            // 只算顶面，可替换的方块除外。
            if (hit.getDirection() != Direction.UP && !state.canBeReplaced()) {
                return false;
            }
            if (state.getMenuProvider(minecraft.level, hit.getBlockPos()) != null) {
                return false;
            }
            // Interactive blocks are excluded by tag so the use punch never takes over opening,
            // pressing or sleeping on them.
            if (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
                            || state.is(BlockTags.BEDS) || state.is(BlockTags.BUTTONS)
                            || state.is(BlockTags.FENCE_GATES)) {
                return false;
            }
            return true;
        }

        /// 攻击键打空时发攻击拳包。
        static void click(InputEvent.InteractionKeyMappingTriggered event) {
            final var minecraft = Minecraft.getInstance();
            // Nothing is cancelled here, so vanilla still runs the attack; this only adds a REACH
            // packet when the crosshair hits nothing.
            if (event.isAttack() && minecraft.player != null
                            && bare(minecraft.player) && miss(minecraft)) {
                send(REACH);
            }
        }

        /// 主手空手右键空气时挥手并发使用拳包。
        static void empty(PlayerInteractEvent.RightClickEmpty event) {
            // bare also rejects any player other than the local one.
            if (event.getHand() == InteractionHand.MAIN_HAND && bare(event.getEntity())) {
                event.getEntity().swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                send(USE);
            }
        }

        /// 准星没有指着任何东西。
        private static boolean miss(Minecraft minecraft) {
            return minecraft.hitResult == null
                            || minecraft.hitResult.getType() == HitResult.Type.MISS;
        }

        /// 同一 tick 内同一种拳包只发一次。
        private static long lastFist = -1;
        private static int lastKind = -1;

        /**
         * lastFist starts at -1, which no game time matches, so the first packet always goes out.
         * Only the previous kind is remembered: REACH, USE, REACH in one tick sends three packets,
         * while REACH twice in one tick sends one. With no level the time is always 0, so repeats
         * of one kind are dropped until the kind changes.
         */
        private static void send(int kind) {
            final var level = Minecraft.getInstance().level;
            final long time = level == null ? 0 : level.getGameTime();
            if (time == lastFist && kind == lastKind) {
                return;
            }
            lastFist = time;
            lastKind = kind;
            ClientPacketDistributor.sendToServer(new CosmosNet.Fist(kind));
        }
    }

    /// 拳包的种类：0 = 攻击键，1 = 使用键。
    private static final int REACH = 0;
    private static final int USE = 1;

    private static void tick(ClientTickEvent.Post post) {
        final var minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // —— 召唤 ——
        while (CALL.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CosmosNet.CallKazanov());
        }

        // —— "打过架"的信号 ——
        if (fightSeen > 0) {
            // The decrement runs before the scan, so a sighting leaves exactly 60 and the counter
            // reaches zero 60 ticks after the last one. Outside sector dimensions it is never
            // refilled and simply runs out.
            fightSeen--;
        }
        // 每 10 tick 扫一次，扇区里 20 格内有活着的敌对生物就续满 60 tick（3 秒）。
        if (minecraft.player.tickCount % 10 == 0 && minecraft.level != null
                        && SectorGates.isSector(minecraft.level.dimension())
                        && !minecraft.level.getEntitiesOfClass(Mob.class,
                                        minecraft.player.getBoundingBox().inflate(20), mob -> mob.isAlive() && mob instanceof Enemy)
                                        .isEmpty()) {
            fightSeen = 60;
        }

    }

    /// 空手怒火时显示出拳提示；否则在最近打过架且没有怒火时显示召唤提示。
    private static void hint(GuiGraphics graphics) {
        final var minecraft = Minecraft.getInstance();
        // The fist hints take priority and return when drawn, so the call hint never appears with
        // them. The lines are right-aligned 8 pixels from the edge, start 28 below the vertical
        // centre, sit 14 apart, and each has a black box padded by 4.
        if (minecraft.player != null && !Parts.hideGui() && minecraft.gui.screen() == null
                        && bare(minecraft.player)) {
            String[] lines = {"aoso.wrath.fist.hint.punch", "aoso.wrath.fist.hint.split", "aoso.wrath.fist.hint.titan"};
            int y = graphics.guiHeight() / 2 + 28;
            for (final var key : lines) {
                final var line = Component.translatable(key).getVisualOrderText();
                int width = AosoFonts
                                .text().width(line);
                int x = graphics.guiWidth() - width - 8;
                graphics.fill(x - 4, y - 3, x + width + 4, y + 11, 0x66000000);
                graphics.drawString(AosoFonts.text(),
                        line, x, y, 0xFF8FC8FF, true);
                y += 14;
            }
            return;
        }
        if (minecraft.player == null || Parts.hideGui()
                        || fightSeen <= 0
                        || minecraft.player.hasEffect(Sivaros.WRATH)
                        || minecraft.gui.screen() != null) {
            return;
        }
        final Component text = Component.translatable("aoso.kazanov.call.hint", CALL.getTranslatedKeyMessage());
        final int width = AosoFonts
                        .text().width(text);
        final int x = graphics.guiWidth() - width - 8;
        final int y = graphics.guiHeight() / 2 + 40;
        // 最后 20 tick 淡出。
        final float fade = Math.min(1f, fightSeen / 20f);
        // Alpha goes into the top byte: fade 0.5 gives a background alpha of 60 over black and a
        // text alpha of 127, ORed onto the same blue as the fist lines.
        graphics.fill(x - 4, y - 3, x + width + 4, y + 11, (int) (fade * 120) << 24);
        graphics.drawString(AosoFonts
                        .text(), text, x, y, ((int) (fade * 255) << 24) | 0x8FC8FF, true);
    }

    private static boolean bare(Player player) {
        // The identity check runs first, so neither hints nor packets act for any other player
        // entity.
        if (player != Minecraft.getInstance().player) {
            return false;
        }
        return player.hasEffect(Sivaros.WRATH)
                        && player.getMainHandItem().isEmpty()
                        && !player.isSpectator();
    }
}
