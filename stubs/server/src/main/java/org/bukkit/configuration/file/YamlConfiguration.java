// Stand-in for the Minecraft server (Bukkit API): YAML read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        return new Yaml(o);
    }

    @Override
    public String saveToString() { return root.isEmpty() ? "" : yaml().dump(root); }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        Object o = yaml().load(text);
        // A non-map top level gives an empty root; Bukkit throws.
        root = o instanceof Map ? new LinkedHashMap<>((Map<String, Object>) o) : new LinkedHashMap<>();
    }

    /** Reads the file; a missing or unreadable one gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(java.nio.file.Files.readString(file.toPath()));
        } catch (Exception e) {
            // Logs a warning here; Bukkit logs at severe.
            if (file.exists()) org.bukkit.Bukkit.getServer().getLogger().warning("Cannot load " + file + ": " + e);
        }
        return c;
    }
}
