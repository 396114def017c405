import com.other.MigrateToFIT;

/**
*   This is the main class, for the FIT .jar application
*/
public class IssueTrack
{

	public static void main(String[] argv)
	{
		if(MigrateToFIT.doMigrate(1))
			System.out.println("Migration to FIT was SUCCESSFUL!");
		else
			System.out.println("Migration to FIT has FAILED!\nSee migrate.out for error report.  Please send migrate.out to support@vendor.example for assistance.");
		System.out.println("Press any key to continue...");
		// Blocks until a key is pressed so the console window stays open and the result stays
		// visible; any read error is ignored.
		try{System.in.read();}catch(Exception e){}
	}
}
