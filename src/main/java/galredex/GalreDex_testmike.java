/*
 * Clears the cache folder name and data path, then launches with galredex-cache resolved beside
 * the working directory.
 */
package galredex;

import com.client.ClientSettings;

import java.io.File;
import java.io.IOException;

/**
 * Test launcher using a local cache directory.
 */
public class GalreDex_testmike {	
	public static void main(String[] args) throws IOException {
		CacheSettings.folderName = "";
		ClientSettings.dataPath = "";
		
		Bootstrap.launch(new File("../galredex-cache").getCanonicalPath(), 4, args);
	}
}
