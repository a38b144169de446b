// Stand-in for Minecraft's client main class with Fabric Loader: loads the mods, calls their mixin handlers, ticks the client thread, reads host actions on standard input.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class Main {
    // Fabric's client-command dispatcher
    public static final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    // A mixin's @Redirect of class_634.method_45730 inside class_408.method_44056; null when no mod has one
    public static BiConsumer<class_634, String> chatRedirect;
    private static final List<Runnable> titleRenders = new ArrayList<>();
    private static final List<Object> modMenus = new ArrayList<>();
    private static final List<class_640> tabList = new ArrayList<>();

    public static void print(String line) {
        System.out.println(line.replaceAll("§.?", ""));
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        String name = "Player";
        List<String> players = new ArrayList<>();
        for(int i = 0; i + 1 < args.length; i += 2) {
            if(args[i].equals("--username")) name = args[i + 1];
            if(args[i].equals("--players")) players.addAll(List.of(args[i + 1].split(",")));
        }
        players.add(0, name);
        for(String player : players) tabList.add(new class_640(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)), player)));
        class_310 client = new class_310(new class_320(name));

        // Fabric Loader's part: every fabric.mod.json on the classpath; mixins first, then the client entrypoints
        List<JsonObject> mods = new ArrayList<>();
        for(var urls = Main.class.getClassLoader().getResources("fabric.mod.json"); urls.hasMoreElements(); ) mods.add(readJson(urls.nextElement()));
        for(JsonObject mod : mods) {
            if(!mod.has("mixins")) continue;
            for(var configName : mod.getAsJsonArray("mixins")) {
                JsonObject config = readJson(Main.class.getClassLoader().getResource(configName.getAsString()));
                String prefix = config.get("package").getAsString() + ".";
                for(Object mixin : create(config, "mixins", prefix)) addHandlers(mixin);
                for(Object mixin : create(config, "client", prefix)) addHandlers(mixin);
            }
        }
        for(JsonObject mod : mods) {
            // Only the client and modmenu entrypoints are read; Fabric Loader also runs every
            // mod's main entrypoints before any client ones.
            for(Object init : create(mod.getAsJsonObject("entrypoints"), "client", "")) ((ClientModInitializer) init).onInitializeClient();
            modMenus.addAll(create(mod.getAsJsonObject("entrypoints"), "modmenu", ""));
        }
        // Fabric API fires this on joining a world, with a real registry access; here it fires
        // once at startup with null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
        client.method_1507(new class_442());
        print("[host] ready");

        // Minecraft reads nothing from standard input; this thread hands each line to
        // client.execute, and the end of input exits with status 0.
        Thread input = new Thread(() -> {
            var reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for(String line; (line = reader.readLine()) != null; ) {
                    String queued = line;
                    client.execute(() -> handle(client, queued));
                }
            }catch(IOException ignored) {
            }
            client.execute(() -> System.exit(0));
        });
        input.setDaemon(true);
        input.start();

        // The client thread, 20 ticks a second; a failed task is logged, anything else ends the client
        try {
            while(true) {
                for(Runnable task; (task = client.tasks.poll()) != null; ) {
                    try {
                        task.run();
                    }catch(RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                if(client.field_1755 instanceof class_442) titleRenders.forEach(Runnable::run);
                // A fixed 50 ms sleep after the tick's work, unlike Minecraft's timed loop, so
                // ticks fall below 20 a second when tasks take time.
                Thread.sleep(50);
            }
        }finally {
            System.exit(1);
        }
    }

    private static void handle(class_310 client, String line) {
        String action = line.split(" ", 2)[0];
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if(line.startsWith("/") || action.equals(":say")) {
            if(client.method_1562() == null) print("[host] not in a world");
            else new class_408("").method_44056(line.startsWith("/") ? line : arg, true);
            return;
        }
        switch(action) {
            case ":join" -> {
                client.field_1724 = new class_746(new class_634(tabList));
                client.method_1507(null);
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), new PacketSender() {}, client);
                print("[host] joined");
            }
            case ":leave" -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
                client.field_1724 = null;
                client.method_1507(new class_442());
                print("[host] left");
            }
            case ":key" -> {
                // A letter or digit is its own GLFW key code, e.g. M = 77
                int code = arg.length() == 1 ? Character.toUpperCase(arg.charAt(0)) : Integer.parseInt(arg);
                for(class_304 key : KeyBindingHelper.registered) if(key.code == code) key.field_1661++;
            }
            case ":modmenu" -> {
                for(Object api : modMenus) {
                    // Every mod's factory runs at once and each non-null screen replaces the last;
                    // Mod Menu builds one mod's screen only when its config button is pressed.
                    class_437 screen = ((ModMenuApi) api).getModConfigScreenFactory().create(client.field_1755);
                    if(screen != null) client.method_1507(screen);
                }
            }
            case ":close" -> {
                print("[screen] closed");
                client.method_1507(null);
            }
            case ":complete" -> print("[completions]" + commands.getCompletionSuggestions(commands.parse(arg, new FabricClientCommandSource())).join()
                    .getList().stream().map(s -> " " + s.getText()).collect(Collectors.joining()));
            case ":quit" -> System.exit(0);
        }
    }

    private static JsonObject readJson(URL url) throws IOException {
        try(var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    // One instance of each class named in the list o[key]
    private static List<Object> create(JsonObject o, String key, String prefix) throws ReflectiveOperationException {
        List<Object> instances = new ArrayList<>();
        if(o != null && o.has(key)) for(var className : o.getAsJsonArray(key)) instances.add(Class.forName(prefix + className.getAsString()).getDeclaredConstructor().newInstance());
        return instances;
    }

    // Mixins are not applied here: the handlers that the contract names are called where the client would run them
    private static void addHandlers(Object mixin) throws IOException {
        Class<?> c = mixin.getClass();
        ClassNode node = new ClassNode();
        try(var in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // @Mixin is kept in the class file only, so its targets are read with ASM
        String targets = String.valueOf(node.invisibleAnnotations == null ? "" : node.invisibleAnnotations.stream()
                .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).map(a -> a.values).toList());
        for(Method m : c.getDeclaredMethods()) {
            m.setAccessible(true);
            Inject inject = m.getAnnotation(Inject.class);
            Redirect redirect = m.getAnnotation(Redirect.class);
            // Mixin would run this handler on every rendered frame with real arguments; here it
            // runs once per tick on the title screen, with a new context and zero coordinates.
            if(inject != null && targets.contains("Lnet/minecraft/class_442;") && String.join(",", inject.method()).contains("method_25394"))
                titleRenders.add(() -> call(m, mixin, new class_332(), 0, 0, 0f, new CallbackInfo("method_25394", false)));
            if(redirect != null && targets.contains("Lnet/minecraft/class_408;") && String.join(",", redirect.method()).contains("method_44056") && redirect.at().target().contains("method_45730"))
                chatRedirect = (handler, command) -> call(m, mixin, handler, command);
        }
    }

    private static void call(Method m, Object mixin, Object... args) {
        try {
            m.invoke(mixin, args);
        }catch(ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
