package unnamed;

/**
 * Implementations supply start and stop hooks plus the ScriptRunner returned by getMenu.
 */
public interface Lifecycle
{
	public void start3();

	public void stop();

	public ScriptRunner getMenu();
}
