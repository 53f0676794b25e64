package com.torrolor.saga.steam;

import net.minecraft.world.level.block.RotatedPillarBlock;

/** A copper pipe or drive shaft, laid along AXIS. */
public class CopperPipeBlock extends RotatedPillarBlock {

    public CopperPipeBlock(Properties properties) {
        super(properties);
    }
}
