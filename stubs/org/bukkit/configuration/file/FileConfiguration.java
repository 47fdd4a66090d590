// Stand-in for the server API: a YAML file read from the class path.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public record FileConfiguration(Map<String, Object> values) {
    public static FileConfiguration load(String resource) {
        return new FileConfiguration(new Yaml().load(FileConfiguration.class.getClassLoader().getResourceAsStream(resource)));
    }

    public List<String> getStringList(String path) {
        // A value that is not a list throws here, while Bukkit gives an empty list.
        return ((List<?>) values.getOrDefault(path, List.of())).stream().map(String::valueOf).toList();
    }
}
