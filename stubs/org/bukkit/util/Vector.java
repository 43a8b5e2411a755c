// Stand-in for the Bukkit API: a direction in space.
package org.bukkit.util;

public record Vector(double x, double y, double z) {
}
