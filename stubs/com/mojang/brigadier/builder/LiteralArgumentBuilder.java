// Stand-in for Brigadier's LiteralArgumentBuilder; each builder is also its own command node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    public LiteralArgumentBuilder(final String literal) {
        this.literal = literal;
    }

    public LiteralArgumentBuilder<S> then(final LiteralArgumentBuilder<S> child) {
        // A second child with the same literal replaces the first here, whereas Brigadier merges
        // the two nodes.
        children.put(child.literal, child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(final Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> requires(final Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> getChild(final String literal) {
        return children.get(literal);
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }
}
