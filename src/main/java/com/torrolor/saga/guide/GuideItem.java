package com.torrolor.saga.guide;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The AOSO guide: using it opens the guide screen on the client. */
public class GuideItem extends Item {
    public GuideItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) GuideBook.openScreen.run();
        return InteractionResult.SUCCESS;
    }
}
