package com.torrolor.saga.block;

import net.minecraft.world.level.block.Block;

/** The stone of the Korz, made with an echo shard; a frame of it is the Whisper gate. */
public class WhisperStoneBlock extends Block {

    public WhisperStoneBlock(Properties properties) {
        super(properties);
    }
}
