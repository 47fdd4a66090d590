// Stand-in for a Minecraft server: enables the plugin that plugin.yml names and is its messenger,
// plugin manager and scheduler.
package org.bukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Server {
    private record Task(long due, Runnable run) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public Server() throws ReflectiveOperationException {
        Bukkit.server = this;
        Object main = FileConfiguration.load("plugin.yml").values().get("main");
        ((JavaPlugin) Class.forName((String) main).getDeclaredConstructor().newInstance()).onEnable();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Server server = new Server();
        Player player = new Player(args[0], args.length > 1 ? args[1] : null);
        server.join(player);
        server.tick(140);
        System.out.println(args[0] + (player.isOnline() ? " still plays" : " was kicked: " + player.kickMessage));
    }

    public Server getMessenger() {
        return this;
    }

    public Server getPluginManager() {
        return this;
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // One listener per channel: a later registration replaces the earlier one, unlike Bukkit,
        // which delivers to every registered listener.
        incoming.put(channel, listener);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + delay, task));
    }

    public void join(Player player) throws ReflectiveOperationException {
        for (Listener listener : listeners)
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(EventHandler.class)) method.invoke(listener, new PlayerJoinEvent(player));
    }

    // From the player's client
    public void receive(Player player, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) listener.onPluginMessageReceived(channel, player, message);
    }

    public void tick(long ticks) {
        while (ticks-- > 0) {
            tick++;
            List<Task> due = tasks.stream().filter(task -> task.due <= tick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.run.run());
        }
    }
}
