/*
 * Points the plugin at a SQLite file named database.db in its data folder. It creates the
 * balances, transfer_points, transfer_logs and shop_villagers tables if they are missing. Other
 * managers open their own connections through getConnection whenever they read or write.
 */
package com.yourname.moneysystem.managers;

import com.yourname.moneysystem.MoneySystem;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {
    private final String url;

    public DatabaseManager(MoneySystem plugin) {
        // The folder must exist before SQLite can create the file in it.
        plugin.getDataFolder().mkdirs();
        this.url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db").getAbsolutePath();
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS balances (uuid TEXT PRIMARY KEY, balance REAL NOT NULL)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS transfer_points (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
                    + "creator_name TEXT, created_time INTEGER)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS transfer_logs (sender_uuid TEXT NOT NULL, "
                    + "receiver_uuid TEXT NOT NULL, amount INTEGER NOT NULL, fee INTEGER NOT NULL, timestamp INTEGER)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS shop_villagers (villager_uuid TEXT UNIQUE NOT NULL, "
                    + "world TEXT, x INTEGER, y INTEGER, z INTEGER, spawned_time INTEGER)");
        } catch (SQLException e) {
            // A failed schema setup is only printed; url is already set, so later calls still try
            // to connect.
            e.printStackTrace();
        }
    }

    /** A new connection each call; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
