// Stand-in for Mojang's brigadier CommandNode: a literal (type null) or an argument node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public Command<S> getCommand() { return command; }

    public void addChild(CommandNode<S> child) { children.put(child.name, child); }

    /**
     * Consumes the next literal or argument; literals are tried before arguments. A child whose
     * requirement the source does not meet is left out, so it reads as an unknown command.
     */
    public CommandNode<S> parseChild(StringReader reader, Map<String, Object> arguments, S source) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null && literal.requirement.test(source)) return literal;
        CommandSyntaxException error = null;
        // Brigadier parses every usable candidate down the tree and keeps the best; this takes the
        // first argument child that parses and never backtracks, and when all fail throws the
        // first child's error.
        for (CommandNode<S> child : children.values()) {
            if (child.type == null || !child.requirement.test(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.type.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                arguments.put(child.name, value);
                return child;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        reader.setCursor(start);
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command", reader);
    }
}
