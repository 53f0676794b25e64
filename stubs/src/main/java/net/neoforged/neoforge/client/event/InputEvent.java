// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.input.MouseButtonInfo;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** A use, attack or pick key about to act; cancelling it stops the action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean attack;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(boolean attack) {
            this.attack = attack;
        }

        public boolean isAttack() {
            return attack;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }

    public abstract static class MouseButton extends InputEvent {
        private final MouseButtonInfo mouseButtonInfo;
        private final int action;

        protected MouseButton(MouseButtonInfo mouseButtonInfo, int action) {
            this.mouseButtonInfo = mouseButtonInfo;
            this.action = action;
        }

        public MouseButtonInfo getMouseButtonInfo() {
            return mouseButtonInfo;
        }

        /** The action: 1 press, 0 release. */
        public int getAction() {
            return action;
        }

        /** Before the game handles the button; cancelling it stops the game's handling. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(MouseButtonInfo mouseButtonInfo, int action) {
                super(mouseButtonInfo, action);
            }
        }
    }
}
