// Bukkit API stand-in (not served here).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {
    private final String name;
    private final Server server;

    public Player(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    /**
     * Only prints the value here, unlike Bukkit, where it changes the player's health.
     */
    public void setHealth(double health) {
        sendMessage("health set to " + health);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent component) {
            Player.this.sendMessage("(" + type + ") " + component.toPlainText());
        }
    }
}
