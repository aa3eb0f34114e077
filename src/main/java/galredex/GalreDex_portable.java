/*
 * Resolves the folder holding this class's code source, points ClientSettings at the portable
 * update list and file prefix, and hands over to Bootstrap.start.
 */
package galredex;

import com.client.ClientSettings;

import java.io.File;
import java.io.IOException;

public class GalreDex_portable {	
	/**
	 * Starts from the directory containing this jar.
	 */
	public static void main(String[] args) throws IOException {
		
		String dir = "";
		// If the location can't be resolved, the empty string is passed on.
		try {
			dir = new File(GalreDex_portable.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ClientSettings.updatesListFile = "jrePortableUpdates_V1_and_up.txt";
		ClientSettings.jreFilePrefix = "jrePortable_V";
		if (args.length > 0 && args[0] != null && args[0].equals("launcher"))
			ClientSettings.fromLauncher = true;
		
		Bootstrap.start(dir, 6, args);
	}
}
