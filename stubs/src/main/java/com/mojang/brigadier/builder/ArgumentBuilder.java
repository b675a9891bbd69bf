// Stand-in for Brigadier, which no registry serves: a node of a command tree, built and run in
// one piece.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    /** The value this node reads from a word, or null when the word is not this node's. */
    abstract Object parse(String word) throws CommandSyntaxException;

    abstract String getName();

    /**
     * Runs words[index..] through this node's children. A literal that matches wins over an
     * argument, and a child whose requirement refuses the source counts as absent.
     */
    public int run(String[] words, int index, CommandContext<S> context) throws CommandSyntaxException {
        if (index == words.length) {
            if (command == null) {
                throw new CommandSyntaxException("Unknown or incomplete command");
            }
            return command.run(context);
        }
        List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(children);
        ordered.sort((first, second) -> Boolean.compare(
                !(first instanceof LiteralArgumentBuilder), !(second instanceof LiteralArgumentBuilder)));
        for (ArgumentBuilder<S, ?> child : ordered) {
            if (!child.requirement.test(context.getSource())) {
                continue;
            }
            Object value = child.parse(words[index]);
            if (value != null) {
                context.putArgument(child.getName(), value);
                return child.run(words, index + 1, context);
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command");
    }
}
