// Stand-in for Minecraft's class_2477 (Language): English translations from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class class_2477 {
    private static class_2477 instance;
    private final Map<String, String> translations = new HashMap<>();

    /**
     * Reads only en_us.json from every classpath root, once, and throws if that fails; the game's
     * instance instead follows the language the player selects.
     */
    private class_2477() {
        try {
            // each classpath root (directory or jar) that holds an assets folder
            for(URL url : Collections.list(class_2477.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                Path assets = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("assets") : Path.of(uri);
                List<Path> namespaces;
                try(Stream<Path> s = Files.list(assets)) {
                    namespaces = s.toList();
                }
                for(Path namespace : namespaces) {
                    Path file = namespace.resolve("lang/en_us.json");
                    if(!Files.isRegularFile(file)) continue;
                    try(Reader r = Files.newBufferedReader(file)) {
                        JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }catch(IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot load translations", e);
        }
    }

    public static synchronized class_2477 method_10517() {
        if(instance == null) instance = new class_2477();
        return instance;
    }

    public String method_4679(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }
}
