// Stand-in for Brigadier's CommandDispatcher: keeps the command tree, parses a command line and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole input (without a leading slash) against the tree and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        List<CommandSyntaxException> errors = new ArrayList<>();
        CommandNode<S> end = walk(root, reader, source, args, errors);
        if (end == null) {
            // This stub throws the last collected error whenever any exist. Brigadier throws a
            // parse error directly only when exactly one was recorded, and otherwise reports an
            // unknown command or argument.
            if (!errors.isEmpty()) throw errors.get(errors.size() - 1);
            throw new CommandSyntaxException("Unknown or incomplete command: " + input, reader.getCursor());
        }
        return end.getCommand().run(new CommandContext<>(source, input, args));
    }

    /** Depth-first match: literals before arguments; returns the last node of a full match that has a command. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<CommandSyntaxException> errors) {
        if (!reader.canRead()) return node.getCommand() != null && node != root ? node : null;
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) ordered.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) ordered.add(c);
        // A failed literal branch falls back to the argument children here. Brigadier considers
        // only the literal when the next word matches one, and it keeps the alternative that reads
        // the most input rather than the first full match.
        for (CommandNode<S> child : ordered) {
            reader.setCursor(start);
            if (!child.canUse(source)) continue;
            Object value = null;
            if (child instanceof LiteralCommandNode<S> lit) {
                String word = reader.readUntilSpace();
                if (!word.equals(lit.getLiteral())) continue;
            } else if (child instanceof ArgumentCommandNode<S, ?> arg) {
                try {
                    value = arg.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    errors.add(new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor()));
                    continue;
                }
            }
            Map<String, Object> next = new HashMap<>(args);
            if (value != null) next.put(child.getName(), value);
            CommandNode<S> end = walk(child, reader, source, next, errors);
            if (end != null) {
                args.putAll(next);
                return end;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
