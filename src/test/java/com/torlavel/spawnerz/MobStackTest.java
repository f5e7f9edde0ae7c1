/*
 * Checks how a spawner stack's spawn becomes one stacked mob or several: splitting at the mob cap,
 * scaled health and holograms, the 150 ms spawn throttle, cancellation of other nearby spawns by
 * reason, merging of nearby stacks outside protection and combat, damage scaling, and the periodic
 * save after startup. Stack counts are read back through the stack metadata on each zombie.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class MobStackTest extends ServerTestBase {

    @Test
    void aSpawnerSpawnCarriesTheStackSplitAtTheCapWithScaledHealthAndHolograms() throws Exception {
        start("max-mob-stack: 5", "health-multiplier: 2.0");
        stackedSpawner("zombie", 0, 0, 12);
        assertEquals("spawned", run("spawner 0 64 0").split(" ")[0]);
        server.tick(1);
        // 12 mobs split at a cap of 5: 5, 5 and 2.
        assertEquals(List.of(5, 5, 2), stacks("ZOMBIE"));
        for (Entity e : stacked("ZOMBIE")) {
            // Max health is 20 base × count × multiplier, e.g. 5 × 20 × 2.0 = 200, and each mob
            // starts at full health.
            assertEquals(20.0 * e.getMetadata("spawnerz.mob.stack").get(0).asInt() * 2.0, maxHealth(e));
            assertEquals(maxHealth(e), ((org.bukkit.entity.LivingEntity) e).getHealth());
        }
        String list = run("list");
        // All three holograms sit at the same spot, 1 66 0; two read 5 and one reads 2.
        assertEquals(2, list.split("ARMOR_STAND 1 66 0 name=\"\u00a765 x \u00a7eZombie\"").length - 1, list);
        assertEquals(1, list.split("ARMOR_STAND 1 66 0 name=\"\u00a762 x \u00a7eZombie\"").length - 1, list);
        String stored = read("mobstacks.yml");
        // One mobstacks.yml record per split mob: three zombie records, one with count 2.
        assertEquals(3, stored.split("type: ZOMBIE").length - 1, stored);
        assertTrue(stored.contains("count: 2"), stored);
    }

    @Test
    void aSpawnWithin150msAddsNothingAndALaterOneJoinsTheStack() throws Exception {
        start();
        stackedSpawner("zombie", 0, 0, 2);
        run("spawner 0 64 0");
        // A second spawn right away is dropped; after 200 ms the next spawn adds its 2 to the
        // existing stack, giving 4.
        assertEquals("spawn of ZOMBIE was cancelled or removed", run("spawner 0 64 0"));
        assertEquals(List.of(2), stacks("ZOMBIE"));
        Thread.sleep(200);
        run("spawner 0 64 0");
        assertEquals(List.of(4), stacks("ZOMBIE"));
        // A spawner placed without stacking spawns its default pig as a stack of 1.
        run("setblock 10 64 10 spawner");
        run("spawner 10 64 10");
        assertEquals(List.of(1), stacks("PIG"));
    }

    @Test
    void anExistingStackScalesFromItsRecordedBaseHealth() throws Exception {
        start("health-multiplier: 2.0");
        stackedSpawner("zombie", 0, 0, 2);
        run("spawner 0 64 0");
        Thread.sleep(200);
        run("spawner 0 64 0");
        assertEquals(List.of(4), stacks("ZOMBIE"));
        // The merged stack scales from its recorded base of 20, not from its scaled max: 4 × 20 ×
        // 2.0 = 160.
        assertEquals(160.0, maxHealth(stacked("ZOMBIE").get(0)));
    }

    @Test
    void spawnsOfAStackedTypeNearbyAreCancelledByTheirReason() throws Exception {
        start();
        stackedSpawner("zombie", 0, 0, 2);
        run("spawner 0 64 0");
        // Zombie spawns near the stack are cancelled with no reason given, with custom and with
        // default; a spawner_egg spawn goes through.
        assertEquals("spawn of ZOMBIE was cancelled or removed", run("spawn zombie 2 64 1"));
        assertEquals("spawn of ZOMBIE was cancelled or removed", run("spawn zombie 2 64 1 custom"));
        assertEquals("spawn of ZOMBIE was cancelled or removed", run("spawn zombie 2 64 1 default"));
        assertTrue(run("spawn zombie 2 64 1 spawner_egg").startsWith("spawned"));
        // A skeleton spawn beside the stack, or a zombie spawn far from it, is not affected.
        assertTrue(run("spawn skeleton 2 64 1").startsWith("spawned"));
        assertTrue(run("spawn zombie 10 64 10").startsWith("spawned"));
    }

    /** Two stacks of zombies 3 blocks apart, from spawners at X 64 0 (3) and X 64 3 (2). */
    private void twoStacks(int x) {
        stackedSpawner("zombie", x, 0, 3);
        stackedSpawner("zombie", x, 3, 2);
        run("spawner " + x + " 64 0");
        run("spawner " + x + " 64 3");
    }

    @Test
    void nearbyStacksMergeUpToTheCapAndTheSmallerKeepsTheRest() throws Exception {
        start("merge-radius-mob: 3", "max-mob-stack: 4");
        twoStacks(0);
        // Without this wait the fresh stacks stay apart, as the next test shows.
        Thread.sleep(1100);
        server.tick(20);
        // 3 + 2 is capped at 4, so the merged stack holds 4 and the smaller one keeps 1.
        assertEquals(List.of(4, 1), stacks("ZOMBIE"));
    }

    @Test
    void protectedStacksAndStacksInCombatDoNotMerge() throws Exception {
        start("merge-radius-mob: 3");
        twoStacks(0);
        twoStacks(32);
        server.tick(20);
        // Twenty ticks straight after spawning merge nothing: 3, 3, 2 and 2.
        assertEquals(List.of(3, 3, 2, 2), stacks("ZOMBIE"));
        Thread.sleep(1100);
        Entity victim = null, shooter = null;
        for (Entity e : stacked("ZOMBIE")) {
            int count = e.getMetadata("spawnerz.mob.stack").get(0).asInt();
            // X below 16 picks the pair at X 0, X above 16 the pair at X 32.
            if (count == 3 && e.getLocation().getX() < 16) victim = e;
            if (count == 2 && e.getLocation().getX() > 16) shooter = e;
        }
        // The victim is hit by Steve and the shooter attacks Steve, which puts each pair in
        // combat, so nothing merges even after the wait.
        run("hit Steve " + id(victim) + " 1");
        run("shoot " + id(shooter) + " Steve 1");
        server.tick(20);
        assertEquals(List.of(3, 3, 2, 2), stacks("ZOMBIE"));
    }

    @Test
    void aStackedAttackerDealsStackTimesMultiplierDamage() throws Exception {
        start("damage-multiplier: 0.5");
        stackedSpawner("zombie", 0, 0, 4);
        run("spawner 0 64 0");
        String zombie = find("ZOMBIE", "spawnerz.mob.stack=4");
        // The stack of 4 deals 2 × 4 × 0.5 = 4, whether it hits or shoots: Steve goes from 20 to
        // 16, then to 12.
        assertEquals("Steve took 4.0, health 16.0", run("hit " + zombie + " Steve 2"));
        assertEquals("Steve took 4.0, health 12.0", run("shoot " + zombie + " Steve 2"));
        // Damage dealt to the stack is not scaled: 3 in, health 17.
        assertEquals(zombie + " took 3.0, health 17.0", run("hit Steve " + zombie + " 3"));
    }

    @Test
    void afterTheStartupWindowGoneMobsLeaveStorageAndLiveStacksAreWritten() throws Exception {
        // A cap of 2 splits the 3 mobs into 2 and 1.
        start("max-mob-stack: 2");
        long started = System.currentTimeMillis();
        stackedSpawner("zombie", 0, 0, 3);
        run("spawner 0 64 0");
        Entity gone = null, kept = null;
        for (Entity e : stacked("ZOMBIE")) {
            if (e.getMetadata("spawnerz.mob.stack").get(0).asInt() == 1) gone = e;
            else kept = e;
        }
        // The count-1 mob is removed and the storage file deleted, so only a later save can
        // recreate it.
        gone.remove();
        server.tick(1);
        Files.delete(dir.resolve("plugins/SpawnerZ/mobstacks.yml"));
        // The sleep reaches 8.1 s after start, then 200 ticks let the periodic save run; it writes
        // the live stack and leaves out the removed mob.
        Thread.sleep(Math.max(0, started + 8100 - System.currentTimeMillis()));
        server.tick(200);
        String stored = read("mobstacks.yml");
        assertTrue(stored.contains(kept.getUniqueId().toString()), stored);
        assertFalse(stored.contains(gone.getUniqueId().toString()), stored);
        // A default-reason spawn beside the kept stack now goes through, unlike in the
        // cancellation test above.
        assertTrue(run("spawn zombie 2 64 1 default").startsWith("spawned"));
    }
}
