/*
 * Passes the user's home directory, 2 and the arguments to Bootstrap.start.
 */
package galredex;

import java.io.IOException;

public class GalreDex_jar {	
	public static void main(String[] args) throws IOException {
		Bootstrap.start(System.getProperty("user.home"), 2, args);
	}

}
