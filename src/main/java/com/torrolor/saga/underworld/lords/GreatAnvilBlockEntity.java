/*
 * Controls an anvil block that calls up the boss Hefastos from a lava pool nearby. serverTick runs
 * on every server tick to advance a heart that has been placed, and every 10 game ticks it looks
 * for a nearby survival player to wake the boss on its own: the first time, or again after it was
 * slain if LordsQuest.calls approves the player. callWithHeart sets a heart and its display on the
 * anvil, strike counts spaced blows, and the third blow clears the heart and calls raise. An
 * unstruck heart drops back out as an item after HEART_WAITS ticks, and bossDied marks the anvils
 * near the boss's home as slain. Both flags, the heart timer and the display's UUID are saved and
 * loaded.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GreatAnvilBlockEntity extends BlockEntity {
    /** Whether this anvil has already woken the boss. */
    private boolean risen;
    /** Whether the boss has fallen here, and so can be called again. */
    private boolean slain;

    /**
     * Ticks since the heart was placed; -1 means no heart, and holdsHeart and strike both test for
     * a value of 0 or more.
     */
    private int heartTicks = -1;
    /**
     * Blows landed on the current heart; callWithHeart and clearHeart both set it back to 0.
     */
    private int blows;
    /**
     * Player who placed the heart, used only to tell them when it goes cold.
     */
    @Nullable private UUID forger;
    /**
     * UUID of the item display that shows the heart, kept so clearHeart can discard it.
     */
    @Nullable private UUID shown;
    /**
     * Game time of the last accepted blow, used to space blows at least 8 ticks apart.
     */
    private long lastBlow;

    public GreatAnvilBlockEntity(BlockPos pos, BlockState state) {
        super(UnderworldLords.GREAT_ANVIL_BE.get(), pos, state);
    }

    public enum Call { RISEN, ALREADY_HERE }

    /**
     * Block 2 below the anvil and 8 toward negative Z; the boss is spawned beneath it and the blow
     * effects play above it.
     */
    private BlockPos pool() { return worldPosition.offset(0, -2, -8); }

    /**
     * Living Hefastos in a box reaching 160 blocks sideways and 96 up and down from the anvil; a
     * non-empty result blocks both the automatic rising and callWithHeart.
     */
    private List<Hefastos> present(ServerLevel level) {
        return level.getEntitiesOfClass(Hefastos.class, new AABB(worldPosition).inflate(160, 96, 160),
            h -> !h.isRemoved());
    }

    /**
     * The heart timer advances every tick, but the costly player and entity checks run only when
     * game time is a multiple of 10.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GreatAnvilBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        if (be.heartTicks >= 0) be.heartTick(sl);
        if (sl.getGameTime() % 10 != 0) return;
        // Only a player within 18 blocks of the block centre who is neither a spectator nor in
        // creative counts.
        Player near = sl.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 18,
            p -> !p.isSpectator() && !((Player) p).isCreative());
        if (near == null || !be.entitiesLoaded(sl) || !be.present(sl).isEmpty()) return;
        // raise sets risen and clears slain, so after the first rising neither case holds until
        // bossDied sets slain again; then a recall also needs the quest check on the nearest
        // player.
        boolean waking = !be.risen && !be.slain;
        boolean recall = be.slain && LordsQuest.calls(near);
        if (!waking && !recall) return;
        // A nearest player that is not a ServerPlayer raises the boss with no caller, so the quest
        // flag stays off.
        be.raise(sl, near instanceof ServerPlayer sp ? sp : null);
    }

    /** Whether the entities around the lava pool are loaded — only then may the lord rise. */
    private boolean entitiesLoaded(ServerLevel level) {
        // Checks a 7×7 square of chunks centred on the pool's chunk; one chunk whose entities
        // aren't loaded is enough to refuse.
        ChunkPos c = ChunkPos.containing(pool());
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                if (!level.areEntitiesLoaded(ChunkPos.pack(c.x() + dx, c.z() + dz))) return false;
        return true;
    }

    /**
     * Blows needed to wake the lord; it also sets the length of the progress bar.
     */
    public static final int BLOWS = 3;
    /** How long the heart waits for its three blows (~30s), then drops back out as an item. */
    public static final int HEART_WAITS = 20 * 30;

    /**
     * Sets the heart on the anvil and shows it there. Returns ALREADY_HERE when the pool's
     * surroundings aren't loaded, the lord is already present, or a heart is already waiting.
     */
    public Call callWithHeart(ServerLevel level, Player player) {
        if (!entitiesLoaded(level) || !present(level).isEmpty()) return Call.ALREADY_HERE;
        if (heartTicks >= 0) return Call.ALREADY_HERE;
        // Counters are reset before the display spawns, so a failed display still leaves a heart
        // waiting to be struck.
        heartTicks = 0;
        blows = 0;
        forger = player.getUUID();
        // If the display can't be created, the heart still counts but nothing is shown and shown
        // is not set.
        Display.ItemDisplay disp = EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.EVENT);
        if (disp != null) {
            Vec3 at = top();
            disp.snapTo(at.x, at.y + 0.18, at.z, 0f, 0f);
            CompoundTag ed = new CompoundTag();
            // Display data is built as a tag and merged over the entity's own saved data, so
            // fields not given here keep their defaults.
            ed.put("item", Nbt.saveStack(new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get()), level.registryAccess()));
            ed.putString("item_display", "ground");
            ed.putInt("brightness", 0xF000F0);
            CompoundTag t = new CompoundTag();
            t.put("scale", floats(.9f, .9f, .9f));
            t.put("translation", floats(0f, 0f, 0f));
            t.put("left_rotation", floats(0f, 0f, 0f, 1f));
            t.put("right_rotation", floats(0f, 0f, 0f, 1f));
            ed.put("transformation", t);
            ed.put("brightness", brightness());
            Nbt.loadEntity(disp, merge(disp, ed));
            disp.addTag("aoso_forge_heart");
            level.addFreshEntity(disp);
            // Recorded so the display can be removed when the heart is spent or expires.
            shown = disp.getUUID();
        }
        BossFx.flare(level, 1, top(), 0.9f);
        level.playSound(null, worldPosition, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 1.2f, 0.5f);
        level.playSound(null, worldPosition, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 0.8f, 0.4f);
        setChanged();
        // RISEN only means the heart is set; the boss itself rises after BLOWS strikes.
        return Call.RISEN;
    }

    /**
     * Packs the floats in order into a list tag; for example 0,0,0,1 is the identity rotation
     * quaternion.
     */
    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    /**
     * Full sky and block light (15 each), so the heart looks lit whatever the light around it.
     */
    private static CompoundTag brightness() {
        CompoundTag b = new CompoundTag();
        b.putInt("sky", 15);
        b.putInt("block", 15);
        return b;
    }

    /**
     * The extra keys overwrite the entity's current saved data, and every other key is kept.
     */
    private static CompoundTag merge(Entity e, CompoundTag extra) {
        CompoundTag tag = Nbt.saveEntity(e);
        tag.merge(extra);
        return tag;
    }

    /**
     * Centre of the anvil's top face: bottom centre of the block plus one.
     */
    private Vec3 top() { return Vec3.atBottomCenterOf(worldPosition).add(0, 1.0, 0); }

    public boolean holdsHeart() { return heartTicks >= 0; }

    /** One blow on the anvil while it holds the heart — embers fly and the lava answers; the third wakes the lord. */
    public void strike(ServerLevel level, Player striker) {
        // Ignored with no heart, or when fewer than 8 game ticks have passed: after a blow at tick
        // 100, a blow at 105 does nothing and one at 108 counts.
        if (heartTicks < 0 || level.getGameTime() - lastBlow < 8) return;
        lastBlow = level.getGameTime();
        blows++;
        Vec3 top = top();
        striker.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        // Progress 1/3, 2/3 and then 1 scales the effects; the landing pitch goes 0.55, 0.65,
        // 0.75.
        float k = blows / (float) BLOWS;
        level.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1.6f, 0.45f + 0.1f * blows);
        level.playSound(null, worldPosition, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 1.0f, 0.6f);
        BossFx.impact(level, 1, top, 0.5f + 0.4f * k);
        Vec3 ember = top.add(0, 0.2, 0);
        BossFx.spurt(level, 1, ember, 0.8f + 0.6f * k);
        BossFx.ring(level, 1, top.add(0, -0.9, 0), 0.6, 0.35 + 0.15 * k, 14, 0.2f);
        // and the pool answers each blow with a leap of flame
        BlockPos pool = pool();
        Vec3 poolTop = Vec3.atBottomCenterOf(pool).add(0, 1.0, 0);
        BossFx.spurt(level, 1, poolTop, 1.2f + 1.0f * k);
        level.playSound(null, pool, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 2.0f, 0.5f);
        // and the ground trembles near the smithy
        for (var p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(worldPosition).inflate(24)))
            BossFx.shake(p, 0.25f + 0.3f * k);
        // Filled and empty marks show progress; after the second blow the bar reads ▮▮▯.
        striker.sendOverlayMessage(Component.translatable("aoso.hefastos.blow").withStyle(ChatFormatting.GOLD)
            .append(" " + "▮".repeat(blows) + "▯".repeat(BLOWS - blows)));
        if (blows < BLOWS) return;
        // The third blow lands — the heart is spent and the lord wakes.
        clearHeart(level, false);
        BossFx.flare(level, 1, top, 2.4f);
        BossFx.arc(level, 1, top, poolTop, 3.0f, 18);
        BossFx.pillar(level, 1, Vec3.atBottomCenterOf(pool), 14, 2.6f, 40);
        BossFx.ring(level, 1, poolTop, 1.0, 0.9, 26, 0.6f);
        level.playSound(null, pool, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.0f, 0.4f);
        level.playSound(null, pool, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.55f);
        striker.sendOverlayMessage(Component.translatable("aoso.hefastos.woken").withStyle(ChatFormatting.GOLD));
        raise(level, striker instanceof ServerPlayer sp ? sp : null);
    }

    /**
     * Flares every 12 ticks and crackles every 40; the check comes after the increment, so the
     * heart drops on the 601st tick after it was placed.
     */
    private void heartTick(ServerLevel level) {
        heartTicks++;
        Vec3 top = top();
        if (heartTicks % 12 == 0) BossFx.flare(level, 1, top.add(0, 0.25, 0), 0.45f);
        if (heartTicks % 40 == 0) level.playSound(null, worldPosition, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 1.0f, 0.5f);
        if (heartTicks > HEART_WAITS) {
            clearHeart(level, true);
            // The forger may be offline, and then no message is sent.
            Player f = forger == null ? null : level.getPlayerByUUID(forger);
            if (f != null) f.sendOverlayMessage(Component.translatable("aoso.hefastos.cold").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Returns the anvil to having no heart; drop is true only on expiry, when the heart item is
     * given back above the anvil.
     */
    private void clearHeart(ServerLevel level, boolean drop) {
        // The display may already be gone or in an unloaded chunk, in which case getEntity gives
        // no entity and only the UUID is cleared.
        if (shown != null && level.getEntity(shown) instanceof Entity e) e.discard();
        shown = null;
        heartTicks = -1;
        blows = 0;
        if (drop) {
            Vec3 top = top();
            level.addFreshEntity(new ItemEntity(level, top.x, top.y + 0.3, top.z,
                new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get())));
        }
        setChanged();
    }

    /**
     * Spawns the boss 9.5 blocks below the pool block, turned to yaw 180, and hands it the pool
     * and that depth for rise; awaken runs only after the boss is added to the level.
     */
    private void raise(ServerLevel level, @Nullable ServerPlayer caller) {
        Hefastos k = UnderworldLords.HEFASTOS.get().create(level, EntitySpawnReason.EVENT);
        // If the boss can't be created, nothing changes and the flags keep their old values.
        if (k == null) return;
        BlockPos at = pool();
        k.snapTo(at.getX() + 0.5, at.getY() - 9.5, at.getZ() + 0.5, 180f, 0f);
        k.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.TRIGGERED, null);
        k.rise(at, at.getY() - 9.5);
        k.setQuest(caller != null && LordsQuest.calls(caller));
        level.addFreshEntity(k);
        k.awaken(caller);
        // risen true and slain false together stop serverTick from raising the boss again until
        // bossDied runs.
        risen = true;
        slain = false;
        setChanged();
    }

    /** When Hefastos dies, the anvils around his home are marked slain and may be called again. */
    public static void bossDied(ServerLevel level, Hefastos k) {
        // Falls back to the boss's own position when it has no home.
        BlockPos citadel = k.home() != null ? k.home() : k.blockPosition();
        // Scans a box 33 wide, 15 tall and 33 deep around that point and marks every Great Anvil
        // inside it slain.
        BlockPos.betweenClosedStream(citadel.offset(-16, -6, -16), citadel.offset(16, 8, 16))
            .forEach(p -> {
                if (level.getBlockEntity(p) instanceof GreatAnvilBlockEntity anvil) {
                    anvil.slain = true;
                    anvil.setChanged();
                }
            });
    }

    // ----- persistence -----

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Fields go into one compound that is written in the finally block, so it is written even
        // if the parent save throws.
        CompoundTag wide = new CompoundTag();
        Nbt.registries();
        try {
            super.saveAdditional(output);
            wide.putBoolean("Risen", risen);
            wide.putBoolean("Slain", slain);
            // Saved as it stands, -1 included, so loading gives back an anvil with no heart.
            wide.putInt("Heart", heartTicks);
            wide.putInt("Blows", blows);
            if (shown != null) wide.store("Shown", UUIDUtil.CODEC, shown);
        } finally { Nbt.write(output, wide); }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        CompoundTag wide = Nbt.read(input);
        input.lookup();
        super.loadAdditional(input);
        risen = wide.getBooleanOr("Risen", false);
        slain = wide.getBooleanOr("Slain", false);
        // With no Heart key the anvil loads without a heart (-1) and not with a fresh one at 0.
        heartTicks = wide.contains("Heart") ? wide.getIntOr("Heart", 0) : -1;
        blows = wide.getIntOr("Blows", 0);
        // With no stored UUID the display is forgotten, so a later clearHeart has nothing to
        // discard.
        shown = wide.read("Shown", UUIDUtil.CODEC).isPresent() ? wide.read("Shown", UUIDUtil.CODEC).orElse(null) : null;
    }
}
