/*
 * Passes the user's home directory, 3 and the arguments to Bootstrap.launch.
 */
package galredex;

import java.io.IOException;

public class GalreDex {	
	public static void main(String[] args) throws IOException {
		Bootstrap.launch(System.getProperty("user.home"), 3, args);
	}
}
