// Stand-in for the server API.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    public void onEnable() {
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }

    // No data folder: getConfig reads the shipped config.yml
    public void saveDefaultConfig() {
    }

    /**
     * This loads a new copy on each call, while Bukkit returns one cached config.
     */
    public FileConfiguration getConfig() {
        return FileConfiguration.load("config.yml");
    }
}
