// Stand-in for brigadier's literal node builder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * Builds a literal node from the builder's settings, without brigadier's redirect modifier or fork
 * flag.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public String getLiteral() { return literal; }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public LiteralCommandNode<S> build() {
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand(), getRequirement(), getRedirect());
        addChildrenTo(node);
        return node;
    }
}
