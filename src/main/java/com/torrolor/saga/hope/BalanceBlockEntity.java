/*
 * Runs an altar that collects a fixed list of items into per-slot counts and, once every count is
 * met, plays a 400-tick forging sequence that ends by spawning the sword item. On the server,
 * offer() matches the held stack against needs(), adds to laid[], and calls begin() once full()
 * holds; the static tick() then advances forging each tick and fires sounds and effects keyed to
 * the phase constants. Clients keep their own copy of forging in clientTick() and pass it to
 * FORGING, while changed() re-sends block data so that copy is reset to the server's value. laid[]
 * is indexed by position in needs(), so that list must keep the same order on every call.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.sivaros.WrathPower;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * 平衡——祭坛。玩家按 needs() 投料,laid[] 记录已投数量;投满即起铸,
 * 服务端逐 tick 推进进度并放声光,客户端 tick 镜像同一进度(FORGING 转发)。
 */
public class BalanceBlockEntity extends BlockEntity {
    /**
     * All phase markers below are forging-tick values between 1 and FORGE_TICKS; tick() checks
     * them against the counter after it is incremented.
     */
    public static final int FORGE_TICKS = 400;
    public static final int SKY_IN = 30;
    public static final int SKY_FULL = 110;
    public static final int BEAMS_AT = 120;
    /**
     * Pulses start at 120 and stop before 210, so they land on 120, 129, …, 201, which is ten
     * pulses.
     */
    public static final int BEAM_GAP = 9;
    public static final int SUN_AT = 215;
    /**
     * Also the divisor for the progress fraction p in tick(), so p reaches 1 here.
     */
    public static final int BREAK_AT = 260;
    public static final int SWORD_AT = 272;
    // 剑的起始高度:服务端声响与客户端渲染共用 swordY 曲线
    public static final float SWORD_FROM = 46f;

    /**
     * The 128-tick span equals FORGE_TICKS - SWORD_AT, so the sword settles exactly when forging
     * ends. t=272 gives u=0 and 47.6; t=336 gives u=0.5, ease 0.75 and 13.1; t=400 or later gives
     * 1.6. Any t before 272 clamps to 47.6.
     */
    public static float swordY(float t) {
        float u = Mth.clamp((t - SWORD_AT) / 128f, 0f, 1f);
        float ease = 1f - (1f - u) * (1f - u);   // easeOutQuad
        return 1.6f + SWORD_FROM * (1f - ease);
    }

    // 客户端每 tick 回调(位置, 铸造进度)
    public static java.util.function.BiConsumer<BlockPos, Integer> FORGING = (p, t) -> {};

    /**
     * Only the first needs().size() slots are used; counts persist until forging completes or
     * spill() empties them.
     */
    private final int[] laid = new int[16]; // 与 needs() 下标对齐
    private int forging = -1;               // -1 未铸;>=0 已投 N tick
    @Nullable
    private java.util.UUID forger;          // 起铸者

    public BalanceBlockEntity(BlockPos pos, BlockState state) {
        super(LastHope.BALANCE_BE.get(), pos, state);
    }

    /**
     * Returns a fresh list of the recipe entries so callers can index it; positions line up with
     * laid[].
     */
    public static List<Map.Entry<Item, Integer>> needs() {
        return new ArrayList<>(LastHopeRecipe.needs().entrySet());
    }

    // 客户端镜像:进度自增(略超 FORGE_TICKS 后停),剑升起阶段从剑尖向下散出光丝
    public void clientTick() {
        // Caps the client value at 405 so it stops climbing if the server's reset to -1 has not
        // arrived yet.
        if (forging >= 0 && forging < FORGE_TICKS + 5) forging++;
        if (forging >= 0 && level != null) {
            FORGING.accept(worldPosition, forging);
            // Every third tick while the sword is moving, a strand runs from its tip to a random
            // point 1.5–4.5 blocks out and 1–4 blocks below.
            if (forging >= SWORD_AT && forging < FORGE_TICKS && forging % 3 == 0) {
                Vec3 tip = Vec3.atBottomCenterOf(worldPosition).add(0, swordY(forging), 0);
                double dir = level.getRandom().nextDouble() * Math.PI * 2, dist = 1.5 + level.getRandom().nextDouble() * 3;
                Vec3 to = tip.add(Math.cos(dir) * dist, -1 - level.getRandom().nextDouble() * 3, Math.sin(dir) * dist);
                BossFx.onClient.accept(new BossFx.Fx(20, 7, 0, tip.x, tip.y, tip.z, to.x, to.y, to.z, 0.25f, 8, 0));
            }
        }
    }

    public int laid(int i) {
        return laid[i];
    }

    public int forging() {
        return forging;
    }

    public boolean full() {
        var n = needs();
        // True only when every entry's count is reached; an empty needs() list counts as full.
        for (int i = 0; i < n.size(); i++) if (laid[i] < n.get(i).getValue()) return false;
        return true;
    }

    /**
     * 服务端:把手持投进对应堆,返回吞掉的数量。满了立刻起铸。
     */
    public int offer(ServerLevel level, Player player, ItemStack held) {
        // Nothing is taken while forging runs or from an empty hand; 0 tells the caller nothing
        // was consumed.
        if (forging >= 0 || held.isEmpty()) return 0;
        var n = needs();
        for (int i = 0; i < n.size(); i++) {
            // Only the first entry whose item matches the stack is used.
            if (!held.is(n.get(i).getKey())) continue;
            int want = n.get(i).getValue() - laid[i];
            // Returns as soon as the matching slot is already full, without looking at later
            // entries.
            if (want <= 0) return 0;
            // Example: need 8, laid 3, holding 64 gives want 5, eaten 5, laid 8, and 59 left in
            // hand.
            int eaten = Math.min(want, held.getCount());
            laid[i] += eaten;
            // In creative mode the stack is left intact, but laid still grows.
            if (!player.getAbilities().instabuild) held.shrink(eaten);
            BossFx.flare(level, 6, Vec3.atBottomCenterOf(worldPosition).add(0, 1.1, 0), 0.7f);
            BossFx.ring(level, 6, Vec3.atBottomCenterOf(worldPosition).add(0, 0.05, 0), 0.3, 0.25, 12, 0.15f);
            // 音高随堆下标递升
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS,
                    1f, 0.6f + 0.08f * i);
            level.playSound(null, worldPosition, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, 0.7f);
            changed();
            // Checked after every accepted offer, so the offer that completes the last slot starts
            // forging right away.
            if (full()) begin(level, player);
            return eaten;
        }
        return 0;
    }

    private void begin(ServerLevel level, Player player) {
        // 0 means armed; the first server tick turns it into 1, and changed() pushes the value so
        // clients start their copy.
        forging = 0;
        forger = player.getUUID();
        level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2f, 0.5f);
        level.playSound(null, worldPosition, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.BLOCKS, 2f, 0.6f);
        changed();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BalanceBlockEntity be) {
        // Only the server drives the sequence; clients advance through clientTick().
        if (!(level instanceof ServerLevel s)) return;
        if (be.forging < 0) return;
        // Pre-increment means phase checks never see t=0.
        int t = ++be.forging;
        Vec3 c = Vec3.atBottomCenterOf(pos);
        Vec3 atar = c.add(0, 1.2, 0); // 台面上方
        // Rises linearly to 1 at BREAK_AT; for example t=130 gives p=0.5, which scales ring width,
        // shake strength, pitch and crack length.
        float p = Math.min(1f, t / (float) BREAK_AT);

        // —— 渐进阶段:随进度加强的环、震动与地裂
        if (t % 12 == 0 && t < BREAK_AT) {
            BossFx.ring(s, 6, c.add(0, 0.05, 0), 0.6, 0.4 + 0.5 * p, 18, 0.3f);
            BossFx.shake(s, c, 40, 0.15f + 0.5f * p);
            s.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 1f, 0.5f + 0.4f * p);
        }
        // Crack length grows from about 2.7 at t=30 to about 7.5 at t=240, each time at a random
        // angle.
        if (t % 30 == 0 && t < BREAK_AT)
            WrathPower.cracks(s, c.add(0, 0.05, 0), 3, 2f + 6f * p, s.getRandom().nextFloat() * 6.2831855f);
        // Strikes land on t=7, 21, 35, …, at a random point 3–9 blocks out that is snapped to the
        // ground.
        if (t % 14 == 7 && t < SWORD_AT) {  // 起剑前的随机落雷
            double dir = s.getRandom().nextDouble() * Math.PI * 2, dist = 3 + s.getRandom().nextDouble() * 6;
            Vec3 g = ground(s, c.x + Math.cos(dir) * dist, c.y, c.z + Math.sin(dir) * dist);
            BossFx.strike(s, 7, g, 36, 0.8f);
        }

        // —— 天锁:两根光丝从台面上方向上拉出
        if (t % 4 == 0 && t < BEAMS_AT) {
            Vec3 off = atar.add(0, 7, 0);
            // The seed comes from the block position, so the two threads of one altar keep fixed,
            // distinct seeds from tick to tick.
            int seed = pos.hashCode() * 3;
            BossFx.thread(s, 6, atar.add(-0.3, -0.15, 0), off, 0.06f + 0.06f * p, 6, seed + 1);
            BossFx.thread(s, 6, atar.add(0.3, -0.15, 0), off, 0.06f + 0.06f * p, 6, seed + 2);
        }

        if (t == SKY_IN) {
            s.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 2.5f, 0.5f);
            s.playSound(null, pos, SoundEvents.AMBIENT_CAVE.value(), SoundSource.BLOCKS, 2f, 0.5f);
        }
        // 每隔 BEAM_GAP 一次脉冲,音高逐次升高
        if (t >= BEAMS_AT && t < 210 && (t - BEAMS_AT) % BEAM_GAP == 0) {
            // i runs from 0 at t=120 to 9 at t=201, so the beacon pitch climbs from 0.6 to 1.32.
            int i = (t - BEAMS_AT) / BEAM_GAP;
            s.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.5f, 0.6f + 0.08f * i);
            s.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2f, 0.5f + 0.1f * i);
            BossFx.flare(s, 2, atar, 1f + 0.15f * i);
            BossFx.shake(s, c, 48, 0.25f + 0.04f * i);
        }
        // 太阳
        if (t == SUN_AT) {
            s.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 3f, 0.5f);
            s.playSound(null, pos, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.BLOCKS, 3f, 0.5f);
            BossFx.flare(s, 5, atar, 3.5f);
            BossFx.ring(s, 5, c.add(0, 0.05, 0), 0.6, 0.9, 30, 0.6f);
            BossFx.shake(s, c, 64, 1.2f);
        }
        // 太阳悬停
        if (t > SUN_AT && t < BREAK_AT && t % 8 == 0) {
            BossFx.ring(s, 5, c.add(0, 0.05, 0), 0.5, 0.7, 20, 0.35f);
            WrathPower.cracks(s, c.add(0, 0.05, 0), 2, 6f, s.getRandom().nextFloat() * 6.2831855f);
        }
        // 断裂
        if (t == BREAK_AT) {
            s.playSound(null, pos, SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 2f, 0.5f);
            s.playSound(null, pos, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2f, 0.6f);
            s.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 0.6f);
            BossFx.impact(s, 6, atar, 2.2f);
            BossFx.flare(s, 6, atar, 3f);
            WrathPower.cracks(s, c.add(0, 0.05, 0), 12, 10f, s.getRandom().nextFloat() * 6.2831855f);
            BossFx.shake(s, c, 48, 1.5f);
        }
        // —— 起剑
        if (t == SWORD_AT) {
            s.playSound(null, pos, SoundEvents.WARDEN_ROAR, SoundSource.BLOCKS, 3f, 0.5f);
            s.playSound(null, pos, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.BLOCKS, 3f, 0.5f);
            BossFx.shake(s, c, 64, 1f);
        }
        // —— 剑沿 swordY 曲线移动期间:落雷与心跳
        if (t > SWORD_AT && t < FORGE_TICKS) {
            if (t % 12 == 0) {
                double dir = s.getRandom().nextDouble() * Math.PI * 2, dist = 2 + s.getRandom().nextDouble() * 6;
                Vec3 g = ground(s, c.x + Math.cos(dir) * dist, c.y, c.z + Math.sin(dir) * dist);
                BossFx.strike(s, 7, g, 30, 0.9f);
            }
            // 心跳声跟随剑的当前高度
            if (t % 20 == 0) {
                s.playSound(null, pos.getX() + 0.5, pos.getY() + swordY(t), pos.getZ() + 0.5,
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 3f, 0.5f);
                // Shake grows with the sword's travel: t=300 gives about 0.43, t=380 about 0.89.
                BossFx.shake(s, c, 48, 0.3f + 0.6f * (t - SWORD_AT) / 128f);
            }
        }
        // —— 铸成:清空物料,召剑并放终幕特效
        if (t >= FORGE_TICKS) {
            be.forging = -1;
            java.util.Arrays.fill(be.laid, 0);
            // 召剑:悬停、无拾取延迟、发光
            ItemEntity e = new ItemEntity(s, atar.x, atar.y + 0.3, atar.z, new ItemStack(LastHope.SWORD.get()));
            e.setDeltaMovement(Vec3.ZERO);
            e.setNoPickUpDelay();
            e.setGlowingTag(true);
            s.addFreshEntity(e);
            BossFx.impact(s, 4, atar, 2.6f);
            BossFx.pillar(s, 6, c, 40, 1.8f, 34);
            BossFx.ring(s, 4, c.add(0, 0.05, 0), 1.0, 1.2, 30, 0.8f);
            WrathPower.cracks(s, c.add(0, 0.05, 0), 14, 12f, s.getRandom().nextFloat() * 6.2831855f);
            // Six strikes spaced 60° apart on a circle of radius 4.
            for (int i = 0; i < 6; i++) {
                double a = i / 6.0 * Math.PI * 2, r = 4;
                Vec3 g = ground(s, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
                BossFx.strike(s, 7, g, 40, 1f);
            }
            BossFx.shake(s, c, 64, 1.8f);
            s.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 3f, 0.5f);
            s.playSound(null, pos, SoundEvents.TOTEM_USE, SoundSource.BLOCKS, 1.6f, 0.6f);
            // 48 格内玩家显示标题
            for (var pl : s.getEntitiesOfClass(ServerPlayer.class, new net.minecraft.world.phys.AABB(pos).inflate(48))) {
                // The subtitle is sent before the title so it is shown together with it.
                pl.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                        net.minecraft.network.chat.Component.translatable("item.aoso.last_hope.title")
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
                pl.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                        net.minecraft.network.chat.Component.translatable("item.aoso.last_hope")
                                .withStyle(net.minecraft.ChatFormatting.AQUA)));
            }
            // Pushes the reset to clients so their copy stops and the board shows empty counts.
            be.changed();
        }
        if (t % 20 == 0) be.changed(); // 同步客户端镜像刻
    }

    // 在给定点附近上下搜索地面顶面,找不到则原样返回
    private static Vec3 ground(ServerLevel s, double x, double y, double z) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // d=-3 checks y+3 first and the loop walks down to y-6, so the highest solid block with
        // open space above it within that window wins; the result is its top face. For y=64 it
        // checks 67 down to 58.
        for (int d = -3; d <= 6; d++) {
            mp.set(x, y - d, z);
            if (!s.getBlockState(mp).getCollisionShape(s, mp).isEmpty()
                    && s.getBlockState(mp.above()).getCollisionShape(s, mp.above()).isEmpty())
                return new Vec3(x, mp.getY() + 1.0, z);
        }
        return new Vec3(x, y, z);
    }

    // ── 看板 ──────────────────────────────────────────────────

    public List<Component> wanted() {
        // One line per needs() entry, in the same order, with the current count against the
        // required count.
        List<Component> out = new ArrayList<>();
        var n = needs();
        for (int i = 0; i < n.size(); i++) {
            int want = n.get(i).getValue(), got = laid[i];
            Component name = com.torrolor.saga.compat.Nbt.name(n.get(i).getKey());
            // 未齐 金 ✦ / 已齐 青 ✔
            out.add(Component.literal(got >= want ? "  ✔ " : "  ✦ ")
                    .withStyle(got >= want ? net.minecraft.ChatFormatting.DARK_AQUA : net.minecraft.ChatFormatting.GOLD)
                    .append(name.copy().withStyle(got >= want ? net.minecraft.ChatFormatting.GRAY : net.minecraft.ChatFormatting.WHITE))
                    .append(net.minecraft.network.chat.Component.literal("  " + got + "/" + want)
                            .withStyle(got >= want ? net.minecraft.ChatFormatting.DARK_GRAY : net.minecraft.ChatFormatting.AQUA)));
        }
        return out;
    }

    // ── 存取 ──────────────────────────────────────────────────

    private void changed() {
        // setChanged() marks the data for saving; sendBlockUpdated with flag 3 also makes the
        // server send getUpdatePacket() to clients.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /**
     * Example: 100 laid of an item stacking to 64 drops 64 and then 36. Each slot is zeroed, so a
     * second call drops nothing.
     */
    public void spill(ServerLevel s) { // 拆 = 已投物料按堆叠上限落地
        var n = needs();
        for (int i = 0; i < n.size(); i++) {
            int left = laid[i];
            Item it = n.get(i).getKey();
            while (left > 0) {
                int k = Math.min(left, it.getDefaultMaxStackSize());
                Containers.dropItemStack(s, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                        worldPosition.getZ() + 0.5, new ItemStack(it, k));
                left -= k;
            }
            laid[i] = 0;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Fields go into a separate tag that Nbt.write copies to out inside finally, so the write
        // runs even if an earlier step throws.
        CompoundTag tag = new CompoundTag();
        com.torrolor.saga.compat.Nbt.registries();
        try {
            super.saveAdditional(out);
            tag.putIntArray("Laid", laid);
            tag.putInt("Forging", forging);
            if (forger != null) tag.store("Forger", net.minecraft.core.UUIDUtil.CODEC, forger);
        } finally {
            com.torrolor.saga.compat.Nbt.write(out, tag);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        var tag = com.torrolor.saga.compat.Nbt.read(in);
        in.lookup();
        super.loadAdditional(in);
        // A missing array leaves laid unchanged; a shorter one fills only the leading slots, and
        // extra entries are ignored.
        var got = tag.getIntArray("Laid").orElse(new int[0]);
        for (int i = 0; i < Math.min(got.length, laid.length); i++) laid[i] = got[i];
        // A missing key reads as -1, so a tag without it loads the altar idle rather than forging.
        forging = tag.contains("Forging") ? tag.getIntOr("Forging", 0) : -1;
        // forger is null when no valid UUID is stored.
        forger = tag.read("Forger", net.minecraft.core.UUIDUtil.CODEC).isPresent() ? tag.read("Forger", net.minecraft.core.UUIDUtil.CODEC).orElse(null) : null;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider reg) {
        // Sends the same fields as a save, so a client loading the chunk gets laid and forging and
        // its copy resumes from there.
        return saveCustomOnly(reg);
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>
            getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops happen only on the server and before super's removal handling.
        if (this.level instanceof ServerLevel s) spill(s);
        super.preRemoveSideEffects(pos, state);
    }
}
