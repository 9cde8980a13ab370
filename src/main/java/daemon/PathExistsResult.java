package daemon;

/**
 * Whether a path exists, as the symbol commands answer it in JSON.
 */
public class PathExistsResult {
	private final String path;
	private final boolean exists;

	public PathExistsResult(String path, boolean exists) {
		this.path = path;
		this.exists = exists;
	}
}
