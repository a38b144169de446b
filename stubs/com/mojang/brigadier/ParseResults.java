// Stand-in for brigadier's ParseResults: how far CommandDispatcher.parse got through the input.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    final CommandContext<S> context;
    final StringReader reader;
    // Last node reached; reader stops where no child of it matched (or at the end)
    final CommandNode<S> node;
    final CommandSyntaxException error;
    // Node whose children are offered as completions, and where the typed word starts
    final CommandNode<S> suggestNode;
    final int suggestStart;

    ParseResults(CommandContext<S> context, StringReader reader, CommandNode<S> node, CommandSyntaxException error, CommandNode<S> suggestNode, int suggestStart) {
        this.context = context;
        this.reader = reader;
        this.node = node;
        this.error = error;
        this.suggestNode = suggestNode;
        this.suggestStart = suggestStart;
    }
}
