// Stand-in for brigadier's SuggestionsBuilder: collects completions for the word starting at start.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        // Adds even a text equal to what is already typed; brigadier's builder skips such a
        // suggestion.
        texts.add(text);
        return this;
    }

    // Without duplicates, sorted ignoring case
    public Suggestions build() {
        return new Suggestions(texts.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).map(Suggestion::new).toList());
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
