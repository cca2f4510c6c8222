// Bukkit API stand-in (not served here).
package org.bukkit.command;

/**
 * Empty, unlike Bukkit's Command with name and usage.
 */
public class Command {
}
