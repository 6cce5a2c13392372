// Stand-in for Brigadier's CommandDispatcher: literal commands only, as the mod registers them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(final LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Follows the input word by word through the nodes the source may use, and runs the last
     * node's command.
     */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> node = root;
        for (final String word : input.trim().split("\\s+")) {
            node = node.getChild(word);
            if (node == null || !node.getRequirement().test(source)) {
                node = null;
                break;
            }
        }

        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
