package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10 with op 30: items gained by a script lead to the menu pages and their prompts. */
public class WorldMenuGainTest {
	@Test
	public void gainedItemsAreWornAskedOrShownOnTheirPages() {
		Emu.newGame();
		GameScreen world = GameData.world;
		Player2 hero = GameData.hero;

		// The first weapon is worn at once and shown on the equipment page.
		MenuHelp.run(MenuHelp.give(1, 1, 1));
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(1, world.menuPage);
		assertEquals(0, world.menuCursor);
		assertEquals(1, hero.equippedItems[0].getType());
		MenuHelp.key(-7);

		// A later weapon asks first (confirm 7); yes without the realm it needs: message 34. Owning
		// swords 1 and 2 completes the set all the same: sword 9 and its banner.
		MenuHelp.run(MenuHelp.give(2, 1, 1));
		MenuHelp.closeMessage();
		Emu.waitMessage();
		assertEquals(7, world.messageBox.confirmCode);
		// Yes: FIRE until the confirm has taken it.
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertEquals(1, hero.equippedItems[0].getType());
		MenuHelp.closeMessage();
		assertNotNull(hero.getItem((short) 9));

		// With realm 3 the yes wears it.
		hero.realmLevel = 3;
		MenuHelp.run(MenuHelp.give(2, 1, 1));
		MenuHelp.closeMessage();
		Emu.waitMessage();
		// Yes: FIRE until the confirm has taken it.
		MenuHelp.closeMessage();
		assertEquals(2, hero.equippedItems[0].getType());
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null, 2000));

		// A potion opens the item page on its row; an upgrade stone first explains itself, the
		// next one opens the upgrade page.
		MenuHelp.run(MenuHelp.give(18, 2, 0));
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(0, world.menuPage);
		Object[] rows = (Object[]) Emu.get(world, "menuList");
		assertEquals(18, ((SkillEffect) rows[world.menuCursor]).getType());
		MenuHelp.key(-7);
		MenuHelp.run(MenuHelp.give(130, 1, 0));
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertTrue(GameScreen.upgradeHintShown);
		assertFalse(world.isMenuOpen);
		MenuHelp.run(MenuHelp.give(130, 1, 0));
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(2, world.menuPage);
		MenuHelp.key(-7);
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null, 2000));
	}
}
