/*
 * Checks what happens to a mob stack across death, restart, chunk reload and direct storage calls.
 * zombieStack builds a spawner stack and lets the spawned stack settle. The assertions then read
 * mob metadata, health, hologram positions and mobstacks.yml. storage calls SpawnerStorage methods
 * by reflection and waits two ticks for its save, so storage rules can be tested without going
 * through gameplay.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;

class MobLifecycleTest extends ServerTestBase {

    /** A zombie stack of the count from the spawner at 0 64 0, settled; its console id. */
    private String zombieStack(int count) {
        stackedSpawner("zombie", 0, 0, count);
        run("spawner 0 64 0");
        // 25 ticks let the spawned stack settle before it is looked up by its stack metadata.
        server.tick(25);
        return find("ZOMBIE", "spawnerz.mob.stack=" + count);
    }

    @Test
    void aDeathLeavesOneMobWithTheRest() throws Exception {
        start("health-multiplier: 2.0");
        String dead = zombieStack(5);
        UUID deadId = console.entities().get(dead).getUniqueId();
        // 200 damage kills the top mob of the 5-stack in one hit.
        run("hit Steve " + dead + " 200");
        server.tick(1);
        Entity rest = console.entities().get(find("ZOMBIE", "spawnerz.mob.stack=4"));
        // The rest carries 4 mobs at 20 base health with multiplier 2.0: 4 × 20 × 2 = 160.
        assertEquals(160.0, ((LivingEntity) rest).getHealth());
        // The rest starts frozen and marked as protected and in combat; within 20 ticks its AI
        // comes back.
        assertFalse(((LivingEntity) rest).hasAI());
        assertTrue(rest.hasMetadata("spawnerz.protectUntil") && rest.hasMetadata("spawnerz.combatUntil"));
        server.tick(20);
        assertTrue(((LivingEntity) rest).hasAI());
        // The hologram at 1 66 0 now shows 4, and no hologram there still shows 5.
        find("ARMOR_STAND", "1 66 0", "\u00a764 x \u00a7eZombie");
        assertFalse(run("list").contains("66 0 name=\"\u00a765 x"));
        String stored = read("mobstacks.yml");
        // mobstacks.yml no longer holds the dead mob's id but does hold the rest's.
        assertFalse(stored.contains(deadId.toString()), stored);
        assertTrue(stored.contains(rest.getUniqueId().toString()), stored);

        // The remaining mobs are killed one at a time, with 11 ticks after each for the next rest
        // to appear, until no stacked zombie is left.
        for (int left = 4; left >= 1; left--) {
            run("hit Steve " + find("ZOMBIE", "stack=" + left) + " 200");
            server.tick(11);
        }
        assertEquals(List.of(), stacked("ZOMBIE"));
    }

    @Test
    void aDeathOverAHoleRespawnsTheRestOnce() throws Exception {
        start();
        String dead = zombieStack(5);
        // With the block under 1 64 0 removed, the rest still appears exactly once, as a single
        // stack of 4.
        run("setblock 1 63 0 air");
        run("hit Steve " + dead + " 30");
        server.tick(11);
        assertEquals(List.of(4), stacks("ZOMBIE"));
    }

    @Test
    void aRestartSpawnsStoredStacksAgainSplitAtTheCap() throws Exception {
        Files.createDirectories(dir.resolve("plugins/SpawnerZ"));
        // An empty stacks.yml is written so the restart has no spawner stacks to restore.
        Files.writeString(dir.resolve("plugins/SpawnerZ/stacks.yml"), "");
        UUID split = UUID.randomUUID(), aligned = UUID.randomUUID();
        // Record a holds 45 zombies at 5 64 5 and record b holds 3 at 20 64 20; record c has no id
        // and names world_nether.
        Files.writeString(dir.resolve("plugins/SpawnerZ/mobstacks.yml"),
                "a:\n  id: " + split + "\n  world: world\n  x: 5\n  y: 64\n  z: 5\n  type: ZOMBIE\n  count: 45\n"
                + "b:\n  id: " + aligned + "\n  world: world\n  x: 20\n  y: 64\n  z: 20\n  type: ZOMBIE\n  count: 3\n"
                + "c:\n  world: world_nether\n  x: 5\n  y: 64\n  z: 5\n  type: ZOMBIE\n  count: 2\n");
        boot("max-mob-stack: 20", "health-multiplier: 2.0");
        // Zombies exist before the plugin enables; the one at 21 64 20, next to record b, is
        // tagged with a stack of 9.
        run("spawn zombie 6 64 6");
        run("spawn zombie 30 64 30");
        String spawned = run("spawn zombie 21 64 20").split(" ")[1];
        Entity tagged = console.entities().get(spawned);
        tagged.setMetadata("spawnerz.mob.stack", new FixedMetadataValue(server.getPluginManager().getPlugin("SpawnerZ"), 9));
        server.enablePlugins();
        // With a cap of 20, record a becomes 20, 20 and 5, and record b becomes 3; record c yields
        // no stack.
        assertEquals(List.of(20, 20, 5, 3), stacks("ZOMBIE"));
        assertEquals(5, console.entities().values().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
        // Record b is applied to the tagged zombie already there, replacing its 9 with 3.
        assertEquals(3, tagged.getMetadata("spawnerz.mob.stack").get(0).asInt());
        for (Entity e : stacked("ZOMBIE")) {
            // Every other restored stack is at full scaled health; the tagged zombie is skipped
            // because its health was set before enabling.
            if (e != tagged) assertEquals(maxHealth(e), ((LivingEntity) e).getHealth());
        }
        String list = run("list");
        assertEquals(2, list.split("name=\"\u00a7620 x \u00a7eZombie\"").length - 1, list);
        assertTrue(list.contains("name=\"\u00a765 x \u00a7eZombie\"") && list.contains("name=\"\u00a763 x \u00a7eZombie\""), list);
        String stored = read("mobstacks.yml");
        // The restored stacks are saved under new ids: the old ids are gone and exactly four
        // zombie records remain.
        assertFalse(stored.contains(split.toString()) || stored.contains(aligned.toString()), stored);
        assertEquals(4, stored.split("type: ZOMBIE").length - 1, stored);

        // Changing the live metadata to 7 before stopping shows that the save on stop reads each
        // mob's current count.
        tagged.setMetadata("spawnerz.mob.stack", new FixedMetadataValue(server.getPluginManager().getPlugin("SpawnerZ"), 7));
        server.stop();
        assertTrue(read("mobstacks.yml").contains("count: 7"));
    }

    @Test
    void aChunkReloadBringsTheStackBackOnce() throws Exception {
        // With a cap of 3, the stack of 4 spawns as 3 and 1.
        start("max-mob-stack: 3", "health-multiplier: 2.0");
        stackedSpawner("zombie", 0, 0, 4);
        run("spawner 0 64 0");
        server.tick(25);
        run("unload 0 0");
        run("load 0 0");
        server.tick(1);
        // After the chunk unloads and loads again, exactly two zombies exist, so the stacks were
        // not duplicated.
        assertEquals(2, console.entities().values().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
        assertEquals(List.of(3, 1), stacks("ZOMBIE"));
        for (Entity e : stacked("ZOMBIE")) assertEquals(maxHealth(e), ((LivingEntity) e).getHealth());
        find("ARMOR_STAND", "1 66 0", "\u00a763 x \u00a7eZombie");
        server.stop();
        String stored = read("mobstacks.yml");
        assertEquals(2, stored.split("type: ZOMBIE").length - 1, stored);
    }

    /** Calls a public method of the plugin's own SpawnerStorage, then lets its async save run. */
    private void storage(String name, Object... args) throws Exception {
        Object plugin = server.getPluginManager().getPlugin("SpawnerZ");
        Object storage = plugin.getClass().getMethod("getStorage").invoke(plugin);
        for (Method m : storage.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) m.invoke(storage, args);
        }
        server.tick(2);
    }

    @Test
    void storageCallsKeepTheirRules() throws Exception {
        start();
        // The stored position keeps only the block: 3.2, 64, 4.7 is stored as x 3, y 64, z 4.
        Location at = new Location(server.getWorld("world"), 3.2, 64, 4.7);
        storage("createMobStack", at, EntityType.COW, 2);
        // The second create lands in the same block, 3, 64, 4, so it adds to the first: 2 + 3 = 5.
        storage("createMobStack", new Location(at.getWorld(), 3.9, 64.5, 4.1), EntityType.COW, 3);
        String stored = read("mobstacks.yml");
        for (String line : new String[] {"world: world", "x: 3", "y: 64", "z: 4", "type: COW", "count: 5"}) {
            assertTrue(stored.contains(line), stored);
        }
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        storage("upsertMobStack", a, at, EntityType.PIG, 4);
        storage("upsertMobStack", b, at, EntityType.PIG, 6);
        // Merging PIG stacks a (4) and b (6) leaves one record under a with 10, and b's record is
        // removed.
        storage("createOrMergeMobStack", a, b, at, EntityType.PIG, 100, 100);
        stored = read("mobstacks.yml");
        assertTrue(stored.contains("id: " + a) && stored.contains("count: 10") && !stored.contains(b.toString()), stored);
        // Calling the merge again with 1 and 0 as the last two arguments leaves the count at 10.
        storage("createOrMergeMobStack", a, b, at, EntityType.PIG, 1, 0);
        assertTrue(read("mobstacks.yml").contains("count: 10"));
        // An update to count 0 removes a's record, and an upsert with -1 removes b's.
        storage("updateMobStack", a, 0);
        assertFalse(read("mobstacks.yml").contains(a.toString()));
        storage("upsertMobStack", b, at, EntityType.PIG, 2);
        storage("upsertMobStack", b, at, EntityType.PIG, -1);
        assertFalse(read("mobstacks.yml").contains(b.toString()));
    }
}
