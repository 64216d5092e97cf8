package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 10: the world menu opens on the left soft key; equipping, upgrading and training change the hero. */
public class WorldMenuTest {
	/** The page as the screen draws it, on an image of the screen's size. */
	static void drawn() {
		GameData.world.draw(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void menuOpensAndItsPagesEquipUpgradeAndTrainTheHero() {
		Emu.newGame();
		GameScreen world = GameData.world;
		Player2 hero = GameData.hero;
		hero.addItemCount((short) 1, 1);
		hero.addItemCount((short) 130, 2);
		hero.addItemCount((short) 17, 3);
		hero.gold = 1000;
		hero.currentHp = 10;

		// Item page: the potion and the stones with their counts; FIRE drinks a potion.
		MenuHelp.key(-6);
		assertTrue(world.isMenuOpen);
		assertEquals(0, world.menuPage);
		Object[] rows = (Object[]) Emu.get(world, "menuList");
		assertEquals(2, rows.length);
		assertEquals(17, ((SkillEffect) rows[0]).getType());
		drawn();
		MenuHelp.key(-5);
		assertEquals(2, hero.getItemCount((short) 17));
		assertEquals(160, hero.currentHp);

		// Equipment page: FIRE lists the weapons owned; the sword is worn instead of the fists.
		MenuHelp.key(-4);
		assertEquals(1, world.menuPage);
		drawn();
		MenuHelp.key(-5);
		assertTrue(world.slotListOpen);
		drawn();
		int attack = hero.attackPower;
		MenuHelp.key(-2);
		MenuHelp.key(-5);
		SkillEffect sword = hero.equippedItems[0];
		assertEquals(1, sword.getType());
		assertEquals(attack + 10, hero.attackPower);
		assertFalse(world.slotListOpen);

		// Upgrade page: one stone takes the sword to level 2 (attack 20 instead of 10).
		MenuHelp.key(-4);
		assertEquals(2, world.menuPage);
		MenuHelp.key(-2);
		drawn();
		MenuHelp.key(-5);
		assertEquals(2, sword.level);
		assertEquals(attack + 20, hero.attackPower);
		assertEquals(1, hero.getItemCount((short) 130));

		// Tu Luyện Tâm Pháp: the first training's first tier for 200 gold; the next costs 700.
		MenuHelp.key(-4);
		assertEquals(3, world.menuPage);
		drawn();
		MenuHelp.key(-5);
		assertEquals(1, hero.trainingLevels[0]);
		assertEquals(800, hero.gold);
		assertEquals(700, hero.getSkillCost(0));

		// The quest page draws; the save page's FIRE opens the slot list over the menu.
		MenuHelp.key(-4);
		drawn();
		MenuHelp.key(-4);
		MenuHelp.key(-5);
		assertTrue(world.savePageOpen);
		MenuHelp.key(-7);
		assertFalse(world.savePageOpen);
		assertTrue(world.isMenuOpen);
		MenuHelp.key(-7);
		assertFalse(world.isMenuOpen);
	}
}
