package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu pages rest on: training unlocks and costs, equip realm and swaps, upgrades, item use. */
public class WorldMenuRulesTest {
	static GameScreen world;
	static Player2 hero;

	@BeforeClass
	public static void village() {
		Emu.newGame();
		world = GameData.world;
		hero = GameData.hero;
	}

	@After
	public void closeMenu() {
		if (world.isMenuOpen) {
			world.slotListOpen = false;
			MenuHelp.key(-7);
		}
	}

	static String notice() {
		char[] text = (char[]) Emu.get(world, "menuNotice");
		return text == null ? null : new String(text);
	}

	@Test
	public void trainingsNeedTheirRuleAndGoldAndStopAtTheTopTier() {
		world.openMenu(3);
		// Khí lực needs Kiếm kỹ first: its hint, and the cursor goes to Kiếm kỹ.
		MenuHelp.key(-2);
		MenuHelp.key(-5);
		assertEquals(0, hero.trainingLevels[1]);
		assertEquals("C\u1ea7n t\u1eadp Ki\u1ebfm k\u1ef9", notice());
		assertEquals(0, world.menuCursor);
		// Not enough gold: nothing changes.
		hero.gold = 100;
		MenuHelp.key(-5);
		assertEquals(0, hero.trainingLevels[0]);
		assertEquals(100, hero.gold);
		// Five tiers cost 200, 700, 1200, 1700, 2200; the sixth press is refused.
		hero.gold = 10000;
		for (int i = 0; i < 6; i++) {
			MenuHelp.key(-5);
		}
		assertEquals(5, hero.trainingLevels[0]);
		assertEquals(4000, hero.gold);
		assertEquals("\u0110\u00e3 \u0111\u1ea1t t\u1edbi cao c\u1ea5p nh\u1ea5t", notice());
		// A training opened by an item (Băng phong chú, item 119) stays shut without it.
		world.menuCursor = 6;
		MenuHelp.key(-5);
		assertEquals(0, hero.trainingLevels[6]);
		assertEquals(6, world.menuCursor);
	}

	@Test
	public void equippingNeedsTheRealmAndASwapTakesTheOldEffectsOff() {
		hero.addItemCount((short) 3, 1);
		hero.addItemCount((short) 4, 1);
		hero.realmLevel = 1;
		int defense = hero.defensePower;
		int life = hero.maxLifeCap;
		world.openMenu(1);
		world.menuCursor = 1;
		MenuHelp.key(-5);
		// Giáp Đồng needs realm 2.
		MenuHelp.key(-2);
		MenuHelp.key(-5);
		assertNull(hero.equippedItems[1]);
		assertEquals(new String(StringTable.getInstance().getChars((short) 34)), notice());
		hero.realmLevel = 2;
		MenuHelp.key(-5);
		assertEquals(defense + 12, hero.defensePower);
		assertEquals(life + 50, hero.maxLifeCap);
		// Back to Áo Vải: only its 5 defence is left.
		MenuHelp.key(-5);
		MenuHelp.key(-1);
		MenuHelp.key(-5);
		assertEquals(3, hero.equippedItems[1].getType());
		assertEquals(defense + 5, hero.defensePower);
		assertEquals(life, hero.maxLifeCap);
	}

	@Test
	public void upgradesTakeAStoneChangeOnlyTheItemUntilTheTopLevel() {
		hero.addItemCount((short) 1, 1);
		SkillEffect sword = hero.getItem((short) 1);
		hero.consumeItem((short) 130, 99);
		world.openMenu(2);
		Object[] rows = (Object[]) Emu.get(world, "menuList");
		while (rows[world.menuCursor] != sword) {
			MenuHelp.key(-2);
		}
		// No stone: refused.
		MenuHelp.key(-5);
		assertEquals(1, sword.level);
		assertEquals("C\u1ea7n C\u01b0\u1eddng H\u00f3a Th\u1ea1ch", notice());
		// The sword is not worn: its level rises, the hero stays as he is.
		hero.addItemCount((short) 130, 3);
		int attack = hero.attackPower;
		MenuHelp.key(-5);
		MenuHelp.key(-5);
		assertEquals(3, sword.level);
		assertEquals(attack, hero.attackPower);
		assertEquals(35, sword.computeStats(sword.level)[0]);
		// Level 3 is its last block: refused, the stone kept.
		MenuHelp.key(-5);
		assertEquals(3, sword.level);
		assertEquals(1, hero.getItemCount((short) 130));
	}

	@Test
	public void chargeStonesNeedTheTreasureAndOtherItemsAreNotUsedHere() {
		hero.addItemCount((short) 125, 2);
		hero.addItemCount((short) 40, 1);
		world.openItemMenu((short) 125);
		MenuHelp.key(-5);
		assertEquals(2, hero.getItemCount((short) 125));
		assertEquals("C\u1ea7n trang b\u1ecb Ph\u00e1p b\u1ea3o", notice());
		// With the guard mirror worn its charge rises by 100, up to 500.
		hero.addItemCount((short) 120, 1);
		SkillEffect mirror = hero.getItem((short) 120);
		hero.equippedItems[2] = mirror;
		mirror.duration = 450;
		MenuHelp.key(-5);
		assertEquals(500, mirror.duration);
		assertEquals(1, hero.getItemCount((short) 125));
		// The bronze key (a story item) stays.
		world.openItemMenu((short) 40);
		MenuHelp.key(-5);
		assertEquals(1, hero.getItemCount((short) 40));
	}

	@Test
	public void itemInfoSkipsTheEffectsItHasNoTextFor() {
		// Hàn Băng Kiếm: the slow (code 12), then regeneration (codes 24 and 25)
		assertEquals("Ph\u1ea7n tr\u0103m25T\u1ef7 l\u1ec7Gi\u1ea3m t\u1ed1c \u0111\u1ed9 \u0111\u1ecbch nh\u00e2n",
				new SkillEffect((short) 122).describe().trim());
	}

	@Test
	public void op83OpensTheItemPageAndClosingItClearsTheFlag() {
		MenuHelp.run(new byte[] { 83, 1 });
		assertTrue(Emu.waitFor(() -> world.isMenuOpen, 2000));
		assertEquals(0, world.menuPage);
		MenuHelp.key(-7);
		assertFalse(world.isMenuOpen);
		assertFalse(world.isInventoryOpen);
	}

	@Test
	public void inBattleModeAnUpgradeStoneAsksAndYesOpensTheUpgradePage() {
		GameScreen.upgradeHintShown = true;
		world.battleMode = true;
		MenuHelp.run(MenuHelp.give(130, 1, 0));
		MenuHelp.closeMessage();
		Emu.waitMessage();
		assertEquals(111, world.messageBox.confirmCode);
		assertFalse(world.isMenuOpen);
		// Yes: FIRE until the confirm has taken it.
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(2, world.menuPage);
		world.battleMode = false;
	}
}
