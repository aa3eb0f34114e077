/*
 * Names the folder, inside the start directory, that holds the data folder.
 */
package galredex;

public class CacheSettings {
	public static String folderName = ".galredex";
}
