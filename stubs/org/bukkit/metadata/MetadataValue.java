// Stand-in for the server API.
package org.bukkit.metadata;

public interface MetadataValue {
    String asString();
}
