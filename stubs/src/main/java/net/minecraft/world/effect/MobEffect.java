// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private record Modifier(Holder<Attribute> attribute, Identifier id, double amount,
            AttributeModifier.Operation operation) {
    }

    private final MobEffectCategory category;
    private final List<Modifier> modifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount,
            AttributeModifier.Operation operation) {
        modifiers.add(new Modifier(attribute, id, amount, operation));
        return this;
    }

    /** The modifiers this effect puts on its bearer at the given amplifier (amount times level). */
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        for (Modifier m : modifiers) {
            out.accept(m.attribute(), new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** Returns false when the effect should end now. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }
}
