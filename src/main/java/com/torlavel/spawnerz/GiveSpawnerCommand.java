/*
 * Handles a command that puts mob spawner items into an online player's inventory, for one entity
 * type or every living type, and tab-completes its three arguments. onCommand checks arguments,
 * target, amount and permission in that order, then calls createSpawnerItem once per item.
 * createSpawnerItem sets the spawner's mob type and names the item through the plugin's name
 * format and prettifyEntityType. The plugin reference is the only shared state.
 */
package com.torlavel.spawnerz;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public class GiveSpawnerCommand implements CommandExecutor, org.bukkit.command.TabCompleter {

    private final SpawnerZPlugin plugin;

    public GiveSpawnerCommand(SpawnerZPlugin plugin) { this.plugin = plugin; }

    @Override
    public java.util.List<String> onTabComplete(org.bukkit.command.CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
        java.util.List<String> res = new java.util.ArrayList<>();
        try {
            if (args.length == 1) {
                // player completion
                for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
                    res.add(p.getName());
                }
                // Player names are matched case-insensitively against the typed prefix, so "ab"
                // offers a player named "Abc".
                return res.stream().filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(java.util.stream.Collectors.toList());
            }
            if (args.length == 2) {
                // type completion
                String partial = args[1].toLowerCase();
                // always include 'all'
                res.add("all");
                for (org.bukkit.entity.EntityType et : org.bukkit.entity.EntityType.values()) {
                    if (et == null) continue;
                    if (!et.isAlive()) continue;
                    String n = et.name().toLowerCase();
                    // The prefix test uses the lowercased name but the upper-case constant is
                    // suggested: partial "zo" adds ZOMBIE. Only living types are offered, the same
                    // set that 'all' gives.
                    if (n.startsWith(partial)) res.add(et.name());
                }
                return res;
            }
            if (args.length == 3) {
                // amount suggestions
                String[] opts = {"1","4","8","16","32","64"};
                // Plain prefix match on the typed text: "1" offers 1 and 16, "3" offers 32, and an
                // empty argument offers all six.
                for (String o : opts) if (o.startsWith(args[2])) res.add(o);
                return res;
            }
        } catch (Throwable ignored) {}
        // Reached for any other argument count, or after a thrown error, giving an empty or partly
        // filled list.
        return res;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Fewer than three arguments only prints usage; anything after the amount is ignored.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /givespawner <player> <spawner-type|all> <amount>");
            return true;
        }

        String playerName = args[0];
        String typeArg = args[1];
        String amtArg = args[2];

        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + playerName);
            return true;
        }

        int amount = 1;
        try {
            amount = Integer.parseInt(amtArg);
            // Zero and negatives take the same failure path as non-numbers, so "0", "-2" and "x"
            // all report an invalid amount.
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            sender.sendMessage(ChatColor.RED + "Invalid amount: " + amtArg);
            return true;
        }

        // permission check: require spawnerz.givespawner or op
        if (!sender.hasPermission("spawnerz.givespawner") && !(sender instanceof org.bukkit.entity.Player && ((org.bukkit.entity.Player)sender).isOp())) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if ("all".equalsIgnoreCase(typeArg)) {
            // give one or more of every spawner type
            int given = 0;
            // Each living type gets amount separate spawners. given counts types, not items, and a
            // type whose creation or insertion throws is skipped and not counted. With amount 2
            // and 70 living types, 140 items are added and the message reads "2 of 70".
            for (EntityType et : EntityType.values()) {
                // only include living entity types (skip null entries)
                if (et == null) continue;
                try {
                    if (!et.isAlive()) continue;
                    for (int i = 0; i < amount; i++) {
                        ItemStack sp = createSpawnerItem(et);
                        target.getInventory().addItem(sp);
                    }
                    given++;
                } catch (Throwable ignored) { }
            }
            sender.sendMessage(ChatColor.GREEN + "Gave " + amount + " of " + given + " spawner types to " + target.getName());
            return true;
        }

        // single type: parse EntityType
        EntityType type = null;
        try {
            // valueOf needs the exact constant name, so uppercasing lets "cave_spider" match
            // CAVE_SPIDER, while "cave spider" throws and reports an unknown type.
            type = EntityType.valueOf(typeArg.toUpperCase());
        } catch (Exception ex) {
            sender.sendMessage(ChatColor.RED + "Unknown spawner type: " + typeArg + ". Use an entity type name or 'all'.");
            return true;
        }

        // Items are built and added one at a time, each with amount 1, and the inventory decides
        // how they stack.
        for (int i = 0; i < amount; i++) {
            ItemStack sp = createSpawnerItem(type);
            target.getInventory().addItem(sp);
        }

        sender.sendMessage(ChatColor.GREEN + "Gave " + amount + " " + type.name() + " spawner(s) to " + target.getName());
        return true;
    }

    /**
     * The type goes into the meta's block state, which must be set back on the meta, and the meta
     * back on the item, to take effect. A failure while naming still keeps the type; an earlier
     * failure returns a bare spawner.
     */
    private ItemStack createSpawnerItem(EntityType type) {
        ItemStack item = new ItemStack(Material.SPAWNER);
        try {
            BlockStateMeta meta = (BlockStateMeta) item.getItemMeta();
            if (meta != null) {
                CreatureSpawner sp = (CreatureSpawner) meta.getBlockState();
                sp.setSpawnedType(type);
                meta.setBlockState(sp);
                // set display name using configured format
                try {
                    String pretty = prettifyEntityType(type);
                    String fmt = plugin.getGivespawnerNameFormat();
                    // %amount% is always 1 because each item is made singly. A format "&e%name%
                    // Spawner" with ZOMBIE becomes a yellow "Zombie Spawner" once & codes are
                    // translated.
                    String replaced = fmt.replace("%name%", pretty).replace("%amount%", "1");
                    String colored = ChatColor.translateAlternateColorCodes('&', replaced);
                    meta.setDisplayName(colored);
                } catch (Throwable ignored) {}
                item.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}
    return item;
    }

    /**
     * CAVE_SPIDER splits into cave and spider and becomes "Cave Spider"; null yields "Unknown".
     */
    private String prettifyEntityType(EntityType type) {
        if (type == null) return "Unknown";
        String raw = type.name().toLowerCase();
        String[] parts = raw.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0) continue;
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
            if (i < parts.length - 1) sb.append(' ');
        }
        return sb.toString();
    }
}
