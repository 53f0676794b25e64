/*
 * Gives a sword a fire-on-hit effect and a ranged use action. Each strike sets the target alight
 * before the parent sword's hit handling runs. Using it on the server spawns a molten glob just
 * ahead of the player's face, launches it along their aim, plays a throw sound and costs two
 * durability, while the cooldown and arm swing apply on both client and server.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.item.AosoTiers;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Forge Gauntlet — a sword that sets whatever it strikes alight and, on use, hurls a slow
 *  exploding molten glob. */
public class ForgeGauntletItem extends SwordItem {

    public static final int COOLDOWN = 30;   // ticks between eruptions (1.5 s)

    public ForgeGauntletItem(Properties props) {
        super(AosoTiers.BLOOD, props
                .attributes(SwordItem.createAttributes(AosoTiers.BLOOD, 10, -2.5f)));
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Raw forge fire lights whatever it strikes.
        target.igniteForSeconds(5);
        super.hurtEnemy(stack, target, attacker);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server spawns the glob, plays the sound and charges durability, so none of
        // these happen twice.
        if (level instanceof ServerLevel sl) {
            Vec3 look = player.getLookAngle();
            MoltenGlob glob = new MoltenGlob(sl, player, 9f, 2.4f);
            // Starts the glob 0.8 blocks out along the look vector and 0.2 below eye height, so it
            // leaves in front of the player rather than inside their head.
            glob.setPos(player.getX() + look.x * 0.8,
                    player.getEyeY() - 0.2 + look.y * 0.8,
                    player.getZ() + look.z * 0.8);
            // Slow arc — a shot that can be read and dodged.
            glob.shootFromRotation(player, player.getXRot(), player.getYRot(),
                    0f, 1.35f, 0.6f);
            sl.addFreshEntity(glob);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    UnderworldLords.HEFASTOS_THROW.get(), SoundSource.PLAYERS, 1f, 1.2f);
            // The two points of wear come from whichever hand slot holds the gauntlet.
            stack.hurtAndBreak(2, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        // Set outside the server branch so the client also locks the item at once, and with no
        // creative-mode exemption.
        player.getCooldowns().addCooldown(new ItemStack(this), COOLDOWN);
        player.swing(hand, SwingAnimation.DEFAULT, false);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay disp, Consumer<Component> lines, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(lines), true);
    }
}
