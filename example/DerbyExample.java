import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.galvedor.jdbc.DerbyConnectionPool;
import com.galvedor.jdbc.DerbyImpl;

/**
 * Starts a Derby network server in a database directory, stores the given names in database "demo", prints all rows
 * and stops the server. Arguments: database directory, port, names.
 */
public class DerbyExample
{
	public static void main(String[] args) throws Exception
	{
		DerbyImpl.addServerStateListener(()->System.out.println("Server state: " + DerbyImpl.getServerState()));
		DerbyImpl derby = new DerbyImpl(new File("target/jdbc"), new File(args[0]), true, "localhost",
						Integer.parseInt(args[1]), "demo", true, "app", "app");
		DerbyConnectionPool pool = new DerbyConnectionPool("demo", derby);
		try (Connection connection = pool.getConnection())
		{
			if (!connection.getMetaData().getTables(null, "APP", "NAMES", null).next())
				connection.createStatement().execute(
								"CREATE TABLE NAMES (ID INT GENERATED ALWAYS AS IDENTITY, NAME VARCHAR(100))");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO NAMES (NAME) VALUES (?)");
			for (int i = 2; i < args.length; i++)
			{
				insert.setString(1, args[i]);
				insert.executeUpdate();
			}
			ResultSet rows = connection.createStatement().executeQuery("SELECT ID, NAME FROM NAMES ORDER BY ID");
			while (rows.next())
				System.out.println(rows.getInt(1) + " " + rows.getString(2));
		}
		finally
		{
			pool.dispose();
		}
	}
}
