package me.solbetro.CoreUpdates;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.bukkit.ChatColor;

public class DBConnections {

	public static boolean testConnection(String dbhost, String dbport, String dbuser, String dbpass, String dbname) {
        // The URL ends in a slash so the database name can be appended when connecting.
        String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
        String driver = "com.mysql.jdbc.Driver";
        try {
            // Loading the driver class by name registers it with DriverManager before
            // getConnection is called.
            Class.forName(driver).newInstance();
            // Success only shows that the server accepts these credentials for this database, and
            // the connection is closed straight away.
            Connection conn = DriverManager
               .getConnection(url + dbname, dbuser, dbpass);        
            conn.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
	
	// Builds the chat text listing the most recent updates
	public static String fetchUpdates(String dbhost, String dbport, String dbuser, String dbpass, String dbname, int limit) {
		StringBuilder stringBuilder = new StringBuilder();
		// The header shows the configured limit even when fewer rows exist.
		stringBuilder.append(ChatColor.GOLD + "| ==================== UPDATES (" + limit + ") ====================\n");
		String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
        String driver = "com.mysql.jdbc.Driver";
        try {
            Class.forName(driver).newInstance();
            try (Connection conn = DriverManager
               .getConnection(url + dbname, dbuser, dbpass)) {
            Statement st = conn.createStatement();
            // Rows come newest first by the time column, and LIMIT caps them at the configured
            // value: with a limit of 5 and 12 stored rows, only the 5 latest are listed.
            ResultSet res = st.executeQuery("SELECT * FROM updates ORDER BY time DESC LIMIT " + limit);
            while (res.next()) {
                int id = res.getInt("id");
                String msg = res.getString("content");
                Timestamp time = res.getTimestamp("time");
                String player = res.getString("player");
                // The pattern gives 24-hour hour:minute, then day/month and a two-digit year.
                String uTime = new SimpleDateFormat("HH:mm dd/MM/yy").format(time);
                // Each update becomes one line of time, message, grey (id) and italic "~ author",
                // and each line ends in a newline.
                stringBuilder.append(ChatColor.GOLD + "| " + ChatColor.AQUA + uTime + ChatColor.GREEN + " " + ChatColor.WHITE + msg + ChatColor.GRAY + "(" + id + ") " + ChatColor.ITALIC + "~ " + player + "\n");
            }
            stringBuilder.append(ChatColor.GOLD + "| ====================================================\n");
            String updates = stringBuilder.toString();
            conn.close();
		return updates;
        }
        } catch (Exception e) {
            e.printStackTrace();
            // This is returned in place of the listing, so the caller still has one string to
            // send.
            return CoreUpdates.prefix + ChatColor.RED + "Error - DB Connection - Please Check the config file!";
        }
	}
	
	
	public static boolean testTables(String dbhost, String dbport, String dbuser, String dbpass, String dbname) {
		String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
        String driver = "com.mysql.jdbc.Driver";
        try {
            Class.forName(driver).newInstance();
            try (Connection conn = DriverManager
               .getConnection(url + dbname, dbuser, dbpass)) {
            Statement st = conn.createStatement();
            // The result is ignored because the query only needs to run; a missing updates table
            // makes it throw, which yields false.
            st.executeQuery("SELECT * FROM updates ORDER BY time DESC");
            conn.close();
            return true;
        }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}
	
	public static boolean createTables(String dbhost, String dbport, String dbuser, String dbpass, String dbname) {
		String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
        String driver = "com.mysql.jdbc.Driver";
        try {
            Class.forName(driver).newInstance();
            try (Connection conn = DriverManager
               .getConnection(url + dbname, dbuser, dbpass)) {
            DatabaseMetaData meta = conn.getMetaData();
            // Null catalog, schema and type patterns match any table named updates that the
            // metadata lists, so a returned row means the table already exists.
            ResultSet res = meta.getTables(null, null, "updates", null);
            if (res.next()) {
            } else {
            	Class.forName(driver).newInstance();
            	Statement st = conn.createStatement();
            	// In this schema, id auto-increments, content holds up to 80 characters (the limit
            	// the create command warns about), time defaults to the moment of insertion, and
            	// player holds up to 16 characters. IF NOT EXISTS keeps the statement harmless if
            	// the table has appeared since the check.
            	st.executeUpdate("CREATE TABLE IF NOT EXISTS `updates` (`id` int(5) NOT NULL AUTO_INCREMENT,`content` varchar(80) NOT NULL, `time` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, `player` varchar(16) NOT NULL, PRIMARY KEY (`id`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;");
            }
            // The method returns true both when the table already existed and when it was just
            // created.
            return true;
        }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}

	public static boolean createUpdate(String dbhost, String dbport, String dbuser, String dbpass, String dbname, String update, String player) {
			String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
	        String driver = "com.mysql.jdbc.Driver";
	        try {
	            Class.forName(driver).newInstance();
	            try (Connection conn = DriverManager
	               .getConnection(url + dbname, dbuser, dbpass)) {
	            // Only content and player are supplied, and id and time come from the column
	            // defaults.
	            PreparedStatement st = conn.prepareStatement("INSERT INTO updates(content, player) VALUES(?, ?)");
	            st.setString(1, update);
	            st.setString(2, player);
	            st.executeUpdate();
	            conn.close();
	            return true;
	        }
	        } catch (Exception e) {
	            e.printStackTrace();
	            return false;
	        }
		}
	
	public static boolean deleteUpdate(String dbhost, String dbport, String dbuser, String dbpass, String dbname, String update) {
		String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
        String driver = "com.mysql.jdbc.Driver";
        try {
            Class.forName(driver).newInstance();
            try (Connection conn = DriverManager
               .getConnection(url + dbname, dbuser, dbpass)) {
            // Existence is checked first, so a missing ID returns false instead of running a
            // delete that touches nothing.
            PreparedStatement st = conn.prepareStatement("SELECT * FROM updates WHERE id = ?");
            // The ID text is bound as a string parameter, and MySQL converts it when comparing it
            // with the integer id column.
            st.setString(1, update);
            ResultSet res = st.executeQuery();
            if (res.next()) {
            	PreparedStatement del = conn.prepareStatement("DELETE FROM updates WHERE id = ?");
            	del.setString(1, update);
            	del.executeUpdate();
            } else {
            	conn.close();            
            	return false;
            }
           	conn.close();            
            return true;
        }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}
	public static String fetchSingleUpdates(String dbhost, String dbport, String dbuser, String dbpass, String dbname, int updateNum) {
		StringBuilder stringBuilder = new StringBuilder();
		String updates = "";
		stringBuilder.append(ChatColor.GOLD + "| ================== UPDATES (ID: " + updateNum + ") ==================\n");
		String url = "jdbc:mysql://" + dbhost + ":" + dbport  + "/";
        String driver = "com.mysql.jdbc.Driver";
        try {
            Class.forName(driver).newInstance();
            try (Connection conn = DriverManager
               .getConnection(url + dbname, dbuser, dbpass)) {
            Statement st = conn.createStatement();
            // COUNT(*) always returns exactly one row, so a single next() call is enough to read
            // it.
            ResultSet cnt = st.executeQuery("SELECT COUNT(*) FROM updates WHERE id = '" + updateNum + "' ORDER BY time");
            cnt.next();
            if (cnt.getInt("COUNT(*)") != 0) {
            	// Running a second query on the same Statement closes the count ResultSet, which
            	// is no longer needed at this point.
            	ResultSet res = st.executeQuery("SELECT * FROM updates WHERE id = '" + updateNum + "' ORDER BY time");
	            while (res.next()) {
	                int id = res.getInt("id");
	                String msg = res.getString("content");
	                Timestamp time = res.getTimestamp("time");
	                String player = res.getString("player");
	                String uTime = new SimpleDateFormat("HH:mm dd/MM/yy").format(time);
	                stringBuilder.append(ChatColor.GOLD + "| " + ChatColor.AQUA + uTime + ChatColor.GREEN + " " + ChatColor.WHITE + msg + ChatColor.GRAY + "(" + id + ") " + ChatColor.ITALIC + "~ " + player + "\n");
	            }
            } else {
            	// A missing ID still returns the framed block, with this line in place of an
            	// update row.
            	stringBuilder.append(ChatColor.GOLD + "| " + ChatColor.WHITE + "The update with the ID of " + ChatColor.AQUA + updateNum + ChatColor.WHITE + " does not exist. Please try again." + "\n");
            }
        stringBuilder.append(ChatColor.GOLD + "| ====================================================\n");
        updates = stringBuilder.toString();
        conn.close();
		return updates;
        }
        } catch (Exception e) {
            e.printStackTrace();
            // This gives the same error text as fetchUpdates, so /updates replies look the same
            // whether or not an ID was given.
            return CoreUpdates.prefix + ChatColor.RED + "Error - DB Connection - Please Check the config file!";
        }
	}
	
}
