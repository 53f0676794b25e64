package com.torrolor.saga.world;

import com.torrolor.saga.block.BloodPortalBlock;
import com.torrolor.saga.block.WhisperPortalBlock;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3f;

/**
 * Gate ignition for both sectors, the title cards on arrival and the sector world borders.
 *
 * Inside a sector no igniter may touch a portal frame or obsidian. Elsewhere:
 * <ul>
 *   <li>an echo shard lights a Whisper gate and is consumed (outside creative);</li>
 *   <li>any of the four Whisper seals lights a Blood Sector gate and is kept.</li>
 * </ul>
 */
public final class SectorEvents {
    /**
     * Holds only static event handlers and is never instantiated.
     */
    private SectorEvents() {}

    // Runs on both sides; the cancellation happens on both so the interaction stays in sync.
    // A block that isn't a frame falls through to the item's normal behaviour.
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack igniter = event.getItemStack();

        // Inside a sector, no igniter (gate catalysts, flint and steel, fire charge) may touch
        // a gate frame or obsidian. Only the server shows the message and plays the sound.
        if (SectorGates.isSector(event.getLevel().dimension())
                && (igniter.is(Items.ECHO_SHARD) || isWhisperSeal(igniter)
                    || igniter.is(Items.FLINT_AND_STEEL) || igniter.is(Items.FIRE_CHARGE))
                && (WhisperPortalBlock.isFrame(event.getLevel().getBlockState(event.getPos()))
                    || BloodPortalBlock.isFrame(event.getLevel().getBlockState(event.getPos()))
                    || event.getLevel().getBlockState(event.getPos()).is(Blocks.OBSIDIAN)
                    || event.getLevel().getBlockState(event.getPos()).is(Blocks.CRYING_OBSIDIAN))) {
            if (!event.getLevel().isClientSide()) {
                event.getEntity().sendOverlayMessage(Component.translatable("aoso.sector.no_gate").withStyle(ChatFormatting.DARK_RED));
                event.getLevel().playSound(null, event.getPos(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.8F, 0.6F);
            }
            // FAIL, not SUCCESS, so neither side goes on to the item's or the block's own use.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // Seals are checked before the echo shard. A seal never reaches the Whisper path, even on
        // a Whisper frame.
        if (isWhisperSeal(igniter)) {
            openBloodPortal(event, igniter);
            return;
        }
        if (!igniter.is(Items.ECHO_SHARD)) return;

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        // The clicked block must itself be a frame. The portal is then lit in a neighbouring cell,
        // never in the frame block.
        if (!WhisperPortalBlock.isFrame(level.getBlockState(pos))) return;

        // Try the clicked face first, then every other neighbour of the frame.
        Direction face = event.getFace() != null ? event.getFace() : Direction.UP;
        // Stays null until some neighbour lights. The loop skips the clicked face so it isn't
        // tried twice.
        BlockPos lit = null;
        if (WhisperPortalBlock.tryLight(level, pos.relative(face))) lit = pos.relative(face);
        for (Direction dir : Direction.values()) {
            if (lit != null) break;
            if (dir != face && WhisperPortalBlock.tryLight(level, pos.relative(dir))) lit = pos.relative(dir);
        }
        if (lit == null) return;

        if (level instanceof ServerLevel server) {
            // Only outside creative; the client never shrinks the stack.
            if (!event.getEntity().getAbilities().instabuild) igniter.shrink(1);
            server.playSound(null, lit, AosoSounds.SILENT_WHISPERER_SHATTER.get(), SoundSource.BLOCKS, 1.2f, 0.8f);
            server.sendParticles(ParticleTypes.WHITE_ASH,
                    lit.getX() + 0.5, lit.getY() + 1, lit.getZ() + 0.5, 60, 1.0, 1.5, 1.0, 0.02);
        }

        // The echo shard is consumed on the server only; both sides cancel.
        event.setCanceled(true);
        // Reached only when a gate actually lit. A miss returns uncancelled, so the shard keeps
        // its normal behaviour.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Any of the four Whisper seals answers to the gate. */
    private static boolean isWhisperSeal(ItemStack stack) {
        return stack.is(AosoItems.ARMORED_SEAL.get())
                || stack.is(AosoItems.RUIN_SEAL.get())
                || stack.is(AosoItems.ECHO_SEAL.get())
                || stack.is(AosoItems.SILENT_SEAL.get());
    }

    /** Ignite a Blood Sector gate with any Whisper seal. */
    private static void openBloodPortal(PlayerInteractEvent.RightClickBlock event, ItemStack igniter) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        // A seal on anything but a Blood Sector frame returns uncancelled and behaves as a normal
        // item.
        if (!BloodPortalBlock.isFrame(level.getBlockState(pos))) return;

        Direction face = event.getFace() != null ? event.getFace() : Direction.UP;
        BlockPos lit = null;
        if (BloodPortalBlock.tryLight(level, pos.relative(face))) lit = pos.relative(face);
        for (Direction dir : Direction.values()) {
            if (lit != null) break;
            if (dir != face && BloodPortalBlock.tryLight(level, pos.relative(dir))) lit = pos.relative(dir);
        }
        if (lit == null) return;

        // The client only cancels; sound and particles come from the server.
        if (level instanceof ServerLevel server) {
            server.playSound(null, lit, AosoSounds.AIGORTHAL_RING.get(), SoundSource.BLOCKS, 0.9f, 1.3f);
            server.sendParticles(new DustParticleOptions(Nbt.rgb(new Vector3f(0.6f, 0.02f, 0.05f)), 1.5f),
                    lit.getX() + 0.5, lit.getY() + 1, lit.getZ() + 0.5, 80, 1.0, 1.5, 1.0, 0.02);
        }

        // The seal is a device, not consumed.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Title card on arriving in either sector. */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getTo() == AosoWorld.BLOOD_SECTOR && event.getEntity() instanceof ServerPlayer player) {
            // Times are in ticks: 1 s fade in, 5 s hold, 2 s fade out. The Whisper card below
            // holds 4.5 s.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 100, 40));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("aoso.blood_sector.enter").withStyle(ChatFormatting.DARK_RED)));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("aoso.blood_sector.enter.sub").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC)));
        }
        if (event.getTo() == AosoWorld.WHISPER_SECTOR && event.getEntity() instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 90, 40));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("aoso.whisper_sector.enter").withStyle(ChatFormatting.GRAY)));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("aoso.whisper_sector.enter.sub").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
        }
    }

    /** Sets each sector's world border when its level loads. */
    public static void onLevelLoad(LevelEvent.Load event) {
        // Load fires on both sides; only the server level is touched. The border is set on every
        // load, not just the first.
        if (event.getLevel() instanceof ServerLevel server
                && server.dimension() == AosoWorld.BLOOD_SECTOR) {
            WorldBorder border = server.getWorldBorder();
            border.setCenter(0.0, 0.0);
            // A size of 10000 around 0,0 gives edges at x and z = ±5000.
            border.setSize(10000.0);
        }
        if (event.getLevel() instanceof ServerLevel server
                && server.dimension() == AosoWorld.WHISPER_SECTOR) {
            WorldBorder border = server.getWorldBorder();
            border.setCenter(0.5, 0.5);
            // Half of 10050 is 5025 around 0.5, so the edges sit at -5024.5 and 5025.5.
            border.setSize(10050.0);
        }
    }

    /** No vanilla portal may form inside a sector. */
    public static void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        // The event gives a LevelAccessor, and the dimension is read only through Level.
        if (event.getLevel() instanceof Level level && SectorGates.isSector(level.dimension())) {
            event.setCanceled(true);
        }
    }
}
