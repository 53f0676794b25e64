/*
 * Puts a client input into a still state: keys are cleared, shift is kept only on request, and
 * movement is zeroed through a mixin accessor.
 */
package com.torrolor.saga.client.compat;

import com.torrolor.saga.mixin.ClientInputAccessor;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** 客户端输入工具(移动向量经 ClientInputAccessor 设置) */
public final class Inputs {
    private Inputs() {}

    /** 静止:清除所有按键;sneak 为真且当前按着 shift 时保留 shift;清零移动向量 */
    public static void still(ClientInput input, boolean sneak) {
        // Shift survives only when the caller asks and it is already held; it is never newly
        // pressed.
        boolean keepSneak = sneak && input.keyPresses.shift();
        input.keyPresses = new Input(false, false, false, false, false, keepSneak, false);
        ((ClientInputAccessor) (Object) input).aoso$setMoveVector(Vec2.ZERO);
    }
}
