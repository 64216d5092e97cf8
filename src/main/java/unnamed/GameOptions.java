package unnamed;

/**
 * Bonus switches read when a monster dies: fastTick doubles the experience, turboMode the money.
 * Nothing turns them on.
 */
public final class GameOptions {
	public static boolean fastTick;
	public static boolean turboMode;
}
