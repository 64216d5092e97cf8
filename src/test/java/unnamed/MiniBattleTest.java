package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.MiniHelp.*;

import org.junit.Test;

/**
 * Job 15 and the battle music of job 17: the battle opens from the world (script op 86 kind 2)
 * with fight.mid, the wave is won (the yard's song follows), and the boss stage is lost to the death confirm.
 */
public class MiniBattleTest {
	/**
	 * Steers with the arrow keys: away from an enemy about to touch the hero, else under the
	 * lowest enemy still 60 px above it, until the battle is over or the hero has fallen.
	 */
	static void playWave(Object battle) {
		GameCanvas c = GameData.currentScreen;
		int held = 0;
		for (int f = 0; f < 900 && Emu.top() instanceof MapView && GameData.hero.currentHp > 0; f++) {
			int[][] e = (int[][]) get(battle, "hostileBullets");
			int first = getInt(battle, "hostileStart"), last = getInt(battle, "hostileEnd");
			int x = getInt(battle, "heroX"), y = getInt(battle, "heroY"), best = -1, to = x, danger = -1;
			for (int i = first; i <= last && i < e.length; i++) {
				int bx = e[i][0] >> 16 & 0xffff, by = e[i][0] & 0xffff;
				if ((e[i][4] >>> 24) == 0 || (e[i][4] >> 16 & 0xff) != 4) {
					continue;
				}
				if (by >= y - 60 && by < y + 30 && Math.abs(bx - x) < 24) {
					danger = bx;
				} else if (by > best && by < y - 60) {
					best = by;
					to = bx;
				}
			}
			if (danger >= 0) {
				to = danger > x || x > 200 ? x - 40 : x + 40;
			}
			int want = to > x + 6 ? -4 : to < x - 6 ? -3 : 0;
			if (want != held) {
				if (held != 0) {
					c.keyReleased(held);
				}
				if (want != 0) {
					c.keyPressed(want);
				}
				held = want;
			}
			frames(0);
		}
		if (held != 0) {
			c.keyReleased(held);
		}
	}

	static String song() {
		return (String) Emu.get(MusicPlayer.class, MusicPlayer.getInstance(), "requestedSong");
	}

	@Test
	public void theWaveIsWonWithTheKeepersSwordAndTheBossStageIsLostToTheDeathConfirm() {
		toGateYard();
		talkTo(FIGHT);
		// The first talk gives the sword (enemies have 1000 HP); its gain popups, then the choice.
		for (int i = 0; i < 40 && GameData.activeScript.opcode != 28; i++) {
			frames(3);
			Emu.key(GameData.world.isMenuOpen ? -7 : -5);
		}
		assertEquals("the sword is worn", 175, GameData.hero.attackPower);
		choose(0);
		Object wave = inner("battle");
		assertEquals("fight.mid", song());
		assertFalse((Boolean) get(wave, "inStage"));
		playWave(wave);
		assertTrue("15 enemies destroyed, " + getInt(wave, "deaths") + " at HP " + GameData.hero.currentHp, getInt(wave, "deaths") >= 15);
		assertBackInWorld();
		assertEquals(1, GameData.getCount(PASSED));
		closeMessage("Qua cửa!");
		assertEquals("the yard's song again", "yard.mid", song());
		settle();

		talkTo(FIGHT);
		choose(1);
		Object boss = inner("battle");
		assertTrue((Boolean) get(boss, "inStage"));
		// The hero stands still under the boss's fans; one hit (800 - defence) ends it.
		waitFor("death confirm", () -> GameData.world.messageBox.isActive() && GameData.world.messageBox.confirmCode == 109, 30000);
		assertTrue(GameData.hero.currentHp <= 0);
		frames(9);
		Emu.key(-5);
		assertBackInWorld();
		assertEquals("revived", GameData.hero.maxLifeCap, GameData.hero.currentHp);
		assertEquals(0, GameData.getCount(PASSED));
		closeMessage("Chưa qua cửa");
		settle();
	}
}
