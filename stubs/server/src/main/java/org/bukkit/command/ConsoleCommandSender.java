// Stand-in for the Minecraft server (Bukkit API). The console: it holds every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    public void sendMessage(String message) { Bukkit.getServer().out(message); }
    public boolean hasPermission(String permission) { return true; }
    public String getName() { return "CONSOLE"; }
}
