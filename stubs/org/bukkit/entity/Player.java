// Stand-in for the server API: a player whose client answers each plugin message with a text,
// or is silent.
package org.bukkit.entity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Player {
    private final String name, answer;
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    public byte[] received;
    public String kickMessage;

    public Player(String name, String answer) {
        this.name = name;
        this.answer = answer;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return kickMessage == null;
    }

    public void kickPlayer(String message) {
        kickMessage = message;
    }

    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        received = message;
        if (answer == null) return;
        // VarInt length, then UTF-8
        byte[] text = answer.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = text.length;
        for (; length > 127; length >>>= 7) out.write(length & 127 | 128);
        out.write(length);
        out.writeBytes(text);
        // The reply reaches the plugin before sendPluginMessage returns, unlike a real client,
        // whose answer arrives later.
        Bukkit.getServer().receive(this, channel, out.toByteArray());
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public List<MetadataValue> getMetadata(String key) {
        return hasMetadata(key) ? List.of(metadata.get(key)) : List.of();
    }

    /**
     * Removes the key whatever plugin is given, whereas Bukkit removes only that plugin's value.
     */
    public void removeMetadata(String key, JavaPlugin plugin) {
        metadata.remove(key);
    }
}
