package unnamed;

/**
 * Bonus switches read when a monster dies: doubleExp doubles the experience, doubleMoney the money.
 * Nothing turns them on.
 */
public final class GameOptions {
	public static boolean doubleExp;
	public static boolean doubleMoney;
}
