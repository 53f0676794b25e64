// Stand-in of the host's API for this project: not the real host.
package com.mojang.brigadier.builders;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        // No redirect or fork is carried, unlike Brigadier's LiteralCommandNode.
        return build(new CommandNode<>(literal, null, getRequirement(), getCommand()));
    }
}
