// Stand-in for the Bukkit API: how a block is clicked.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
