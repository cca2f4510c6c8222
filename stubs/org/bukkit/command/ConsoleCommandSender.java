// Bukkit API stand-in (not served here).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
