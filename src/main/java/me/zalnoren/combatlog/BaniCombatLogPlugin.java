/*
 * Marks two players as in combat when one player damages the other, and keeps one repeating
 * countdown per player that shows the remaining seconds on the action bar. While a countdown runs,
 * quitting kills the player and commands starting with /home or /spawn are cancelled. The event
 * handlers, the status command and the countdown tasks all share one map from player to timer.
 * Each deadline is recomputed from a timer's start time and the current duration, so changing the
 * duration also changes timers that are already running.
 */
package me.zalnoren.combatlog;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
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

public class BaniCombatLogPlugin extends JavaPlugin implements Listener {
    /**
     * Holds at most one timer per player, because startCombatTimer cancels and replaces any
     * existing entry. Entries leave the map when their task sees expiry or when the player quits.
     */
    private final Map<Player, CombatTimer> combatTimers = new HashMap<>();
    /**
     * Checked only for damage and command handling, not on quit, so a timer started earlier still
     * kills a player who quits after the plugin is switched off.
     */
    private boolean pluginEnabled = true;
    /**
     * In seconds, and read live by every deadline calculation, including those of running timers.
     */
    private int combatTimerDuration = 30;

    private static final String PREFIX_ENABLED = ChatColor.RED + "[BCL] " + ChatColor.GREEN;
    private static final String PREFIX_DISABLED = ChatColor.RED + "[BCL] " + ChatColor.RED;
    private static final String PREFIX_STATUS = ChatColor.YELLOW + "[BCL] " + ChatColor.YELLOW;
    private static final String PREFIX_ERROR = ChatColor.RED + "[BCL] " + ChatColor.RED;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info(ChatColor.GREEN + "Bani's Combat Log Plugin is successfully running!");
    }

    @Override
    public void onDisable() {
        getLogger().info(ChatColor.RED + "Bani's Combat Log Plugin is disabled.");
        // Each cancel stops the repeating task and sends the canceled message, but the map itself
        // is left as is.
        for (CombatTimer timer : combatTimers.values()) {
            timer.cancel();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are neither a player nor the console, such as command blocks, are refused.
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(PREFIX_ERROR + "Only players and console can use this command.");
            return false;
        }

        // Returning false makes Bukkit show the command's usage text; unknown single arguments
        // fall through to the final false.
        if (args.length == 1) {
            if ("on".equalsIgnoreCase(args[0])) {
                pluginEnabled = true;
                getServer().broadcastMessage(PREFIX_ENABLED + "Combat log plugin is now enabled.");
                if (sender instanceof ConsoleCommandSender) {
                    getLogger().info(ChatColor.GREEN + "Combat log plugin is now enabled.");
                }
                return true;
            } else if ("off".equalsIgnoreCase(args[0])) {
                pluginEnabled = false;
                getServer().broadcastMessage(PREFIX_DISABLED + "Combat log plugin is now disabled.");
                if (sender instanceof ConsoleCommandSender) {
                    getLogger().info(ChatColor.RED + "Combat log plugin is now disabled.");
                }
                return true;
            } else if ("status".equalsIgnoreCase(args[0])) {
                displayStatus(sender);
                return true;
            }
        } else if (args.length == 2 && "timer".equalsIgnoreCase(args[0])) {
            try {
                // For example, "timer 45" sets 45 seconds, while "0" or "-5" are refused below;
                // non-numeric or out-of-range text throws NumberFormatException.
                int newDuration = Integer.parseInt(args[1]);
                if (newDuration <= 0) {
                    sender.sendMessage(PREFIX_ERROR + "Invalid duration. Please enter a positive number.");
                    return false;
                }
                combatTimerDuration = newDuration;
                getServer().broadcastMessage(PREFIX_ENABLED + "Combat timer duration set to " + combatTimerDuration + " seconds.");
                if (sender instanceof ConsoleCommandSender) {
                    getLogger().info(ChatColor.GREEN + "Combat timer duration set to " + combatTimerDuration + " seconds.");
                }
                return true;
            } catch (NumberFormatException e) {
                sender.sendMessage(PREFIX_ERROR + "Invalid duration format. Please enter a valid number.");
                return false;
            }
        }
        return false;
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Both entities must themselves be players, so damage whose damager is another entity,
        // such as a projectile, starts no timer.
        if (event.getEntity() instanceof Player victim && event.getDamager() instanceof Player attacker) {
            if (!pluginEnabled) return;

            // Restarting both timers resets their start times, so every hit extends combat to a
            // full duration from now.
            startCombatTimer(victim);
            startCombatTimer(attacker);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The entry is removed whether or not its deadline has passed, so no timer stays mapped to
        // a player who has left.
        CombatTimer timer = combatTimers.remove(player);

        if (timer != null) {
            // Player disconnected during combat; calculate if they should be slain
            long combatEndTime = timer.getStartTime() + combatTimerDuration * 1000L;
            if (System.currentTimeMillis() < combatEndTime) {
                // Player logged off during combat, slay them
                player.setHealth(0);
                getLogger().info(PREFIX_ERROR + player.getName() + " died because they logged off during combat.");
            }
            // Stops the repeating task for this player, since it would otherwise keep running
            // after they left.
            timer.cancel();
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!pluginEnabled) return;

        Player player = event.getPlayer();
        if (combatTimers.containsKey(player)) {
            String command = event.getMessage().toLowerCase();
            // A prefix match, so "/homes" is also blocked; lowercasing first makes the check
            // case-insensitive.
            if (command.startsWith("/home") || command.startsWith("/spawn")) {
                CombatTimer timer = combatTimers.get(player);
                long combatEndTime = timer.getStartTime() + combatTimerDuration * 1000L;
                // A timer can stay in the map briefly after its deadline until its next tick
                // removes it, so the deadline is checked again here.
                if (System.currentTimeMillis() < combatEndTime) {
                    event.setCancelled(true);
                    player.sendMessage(PREFIX_ERROR + "You cannot use that command during combat.");
                }
            }
        }
    }

    private void startCombatTimer(Player player) {
        CombatTimer existingTimer = combatTimers.get(player);
        if (existingTimer != null) {
            existingTimer.cancel();
        }

        // The new timer takes the current time as its start, which is what refreshes the combat
        // window.
        CombatTimer newTimer = new CombatTimer(player);
        combatTimers.put(player, newTimer);
        newTimer.start();
    }

    private void displayStatus(CommandSender sender) {
        sender.sendMessage(PREFIX_STATUS + "Combat Log Plugin Status:");
        sender.sendMessage(PREFIX_STATUS + "Plugin Enabled: " + (pluginEnabled ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        sender.sendMessage(PREFIX_STATUS + "Combat Timer Duration: " + combatTimerDuration + " seconds");
        sender.sendMessage(PREFIX_STATUS + "Active Combat Timers:");

        if (combatTimers.isEmpty()) {
            sender.sendMessage(PREFIX_STATUS + ChatColor.GRAY + "No active combat timers.");
        } else {
            for (Map.Entry<Player, CombatTimer> entry : combatTimers.entrySet()) {
                Player player = entry.getKey();
                CombatTimer timer = entry.getValue();

                // Calculate remaining time
                long combatEndTime = timer.getStartTime() + combatTimerDuration * 1000L;
                long remainingTime = combatEndTime - System.currentTimeMillis();
                // Integer division truncates, so 2999 ms left shows as 2 seconds.
                int secondsRemaining = (int) (remainingTime / 1000L);

                // Entries whose deadline passed but whose task has not yet removed them are
                // reported as expired.
                if (remainingTime > 0) {
                    sender.sendMessage(PREFIX_STATUS + player.getName() + ": " + ChatColor.GREEN + secondsRemaining + " seconds remaining");
                } else {
                    sender.sendMessage(PREFIX_STATUS + player.getName() + ": " + ChatColor.RED + "Combat timer expired or no longer active.");
                }
            }
        }
    }

    /**
     * Inner class so its task can read the plugin's current duration and remove itself from the
     * shared map.
     */
    private class CombatTimer {
        private final Player player;
        private final long startTime;
        private BukkitRunnable task;

        CombatTimer(Player player) {
            this.player = player;
            this.startTime = System.currentTimeMillis();
        }

        long getStartTime() {
            return startTime;
        }

        void start() {
            this.task = new BukkitRunnable() {
                @Override
                public void run() {
                    // Recomputed on each tick, so a duration change made with the timer command
                    // takes effect immediately.
                    long combatEndTime = startTime + combatTimerDuration * 1000L;
                    long remainingTime = combatEndTime - System.currentTimeMillis();

                    if (remainingTime <= 0) {
                        // runTaskTimer runs the task on the main server thread, the same thread as
                        // the event handlers that use this map.
                        combatTimers.remove(player);
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.RED + "Combat timer has expired."));
                        // Inside the runnable this resolves to BukkitRunnable.cancel, not
                        // CombatTimer.cancel, so expiry sends no "canceled" message.
                        cancel();
                        return;
                    }

                    int secondsRemaining = (int) (remainingTime / 1000L);
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.RED + "Combat Timer: " + ChatColor.GREEN + secondsRemaining + "s remaining"));
                }
            };
            // No initial delay, then one run every 20 ticks, which is one second at the normal 20
            // ticks per second.
            task.runTaskTimer(BaniCombatLogPlugin.this, 0, 20);
        }

        void cancel() {
            // The task is null only if start was never called.
            if (task != null) {
                task.cancel();
            }
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.RED + "Combat timer canceled."));
        }
    }
}
