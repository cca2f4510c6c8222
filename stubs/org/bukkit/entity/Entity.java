// Bukkit API stand-in (not served here).
package org.bukkit.entity;

public interface Entity {
}
