// Stand-in of the host's API for this project: not the real host.
package com.mojang.brigadier;

import com.mojang.brigadier.builders.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses one command line (no leading slash) against the tree and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * Tries the usable children of {@code node} in order, literals first, and takes the first one
     * that parses to the end of a command; with none, throws the error that got furthest.
     */
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw reader.error("Unknown or incomplete command");
            }
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw reader.error("Expected whitespace to end one argument, but found trailing data");
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() != literals || !child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                Map<String, Object> tried = new HashMap<>(arguments);
                try {
                    if (!child.parse(reader, tried)) {
                        continue;
                    }
                    Command<S> command = parse(child, reader, source, tried);
                    arguments.putAll(tried);
                    return command;
                } catch (CommandSyntaxException e) {
                    if (best == null || e.getCursor() > best.getCursor()) {
                        best = e;
                    }
                }
            }
        }
        reader.setCursor(start);
        throw best != null ? best : reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }
}
