/*
 * Handles right-clicking the orb item. On the server, it refuses while the player is traveling or
 * outside a Planet dimension, and shows an overlay message saying why. Otherwise it either tells a
 * nearby Gandi to wait for the player, or searches a few spots ahead of the player for a surface
 * that sees the sky and calls a new Gandi there. A successful call plays a sound and starts a
 * cooldown on the item. The tooltip adds two translated lines built from the item's description
 * id.
 */
package com.torrolor.saga.cosmos;

import com.torrolor.saga.registry.AosoWorld;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The blue Gandi Orb: brings a nearby Gandi to the player, or calls her
 * down to a sky-facing spot just ahead of them on a Planet. */
public class GandiOrbItem extends Item {

    public GandiOrbItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint is not drawn for this item, whatever the stack carries.
        return false;
    }

    /** Translation key telling why the orb can't reach Gandi from this dimension. */
    static String unheard(ResourceKey<Level> at) {
        // The checks run in order, and any dimension not listed falls through to the generic key;
        // for example, the Nether gives aoso.gandi.orb.nether. use only calls this when Planet.of
        // finds no Planet for the dimension.
        if (at == Cosmos.GANDI_ORB) return "aoso.gandi.orb.inside";
        if (at == Level.NETHER) return "aoso.gandi.orb.nether";
        if (at == Level.END) return "aoso.gandi.orb.end";
        if (at == AosoWorld.WHISPER_SECTOR || at == AosoWorld.BLOOD_SECTOR)
            return "aoso.gandi.orb.unheard";
        return "aoso.gandi.orb.nowhere";
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // The client side just reports SUCCESS; all of the logic below runs only with a
        // ServerLevel and a ServerPlayer.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp))
            return InteractionResult.SUCCESS;
        if (Voyages.traveling(sp))
            return InteractionResult.FAIL; // Gandi is mid-flight — the orb waits

        // Only dimensions that Planet.of maps to a Planet go on; anywhere else, the player sees
        // the reason key from unheard.
        if (Planet.of(level.dimension()) == null) {
            sp.sendOverlayMessage(Component.translatable(unheard(level.dimension()))
                    .withStyle(ChatFormatting.DARK_AQUA));
            return InteractionResult.FAIL;
        }

        // Already close by: she comes right here, not into a new copy
        List<Gandi> near = sl.getEntitiesOfClass(Gandi.class,
                new AABB(player.blockPosition()).inflate(48),
                g -> g.isAlive() && !g.isLeaving()
                        && (g.owner() == null || g.owner().equals(player.getUUID())));
        // The search box is the player's block grown by 48 on every side. It accepts a Gandi that
        // is alive, not leaving, and owned by nobody or by this player. If several match, get(0)
        // takes whichever the lookup listed first, which is not necessarily the closest.
        if (!near.isEmpty()) {
            Gandi g = near.get(0);
            g.waitFor(sp);
            g.say(sp, "aoso.gandi.here");
            return InteractionResult.SUCCESS;
        }

        // She sweeps in to the sky-facing spot ahead of the player, or nowhere
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        BlockPos spot = null;
        // Distances are tried in this order and the first acceptable column wins. For example, a
        // player at z 10.5 with yaw 0 tests z = floor(13.5) = 13 first.
        for (double d : new double[] {3, 2, 4, 1.5}) {
            int x = Mth.floor(player.getX() + look.x * d);
            int z = Mth.floor(player.getZ() + look.z * d);
            // This heightmap ignores leaves, so y is the block just above the highest
            // motion-blocking non-leaf block in that column.
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The spot must lie within 3 blocks of the player's height and see the sky. A player
            // at y 64.0 rejects a column whose surface is at 68, because the difference is 4.
            if (Math.abs(y - player.getY()) <= 3 && sl.canSeeSky(new BlockPos(x, y, z))) {
                spot = new BlockPos(x, y, z);
                break;
            }
        }
        if (spot == null) {
            sp.sendOverlayMessage(Component.translatable("aoso.gandi.orb.sky")
                    .withStyle(ChatFormatting.DARK_AQUA));
            return InteractionResult.FAIL;
        }

        // The arrival point is centred on the chosen block by adding 0.5 to x and z.
        Gandi.arrive(sl, new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5), sp, false, 58);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.3f);
        sp.sendOverlayMessage(Component.translatable("aoso.gandi.orb.call")
                .withStyle(ChatFormatting.AQUA));
        // The cooldown is keyed by a fresh stack of this item, not the held stack. 60 ticks is 3
        // seconds at 20 ticks a second, which matches the 3 passed to the .use tooltip line.
        player.getCooldowns().addCooldown(new ItemStack(this), 60);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(getDescriptionId() + ".desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // The argument 3 fills the number in the translated use line.
        tooltip.accept(Component.translatable(getDescriptionId() + ".use", 3)
                .withStyle(ChatFormatting.AQUA));
    }
}
