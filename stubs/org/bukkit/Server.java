// Bukkit server stand-in: loads the plug-in from plugin.yml, plays console and players.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, Map<String, String>> commands;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();
    private final ConsoleCommandSender console = message -> print("[console] " + message);

    public Server(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        String name = (String) yml.get("name");
        commands = (Map<String, Map<String, String>>) yml.get("commands");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(this, new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + name + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
    }

    public void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }

    /**
     * Returns the server itself, unlike Bukkit, whose getPluginManager returns a separate
     * PluginManager.
     */
    public Server getPluginManager() {
        return this;
    }

    /**
     * The plugin argument is ignored here, whereas Bukkit records each listener under its plug-in.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /**
     * Returns nothing, unlike Bukkit, whose broadcastMessage returns the number of recipients.
     */
    public void broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    public synchronized void tick() {
        tasks.removeIf(task -> !task.tick());
    }

    private void call(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Matching handlers run in list order, with none of the priority or
                // ignoreCancelled handling Bukkit applies.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, String> command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.get("usage").replace("<command>", words[0]));
        }
    }

    public synchronized boolean line(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> players.put(words[1], new Player(words[1], this));
            case "hit" -> call(new EntityDamageByEntityEvent(players.get(words[1]), players.get(words[2])));
            case "chat" -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(players.get(words[1]), words[2]);
                call(event);
                if (!event.isCancelled()) {
                    dispatch(event.getPlayer(), words[2].substring(1));
                }
            }
            case "quit" -> call(new PlayerQuitEvent(players.remove(words[1])));
            case "block" -> dispatch(message -> print("[block] " + message), line.trim().substring(5));
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> dispatch(console, line);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out);
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && server.line(line); line = in.readLine()) {
        }
        System.exit(0);
    }
}
