/*
 * Holds a single item of a configured kind and reports it to the sector gates once placed. A
 * caller first sets the accepted item with configure, then passes player strikes to offer. offer
 * looks for a matching item, stores one copy, plays the dust, sound and message effects and then
 * calls SectorGates. Every state change goes through sync, which marks the block for saving and
 * pushes the update tag to clients so they can show the held item.
 */
package com.torrolor.saga.block;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.SectorGates;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.joml.Vector3f;

/**
 * A socket that accepts one item of a configured kind and holds it, telling the
 * sector gates once it is filled.
 */
public class SealSocketBlockEntity extends BlockEntity {

    /**
     * Registry id of the accepted item; while null, accepted() returns air.
     */
    @Nullable
    private Identifier accepts;
    /**
     * Empty means the socket is unfilled; offer only ever stores a count of one.
     */
    private ItemStack held = ItemStack.EMPTY;

    public SealSocketBlockEntity(BlockPos pos, BlockState state) {
        super(AosoWorld.SEAL_SOCKET_BE.get(), pos, state);
    }

    public void configure(Item item) {
        // The id is kept rather than the Item so saveAdditional can write it as a plain string.
        this.accepts = BuiltInRegistries.ITEM.getKey(item);
        sync();
    }

    public Item accepted() {
        return accepts == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(accepts);
    }

    public ItemStack held() {
        return held;
    }

    public boolean isFilled() {
        return !held.isEmpty();
    }

    /**
     * Places one accepted item in the socket, taken from the offered stack, else
     * from the inventory, else from the offhand. Creative players keep their item.
     */
    public void offer(Player player, ItemStack struck) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        Item wanted = accepted();
        // Checked first, so a filled socket never takes a second item even when the player holds a
        // match.
        if (isFilled()) {
            player.sendOverlayMessage(Component.translatable("aoso.socket.full", held.getHoverName())
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        ItemStack found = struck.is(wanted) ? struck : ItemStack.EMPTY;
        if (found.isEmpty()) {
            for (ItemStack have : player.getInventory().getNonEquipmentItems()) {
                if (have.is(wanted)) {
                    found = have;
                    break;
                }
            }
        }
        if (found.isEmpty()) {
            for (ItemStack have : List.of(player.getOffhandItem())) {
                if (have.is(wanted)) {
                    found = have;
                    break;
                }
            }
        }
        if (found.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("aoso.socket.waits", Nbt.name(wanted))
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }

        // The copy is taken before shrink: if the found stack had a count of one, shrinking first
        // would leave an empty stack to copy.
        held = found.copyWithCount(1);
        if (!player.getAbilities().instabuild) {
            found.shrink(1);
        }
        // Synced before the effects so clients already know the held item when the message names
        // it.
        sync();

        BlockPos pos = worldPosition;
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // The point sits 0.6 blocks from the block centre along the facing, just past the 0.5
        // half-width of the face; facing east (stepX 1) gives ax = x + 1.1 and az = z + 0.5.
        double ax = pos.getX() + 0.5 + facing.getStepX() * 0.6;
        double ay = pos.getY() + 0.5;
        double az = pos.getZ() + 0.5 + facing.getStepZ() * 0.6;

        boolean blood = getBlockState().is(AosoBlocks.BLOOD_SEAL_SOCKET.get());
        DustParticleOptions streak = blood
                ? new DustParticleOptions(Nbt.rgb(new Vector3f(0.8F, 0.05F, 0.08F)), 1.4F)
                : new DustParticleOptions(Nbt.rgb(new Vector3f(0.6F, 0.5F, 0.95F)), 1.4F);
        // A streak of dust from the player to the socket face.
        for (int i = 0; i < 24; i++) {
            // t runs from 0 to 23/24, so the 24 dust points go from the player's body toward the
            // face and stop just short of it.
            double t = i / 24.0;
            server.sendParticles(streak,
                    player.getX() + (ax - player.getX()) * t,
                    player.getY(0.6) + (ay - player.getY(0.6)) * t,
                    player.getZ() + (az - player.getZ()) * t,
                    1, 0.04, 0.04, 0.04, 0.0);
        }
        server.sendParticles(ParticleTypes.ENCHANT, ax, ay, az, 30, 0.3, 0.3, 0.3, 0.6);
        // Same sound for both sockets; the blood socket uses the lower pitch, 1.1 against 1.6.
        server.playSound(null, pos, AosoSounds.AIGORTHAL_RING.get(), SoundSource.BLOCKS, 0.7F, blood ? 1.1F : 1.6F);
        player.sendOverlayMessage(Component.translatable("aoso.socket.taken", held.getHoverName())
                .withStyle(blood ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE));

        // Let the sector gates know this seal is in place.
        SectorGates.sealPlaced(server, accepts);
    }

    /**
     * setChanged marks the chunk for saving; sendBlockUpdated with an unchanged state sends
     * getUpdatePacket to clients.
     */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // The registry lookup is needed to encode the held stack with its components.
        HolderLookup.Provider lookup = Nbt.registries();

        // The finally block writes the tag to output even if a step inside the try throws.
        try {
            super.saveAdditional(output);
            if (accepts != null) {
                tag.putString("Accepts", accepts.toString());
            }
            if (!held.isEmpty()) {
                tag.put("Held", Nbt.saveStack(held, lookup));
            }
        } finally {
            Nbt.write(output, tag);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        HolderLookup.Provider lookup = input.lookup();

        super.loadAdditional(input);
        // A missing key gives null, and so does a string that tryParse cannot read as an id.
        accepts = tag.contains("Accepts") ? Identifier.tryParse(tag.getStringOr("Accepts", "")) : null;
        // A stack that fails to parse loads as empty, so the socket then counts as unfilled.
        held = tag.contains("Held")
                ? Nbt.parseStack(lookup, tag.getCompoundOrEmpty("Held")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The client gets the same Accepts and Held fields that are saved to disk.
        return saveWithoutMetadata(lookup);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create builds the packet from getUpdateTag, so each sync carries the full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
