/*
 * Keeps each player's death count and lock expiry in fight-locks.yml under players.<uuid>, holding
 * the parsed YAML in memory and saving the whole file after every change. Reads use the in-memory
 * copy, so outside edits to the file show only after reload.
 */
package mcast.worldbehaviorfighthere.store;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class FightLockStore {
    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration yaml;

    public FightLockStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "fight-locks.yml");
        reload();
    }

    public void reload() {
        this.yaml = YamlConfiguration.loadConfiguration(file);
        if (!yaml.isConfigurationSection("players")) {
            yaml.createSection("players");
            save();
        }
    }

    public FightState state(UUID uuid) {
        ConfigurationSection section = yaml.getConfigurationSection(path(uuid));
        // A player with no entry reads as zero deaths and lockedUntil 0, so they count as unlocked
        // for any positive current time.
        if (section == null) return new FightState(0, 0L);
        return new FightState(section.getInt("deaths", 0), section.getLong("locked-until", 0L));
    }

    public FightState recordDeath(UUID uuid, String name, int maxDeaths, long lockMillis) {
        FightState current = state(uuid);
        int deaths = Math.max(0, current.deaths()) + 1;
        long lockedUntil = current.lockedUntil();
        // With maxDeaths 3 and lockMillis 60000, the third death locks the player for one minute
        // from now. Below the limit, the earlier expiry is kept. Deaths past the limit keep
        // counting and restart the lock each time.
        if (deaths >= maxDeaths) lockedUntil = System.currentTimeMillis() + lockMillis;
        String path = path(uuid);
        yaml.set(path + ".name", name);
        yaml.set(path + ".deaths", deaths);
        yaml.set(path + ".locked-until", lockedUntil);
        yaml.set(path + ".last-death", System.currentTimeMillis());
        save();
        return new FightState(deaths, lockedUntil);
    }

    public void reset(UUID uuid) {
        yaml.set(path(uuid), null);
        save();
    }

    public boolean isLocked(UUID uuid, long now) {
        return state(uuid).lockedUntil() > now;
    }

    private String path(UUID uuid) {
        return "players." + uuid;
    }

    private void save() {
        try {
            yaml.save(file);
        } catch (IOException error) {
            plugin.getLogger().warning("Could not save fight-locks.yml: " + error.getMessage());
        }
    }

    public record FightState(int deaths, long lockedUntil) {
        public boolean locked(long now) {
            return lockedUntil > now;
        }
    }
}
