// Stand-in for the server API.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public record FixedMetadataValue(JavaPlugin owningPlugin, Object value) implements MetadataValue {
    @Override
    public String asString() {
        // A null value gives "null" here, whereas Bukkit gives an empty string.
        return String.valueOf(value);
    }
}
