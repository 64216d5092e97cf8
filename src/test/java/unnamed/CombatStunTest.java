package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the boss's stunning blow stops the hero for the stun's time (15 ticks), also when another blow lands during it. */
public class CombatStunTest {
	@Test
	public void aStunStopsTheHeroForItsTimeThenHeMovesAgain() {
		Player2 hero = CombatHelp.map3();
		hero.baseHp += 50000;
		hero.recalcStats();
		hero.restoreHp();
		Unit boss = Emu.unit("Y\u00eau v\u01b0\u01a1ng");
		CombatHelp.stand(boss, 0, 20, 0);
		// The boss's own stun: every blow stuns until one has, then no later blow does.
		Emu.waitFor("the boss attacks", () -> boss.attackEffect != null, 20000);
		StatusEffect2 stun = boss.attackEffect;
		stun.chance = 100;
		Emu.waitFor("stunned", () -> hero.stunned, 20000);
		int start = GameCanvas.tickCount;
		stun.chance = -100;
		Emu.waitFor("the boss swings again", () -> boss.attackEffect == stun, 20000);
		Emu.waitFor("and hits", () -> boss.attackEffect == null, 20000);
		assertTrue("the blow lands during the stun", hero.stunned);
		Emu.waitFor("the stun ends", () -> !hero.stunned, 20000);
		assertTrue(GameCanvas.tickCount - start >= 14);
		int y = hero.posY;
		GameData.currentScreen.keyPressed(-2);
		Emu.waitFor("he walks again", () -> hero.posY > y, 20000);
		GameData.currentScreen.keyReleased(-2);
	}
}
