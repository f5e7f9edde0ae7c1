// Stand-in for the Minecraft server (Bukkit API): a player, also a command sender; messages go to
// the console as "[to NAME] text".
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, Location location, boolean op) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }
    public boolean isOp() { return op; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public boolean hasPermission(String permission) {
        // Checks only plugin.yml defaults; Bukkit also honours permissions granted through
        // attachments.
        return Bukkit.getServer().getPluginManager().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().out("[to " + name + "] " + message); }
}
