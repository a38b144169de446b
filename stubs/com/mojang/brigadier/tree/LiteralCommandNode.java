// Stand-in for brigadier's LiteralCommandNode: matches one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }

    @Override
    public Object parse(StringReader reader) {
        String rest = reader.getRemaining();
        int end = getName().length();
        if(!rest.startsWith(getName()) || rest.length() > end && rest.charAt(end) != ' ') {
            // Returns null where brigadier throws an unknown-argument error, so
            // CommandDispatcher.parse sees no match and records no error.
            return null;
        }
        reader.setCursor(reader.getCursor() + end);
        return getName();
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if(getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            builder.suggest(getName());
        }
        return builder.buildFuture();
    }
}
