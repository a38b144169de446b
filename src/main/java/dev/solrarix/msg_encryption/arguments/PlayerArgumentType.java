/*
 * Brigadier argument that reads one unquoted word as a player name and suggests names taken from
 * the class_640 entries returned by method_2880, keeping only those shaped like valid names.
 */
package dev.solrarix.msg_encryption.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.class_2172;
import net.minecraft.class_310;
import net.minecraft.class_640;

public class PlayerArgumentType implements ArgumentType<String> {

    @Override
    public String parse(StringReader reader) {
        // readUnquotedString stops at the first character Brigadier does not allow unquoted, such
        // as a space, so only one word is consumed and the result can be empty.
        return reader.readUnquotedString();
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(final CommandContext<S> context, final SuggestionsBuilder builder) {
        Collection<class_640> playerList = class_310.method_1551().field_1724.field_3944.method_2880();

        Stream<String> players = playerList.stream().map(x -> x.method_2966().name());
        // Keeps names of 2 to 16 letters, digits or underscores: "Steve_01" passes, while "a" or a
        // name with a space is dropped.
        players = players.filter(x -> x.matches("[a-zA-Z0-9_]{2,16}"));

        return class_2172.method_9264(players, builder);
    }

}
