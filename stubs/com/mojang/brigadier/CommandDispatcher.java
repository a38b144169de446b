// Stand-in for brigadier's CommandDispatcher: a command tree that parses, runs and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node now held in the tree, which is the earlier node when one with this name
        // was already registered; brigadier returns the node just built.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader;
        if(reader.canRead()) {
            if(parse.error != null) {
                throw parse.error;
            }
            throw new CommandSyntaxException(parse.node == root ? "Unknown command" : "Incorrect argument for command", reader.getString(), reader.getCursor());
        }
        if(parse.node.getCommand() == null) {
            throw new CommandSyntaxException(parse.node == root ? "Unknown command" : "Incomplete command", reader.getString(), reader.getCursor());
        }
        return parse.node.getCommand().run(parse.context);
    }

    // Walks down the tree one space-separated word at a time, taking the first child that matches
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source, new HashMap<>());
        CommandNode<S> node = root;
        CommandSyntaxException error = null;
        while(true) {
            int start = reader.getCursor();
            CommandNode<S> next = null;
            // Brigadier tries every matching child and ranks the resulting parses, preferring ones
            // without errors; here the first matching child in insertion order wins.
            for(CommandNode<S> child : reader.canRead() ? node.getChildren() : List.<CommandNode<S>>of()) {
                try {
                    Object value = child.parse(reader);
                    if(value != null) {
                        if(reader.getCursor() > start && (!reader.canRead() || reader.peek() == ' ')) {
                            if(child instanceof ArgumentCommandNode) {
                                context.getArguments().put(child.getName(), value);
                            }
                            next = child;
                            break;
                        }
                        if(error == null) {
                            error = new CommandSyntaxException("Invalid " + child.getName(), input, reader.getCursor());
                        }
                    }
                }catch(CommandSyntaxException e) {
                    if(error == null) {
                        error = e;
                    }
                }
                reader.setCursor(start);
            }
            if(next == null) {
                return new ParseResults<>(context, reader, node, error, node, start);
            }
            if(!reader.canRead()) {
                return new ParseResults<>(context, reader, next, null, node, start);
            }
            reader.skip();
            node = next;
        }
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader.getString();
        List<CompletableFuture<Suggestions>> futures = parse.suggestNode.getChildren().stream()
                .map(child -> child.listSuggestions(parse.context, new SuggestionsBuilder(input, parse.suggestStart))).toList();
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> {
            SuggestionsBuilder merged = new SuggestionsBuilder(input, parse.suggestStart);
            for(CompletableFuture<Suggestions> future : futures) {
                for(Suggestion suggestion : future.join().getList()) {
                    merged.suggest(suggestion.getText());
                }
            }
            return merged.build();
        });
    }
}
