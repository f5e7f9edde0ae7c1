// Stand-in for the Minecraft server: the console. A verb does what a player, a mob or an item would
// do in the game (the event the game fires, then the game's own outcome unless it was cancelled);
// any other line is a command from the console sender. Entities are named by the first 8
// characters of their UUID, players by name.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Console {
    private final Server server;
    private final World world;
    private List<String> captured;

    public Console(Server server) {
        this.server = server;
        this.world = server.getWorlds().get(0);
        server.setOutput(line -> {
            System.out.println(line);
            if (captured != null) captured.add(line);
        });
    }

    public Server getServer() { return server; }

    /** Runs one console line; returns what the server printed meanwhile. */
    public List<String> run(String line) {
        List<String> mine = new ArrayList<>();
        List<String> outer = captured;
        captured = mine;
        try {
            exec(line.stripLeading());
        } catch (RuntimeException e) {
            server.out("Error: " + e);
        } finally {
            captured = outer;
            if (outer != null) outer.addAll(mine);
        }
        return mine;
    }

    private void exec(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split(" +");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (a[0]) {
            case "join" -> out(server.join(a[1], a.length > 2 && a[2].equals("op")).getName() + " joined" + (a.length > 2 && a[2].equals("op") ? " as op" : ""));
            case "as" -> server.dispatchCommand(player(a[1]), rest.substring(rest.indexOf(' ') + 1));
            case "tab" -> {
                CommandSender s = a[1].equals("-") ? server.getConsoleSender() : player(a[1]);
                out("tab: " + String.join(", ", server.tabComplete(s, rest.substring(rest.indexOf(' ') + 1))));
            }
            case "slot" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase()));
            case "give" -> out("left over: " + player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1)).values());
            case "inv" -> inv(player(a[1]));
            case "setblock" -> block(a, 1).setType(Material.valueOf(a[4].toUpperCase()));
            case "block" -> {
                Block b = block(a, 1);
                out(b.getType() + (b.getType() == Material.SPAWNER ? " spawns=" + world.spawnedTypeAt(b.getX(), b.getY(), b.getZ()) : ""));
            }
            case "click" -> click(player(a[1]), block(a, 2));
            case "break" -> {
                Block b = block(a, 2);
                if (!fire(new BlockBreakEvent(b, player(a[1])))) return;
                b.setType(Material.AIR);
                out("broke " + b.getX() + " " + b.getY() + " " + b.getZ());
            }
            case "spawner" -> {
                Block b = block(a, 1);
                if (b.getType() != Material.SPAWNER) throw new IllegalArgumentException("no spawner there");
                // Each spawner mob lands at the same fixed spot, 1.5 blocks along x and 0.5 along
                // z from the block's corner. A real spawner instead places mobs at random
                // positions within a range around it, so a test here can rely on where the mob
                // appears.
                report(world.spawn(new Location(world, b.getX() + 1.5, b.getY(), b.getZ() + 0.5), world.spawnedTypeAt(b.getX(), b.getY(), b.getZ()), CreatureSpawnEvent.SpawnReason.SPAWNER));
            }
            case "spawn" -> report(world.spawn(new Location(world, d(a[2]), d(a[3]), d(a[4])), EntityType.valueOf(a[1].toUpperCase()),
                    CreatureSpawnEvent.SpawnReason.valueOf(a.length > 5 ? a[5].toUpperCase() : "NATURAL")));
            case "hit" -> damage(a[1].equals("-") ? null : entity(a[1]), (LivingEntity) entity(a[2]), d(a[3]));
            case "shoot" -> {
                Entity shooter = entity(a[1]);
                damage(new Projectile(shooter.getLocation(), shooter), (LivingEntity) entity(a[2]), d(a[3]));
            }
            case "pickup" -> {
                Player p = player(a[1]);
                Item item = (Item) entity(a[2]);
                if (!fire(new EntityPickupItemEvent(p, item))) return;
                p.getInventory().addItem(item.getItemStack());
                item.remove();
                out(p.getName() + " picked up " + item.getItemStack());
            }
            case "hopper" -> gone((Item) entity(a[1]), "taken by a hopper", InventoryPickupItemEvent::new);
            case "despawn" -> gone((Item) entity(a[1]), "despawned", ItemDespawnEvent::new);
            case "merge" -> {
                Item item = (Item) entity(a[1]);
                Item into = (Item) entity(a[2]);
                if (!fire(new ItemMergeEvent(item, into))) return;
                into.getItemStack().setAmount(into.getItemStack().getAmount() + item.getItemStack().getAmount());
                item.remove();
                out(id(item) + " merged into " + id(into) + ": " + into.getItemStack());
            }
            case "unload" -> world.unloadChunk(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "load" -> world.loadChunk(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "list" -> list();
            case "wait" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    server.tick(1);
                    sleep();
                }
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void out(String s) { server.out(s); }
    private static double d(String s) { return Double.parseDouble(s); }
    private static String id(Entity e) { return e instanceof Player p ? p.getName() : e.getUniqueId().toString().substring(0, 8); }
    private Block block(String[] a, int i) { return world.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2])); }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Entity entity(String name) {
        if (server.getPlayerExact(name) != null) return server.getPlayerExact(name);
        for (Entity e : world.getEntities()) if (e.getUniqueId().toString().startsWith(name)) return e;
        throw new IllegalArgumentException("no entity " + name);
    }

    /** Fires the event; false, with a line saying so, when it was cancelled. */
    private boolean fire(Event ev) {
        Bukkit.getPluginManager().callEvent(ev);
        if (ev instanceof org.bukkit.event.Cancellable c && c.isCancelled()) {
            out(ev.getClass().getSimpleName() + " cancelled");
            return false;
        }
        return true;
    }

    private void report(Entity e) { out(e.isValid() ? "spawned " + id(e) + " " + e.getType() : "spawn of " + e.getType() + " was cancelled or removed"); }

    private void gone(Item item, String what, java.util.function.Function<Item, Event> event) {
        if (!fire(event.apply(item))) return;
        item.remove();
        out(id(item) + " " + what);
    }

    /** A right-click on the block with the held item; a held block item is then placed on top. */
    private void click(Player p, Block b) {
        PlayerInventory inv = p.getInventory();
        ItemStack held = inv.getItemInMainHand().getType() == Material.AIR ? null : inv.getItemInMainHand();
        if (!fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held, b, EquipmentSlot.HAND)) || held == null || !held.getType().isBlock()) return;
        // The placed block always goes on top of the clicked block. The real game places it
        // against whichever face was clicked, so a click on the side or bottom of a block places
        // elsewhere there. Here such a click still fills the space above, or places nothing if
        // that space is not air.
        Block above = b.getRelative(0, 1, 0);
        if (above.getType() != Material.AIR) return;
        above.setType(held.getType());
        if (!fire(new BlockPlaceEvent(above, held, p))) {
            above.setType(Material.AIR);
            return;
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0) inv.setItemInMainHand(null);
        }
        out("placed " + held.getType() + " at " + above.getX() + " " + above.getY() + " " + above.getZ());
    }

    /** Damage through the event; at 0 health the entity dies and its drops fall as items. */
    private void damage(Entity attacker, LivingEntity target, double amount) {
        EntityDamageEvent ev = attacker == null ? new EntityDamageEvent(target, amount) : new EntityDamageByEntityEvent(attacker, target, amount);
        if (!fire(ev)) return;
        double health = target.getHealth() - ev.getFinalDamage();
        if (health > 0) {
            target.setHealth(health);
            out(id(target) + " took " + ev.getFinalDamage() + ", health " + health);
            return;
        }
        target.setHealth(0);
        List<ItemStack> drops = target.getType().newDrops();
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(target, drops));
        target.remove();
        Location at = target.getLocation();
        List<String> dropped = new ArrayList<>();
        for (ItemStack s : drops) dropped.add(id(world.dropItemNaturally(at, s)) + " " + s);
        out(id(target) + " died, dropped " + dropped);
    }

    private void inv(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s != null && s.getAmount() > 0) out("slot " + i + (i == inv.getHeldItemSlot() ? " (held)" : "") + ": " + s);
        }
        if (inv.getItemInOffHand().getType() != Material.AIR) out("off hand: " + inv.getItemInOffHand());
    }

    private void list() {
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            StringBuilder sb = new StringBuilder(id(e) + " " + e.getType() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ());
            if (e instanceof Item i) sb.append(" item=").append(i.getItemStack());
            if (e instanceof LivingEntity le && !(e instanceof org.bukkit.entity.ArmorStand)) {
                sb.append(" health=").append(le.getHealth()).append("/").append(le.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue());
            }
            for (String key : new String[] {"spawnerz.mob.stack", "spawnerz.item.stack"}) {
                if (e.hasMetadata(key)) sb.append(" ").append(key).append("=").append(e.getMetadata(key).get(0).value());
            }
            if (e.getCustomName() != null) sb.append(" name=\"").append(e.getCustomName()).append("\"");
            out(sb.toString());
        }
        out(world.getEntities().size() + " entities");
    }

    /** For the verbs' own use in tests: the entities of the world as the console names them. */
    public Map<String, Entity> entities() {
        Map<String, Entity> m = new java.util.LinkedHashMap<>();
        for (Entity e : world.getEntities()) m.put(id(e), e);
        return m;
    }
}
