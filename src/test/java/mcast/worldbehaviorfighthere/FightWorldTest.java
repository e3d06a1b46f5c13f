/*
 * Each test writes an optional config.yml into a temporary folder, starts a fresh Server that
 * loads the plug-in, and feeds it console lines through run, which returns everything printed for
 * that batch. Assertions look in that text for player messages, sounds, particles, kicks and proxy
 * hand-offs, or read a player's record from fight-locks.yml by UUID. run notes the UUID of each
 * online player after every line, so entry still finds a record after the player has left. Calling
 * start again on the same folder reuses the files already written, which is how the restart tests
 * work.
 */
package mcast.worldbehaviorfighthere;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mcast.worldbehaviorfighthere.store.FightLockStore;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the plug-in on the stand-in server, by its console lines.
class FightWorldTest {
    /**
     * Config fragment that turns the final-death show off, so a killing blow prints the death
     * straight away; most configs append it.
     */
    private static final String NO_SHOW = "final-death-show:\n  enabled: false\n";
    /**
     * Tail of a status line once the player's gravity and invulnerability are back to normal.
     */
    private static final String RESTORED = "gravity true, invulnerable false";

    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Filled from online players after each line, so entry still works after a player has quit or
     * the server has restarted.
     */
    private final Map<String, UUID> uuids = new HashMap<>();
    private Server server;

    private File data(String name) {
        return new File(folder, "plugins/Mcast-WorldBehaviorFIGHThere/" + name);
    }

    /**
     * A null config leaves the data folder as it is, so the plug-in's own default files are what
     * the test sees; otherwise config.yml is written before the plug-in is enabled.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            data("").mkdirs();
            Files.writeString(data("config.yml").toPath(), config);
        }
        // Each start makes a new Server, which Bukkit then returns; every start writes to the same
        // buffer.
        server = new Server(folder, new PrintStream(out, true));
        server.start();
    }

    private String run(String... lines) {
        // Clears earlier output so only this batch is returned.
        out.reset();
        for (String line : lines) {
            server.run(line);
            Bukkit.getOnlinePlayers().forEach(player -> uuids.put(player.getName(), player.getUniqueId()));
        }
        return out.toString();
    }

    private ConfigurationSection entry(String name) {
        // Null when the player has no record or fight-locks.yml does not exist yet.
        return YamlConfiguration.loadConfiguration(data("fight-locks.yml")).getConfigurationSection("players." + uuids.get(name));
    }

    @Test
    void startWritesTheFilesAndDisabledCountsNothing() throws Exception {
        start(null);
        for (String name : new String[] {"config.yml", "fight-locks.yml", "README_Mcast-WorldBehaviorFIGHThere.txt",
                "README_Mcast-WorldBehaviorFIGHThere_cs.txt"}) {
            assertTrue(data(name).isFile(), name);
        }
        // Second start on the same folder with the plug-in disabled: alice still dies but gets no
        // record.
        start("enabled: false\n");
        assertTrue(run("join alice", "damage alice 30").contains("alice died"));
        assertNull(entry("alice"));
    }

    @Test
    void deathsWarnThenTheLastLocksAndSendsAway() throws Exception {
        start("max-deaths: 2\n");
        String first = run("join alice", "damage alice 30");
        // The first of two deaths only warns and plays no sound.
        assertTrue(first.contains("[alice] \u00a7eDeath recorded.") && !first.contains("sound"));
        assertEquals(1, entry("alice").getInt("deaths", 0));
        // The second death is the last: the default show holds alice for 40 ticks and the death
        // lands on tick 41.
        assertTrue(run("respawn alice", "damage alice 30", "tick 41").contains("[alice] \u00a7cYou died in the fight world."));
        // The hand-off comes 20 ticks after the death, so 19 ticks print nothing and the next one
        // sends alice to LOBBY.
        assertFalse(run("tick 19").contains("->"));
        assertTrue(run("tick").contains("alice -> LOBBY"));
    }

    @Test
    void lockTimeAddsUpAndABlankFallbackKicks() throws Exception {
        start("fallback-server: ''\nlock-time:\n  days: 1\n  hours: 2\n  minutes: 30\n" + NO_SHOW);
        // 1 day + 2 hours + 30 minutes = 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms, so
        // the lock must end that far after a time taken before or after the death.
        long before = System.currentTimeMillis() + 95_400_000L;
        run("join alice", "damage alice 30");
        long lockedUntil = entry("alice").getLong("locked-until", 0L);
        assertTrue(lockedUntil >= before && lockedUntil <= System.currentTimeMillis() + 95_400_000L);
        // With a blank fallback server the player is kicked instead of handed to the proxy.
        assertTrue(run("tick 20").contains("alice kicked: You cannot return to this fight world yet."));
    }

    @Test
    void aLockSurvivesARestartAndAnEndedOneStartsOver() throws Exception {
        start(NO_SHOW);
        run("join alice", "damage alice 30", "tick 20", "stop");
        // alice's lock from before the restart still holds, while bob's record from this run is
        // gone once he rejoins.
        start("lock-time:\n  hours: 0\n" + NO_SHOW);
        String joined = run("join alice", "tick 20");
        assertTrue(joined.contains("[alice] \u00a7cYou cannot return") && joined.contains("alice -> LOBBY"));
        assertTrue(run("join bob", "damage bob 30", "quit bob").contains("Death recorded"));
        run("join bob");
        assertNull(entry("bob"));
    }

    @Test
    void respawnWhileLockedSendsAwayAfterHalfTheDelay() throws Exception {
        start(NO_SHOW);
        // A respawn while locked sends the player away after 10 ticks, half the 20 used after a
        // death.
        assertTrue(run("join alice", "damage alice 30", "respawn alice", "tick 10").contains("alice -> LOBBY"));
    }

    @Test
    void bypassByPermissionOrByOpWithOpBypass() throws Exception {
        // With op-bypass on, alice is exempt by the permission and bob by being op.
        start("op-bypass: true\n" + NO_SHOW);
        run("join alice", "perm alice mcast.worldbehavior.fight.bypass", "damage alice 30", "join bob", "op bob",
                "damage bob 30", "stop");
        assertNull(entry("alice"));
        assertNull(entry("bob"));
        // Without op-bypass, being op alone does not exempt carol, so her death is counted.
        start(NO_SHOW);
        run("join carol", "op carol", "damage carol 30");
        assertEquals(1, entry("carol").getInt("deaths", 0));
    }

    @Test
    void finalDeathShowHoldsThePlayerThenKills() throws Exception {
        start("");
        // The first 30 damage starts the show; the further damage and the move up to y 70 are held
        // back, so status shows health 1.0 and alice still at spawn with only her view turned.
        String held = run("join alice", "damage alice 30", "damage alice 5", "move alice 5 70 5 90 10", "status alice");
        assertTrue(held.contains("sound block.amethyst_block.chime volume 1.4 pitch 0.65") && !held.contains("died"));
        assertTrue(held.contains("online, health 1.0, at 0.50 64.00 0.50 yaw 90.0 pitch 10.0, gravity false, invulnerable true"));
        String pulses = run("tick 40");
        // Particles pulse through the 40-tick show and no death happens until the next tick.
        assertTrue(pulses.contains("particle END_ROD") && !pulses.contains("died"));
        assertTrue(run("tick").contains("alice died\n[alice] \u00a7cYou died in the fight world."));
        assertTrue(run("status alice").contains(RESTORED));
        assertTrue(run("tick 20").contains("alice -> LOBBY"));
    }

    @Test
    void quitDuringTheShowCountsTheDeathAndStopCountsNone() throws Exception {
        start("");
        // alice quits during the show and her death counts; bob is still in the show when the
        // server stops and gets no record.
        run("join alice", "damage alice 30", "quit alice", "join bob", "damage bob 30", "stop");
        assertEquals(1, entry("alice").getInt("deaths", 0));
        assertNull(entry("bob"));
        // Both players end with gravity and invulnerability restored, whether they left by
        // quitting or by the stop.
        assertTrue(run("status alice", "status bob").matches("(?s).*" + RESTORED + ".*" + RESTORED + ".*"));
    }

    @Test
    void showSettingsAreClamped() throws Exception {
        // Out-of-range values are clamped: the output shows volume 0.0, pitch 0.1 and one
        // particle, and the one-tick duration is raised so no death comes in five ticks but one
        // comes on the sixth.
        start("final-death-show:\n  duration-ticks: 1\n  interval-ticks: 0\n  particle-count: 0\n  sound-volume: -1\n"
                + "  sound-pitch: 0\n");
        String show = run("join alice", "damage alice 30", "tick 5");
        assertTrue(show.contains("volume 0.0 pitch 0.1") && show.contains("REVERSE_PORTAL x1") && !show.contains("died"));
        assertTrue(run("tick").contains("alice died"));
    }

    @Test
    void aLockEndsExactlyAtLockedUntil() {
        // locked-until is exclusive: at 999 the player is still locked, at exactly 1000 free.
        FightLockStore.FightState state = new FightLockStore.FightState(1, 1_000L);
        assertTrue(state.locked(999L));
        assertFalse(state.locked(1_000L));
    }
}
