/*
 * Shows a client mod using the encryption API: it prints every direct and group connection event,
 * gives each new connection a handler for the mod's own message type, and adds four client
 * commands. /eping checks the named player's status and opens a direct connection, keeping the
 * established one in pingConnection. /egroup first gets a direct connection to each named player
 * and creates the group only when all of them have answered, keeping it in group. /eclose and
 * /edisband act on those two fields, so an earlier /eping or /egroup must have set them.
 */
package com.example.epme;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.solrarix.msg_encryption.MsgEncryptionMod;
import dev.solrarix.msg_encryption.api.DirectConnection;
import dev.solrarix.msg_encryption.api.GroupConnection;
import dev.solrarix.msg_encryption.api.PlayerStatus;
import dev.solrarix.msg_encryption.events.DirectConnectionEndedEvent;
import dev.solrarix.msg_encryption.events.DirectConnectionStartedEvent;
import dev.solrarix.msg_encryption.events.GroupConnectionEndedEvent;
import dev.solrarix.msg_encryption.events.GroupConnectionStartedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2487;

/**
 * An example of another mod using the API. /eping <player> <text> sends a custom op over a direct
 * connection it opens itself, /eclose closes it, /egroup <player> <player>... makes a group with
 * the named players and sends a group message, /edisband ends the group. Every event is printed.
 */
public class ExampleMod implements ClientModInitializer {
    /**
     * Set in the getConnection callback of ping; a later /eping replaces it.
     */
    private DirectConnection pingConnection;
    /**
     * Set when handler.createGroup reports success.
     */
    private GroupConnection group;

    @Override
    public void onInitializeClient() {
        // Each client running this mod registers the handler whenever any direct connection
        // starts, so the peer that receives an example:ping also has a handler for it.
        DirectConnectionStartedEvent.EVENT.register(connection -> {
            System.out.println("[example] direct started with " + connection.recipient.username());
            connection.registerMessageType("example:ping", (c, message) ->
                    System.out.println("[example] ping from " + c.recipient.username() + ": " + message.data().method_68564("text", "")));
        });
        DirectConnectionEndedEvent.EVENT.register(connection -> System.out.println("[example] direct ended with " + connection.recipient.username()));
        GroupConnectionStartedEvent.EVENT.register(group -> {
            System.out.println("[example] group started with " + group.participants.size() + " others");
            // As with direct connections, every member registers example:group when its group
            // starts, so each member can read what the creator sends.
            group.registerMessageType("example:group", (g, message) ->
                    System.out.println("[example] group message from " + message.source() + ": " + message.data().method_68564("text", "")));
        });
        GroupConnectionEndedEvent.EVENT.register(group -> System.out.println("[example] group ended"));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // player takes a single word, while text is greedy and takes the rest of the line,
            // spaces included. Returning 1 reports one success to Brigadier.
            dispatcher.register(ClientCommandManager.literal("eping").then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .then(ClientCommandManager.argument("text", StringArgumentType.greedyString()).executes(context -> {
                        ping(StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "text"));
                        return 1;
                    }))));
            dispatcher.register(ClientCommandManager.literal("eclose").executes(context -> {
                System.out.println("[example] stats sent " + pingConnection.getStats().sentSizes() + " received " + pingConnection.getStats().recvSizes());
                // The connection is closed through the handler by its id, and both peers then fire
                // DirectConnectionEndedEvent.
                MsgEncryptionMod.messageHandler.closeConnection(pingConnection.connectionId);
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("egroup").then(ClientCommandManager.argument("players", StringArgumentType.greedyString()).executes(context -> {
                // Names are split on single spaces, so "/egroup B C" yields two names.
                createGroup(StringArgumentType.getString(context, "players").split(" "));
                return 1;
            })));
            dispatcher.register(ClientCommandManager.literal("edisband").executes(context -> {
                group.disbandGroup();
                return 1;
            }));
        });
    }

    /**
     * Builds a payload with a "text" entry, the same key that both message handlers print.
     */
    private static class_2487 text(String text) {
        var data = new class_2487();
        data.method_10582("text", text);
        return data;
    }

    private void ping(String player, String text) {
        var handler = MsgEncryptionMod.messageHandler;
        // The status arrives asynchronously. Only ON_GATEWAY goes on to open a connection; every
        // other status stops after it is printed.
        handler.getPlayerStatus(player, null).thenAccept(status -> {
            System.out.println("[example] status of " + player + ": " + status);
            if(status != PlayerStatus.ON_GATEWAY) return;
            handler.createConnection(player, null).thenAccept(connection -> {
                // A connection made here starts its own key exchange; getConnection answers once
                // it is established.
                connection.sendConnectionStartKeyExchange();
                connection.startKeyExchange();
                handler.getConnection(connection.connectionId, established -> {
                    pingConnection = established;
                    established.sendData("example:ping", text(text), false);
                }, () -> System.out.println("[example] no connection to " + player));
            });
        });
    }

    private void createGroup(String[] players) {
        var handler = MsgEncryptionMod.messageHandler;
        // The list starts with this client's own UUID, so it is complete at players.length + 1.
        // For "/egroup B C" it holds three UUIDs once both lookups have answered.
        List<UUID> members = new ArrayList<>(List.of(handler.getUuid()));
        for(var player : players) {
            handler.getDirectConnection(player, null, connection -> {
                members.add(connection.recipient.uuid());
                // Only the callback that adds the last member creates the group. If any lookup
                // fails, the count never reaches the target and no group is made.
                if(members.size() == players.length + 1) {
                    handler.createGroup(members, created -> {
                        group = created;
                        created.sendData("example:group", text("hello group"), true);
                    }, () -> System.out.println("[example] group failed"));
                }
            }, () -> System.out.println("[example] no connection to " + player));
        }
    }
}
