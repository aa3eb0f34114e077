package galredex;

/**
 * Pre-built version info.
 */
public final class BuildInfo {
	public static int version = 335;
}
