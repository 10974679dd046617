// Stand-in for the Bukkit server API: a YAML configuration file with dotted paths and bundled defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final File file;
    private final Map<String, Object> root;
    private final Map<String, Object> defaults;
    private boolean copyDefaults;

    public FileConfiguration(File file, InputStream defaults) throws IOException {
        this.file = file;
        this.defaults = read(new Yaml().load(defaults));
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                this.root = read(new Yaml().load(reader));
            }
        } else {
            this.root = new LinkedHashMap<>();
        }
    }

    private static Map<String, Object> read(Map<String, Object> map) {
        return map == null ? new LinkedHashMap<>() : map;
    }

    private static Object find(Map<String, Object> map, String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    public Object get(String path) {
        Object value = find(root, path);
        return value != null ? value : find(defaults, path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Setting null stores null, where Bukkit removes the key. A path through an existing non-map
     * value fails here with a ClassCastException, where Bukkit replaces that value with a new
     * section.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> map = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        map.put(keys[keys.length - 1], value);
    }

    /** The options live on the configuration itself. */
    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    @SuppressWarnings("unchecked")
    private void copy(Map<String, Object> from, String prefix) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) {
                copy((Map<String, Object>) entry.getValue(), path + ".");
            } else if (find(root, path) == null) {
                set(path, entry.getValue());
            }
        }
    }

    public void save() throws IOException {
        if (copyDefaults) {
            copy(defaults, "");
        }
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}
