package com.torrolor.saga.quest;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The Book of Quests: using it opens the quest screen on the client. */
public class QuestBookItem extends Item {
    /** Client hook for opening the quest screen; does nothing until set. */
    public static Runnable open = () -> {};

    public QuestBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) open.run();
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(out), false);
    }
}
