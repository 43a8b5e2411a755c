// Stand-in for the Bukkit API: an in-memory value that a plugin attaches to an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue {
    public FixedMetadataValue(JavaPlugin owningPlugin, Object value) {
    }
}
