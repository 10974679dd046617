/*
 * A Bukkit plugin that stores short server update messages in a MySQL table and serves them
 * through two commands. The database settings and the display limit are copied from the config
 * into fields, and each DBConnections call receives those fields as arguments. redoConfig must run
 * after any config change, or the fields keep their old values. On enable, the plugin checks the
 * connection, then checks the table, creates it if it is missing, and logs the outcome. onCommand
 * routes /updates (list all, or show one ID) and the /coreupdates subcommands reload, update,
 * create/new and delete/remove, and each subcommand checks its own permission.
 */
package me.solbetro.CoreUpdates;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CoreUpdates extends JavaPlugin {
 
    /**
     * This is static so DBConnections can put the same chat tag in front of its error strings; the
     * colour codes show the tag in aqua and then reset the message text to white.
     */
    static String prefix = ChatColor.AQUA + "[CoreUpdates] " + ChatColor.WHITE;
    
    /**
     * These values are read once, when the plugin object is constructed, and after that only
     * redoConfig refreshes them. dbport stays a string because it is only spliced into the JDBC
     * URL.
     */
    String dbhost = getConfig().getString("Database.dbhost");
    String dbport = getConfig().getString("Database.dbport");
    String dbuser = getConfig().getString("Database.dbuser");
    String dbpass = getConfig().getString("Database.dbpass");
    String dbname = getConfig().getString("Database.dbname");
    
    /**
     * This is the number of rows /updates lists when no ID is given, and it also appears in the
     * listing header.
     */
    int limit = getConfig().getInt("Updates.limit");
    
	@Override
	public void onEnable() {
		FileConfiguration config = this.getConfig();
		// copyDefaults followed by saveConfig writes any keys missing from the on-disk config,
		// using the bundled defaults.
		config.options().copyDefaults(true);
		this.saveConfig();
		
		// Checks the MySQL info for proper connection.
		if (!DBConnections.testConnection(dbhost, dbport, dbuser, dbpass, dbname)) {
		    // When the connection fails, the table check and table creation are both skipped.
		    this.getLogger().severe(String.format(prefix + "CoreUpdates not working! Reason: Database connection error, please check the config!"));
        } else {
        	// testTables returns false on any query error, and this branch treats that as a
        	// missing table.
        	if (!DBConnections.testTables(dbhost, dbport, dbuser, dbpass, dbname)) {
    			this.getLogger().severe(String.format(prefix + "Database Connection success! Table(s) do not exist! Creating the tables!"));
        		if (!DBConnections.createTables(dbhost, dbport, dbuser, dbpass, dbname)) {
        			this.getLogger().severe(String.format(prefix + "CoreUpdates not working! Reason: Table(s) could not be created!"));
        		} else {
        			this.getLogger().info(String.format(prefix + "Table(s) created successfully!"));
        		}

    		} else {
        		this.getLogger().info(String.format(prefix + "Database Connection success! Table(s) exist !All good to go!"));
    		}
        }
		
		// Metrics
	    try {
	        Metrics metrics = new Metrics(this);
	        metrics.start();
	    } catch (IOException e) {
	        // Metrics are optional; failures are ignored
	    }
	}
	
	@Override
	public void onDisable() {
	}
	
	/**
	 * Returning true tells Bukkit the command was handled. Returning false happens only for a
	 * command name neither block matches, and it makes Bukkit print the command's usage text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// <command> /updates [ID]
		if (cmd.getName().equalsIgnoreCase("updates")) {
			// The permission is checked before any argument is parsed.
			if (!sender.hasPermission("coreupdates.updates.view")) {
            	sender.sendMessage(prefix + ChatColor.RED + "You are not permitted to do this!");
            	return true;
			} else {
	            // More than one argument is refused, exactly one argument is an update ID, and no
	            // argument lists the latest limit rows.
	            if (args.length > 1) {
	            	sender.sendMessage(prefix + ChatColor.RED + "You can only specify 1 update to view.");
	            	return true;
	            } else if (args.length == 1) {
	            	int updateNum = 0;
	            	
	            	try {
	            		// "12" parses to 12. Input such as "abc", or a value beyond int range such
	            		// as "3000000000", throws and gets the message below.
	            		updateNum = Integer.parseInt(args[0]);
	            	} catch (Exception e) {
	            		sender.sendMessage(prefix + ChatColor.RED + "Update ID must be a number.");
	            		return true;
	            	}
	            	
	            	// fetchSingleUpdates catches its own errors and returns either the formatted
	            	// block or an error line, so the reply is always a single string.
	            	sender.sendMessage(DBConnections.fetchSingleUpdates(dbhost, dbport, dbuser, dbpass, dbname, updateNum));

	            	return true;
	            } else {
	            	sender.sendMessage(DBConnections.fetchUpdates(dbhost, dbport, dbuser, dbpass, dbname, limit));
	            	return true;
	            }
			}
		}
		
		// <command> /coreupdates <reload || update || create || delete>
		if (cmd.getName().equalsIgnoreCase("coreupdates")) {
			// Without this guard, reading args[0] below would throw
			// ArrayIndexOutOfBoundsException.
			if (args.length == 0) {
				sender.sendMessage(prefix + ChatColor.RED + "Please specify a core function");
				return true;
			}
			
			// This is matched case-sensitively, unlike create and delete below, which accept any
			// case.
			if (args[0].equals("reload")) {
				if (!sender.hasPermission("coreupdates.reload")) {
					sender.sendMessage(prefix + ChatColor.RED + "You are not permitted to do this!");
					return true;
				} else {
					// reloadConfig rereads the file into memory, and redoConfig then copies those
					// values into the fields the commands actually use.
					reloadConfig();
					sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
					return true;
				}
			}
			
			if (args[0].equals("update")) {
				if (!sender.hasPermission("coreupdates.updateconfig")) {
					sender.sendMessage(prefix + ChatColor.RED + "You are not permitted to do this!");
					return true;
				} else {
					// The expected shape is /coreupdates update <key> <value>, where args[1] is
					// the key and args[2] the new value.
					if (args.length < 2) {
						sender.sendMessage(prefix + ChatColor.RED + "Please specify an item to update!");
						return true;
					} else {
						if (args.length < 3) {
							sender.sendMessage(prefix + ChatColor.RED + "Please specify a value!");
							return true;
						} else {
							if (args[1].equals("dbhost")) {
								// set changes the in-memory config, saveConfig persists it, and
								// redoConfig makes the new value live for later commands without a
								// restart.
								getConfig().set("Database.dbhost", args[2]);
								saveConfig();
								sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
								return true;
							} else if (args[1].equals("dbuser")) {
								getConfig().set("Database.dbuser", args[2]);
								saveConfig();
								sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
								return true;
							} else if (args[1].equals("dbpass")) {
								getConfig().set("Database.dbpass", args[2]);
								saveConfig();
								sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
								return true;
							} else if (args[1].equals("dbname")) {
								getConfig().set("Database.dbname", args[2]);
								saveConfig();
								sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
								return true;
							} else if (args[1].equals("dbport")) {
								getConfig().set("Database.dbport", args[2]);
								saveConfig();
								sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
								return true;
							} else if (args[1].equals("limit")) {
								try {
									// The value is parsed before saving, so a non-numeric value
									// such as "ten" leaves the stored limit unchanged.
									int newLimit = Integer.parseInt(args[2]);
									getConfig().set("Updates.limit", newLimit);
									saveConfig();
									sender.sendMessage(prefix + ChatColor.GREEN + redoConfig());
								} catch (Exception e) {
									sender.sendMessage(prefix + ChatColor.RED + "Limit must be a number");
								}
								
								return true;
							}
						}
					}
				}
			}
			
			if (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("new")) {
				if (!sender.hasPermission("coreupdates.update.create")) {
				    sender.sendMessage(prefix + ChatColor.RED + "You are not permitted to do this!"); 
				    return true;
				} else {
					if (args.length <= 1) {
					    sender.sendMessage(prefix + ChatColor.RED + "Please specify an update message!");
					    return true;
					} else {
						StringBuilder str = new StringBuilder();
						String player = "";
						// Console and any other non-player sender is recorded as "Console".
						if (!(sender instanceof Player)) {
							player = "Console";
						} else {
							player = sender.getName();
						}
						// taking the extra strings and putting them together as one.
						for (int i = 1; i < args.length; i++) {
						    // Each word is followed by a space, so "/coreupdates create Fixed
						    // spawn" stores "Fixed spawn " (12 characters). The trailing space
						    // counts toward the 80-character column limit.
						    str.append(args[i] + " ");
						}
						String update = str.toString();
						// A false result covers any exception raised while connecting or
						// inserting.
						if (!DBConnections.createUpdate(dbhost, dbport, dbuser, dbpass, dbname, update, player)) {
							sender.sendMessage(prefix + ChatColor.RED + "An error occured while creating an update. Please remember an update must be within 80 characters.");
							return true;
						}
		
						sender.sendMessage(prefix + ChatColor.GREEN + "Update successfully created!");
		    	        return true;
					}
				}
			} else if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remove")) {
				if (!sender.hasPermission("coreupdates.update.delete")) {
				    sender.sendMessage(prefix + ChatColor.RED + "You are not permitted to do this!"); 
				    return true;
				} else {
					if (args.length <= 1) {
					    sender.sendMessage(prefix + ChatColor.RED + "Please specify an update ID to delete!");
					    return true;
					} else {
						// The ID is passed as the raw argument text. deleteUpdate returns false
						// both when no such row exists and when a database error occurs.
						if (DBConnections.deleteUpdate(dbhost, dbport, dbuser, dbpass, dbname, args[1])) {
							sender.sendMessage(prefix + ChatColor.GREEN + "Update ID: " + ChatColor.AQUA + args[1] + ChatColor.GREEN + " has been deleted successfully!");
							return true;
						} else {
							sender.sendMessage(prefix + ChatColor.RED + "An error occured while deleting an update.");
	    	        		return true;
						}
					}
				}
			} else {
				// Unknown subcommand
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * This must run after any config change, because otherwise the fields stay as they were at
	 * construction. It returns the confirmation text that callers send.
	 */
	public String redoConfig() {
	    dbhost = getConfig().getString("Database.dbhost");
	    dbport = getConfig().getString("Database.dbport");
	    dbuser = getConfig().getString("Database.dbuser");
	    dbpass = getConfig().getString("Database.dbpass");
	    dbname = getConfig().getString("Database.dbname");
	    limit = getConfig().getInt("Updates.limit");
	    return "Config reloaded!";
	}
}
