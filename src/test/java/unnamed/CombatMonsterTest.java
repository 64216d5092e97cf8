package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8, monsters: the AI's blows and arrows hit the hero; at 0 HP the death confirm, and its answers. */
public class CombatMonsterTest {
	static boolean deathConfirm() {
		return GameData.world.messageBox.isActive() && GameData.world.messageBox.confirmCode == 109;
	}

	@Test
	public void monstersHitTheHeroUntilTheDeathConfirm() {
		Player2 hero = CombatHelp.map3();
		hero.baseHp += 5000;
		hero.recalcStats();
		hero.restoreHp();
		// The archer shoots along its column: the hero stands below it, out of the boss's reach.
		Unit archer = Emu.unit("Cung th\u1ee7");
		GameData.middleList.reposition(Emu.unit("Y\u00eau v\u01b0\u01a1ng"), 40, 280);
		CombatHelp.stand(archer, 0, 90, 0);
		BoardManager board = BoardManager.getInstance();
		assertTrue("an arrow flies", Emu.waitFor(() -> board.effectCount > 0 && board.effects[0].templateInfo.hitsHero, 10000));
		Arrow arrow = board.effects[0];
		assertTrue("and hits the hero", Emu.waitFor(() -> arrow.hasHit, 5000));
		// A dodged arrow takes nothing; the archer shoots again every 2 s.
		assertTrue("an arrow wounds the hero", Emu.waitFor(() -> hero.currentHp < hero.maxLifeCap, 10000));
		// A wolf's blow.
		Unit wolf = Emu.unit("S\u00f3i 2");
		hero.restoreHp();
		CombatHelp.stand(wolf, -12, 0, 3);
		assertTrue("the wolf attacks and hits", Emu.waitFor(() -> hero.currentHp < hero.maxLifeCap, 10000));
		hero.currentHp = 1;
		assertTrue(Emu.waitFor(CombatMonsterTest::deathConfirm, 10000));
		assertTrue(hero.currentHp < 0);
		Emu.frames(6);
		Emu.key(-5); // yes: revive here
		assertTrue(Emu.waitFor(() -> hero.currentHp == hero.maxLifeCap && hero.invincible, 3000));
		assertSame(GameData.world, Emu.top());
		hero.invincible = false;
		hero.currentHp = 1;
		assertTrue(Emu.waitFor(CombatMonsterTest::deathConfirm, 10000));
		Emu.frames(6);
		Emu.key(-2); // no
		Emu.key(-5);
		assertTrue("back to the main menu", Emu.waitFor(() -> Emu.top() instanceof MenuScreen, 5000));
	}
}
