package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the hermit's treasure and divine weapons; keys 3, 9 and 7; auto potions and regeneration. */
public class CombatSkillsTest {
	static int effects(int template) {
		BoardManager b = BoardManager.getInstance();
		int n = 0;
		for (int i = 0; i < b.effectCount; i++) {
			if (b.effects[i].templateInfo.templateId == template) n++;
		}
		return n;
	}

	@Test
	public void finishingSkillUltimateWeaponSwitchPotionsAndRegeneration() {
		Player2 hero = CombatHelp.map3();
		CombatHelp.stand(Emu.unit("\u1ea8n s\u0129"), 0, 15, 0);
		Emu.key(53);
		Emu.settle(); // the gifts' popups, and yes to wearing the second weapon
		assertEquals(118, hero.equippedItems[2].getType());
		assertEquals(123, hero.equippedItems[3].getType());
		assertEquals("a rage potion filled the rage", 100, hero.rage);
		assertEquals(2, hero.getItemCount((short) 127));

		// By the hermit, away from the monsters: a potion below half HP; regeneration (the
		// weapons: 5 HP and 3 inner power every 16 ticks).
		hero.addItemCount((short) 17, 2);
		int potions = hero.getItemCount((short) 17);
		hero.currentHp = hero.maxLifeCap / 4;
		assertTrue(Emu.waitFor(() -> hero.currentHp >= hero.maxLifeCap / 2, 2000));
		assertEquals(potions - 1, hero.getItemCount((short) 17));
		hero.addItemCount((short) 18, 1);
		hero.innerPower = hero.maxInnerPower / 4;
		assertTrue("and an inner-power potion", Emu.waitFor(() -> hero.getItemCount((short) 18) == 0, 2000));
		assertTrue(hero.innerPower >= hero.maxInnerPower / 4 + 100);
		hero.currentHp = hero.maxLifeCap - 40;
		hero.innerPower = hero.maxInnerPower - 40;
		int h0 = hero.currentHp, i0 = hero.innerPower;
		assertTrue(Emu.waitFor(() -> hero.currentHp == h0 + 5 && hero.innerPower == i0 + 3, 4000));

		// Key 3: a wolf weakened (or held by the weapon's status) is locked, then finished.
		Unit wolf = Emu.unit("S\u00f3i 1");
		CombatHelp.stand(wolf, 12, 0, 2);
		assertTrue("locked on", CombatHelp.attackUntil(() -> wolf.engaged, 40));
		int inner = hero.innerPower, charge = hero.equippedItems[2].duration;
		CombatHelp.hold(51);
		assertTrue(GameData.world.inactive);
		assertTrue("the treasure's effect on the locked wolf", Emu.waitFor(() -> effects(41) == 1, 2000));
		assertTrue("30 inner power spent (3 may have come back)", hero.innerPower == inner - 30 || hero.innerPower == inner - 27);
		assertEquals(charge - 15, hero.equippedItems[2].duration);
		assertTrue("finished", Emu.waitFor(() -> Emu.unit("S\u00f3i 1") == null, 5000));
		assertTrue("the world thaws", Emu.waitFor(() -> !GameData.world.inactive, 3000));

		// Key 9: full rage, divine weapon 123 (effect template 17) on every monster on screen.
		Unit wolf2 = Emu.unit("S\u00f3i 2");
		int hp = wolf2.currentHp;
		CombatHelp.hold(57);
		assertTrue(Emu.waitFor(() -> GameData.world.ultimateActive && effects(17) >= 2, 2000));
		assertTrue(Emu.waitFor(() -> wolf2.currentHp < hp, 3000));
		assertTrue("the effects end", Emu.waitFor(() -> !GameData.world.ultimateActive, 5000));
		assertEquals("the next potion refilled the rage", 1, hero.getItemCount((short) 127));

		// Key 7: the other divine weapon.
		Emu.key(55);
		assertTrue(Emu.waitFor(() -> hero.equippedItems[3].getType() == 122 && hero.weaponIndex == 0, 2000));

		// Key 3 without the treasure's charge offers "Vô hạn linh khí" (confirm 114, the purchase flow).
		hero.equippedItems[2].duration = 10;
		GameData.currentScreen.keyPressed(51);
		for (int i = 0; i < 10; i++) {
			BoardManager.getInstance().hasLockOn = true; // as a lock-on keeps it (each frame clears it without one)
			Emu.frames(0);
		}
		GameData.currentScreen.keyReleased(51);
		assertTrue(Emu.waitFor(() -> GameData.world.messageBox.isActive() && GameData.world.messageBox.confirmCode == 114, 2000));
	}
}
