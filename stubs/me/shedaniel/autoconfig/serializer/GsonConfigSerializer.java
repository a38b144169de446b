// Stand-in for Cloth Config's GsonConfigSerializer: config/<name>.json under the working directory, pretty-printed.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Class<T> configClass;

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.file = Path.of("config", definition.name() + ".json");
        this.configClass = configClass;
    }

    @Override
    public void serialize(T config) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(config));
        }catch(IOException e) {
            // An I/O failure surfaces as an unchecked IllegalStateException here, while Cloth
            // Config's serializer throws its checked SerializationException.
            throw new IllegalStateException(e);
        }
    }

    // Reads the file when present; otherwise writes and returns the defaults.
    @Override
    public T deserialize() {
        try {
            if(Files.exists(file)) {
                try(Reader r = Files.newBufferedReader(file)) {
                    return GSON.fromJson(r, configClass);
                }
            }
            T config = configClass.getDeclaredConstructor().newInstance();
            serialize(config);
            return config;
        }catch(IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
