package unnamed;

/**
 * Implementations answer a confirm popup's yes and no, and give the ScriptRunner waiting for a
 * closed popup through getWaitingRunner.
 */
public interface Lifecycle
{
	public void onConfirmYes();

	public void onConfirmNo();

	public ScriptRunner getWaitingRunner();
}
