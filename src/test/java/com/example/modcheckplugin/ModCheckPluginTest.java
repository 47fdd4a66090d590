/*
 * Tests the plugin named in plugin.yml end to end on a fresh stub server for each player: the
 * player joins, any extra raw messages arrive on modcheck:main, and then 140 ticks pass. Each test
 * then checks the bytes sent to the client or the kick text.
 */
package com.example.modcheckplugin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.Test;

public class ModCheckPluginTest {
    private static Player play(Player player, byte[]... messages) throws Exception {
        Server server = new Server();
        server.join(player);
        for (byte[] message : messages) server.receive(player, "modcheck:main", message);
        // A fresh server starts at tick 0, so any task the plugin scheduled with a delay of at
        // most 140 has run before the assertions.
        server.tick(140);
        return player;
    }

    @Test
    public void sendsRequiredModsAndKeepsPlayerWhoAnswersOk() throws Exception {
        var mods = FileConfiguration.load("config.yml").getStringList("required-mods");
        byte[] text = String.join(",", mods).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(text.length); // one VarInt byte for a short list
        expected.writeBytes(text);
        Player player = play(new Player("Steve", "OK"));
        assertArrayEquals(expected.toByteArray(), player.received);
        assertTrue(player.isOnline());
    }

    @Test
    public void missingAnswerKicksNamingTheMod() throws Exception {
        assertTrue(play(new Player("Alex", "MISSING:sodium")).kickMessage.endsWith("мод: §esodium"));
    }

    @Test
    public void silentClientOrUnreadableAnswerIsKickedForNotAnswering() throws Exception {
        assertTrue(play(new Player("Bob", null)).kickMessage.contains("не ответил"));
        // Eve's client never answers, so the only input is an empty message and a malformed one;
        // both must still end in the same not-answering kick as silence.
        assertTrue(play(new Player("Eve", null), new byte[0], new byte[] {-1, -1, -1, -1, 7}).kickMessage.contains("не ответил"));
    }
}
