/*
 * Checks that joining players run the mods this server lists under required-mods in its config,
 * using a plugin message channel. On join the player's stored status is cleared; about 2 seconds
 * later (40 ticks) the list is sent as one comma-joined UTF-8 string after a VarInt byte length.
 * The client's reply is decoded with the same framing and stored as player metadata. About 7
 * seconds after join (140 ticks), the player is kicked if no reply arrived or if the reply begins
 * with "MISSING:".
 */
package com.example.modcheckplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ModCheckPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    private List<String> requiredMods;
    /**
     * The same channel name carries both directions, so the outgoing and incoming registrations
     * must both use it.
     */
    private final String CHANNEL = "modcheck:main";

    @Override
    public void onEnable() {
        saveDefaultConfig();
        requiredMods = getConfig().getStringList("required-mods");

        // Регистрируем каналы
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getPluginManager().registerEvents(this, this);
        
        getLogger().info("Плагин ModCheck [Строковый режим 1.21.10] успешно запущен!");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Drops any status set before this join, so only a reply to this join's request can count
        // at the deadline.
        player.removeMetadata("modcheck_status", this);
        
        getLogger().info("[ModCheck] Игрок " + player.getName() + " зашел. Начинаем проверку...");

        // Отправка списка модов
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The player may leave within the 40-tick delay; sending to an offline player is
            // skipped.
            if (!player.isOnline()) return;

            // Склеиваем список модов вручную
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < requiredMods.size(); i++) {
                sb.append(requiredMods.get(i));
                // Commas go only between entries, so ["a","b"] gives "a,b". An empty list gives
                // "", which is sent as the single length byte 0.
                if (i < requiredMods.size() - 1) sb.append(",");
            }
            String modString = sb.toString();
            
            getLogger().info("[ModCheck] Отправляем список модов: " + modString);

            try {
                // Пишем длину строки (через VarInt) + само тело строки в UTF-8
                byte[] stringBytes = modString.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                writeVarInt(baos, stringBytes.length);
                baos.write(stringBytes);

                player.sendPluginMessage(this, CHANNEL, baos.toByteArray());
            } catch (Exception e) {
                getLogger().severe("[ModCheck] Ошибка сети при отправке: " + e.getMessage());
            }
        }, 40L);

        // Проверка ответа через 7 секунд
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) return;
            // No metadata means onPluginMessageReceived never stored a reply in the 100 ticks
            // after the list was sent.
            if (!player.hasMetadata("modcheck_status")) {
                getLogger().warning("[ModCheck] Игрок " + player.getName() + " проигнорировал пакет! КИК.");
                player.kickPlayer("§cОшибка: Сетевой модуль верификации не ответил!");
            } else {
                String status = player.getMetadata("modcheck_status").get(0).asString();
                if (status.startsWith("MISSING:")) {
                    // For a reply of "MISSING:sodium" this leaves "sodium". Any reply without the
                    // prefix lets the player stay.
                    String missing = status.replace("MISSING:", "");
                    player.kickPlayer("§cВы не можете войти! Отсутствует обязательный мод: §e" + missing);
                }
            }
        }, 140L);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // The name comparison ignores case.
        if (!channel.equalsIgnoreCase(CHANNEL)) return;

        try {
            // Читаем длину строки и саму строку из байтов
            ByteArrayInputStream bais = new ByteArrayInputStream(message);
            int length = readVarInt(bais);
            // The cap keeps a bogus large length from allocating more than the packet's size. A
            // negative length makes the allocation throw, which the catch below logs.
            byte[] stringBytes = new byte[Math.min(length, message.length)];
            // The read may return fewer bytes than the buffer holds, so only the count actually
            // read is decoded.
            int read = bais.read(stringBytes);
            String response = new String(stringBytes, 0, read, StandardCharsets.UTF_8);

            getLogger().info("[ModCheck] Получен ответ от " + player.getName() + ": " + response);
            player.setMetadata("modcheck_status", new FixedMetadataValue(this, response));
        } catch (Exception e) {
            getLogger().severe("[ModCheck] Не удалось прочесть ответ игрока: " + e.getMessage());
        }
    }

    // --- ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ ДЛЯ VARINT ---
    private void writeVarInt(OutputStream out, int value) throws IOException {
        // Each byte carries the low 7 bits, with the high bit marking that more follow. For
        // example, 300 is written as 172 (44 | 128), then 2. Because of the unsigned shift, a
        // negative value always takes 5 bytes.
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value & 127);
    }

    private int readVarInt(InputStream in) throws IOException {
        int numRead = 0;
        int result = 0;
        int read;
        do {
            read = in.read();
            if (read == -1) throw new IOException("Преждевременный конец потока при чтении VarInt");
            int value = (read & 0b01111111);
            // Groups are stored low-first, so bytes 172, 2 decode to 44 | (2 << 7) = 300.
            result |= (value << (7 * numRead));

            numRead++;
            // An int needs at most 5 groups, so a sixth continuation byte is rejected.
            if (numRead > 5) {
                throw new RuntimeException("VarInt слишком длинный");
            }
        } while ((read & 0b10000000) == 0b10000000);
        return result;
    }
}
