// Stand-in of the host's API for this project: not the real host.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One word of letters, digits and {@code _ - . +}. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** The rest of the line, spaces and all. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        int start = reader.getCursor();
        while (reader.canRead() && isWordChar(reader.peek())) {
            reader.skip();
        }
        // Brigadier's word() gives an empty string here, but this stub throws instead.
        if (reader.getCursor() == start) {
            throw reader.error("Expected a word");
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
