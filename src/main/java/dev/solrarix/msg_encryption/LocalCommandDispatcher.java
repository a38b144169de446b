/*
 * Sends private chat messages through the mod's encrypted message handler when possible and
 * registers the mod's client commands. execute() lazily builds its own Brigadier tree for "msg",
 * "w" and "tell" and returns true only when the line was taken over as an encrypted send or
 * connection attempt. registerClientCommands() adds the configurable encrypted, plain and reply
 * commands plus "edebugstats" and "ereconnect". Every successful connection callback that sends a
 * message records lastConnection and lastPlayer and writes lastMessagedPlayer into the saved
 * config. The reply command reads that state: it uses the in-memory connection first and falls
 * back to the saved player.
 */
package dev.solrarix.msg_encryption;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.solrarix.msg_encryption.api.MsgEncryptionAPI;
import dev.solrarix.msg_encryption.api.PlayerStatus;
import dev.solrarix.msg_encryption.arguments.PlayerArgumentType;
import dev.solrarix.msg_encryption.config.ModConfig;
import dev.solrarix.msg_encryption.stats.ConnectionStats;
import dev.solrarix.msg_encryption.stats.MessageHandlerStats;

import it.unimi.dsi.fastutil.ints.IntIntPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;

// Parses msg/w/tell command strings locally and registers the mod's client commands
public class LocalCommandDispatcher {

    /**
     * Built on the first execute call and reused afterwards; the Object source type lets the
     * client instance be passed as the command source.
     */
    private static CommandDispatcher<Object> dispatcher;
    /**
     * Player names already given the not-using-encrypted warning; the execute path checks it so
     * each name is warned once per run, and contains() matches case-sensitively, so "Alex" and
     * "alex" count as different names.
     */
    private static final ArrayList<String> shownWarningList = new ArrayList<>();

    /**
     * UUID of the recipient of the last connection a message went out on; stays null until the
     * first successful send.
     */
    public static UUID lastPlayer = null;
    /**
     * Id of that same connection; the reply command reuses it, and it is not persisted, so it is
     * null again at every start.
     */
    public static UUID lastConnection = null;

    /**
     * Looks up an existing connection by id; on success records it as the last partner, saves the
     * config and sends, otherwise falls into the status check. That check queries lastPlayer by
     * UUID with a null username, not the recipient of connectionId, so the two match only when the
     * id came from lastConnection.
     */
    public static void trySendMessage(UUID connectionId, String message, Runnable declinedCallback) {
        MsgEncryptionMod.messageHandler.getConnection(connectionId, connection -> {
            // State is recorded and saved before sending, so a reply targets this partner even if
            // sendMessage itself fails.
            LocalCommandDispatcher.lastConnection = connection.connectionId;
            LocalCommandDispatcher.lastPlayer = connection.recipient.uuid();
            ModConfig modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
            modConfig.lastMessagedPlayer = LocalCommandDispatcher.lastPlayer;
            AutoConfig.getConfigHolder(ModConfig.class).save();
            connection.sendMessage(message);
        }, () -> {
            // handleAsync ignores e: if the status lookup fails, playerStatus arrives as null,
            // none of the three checks match, and declinedCallback runs. The handler has no
            // executor argument, so the callback and messages may run on a pool thread, not the
            // caller's.
            MsgEncryptionMod.messageHandler.getPlayerStatus(null, LocalCommandDispatcher.lastPlayer).handleAsync((playerStatus, e) -> {
                // Checked in order. Each of these three statuses prints its own failure key and
                // stops, and any other status counts as a decline.
                if(playerStatus == PlayerStatus.UNAVAILABLE) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_available").method_27692(class_124.field_1061));
                    return null;
                }

                if(playerStatus == PlayerStatus.OFF_GATEWAY) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_online").method_27692(class_124.field_1061));
                    return null;
                }

                if(playerStatus == PlayerStatus.ON_GATEWAY_AWAY) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.away").method_27692(class_124.field_1061));
                    return null;
                }

                // Reached for any other status, including null from a failed lookup, so the caller
                // decides what "declined" means; the reply command uses it to retry once.
                declinedCallback.run();
                return null;
            });
        });
    }

    /**
     * Same flow as the overload above, but through getDirectConnection by username or UUID;
     * callers here pass one of them and null for the other. The status fallback queries the same
     * pair, so it reports on the intended recipient.
     */
    public static void trySendMessage(String username, UUID uuid, String message, Runnable declinedCallback) {
        MsgEncryptionMod.messageHandler.getDirectConnection(username, uuid, connection -> {
            LocalCommandDispatcher.lastConnection = connection.connectionId;
            LocalCommandDispatcher.lastPlayer = connection.recipient.uuid();
            ModConfig modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
            modConfig.lastMessagedPlayer = LocalCommandDispatcher.lastPlayer;
            AutoConfig.getConfigHolder(ModConfig.class).save();
            connection.sendMessage(message);
        }, () -> {
            MsgEncryptionMod.messageHandler.getPlayerStatus(username, uuid).handleAsync((playerStatus, e) -> {
                if(playerStatus == PlayerStatus.UNAVAILABLE) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_available").method_27692(class_124.field_1061));
                    return null;
                }

                if(playerStatus == PlayerStatus.OFF_GATEWAY) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_online").method_27692(class_124.field_1061));
                    return null;
                }

                if(playerStatus == PlayerStatus.ON_GATEWAY_AWAY) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.away").method_27692(class_124.field_1061));
                    return null;
                }

                declinedCallback.run();
                return null;
            });
        });
    }

    /**
     * Returns true only when the parsed command returned 1; parse failures, unknown literals,
     * self-sends, unusable statuses and a missing or disconnected handler all give false.
     */
    public static boolean execute(String command) {
        if(dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            // Shared by all three literals. word() stops the player at the first space and
            // greedyString() takes the rest, so "w Alex hello there" gives player "Alex" and
            // message "hello there". The player node has no executes of its own, so "msg Alex"
            // alone fails to parse and gives false.
            RequiredArgumentBuilder<Object, String> playerArgument = RequiredArgumentBuilder.<Object, String>argument(
                    "player",
                    StringArgumentType.word()
            ).then(
                    RequiredArgumentBuilder.<Object, String>argument(
                            "message",
                            StringArgumentType.greedyString()
                    ).executes(context -> {
                        String player = StringArgumentType.getString(context, "player");
                        String message = StringArgumentType.getString(context, "message");
                        // With no handler, or one that is not connected, the command returns 0
                        // without printing anything, which makes execute return false.
                        if(MsgEncryptionMod.messageHandler != null && MsgEncryptionMod.messageHandler.isConnected()) {

                            // Check if sending to self
                            if(player.equalsIgnoreCase(class_310.method_1551().method_1548().method_1676())) {
                                // Self-sends are refused silently here, unlike the registered
                                // encrypted command, which prints a message.
                                return 0;
                            }

                            // Try to validate player
                            PlayerStatus playerStatus = MsgEncryptionMod.messageHandler.getPlayerStatus(player, null).join();

                            // The join above blocks the calling thread until the status is known.
                            // Unavailable or away recipients give 0 with no message, which makes
                            // execute return false.
                            if(playerStatus == PlayerStatus.UNAVAILABLE || playerStatus == PlayerStatus.ON_GATEWAY_AWAY) {
                                return 0;
                            }

                            if(playerStatus == PlayerStatus.OFF_GATEWAY) {
                                // Prints the warning only the first time for this exact name
                                // string and then returns 0, so execute gives false every time for
                                // such a player.
                                if (!shownWarningList.contains(player)) {
                                    MsgEncryptionMod.addMessage(class_2561.method_43469("epme.chat.not_using_encrypted_messages", player).method_27692(class_124.field_1061));
                                    shownWarningList.add(player);
                                }
                                return 0;
                            }

                            // The connection is set up asynchronously, and 1 is returned before it
                            // finishes. execute therefore reports true even when the connection
                            // later fails and "epme.chat.connection_failed" is shown.
                            MsgEncryptionMod.messageHandler.getDirectConnection(player, null, (connection) -> {
                                LocalCommandDispatcher.lastConnection = connection.connectionId;
                                LocalCommandDispatcher.lastPlayer = connection.recipient.uuid();
                                ModConfig modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
                                modConfig.lastMessagedPlayer = LocalCommandDispatcher.lastPlayer;
                                AutoConfig.getConfigHolder(ModConfig.class).save();
                                connection.sendMessage(message);
                            }, () -> {
                                MsgEncryptionMod.addMessage(class_2561.method_43469("epme.chat.connection_failed", player).method_27692(class_124.field_1061));
                            });

                            return 1;
                        }else {
                            return 0;
                        }
                    })
            );
            // The same player node is attached under three literals, so "msg", "w" and "tell"
            // parse identically.
            dispatcher.register(LiteralArgumentBuilder.<Object>literal("msg").then(playerArgument));
            dispatcher.register(LiteralArgumentBuilder.<Object>literal("w").then(playerArgument));
            dispatcher.register(LiteralArgumentBuilder.<Object>literal("tell").then(playerArgument));
        }
        try {
            // Brigadier returns the command's own result here, since the tree has no forks, so ==
            // 1 means the executes lambda accepted the line. A line such as "me hi" matches no
            // literal and throws, which gives false.
            return dispatcher.execute(command, class_310.method_1551()) == 1;
        }catch(CommandSyntaxException e) {
            return false;
        }
    }

    /**
     * The config is read once, so the command names are fixed at registration; the reply handler
     * keeps this same config object and reads lastMessagedPlayer from it when it runs.
     */
    public static void registerClientCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        ModConfig modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

        // An empty name in the config leaves this command unregistered; the same rule applies to
        // the plain and reply commands below.
        if(!modConfig.encryptedMessageCommand.isEmpty()) {
            dispatcher.register(
                    ClientCommandManager.literal(modConfig.encryptedMessageCommand).then(
                            ClientCommandManager.argument(
                                    "player",
                                    new PlayerArgumentType()
                            ).then(
                                    ClientCommandManager.argument(
                                            "message",
                                            StringArgumentType.greedyString()
                                    ).executes(context -> {
                                        // Unlike execute, a missing or disconnected handler is
                                        // reported to the user here.
                                        if(MsgEncryptionMod.messageHandler != null && MsgEncryptionMod.messageHandler.isConnected()) {
                                            // PlayerArgumentType yields a String value, so the
                                            // name is read as typed, with no further lookup.
                                            String player = context.getArgument("player", String.class);

                                            // Compares against the same name the execute path
                                            // checks, but prints "epme.chat.failed_send.self"
                                            // before refusing.
                                            if(player.equalsIgnoreCase(class_310.method_1551().method_1548().method_1676())) {
                                                MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.self").method_27692(class_124.field_1061));
                                                return 0;
                                            }

                                            String message = context.getArgument("message", String.class);
                                            // Passes the name and a null UUID. The result arrives
                                            // asynchronously, so the command returns 1 as soon as
                                            // the attempt starts; a decline shows
                                            // "epme.chat.failed_send.declined".
                                            trySendMessage(player, null, message, () -> {
                                                MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.declined").method_27692(class_124.field_1061));
                                            });

                                            return 1;
                                        } else {
                                            MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_connected").method_27692(class_124.field_1061));
                                            return 0;
                                        }
                                    })
                            ).executes(context -> {
                                // The player-only form opens or checks a connection without
                                // sending anything. getString works because the player argument's
                                // value is a String.
                                if(MsgEncryptionMod.messageHandler != null && MsgEncryptionMod.messageHandler.isConnected()) {
                                    String player = StringArgumentType.getString(context, "player");

                                    // Check if sending to self
                                    if(player.equalsIgnoreCase(class_310.method_1551().method_1548().method_1676())) {
                                        return 0;
                                    }

                                    // Try to validate player
                                    PlayerStatus playerStatus = MsgEncryptionMod.messageHandler.getPlayerStatus(player, null).join();

                                    // As in execute, unavailable or away players are refused
                                    // without a message.
                                    if(playerStatus == PlayerStatus.UNAVAILABLE || playerStatus == PlayerStatus.ON_GATEWAY_AWAY) {
                                        return 0;
                                    }

                                    // Warns on every call because there is no contains check, and
                                    // still records the name, so the execute path will not warn
                                    // again for it; repeated calls add duplicate entries.
                                    if(playerStatus == PlayerStatus.OFF_GATEWAY) {
                                        MsgEncryptionMod.addMessage(class_2561.method_43469("epme.chat.not_using_encrypted_messages", player).method_27692(class_124.field_1061));
                                        shownWarningList.add(player);
                                        return 0;
                                    }

                                    // Both callbacks only report the outcome; neither records
                                    // lastConnection or lastPlayer, so the reply command does not
                                    // target a partner only connected this way.
                                    MsgEncryptionMod.messageHandler.getDirectConnection(player, null, (connection) -> {
                                        MsgEncryptionMod.addMessage(class_2561.method_43469("epme.chat.connection_success", player).method_27692(class_124.field_1060));
                                    }, () -> {
                                        MsgEncryptionMod.addMessage(class_2561.method_43469("epme.chat.connection_failed", player).method_27692(class_124.field_1061));
                                    });
                                }else {
                                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_connected").method_27692(class_124.field_1061));
                                    return 0;
                                }

                                // Reached only after the connection attempt has started, so 1 does
                                // not mean the connection succeeded.
                                return 1;
                            })
                    )
            );
        }

        // Sends the text unencrypted by building "msg <player> <message>", for example player Alex
        // with "hi" gives "msg Alex hi", and passing it with no leading slash to the call at the
        // end of the chain.
        if(!modConfig.nonEncryptedMessageCommand.isEmpty()) {
            dispatcher.register(
                    ClientCommandManager.literal(modConfig.nonEncryptedMessageCommand).then(
                            ClientCommandManager.argument(
                                    "player",
                                    new PlayerArgumentType()
                            ).then(
                                    ClientCommandManager.argument(
                                            "message",
                                            StringArgumentType.greedyString()
                                    ).executes(context -> {
                                        String player = context.getArgument("player", String.class);
                                        String message = context.getArgument("message", String.class);
                                        // Always returns 1, whatever the outcome; the call is made
                                        // on whatever the chain reaches when the command runs.
                                        class_310.method_1551().field_1724.field_3944.method_45730("msg " + player + " " + message);
                                        return 1;
                                    })
                            )
                    )
            );
        }

        // Debug report of the handler's byte counters; it needs only a handler, not a live
        // connection.
        dispatcher.register(
                ClientCommandManager.literal("edebugstats").executes(context -> {
                    // With no handler there are no stats to read, so the command stops after
                    // printing the error.
                    if(MsgEncryptionMod.messageHandler == null) {
                        MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.handler_not_found").method_27692(class_124.field_1061));
                        return 0;
                    }
                    // Taken once, so every line below reads from the same stats object rather than
                    // re-querying the handler.
                    MessageHandlerStats stats = MsgEncryptionMod.messageHandler.getStats();

                    context.getSource().sendFeedback(class_2561.method_43470("Encrypted Messages Stats").method_27692(class_124.field_1065));
                    context.getSource().sendFeedback(
                            class_2561.method_43473()
                                    .method_10852(class_2561.method_43470("Connected: ").method_27692(class_124.field_1065))
                                    .method_10852(class_2561.method_43470("" + MsgEncryptionMod.messageHandler.isConnected()).method_27692(class_124.field_1075))
                                    .method_10852(class_2561.method_43470(" (encrypted)").method_27692(class_124.field_1065))
                    );

                    // The four total lines follow the same pattern: encrypted and decrypted byte
                    // counts, first received, then sent.
                    context.getSource().sendFeedback(
                            class_2561.method_43473()
                                    .method_10852(class_2561.method_43470("Received ").method_27692(class_124.field_1065))
                                    .method_10852(class_2561.method_43470(stats.totalEncryptedRecvBytes() + " bytes").method_27692(class_124.field_1075))
                                    .method_10852(class_2561.method_43470(" (encrypted)").method_27692(class_124.field_1065))
                    );
                    context.getSource().sendFeedback(
                            class_2561.method_43473()
                                    .method_10852(class_2561.method_43470("Received ").method_27692(class_124.field_1065))
                                    .method_10852(class_2561.method_43470(stats.totalDecryptedRecvBytes() + " bytes").method_27692(class_124.field_1075))
                                    .method_10852(class_2561.method_43470(" (decrypted)").method_27692(class_124.field_1065))
                    );
                    context.getSource().sendFeedback(
                            class_2561.method_43473()
                                    .method_10852(class_2561.method_43470("Sent ").method_27692(class_124.field_1065))
                                    .method_10852(class_2561.method_43470(stats.totalEncryptedSentBytes() + " bytes").method_27692(class_124.field_1075))
                                    .method_10852(class_2561.method_43470(" (encrypted)").method_27692(class_124.field_1065))
                    );
                    context.getSource().sendFeedback(
                            class_2561.method_43473()
                                    .method_10852(class_2561.method_43470("Sent ").method_27692(class_124.field_1065))
                                    .method_10852(class_2561.method_43470(stats.totalDecryptedSentBytes() + " bytes").method_27692(class_124.field_1075))
                                    .method_10852(class_2561.method_43470(" (decrypted)").method_27692(class_124.field_1065))
                    );
                    // The per-connection section appears only when at least one connection has
                    // stats.
                    if(!stats.connectionStats().isEmpty()) {
                        context.getSource().sendFeedback(class_2561.method_43470("Encrypted Messages (Connection) Stats").method_27692(class_124.field_1065));
                        for(var pair : stats.connectionStats().entrySet()) {
                            // Each header shows the connection id, with the recipient's name and
                            // UUID attached to its style.
                            context.getSource().sendFeedback(
                                    class_2561.method_43473()
                                            .method_10852(class_2561.method_43470(pair.getKey().connectionId.toString())
                                                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1075).method_10949(new class_2568.class_10613(class_2561.method_43470("Recipient: " + pair.getKey().recipient.username() + " (" + pair.getKey().recipient.uuid() + ")"))))
                                            )
                                            .method_10852(class_2561.method_43470(":").method_27692(class_124.field_1065))
                            );
                            ConnectionStats conStats = pair.getValue();
                            // Merges sent and received counts per key into a single pair. For
                            // example, sent {"a":12} and received {"a":30,"b":4} give a 12/30 and
                            // b 0/4. Keys with only received counts get 0 sent, and keys with only
                            // sent counts keep 0 received.
                            HashMap<String, IntIntPair> info = new HashMap<>();
                            for(var sent : conStats.sentSizes().entrySet()) {
                                info.put(sent.getKey(), IntIntPair.of(sent.getValue(), 0));
                            }
                            for(var recv : conStats.recvSizes().entrySet()) {
                                IntIntPair prev = info.get(recv.getKey());
                                // prev is null when the key had no sent entry, which is why the
                                // left value falls back to 0.
                                info.put(recv.getKey(), IntIntPair.of(prev != null ? prev.leftInt() : 0, recv.getValue()));
                            }
                            // HashMap iteration order is unspecified, so the order of the lines
                            // can differ between runs.
                            for(var kv : info.entrySet()) {
                                context.getSource().sendFeedback(
                                        class_2561.method_43473()
                                                .method_10852(class_2561.method_43470("- ").method_27692(class_124.field_1065))
                                                .method_10852(class_2561.method_43470(kv.getKey()).method_27692(class_124.field_1075))
                                                .method_10852(class_2561.method_43470(" - Sent: ").method_27692(class_124.field_1065))
                                                .method_10852(class_2561.method_43470(kv.getValue().leftInt() + " bytes").method_27692(class_124.field_1075))
                                                .method_10852(class_2561.method_43470(", Received: ").method_27692(class_124.field_1065))
                                                .method_10852(class_2561.method_43470(kv.getValue().rightInt() + " bytes").method_27692(class_124.field_1075))
                                );
                            }
                        }
                    }
                    // Groups are listed the same way as connections, with the header carrying the
                    // participants and the connection ids the handler reports for that group.
                    if(!stats.groupStats().isEmpty()) {
                        context.getSource().sendFeedback(class_2561.method_43470("Encrypted Messages (Group) Stats").method_27692(class_124.field_1065));
                        for(var pair : stats.groupStats().entrySet()) {
                            // The participants are joined with newlines so each one gets its own
                            // line in the attached text.
                            String participants = pair.getKey().participants.stream().map(v -> v.username() + " (" + v.uuid() + ")").collect(Collectors.joining("\n"));
                            String connectionIds = MsgEncryptionMod.messageHandler.getGroupConnections(pair.getKey().groupId).stream().map(v -> "- " + v).collect(Collectors.joining("\n"));
                            context.getSource().sendFeedback(
                                    class_2561.method_43473()
                                            .method_10852(class_2561.method_43470(pair.getKey().groupId.toString())
                                                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1075).method_10949(new class_2568.class_10613(class_2561.method_43470("Participants:\n" + participants + "\n\nConnection IDs:\n" + connectionIds))))
                                            )
                                            .method_10852(class_2561.method_43470(":").method_27692(class_124.field_1065))
                            );
                            ConnectionStats conStats = pair.getValue();
                            // Same sent and received merge as in the connection section above.
                            HashMap<String, IntIntPair> info = new HashMap<>();
                            for(var sent : conStats.sentSizes().entrySet()) {
                                info.put(sent.getKey(), IntIntPair.of(sent.getValue(), 0));
                            }
                            for(var recv : conStats.recvSizes().entrySet()) {
                                IntIntPair prev = info.get(recv.getKey());
                                info.put(recv.getKey(), IntIntPair.of(prev != null ? prev.leftInt() : 0, recv.getValue()));
                            }
                            for(var kv : info.entrySet()) {
                                context.getSource().sendFeedback(
                                        class_2561.method_43473()
                                                .method_10852(class_2561.method_43470("- ").method_27692(class_124.field_1065))
                                                .method_10852(class_2561.method_43470(kv.getKey()).method_27692(class_124.field_1075))
                                                .method_10852(class_2561.method_43470(" - Sent: ").method_27692(class_124.field_1065))
                                                .method_10852(class_2561.method_43470(kv.getValue().leftInt() + " bytes").method_27692(class_124.field_1075))
                                                .method_10852(class_2561.method_43470(", Received: ").method_27692(class_124.field_1065))
                                                .method_10852(class_2561.method_43470(kv.getValue().rightInt() + " bytes").method_27692(class_124.field_1075))
                                );
                            }
                        }
                    }

                    // Returns 1 whenever a handler exists, even if it is disconnected or has empty
                    // stats.
                    return 1;
                })
        );

        // Installs a new handler before connecting, so later commands see it even if connecting
        // fails. A false result shows the "disconnected" notification and returns 0.
        dispatcher.register(
                ClientCommandManager.literal("ereconnect").executes(context -> {
                    MessageHandler newMessageHandler = new MessageHandler(true);
                    MsgEncryptionMod.setMessageHandler(newMessageHandler);
                    if(!MsgEncryptionAPI.connectToMessageServer(MsgEncryptionAPI.getMessageServerAddress(), newMessageHandler)) {
                        NotificationHandler.showTranslatableNotification("disconnected");
                        return 0;
                    }
                    return 1;
                })
        );

        // Replies to the last partner, preferring the live connection id and falling back to the
        // player UUID saved in the config.
        if(!modConfig.encryptedReplyCommand.isEmpty()) {
            dispatcher.register(
                    ClientCommandManager.literal(modConfig.encryptedReplyCommand).then(
                            ClientCommandManager.argument(
                                    "message",
                                    StringArgumentType.greedyString()
                            ).executes(context -> {
                                if(MsgEncryptionMod.messageHandler != null && MsgEncryptionMod.messageHandler.isConnected()) {
                                    String message = context.getArgument("message", String.class);
                                    // lastConnection is null at least until the first successful
                                    // send of this run. In that case the saved UUID is tried with
                                    // a null username, and 0 is returned even though a send may
                                    // still go through.
                                    if (LocalCommandDispatcher.lastConnection == null) {
                                        if(modConfig.lastMessagedPlayer != null) {
                                            trySendMessage(null, modConfig.lastMessagedPlayer, message, () -> {
                                                MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.declined").method_27692(class_124.field_1061));
                                            });
                                            return 0;
                                        }
                                        // Neither an in-memory connection nor a saved player
                                        // exists, so there is no one to reply to.
                                        MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.no_last_message").method_27692(class_124.field_1061));
                                        return 0;
                                    }
                                    // A decline on the stored connection triggers a single retry
                                    // through a direct connection to lastPlayer; only a second
                                    // decline shows the message. Each decline comes after its own
                                    // status lookup, so up to two lookups can run before the user
                                    // sees a result.
                                    trySendMessage(LocalCommandDispatcher.lastConnection, message, () -> {
                                        trySendMessage(null, LocalCommandDispatcher.lastPlayer, message, () -> {
                                            MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.declined").method_27692(class_124.field_1061));
                                        });
                                    });
                                    return 1;
                                } else {
                                    // Matches the encrypted message command: a missing or
                                    // disconnected handler is reported, not silently ignored.
                                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.failed_send.not_connected").method_27692(class_124.field_1061));
                                    return 0;
                                }
                            })
                    )
            );
        }
    }

}
