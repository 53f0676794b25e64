package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.client.compat.Inputs;
import com.torrolor.saga.client.compat.LevelStage;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.Parts;
import com.torrolor.saga.client.fx.ScreenShake;
import com.torrolor.saga.world.Shackles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * The cursed shackles, on the client: keeps the synced bound states, holds a bound player
 * still, turns jump presses into pulls against the chain, and draws the HUD and the chains.
 */
public final class ShacklesClient {
    private ShacklesClient() {}

    private static final Identifier LAYER = Aoso.id("shackles");
    private static final Identifier CHAIN = Identifier.withDefaultNamespace("textures/block/iron_chain.png");

    /**
     * Keyed by entity id and holding only states with bound() true, since an unbound update
     * removes the entry. It is cleared on logging out and on player clone, so chains are never
     * drawn for ids from before.
     */
    private static final Map<Integer, Shackles.State> BOUND = new HashMap<>();
    /**
     * Whether the previous input update already found the local player bound. Presses queued
     * before that point are dropped.
     */
    private static boolean wasBound;
    /**
     * The eased gauge value. It is reset to 0 whenever the HUD is hidden, so the gauge refills
     * from empty.
     */
    private static float shown;
    /**
     * Set to 1 when the strength rises, then decays each frame in render.
     */
    private static float pulse;

    public static void register(IEventBus bus) {
        Shackles.client = ShacklesClient::handle;
        bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(LAYER,
                (g, delta) -> render(GuiGraphics.of(g), delta)));
        NeoForge.EVENT_BUS.addListener(ShacklesClient::onInput);
        LevelStage.listen(ShacklesClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> BOUND.clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.Clone e) -> BOUND.clear());
    }

    // --- sync ---------------------------------------------------------------------------

    private static void handle(Shackles.State state) {
        Minecraft mc = Minecraft.getInstance();
        // Read before the map changes, so the update can be compared with the previous state.
        Shackles.State old = BOUND.get(state.playerId());
        if (state.bound()) {
            BOUND.put(state.playerId(), state);
        } else {
            BOUND.remove(state.playerId());
        }

        LocalPlayer me = mc.player;
        if (me == null || state.playerId() != me.getId()) {
            return;
        }
        // The 0.001 margin keeps a resent or equal strength from pulsing again. A rise to strength
        // 0.5 shakes by 0.25 + 0.2 = 0.45.
        if (state.bound() && old != null && state.strength() > old.strength() + 0.001f) {
            pulse = 1f;
            ScreenShake.add(0.25f + state.strength() * 0.4f, me.position());
        }
        // This fires only once per release, because the entry was removed above. An unbound update
        // with no prior entry gives no shake.
        if (!state.bound() && old != null) {
            ScreenShake.add(1.2f, me.position());
        }
    }

    // --- mine ---------------------------------------------------------------------------

    private static Shackles.State mine() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : BOUND.get(mc.player.getId());
    }

    // --- the leash ----------------------------------------------------------------------

    /** While bound, each jump press sends a Shackles.Pull (at most four a tick), and the
     *  movement input is held still. */
    private static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mine() == null) {
            // Reset so the next binding drops its first tick's presses again.
            wasBound = false;
            return;
        }
        var input = event.getInput();

        // Presses only count once already bound; those queued on the first bound tick
        // are dropped.
        var jump = mc.options.keyJump;
        int presses = 0;
        // Clicks are drained even on the first bound tick and then discarded, so they don't carry
        // over into a later tick.
        while (jump.consumeClick()) {
            presses++;
        }
        if (!wasBound) {
            presses = 0;
        }
        // Presses beyond four in one tick are lost.
        for (int i = 0; i < Math.min(presses, 4); i++) {
            ClientPacketDistributor.sendToServer(new Shackles.Pull());
        }
        wasBound = true;

        var m = Minecraft.getInstance();
        Inputs.still(input, m.player != null && m.player.getAbilities().instabuild);
    }

    // --- the HUD ------------------------------------------------------------------------

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Shackles.State state = mine();
        Minecraft mc = Minecraft.getInstance();
        if (state == null || Parts.hideGui()) {
            shown = 0f;
            return;
        }
        Font font = AosoFonts.text();
        int w = graphics.guiWidth(), h = graphics.guiHeight();

        // The gauge eases toward the current strength; the pulse fades out.
        float ease = state.strength();
        // This runs per frame, not per tick, so the speed follows frame rate. From 0 toward 1 it
        // reads 0.35, then 0.5775.
        shown += (ease - shown) * 0.35f;
        // After 10 frames a pulse is down to about 0.22.
        pulse *= 0.86f;

        // Red, from the left and right edges, stronger while pulsing.
        int rings = 10;
        for (int i = 0; i < rings; i++) {
            // t runs from 0 to 0.9. With w=480 and h=270, ring 5 has t=0.5 and an inset of 47 px.
            float t = (float) i / rings;
            int inset = (int) (Math.min(w, h) * 0.35f * t);
            float a = (0.32f + pulse * 0.25f) * (1f - t);
            // The alpha byte at the outer ring is 0.32 * 0.35 * 255 = 28 without a pulse, and 50
            // at a full pulse. Each ring is a 1-px column on each side.
            int c = ((int) (a * 0.35f * 255f) << 24) | 0x3a0204;
            graphics.fill(0, inset, inset + 1, h - inset, c);                 // left
            graphics.fill(w - inset - 1, inset, w, h - inset, c);             // right
        }

        int barW = 180, barH = 8;
        // The gauge is centred, 92 px above the bottom. The title sits at y-26, the powered/weak
        // line at y-13, and the hint below the bar.
        int x = w / 2 - barW / 2, y = h - 92;

        // The title, centred above the gauge.
        Component title = Component.translatable("aoso.shackles.hud.title")
                .withStyle(ChatFormatting.BOLD);
        graphics.drawCenteredString(font, title, w / 2, y - 26, 0xE04040);

        // The gauge: the shackles' strength, from 0 to 1.
        graphics.fill(x - 2, y - 2, x + barW + 2, y + barH + 2, 0xC0100404);
        // The clamp keeps the fill inside the bar whatever the strength.
        int fill = (int) (barW * Mth.clamp(shown, 0f, 1f));
        int hot = state.powered() ? 0xFFB01818 : 0xFFE0A030;
        graphics.fill(x, y, x + fill, y + barH, hot);
        graphics.fill(x, y, x + fill, y + 2, 0x60FFFFFF);
        // Tick marks every 12 pixels.
        for (int i = 6; i < barW; i += 12) {
            graphics.fill(x + i, y - 1, x + i + 1, y + barH + 1, 0x80000000);
        }

        Component jump = mc.options.keyJump.getTranslatedKeyMessage();
        graphics.drawCenteredString(font, Component.translatable("aoso.shackles.hud.pull", jump),
                w / 2, y + barH + 6, 0xE8D8D8);
        Component tail = state.powered()
                ? Component.translatable("aoso.shackles.hud.powered").withStyle(ChatFormatting.ITALIC)
                : Component.translatable("aoso.shackles.hud.weak").withStyle(ChatFormatting.ITALIC);
        graphics.drawCenteredString(font, tail, w / 2,
                y - 13, state.powered() ? 0xB04848 : 0xE0B060);
    }

    // --- the chain itself ---------------------------------------------------------------

    /** Four chains per bound entity: two from the ring to the body, and two from below the
     *  ring to near the feet. */
    private static void onRenderLevel(LevelStage stage) {
        if (stage.getStage() != LevelStage.Stage.AFTER_ENTITIES || BOUND.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = stage.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = stage.getCamera().position();
        PoseStack ps = new PoseStack();
        // Vertices are then given in world coordinates.
        ps.translate(-cam.x, -cam.y, -cam.z);

        var buffers = MultiBufferSource.immediate();
        var type = RenderTypes.entityCutout(CHAIN);
        VertexConsumer vc = buffers.getBuffer(type);

        BOUND.forEach((id, state) -> {
            // Entities that are unloaded or not living are skipped, but their state is kept.
            if (!(mc.level.getEntity(id) instanceof LivingEntity e)) return;
            var facing = Direction.from2DDataValue(state.facing());
            BlockPos ring = state.ring();

            // The anchor on the ring, pushed out from the block centre against its facing
            // and raised a little.
            Vec3 anchor = Vec3.atCenterOf(ring)
                    .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(-0.44))
                    .add(0, 0.22, 0);
            Vec3 right = new Vec3(facing.getClockWise().getStepX(), 0, facing.getClockWise().getStepZ());
            Vec3 body = e.getPosition(pt);
            float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
            // A horizontal unit vector from the body yaw. The body-side ends are spread along it.
            Vec3 forward = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            float scale = e.getScale();

            // The chain shivers, more so as the strength grows.
            float buzz = (float) Math.sin((mc.level.getGameTime() + pt) * 1.7) * 0.02f * state.strength();

            for (int side : new int[] {-1, 1}) {
                // The wrist ends sit 0.66 either side of the anchor, 1.32 apart.
                var wrist = anchor.add(right.scale(0.66 * side));
                // Body-side end, offset to either side along the body's yaw.
                Vec3 hand = body.add(forward.scale(-0.38 * side * scale))
                        .add(0, (0.72 + buzz) * scale, 0);
                chain(ps, vc, mc, wrist, hand);
            }
            // A second pair, from below the ring to near the feet.
            Vec3 down = Vec3.atCenterOf(ring.below())
                    .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(-0.46))
                    .add(0, -0.38, 0);
            for (int side : new int[] {-1, 1}) {
                Vec3 hand = body.add(forward.scale(-0.13 * side * scale)).add(0, 0.12 * scale, 0);
                chain(ps, vc, mc, down.add(right.scale(0.42 * side)), hand);
            }
        });

        // Flushed once, after every chain has been added.
        buffers.endBatch(type);
    }

    /** A quad-strip of links between two points — two crossed planes, so it reads from any
     *  angle without being a tube. */
    private static void chain(PoseStack ps, VertexConsumer vc, Minecraft mc, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        double length = d.length();
        // Skipped below 0.05 so the axis never divides by a near-zero length.
        if (length < 0.05) return;
        Vec3 axis = d.scale(1 / length);
        // Two normals perpendicular to the link, for the two planes.
        Vec3 up = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // A half-width of 0.09, so each plane is 0.18 wide.
        Vec3 n1 = axis.cross(up).normalize().scale(0.09);
        Vec3 n2 = axis.cross(n1).normalize().scale(0.09);

        BlockPos mid = BlockPos.containing(a.add(b).scale(0.5));
        // Light is sampled once at the midpoint and shared by the whole chain.
        int light = LightCoordsUtil.getLightCoords(mc.level, mid);
        Matrix4f pose = ps.last().pose();
        var normal = ps.last();

        for (var n : new Vec3[] {n1, n2}) {
            // Each plane uses its own strip of the texture; V repeats once per block of length.
            float u0 = n == n1 ? 0f : 0.1875f, u1 = u0 + 0.1875f;
            float v0 = 0, v1 = (float) length;
            vert(vc, pose, normal, a.subtract(n), u0, v0, light);
            vert(vc, pose, normal, a.add(n), u1, v0, light);
            vert(vc, pose, normal, b.add(n), u1, v1, light);
            vert(vc, pose, normal, b.subtract(n), u0, v1, light);
        }
    }

    private static void vert(VertexConsumer vc, Matrix4f pose, PoseStack.Pose normal,
                             Vec3 p, float u, float v, int light) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normal, 0f, 1f, 0f);
    }
}
