/*
 * Runs a vertical shooter battle on a 240 by 320 screen in one of two modes: a boss fight for
 * battleType 0, and otherwise a mode where falling particles must be shot until maxDeaths of them
 * are destroyed. paintFrame is the per-frame entry: it moves the hero by the held key, calls
 * updateFrame unless a dialog is open, then draws background, boss, both bullet lists, hero and
 * HUD. Bullets are five-int rows in heroBullets and hostileBullets, live from start to end.
 * addBullet appends them by copying, moveBullets and updateBullets step and hit-test them, and
 * removeDeadBullets compacts the lists once the tests are done. Hero and world state go through
 * GameData, and a finished battle pops the screen and releases its images through endStage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	/**
	 * Raised in drawBullets when a particle's destroy animation finishes; outside the stage,
	 * reaching maxDeaths ends the battle.
	 */
	private int deaths;
	private Image hudIcon;
	private Image shotImage;
	private SpriteAnimation heroAnim = new SpriteAnimation();
	private SpriteAnimation bossAnim = new SpriteAnimation();
	private SpriteAnimation hitEffect = new SpriteAnimation();
	private SpriteAnimation particleAnim = new SpriteAnimation();
	private Image orbImage;
	private Image tileB;
	private Image tileC;
	private Image wallImage;
	private Image bgTile;
	private Image borderImage;
	private Rect heroFrame = new Rect();
	private Rect bossBox = new Rect();
	private Rect attackArea = new Rect();
	/**
	 * Both offsets advance in drawBackground and reset to 0 on reaching 160, so the wall steps 0,
	 * 40, 80, 120 and the floor 0, 20, up to 140.
	 */
	private int wallScrollY;
	private int bgScrollY;
	private int wallSpeed = 40;
	private int bgSpeed = 20;
	/**
	 * Picks the boss sprite in setBossState: 1 after a hit, 2 during the beam attack whose frame
	 * 16 deals damage, 0 otherwise.
	 */
	private int bossState = 0;
	private char[] bossName = "Y\u00eau Ti\u00ean".toCharArray();
	private Rect heroBox = new Rect();
	/**
	 * The hero starts at x 120, y 270; bossX copies the 120 in its initializer below.
	 */
	private int heroX = 240 >> 1;
	private int heroY = 320 - 50;
	private int heroDamage;
	/**
	 * Read once when the screen is built, so later changes to the hero's defense do not reach this
	 * battle.
	 */
	private int heroDefence = GameData.hero.defensePower;
	private int bossHp = 2000000;
	/**
	 * Initialized after bossHp, so 2,000,000; bossHp * 100 is at most 200,000,000, which fits in
	 * an int.
	 */
	private int bossHpMax = bossHp;
	private int bossDefence = 100;
	/**
	 * Damage per hit on the hero before defense; the constructor lowers it to 80 outside the
	 * stage. With heroDefence 50, a stage hit costs 750 HP.
	 */
	private int baseDamage = 800;
	private int bossHealthPercent = 100;
	private int bossX = heroX;
	private int bossY = 130;
	private boolean bossSpawned;
	private int bossStartX;
	private int bossStartY;
	private int reserved;

	private int keyAction;
	private int wallHalfWidth;
	private int wallHeight;
	/**
	 * True only for battleType 0, the boss fight; drawBoss, drawStatus and the boss attacks all
	 * check it.
	 */
	private boolean inStage;

	private int maxDeaths = 15;
	private int healthPercent = 100;

	private int frameCount = 1;

	/**
	 * These packed positions are replaced in updateFrame before each template is added, so only
	 * the other template fields matter here.
	 */
	private int shotLeftX = (heroX << 16) - 20;
	private int shotRightX = (heroX << 16) + 20;
	private int shotMidY = heroY - 20;
	private int shotSideY = heroY - 10;

	/**
	 * A row holds [0] x << 16 | y, [1] health in its low 20 bits (negative means homing), [2] and
	 * [3] the per-frame dx and dy, and [4] flags. In [4], a nonzero top byte means alive, bits
	 * 16-23 pick the drawing, bits 8-15 hold the animation frame, and a low byte of 1 makes
	 * updateBullets test the row against the hero. 0x1010000 is alive, drawn with shotImage, low
	 * byte 0.
	 */
	private int[] heroShotLeft = { shotLeftX | shotSideY, heroY, 0, -30, 0x1010000 };
	private int[] heroShotMid = { (heroX << 16) | shotMidY, heroY, 0, -30, 0x1010000 };
	private int[] heroShotRight = { shotRightX | shotSideY, heroY, 0, -30, 0x1010000 };
	/**
	 * Particles start with 1000 health, fall 5 px per frame and use 0x1040001: alive, draw type 4,
	 * low byte 1.
	 */
	private int[] particleTemplate = { 0, 1000, 0, 5, 0x1040001 };
	/**
	 * heroStart stays 0, because addBullet writes back the start it was given; only heroEnd moves.
	 */
	private int[][] heroBullets = new int[50][5];
	private int heroStart;
	private int heroEnd;
	/**
	 * Up to 200 hostile rows; like heroStart, hostileStart keeps the value addBullet is handed.
	 */
	private int[][] hostileBullets = new int[200][5];
	private int hostileStart;
	private int hostileEnd;

	public BattleScreen(int battleType) { // constructor
		MusicPlayer.getInstance().playSong("fight.mid");
		heroDamage = GameData.hero.computeDamage();
		// A negative value is cut to its low 24 bits, so -1 becomes 16,777,215. heroDamage is the
		// damage each hit deals to the target and to bullets.
		if (heroDamage < 0) {
			heroDamage &= 0xffffff;
		}

		// Field initializers have already run, so heroDefence and the templates hold values. Type
		// 0 loads the boss and effect sprites; any other type lowers baseDamage, loads the
		// particle sprite and primes heroBox from the hero's frame size.
		if (battleType == 0) {
			inStage = true;
			this.loadAllImages();
		} else {
			this.baseDamage = 80;
			this.loadStageImages();
			this.heroAnim.getFrameSize(this.heroBox);
		}
	}

	/**
	 * Drops five particles at a random x between the walls and a random y from 0 to 160, each on a
	 * random starting frame below lastFrame. One template serves all five, because addBullet
	 * copies its values and later edits leave earlier bullets untouched.
	 */
	private void spawnParticles() {
		for (int i = 0; i < 5; ++i) {
			this.particleTemplate[0] = GameData.randomInt(this.wallHalfWidth + 2, 240 - this.wallHalfWidth) << 16
					| GameData.randomInt(0, 160);
			// -65281 is ~0xFF00, so only the frame bits are cleared before the new frame is ORed
			// in.
			this.particleTemplate[4] &= -65281;
			this.particleTemplate[4] |= GameData.randomInt(0, this.particleAnim.lastFrame - 1) << 8;
			this.addBullet(this.hostileBullets, this.particleTemplate, this.hostileStart, this.hostileEnd);
		}

	}

	private void checkAttackHit() {
		if (this.inStage) {
			if (this.bossState == 2) {
				// Only frame 16 of the attack animation deals damage, the same frame on which
				// drawBoss draws the beam.
				if (this.bossAnim.frameIndex == 16) {
					// A column 6 px wide running down from the boss for 320 px, the full screen
					// height.
					this.attackArea.set(this.bossX - 3, this.bossY, this.bossX + 3, this.bossY + 320);
					// Uses heroBox as hitTest last placed it; this method does not refresh
					// it.
					if (this.attackArea.intersects(this.heroBox) && !GameData.hero.invincible) {
						int damage;
						// A hit costs baseDamage minus heroDefence and is skipped when that is not
						// positive: 800 - 50 takes 750, while a defense of 800 or more takes
						// nothing.
						if ((damage = this.baseDamage - this.heroDefence) > 0) {
							GameData.hero.currentHp -= damage;
						}

						// 150 HP of 300 gives 50. At 0 HP the confirm dialog with code 109 opens,
						// and updateFrame returns early from then on.
						this.healthPercent = GameData.hero.currentHp * 100 / GameData.hero.maxLifeCap;
						if (GameData.hero.currentHp <= 0) {
							GameData.world.messageBox.confirmCode = 109;
							GameData.world.messageBox.showConfirm(StringTable.getInstance().getChars((short) 132));
						}
					}
				}

			}
		}
	}

	/**
	 * Draws a 180 px boss health bar at y 290 with the boss name above it, in the stage only.
	 */
	private void drawStatus(Graphics g) {
		if (this.inStage) {
			drawBar(g, 30, 290, 180, 5, this.bossHealthPercent);
			BitmapFont.getInstance().drawOutlinedText(g, this.bossName, 30, 270, 15343360, 0);
		}
	}

	private void drawHealthBar(Graphics g) {
		drawBar(g, 20, 20, 100, 5, this.healthPercent);
		// Anchor 24 is TOP | RIGHT, so the icon's right edge sits at x 20, just left of the bar.
		g.drawImage(this.hudIcon, 20, 13, 24);
	}

	private void drawDeathCount(Graphics g) {
		if (!this.inStage) {
			// Red text showing how many particles have been destroyed so far.
			g.setColor(16711680);
			BitmapFont.getInstance().drawAlignedString(g,
					new StringBuffer().append("Số lần chết:").append(this.deaths).toString(), 20, 50, 0);
		}
	}

	/**
	 * Loads what the particle mode draws: the hero sprite, walls, floor, border, a new particle
	 * animation, the shot and the HUD icon. The boss and hit-effect sprites stay unloaded;
	 * drawBoss and drawStatus draw nothing outside the stage. Any exception skips the loads that
	 * follow it.
	 */
	private void loadStageImages() {
		ImageBank loader = ImageBank.getInstance();

		try {
			GameData2.getInstance().register((short) 1, this.heroAnim);
			this.heroAnim.spriteId = 49;
			this.heroAnim.initFrames();
			this.wallImage = loader.getImage((short) 195);
			this.bgTile = loader.getImage((short) 194);
			this.borderImage = loader.getImage((short) 196);
			this.particleAnim = new SpriteAnimation();
			GameData2.getInstance().register((short) 16, this.particleAnim);
			this.particleAnim.initFrames();
			this.shotImage = loader.getImage((short) 197);
			this.hudIcon = loader.getImage((short) 238);
			// Each screen edge shows half of the wall image, so this half width bounds hero
			// movement and particle spawn x.
			this.wallHalfWidth = this.wallImage.getWidth() >> 1;
			this.wallHeight = this.wallImage.getHeight();
		} catch (Exception ignored) {
		}

	}

	/**
	 * particleAnim is not set up here. Types 4-6, which draw through particleAnim.frames, come only from
	 * particles, and particles spawn only outside the stage.
	 */
	private void loadAllImages() {
		ImageBank loader = ImageBank.getInstance();

		try {
			GameData2.getInstance().register((short) 1, this.heroAnim);
			this.heroAnim.spriteId = 49;
			this.heroAnim.initFrames();
			GameData2.getInstance().register((short) 105, this.bossAnim);
			this.bossAnim.spriteId = 0;
			this.bossAnim.initFrames();
			GameData2.getInstance().register((short) 42, this.hitEffect);
			this.hitEffect.spriteId = 1;
			this.hitEffect.initFrames();
			this.wallImage = loader.getImage((short) 195);
			this.bgTile = loader.getImage((short) 194);
			this.borderImage = loader.getImage((short) 196);
			this.orbImage = loader.getImage((short) 207);
			// tileC shares orbImage, so draw types 2 and 3 look alike.
			this.tileC = this.orbImage;
			this.shotImage = loader.getImage((short) 197);
			this.hudIcon = loader.getImage((short) 238);
			this.wallHalfWidth = this.wallImage.getWidth() >> 1;
			this.wallHeight = this.wallImage.getHeight();
		} catch (Exception ignored) {
		}

	}

	/**
	 * An open message box takes the key first, then an open purchase overlay. Otherwise the key is
	 * stored and moves the hero on every frame until clearKeyAction.
	 */
	public final void setKeyAction(int key) {
		if (GameData.world.messageBox.isActive()) {
			GameData.world.messageBox.onKey(key);
		} else if (GameData.purchaseOverlay != null && GameData.purchaseOverlay.isActive()) {
			GameData.purchaseOverlay.handleKey(key);
		} else {
			this.keyAction = key;
		}
	}

	public final void clearKeyAction() {
		this.keyAction = 0;
	}

	/**
	 * Adds one shot of the boss spray from the latched origin. The 15 rows step around the compass
	 * at about 7 px per frame with 0x1030001: alive, draw type 3, low byte 1. index & 0xf picks a
	 * row; index 15 picks null, which addBullet ignores.
	 */
	private void fireAt(int index) {
		// Masking y to 16 bits keeps a negative value from overwriting the x half.
		int start = (bossStartX << 16) | (bossStartY & 0xFFFF);
		int[][] shots = {
				{ start, 0, 0, 7, 16973825 }, { start, 0, 5, 5, 16973825 },
				{ start, 0, 6, 3, 16973825 }, { start, 0, 6, 0, 16973825 },
				{ start, 0, 6, -3, 16973825 }, { start, 0, 5, -5, 16973825 },
				{ start, 0, 3, -6, 16973825 }, { start, 0, 0, -7, 16973825 },
				{ start, 0, -3, -6, 16973825 }, { start, 0, -5, -5, 16973825 },
				{ start, 0, -6, -3, 16973825 }, { start, 0, -7, 0, 16973825 },
				{ start, 0, -6, 3, 16973825 }, { start, 0, -5, 5, 16973825 },
				{ start, 0, -3, 6, 16973825 }, null };

		addBullet(hostileBullets, shots[index & 0xf], hostileStart, hostileEnd);
	}

	/**
	 * Releases the images and sprites either loader fetched; updateFrame calls it right after
	 * popping the screen.
	 */
	private void endStage() {
		ImageBank loader = ImageBank.getInstance();
		loader.releaseImage(this.wallImage);
		loader.releaseImage(this.bgTile);
		loader.releaseImage(this.shotImage);
		loader.releaseImage(this.orbImage);
		loader.releaseImage(this.borderImage);
		loader.releaseImage(this.tileC);
		this.bossAnim.release();
		this.hitEffect.release();
		this.heroAnim.release();
		this.particleAnim.release();
		loader.releaseImage(this.hudIcon);
	}

	/**
	 * Frames are reset only when the state changes, so repeated hits in state 1 do not restart the
	 * hit animation.
	 */
	private void setBossState(int newState) {
		if (this.bossState != newState) {
			switch (newState) {
			case 0:
				this.bossAnim.spriteId = 0;
				break;
			case 1:
				this.bossAnim.spriteId = 2;
				break;
			case 2:
				this.bossAnim.spriteId = 3;
			}

			this.bossState = newState;
			this.bossAnim.initFrames();
		}
	}

    /**
     * Tests one point. With isEnemyBullet, the point is checked against the hero box around the
     * hero. Otherwise it is checked against the target and then against live hostile-list
     * entries. A true result makes updateBullets kill the tested bullet.
     */
    private boolean hitTest(int x, int y, boolean isEnemyBullet) {
    if (isEnemyBullet) {

        // heroBox is rebuilt on each enemy-bullet test, and checkAttackHit reuses the last result.
        this.heroAnim.getFrameSize(this.heroBox);

        // move the hit box to the hero's position
        this.heroBox.offset(heroX, heroY);

        boolean hit;

        if (this.inStage) {
            hit = this.heroBox.contains(x, y);
        } else {
            // Testing y - 16 acts as a box shifted 16 px down, so outside the stage a particle
            // counts from 16 px lower.
            hit = this.heroBox.contains(x, y - 16);
        }

        // A touching bullet returns true and is removed even while the hero is invincible; only
        // the damage is skipped.
        if (hit && !GameData.hero.invincible) {
            int damage = baseDamage - heroDefence;
            if (damage > 0) GameData.hero.currentHp -= damage;

            healthPercent = GameData.hero.currentHp * 100 / GameData.hero.maxLifeCap;

            if (GameData.hero.currentHp <= 0) {
    			GameData.world.messageBox.confirmCode = 109;
    			GameData.world.messageBox.showConfirm(StringTable.getInstance().getChars((short) 132));
            }
        }

        return hit;
    }

    // A shot inside bossBox stops here and never reaches the hostile-entry check.
    if (!this.bossBox.isEmpty() && this.bossBox.contains(x, y)) {
        int damage;
        // Damage is heroDamage minus half of bossDefence, floored at 0. With heroDamage 500 and
        // bossDefence 100 that is 450.
        if ((damage = this.heroDamage - (this.bossDefence >> 1)) < 0) {
            damage = 0;
        }

        this.bossHp -= damage;
        if (this.bossHp < 0) {
            this.bossHp = 0;
        }

        // 1,000,000 HP left of 2,000,000 gives 50.
        this.bossHealthPercent = this.bossHp * 100 / this.bossHpMax;
        // A hit switches to the hit sprite unless the beam is running, so hits do not cut the beam
        // short.
        if (this.bossState != 2) {
            this.setBossState(1);
        }
        return true;
    }

    if (countBullets(hostileBullets, hostileStart, hostileEnd) == 0) {
        return false;
    }

    for (int i = this.hostileStart; i <= this.hostileEnd; ++i) {

        if (!isBulletDead(hostileBullets[i])) {

            int bx = hostileBullets[i][0] >> 16 & 0xFFFF;
            int by = hostileBullets[i][0] & 0xFFFF;
            // Ring and spray shots start with health 0 and are skipped below, so hero shots pass
            // through them and can only strike particles.
            int health = hostileBullets[i][1] & 1048575;
            int type = hostileBullets[i][4] >> 16 & 0xFF;

            if (health != 0) {

                if (Math.abs(x - bx) < 10 && Math.abs(y - by) < 10) {

                    int remaining;
                    // Each hit removes heroDamage points, floored at 0. A particle starting at 1000
                    // with heroDamage 400 goes 600, 200, 0.
                    if ((remaining = health - this.heroDamage) < 0) {
                        remaining = 0;
                    }

                    // -268435456 keeps the top four bits of [1] and clears the rest before the new
                    // health goes in.
                    hostileBullets[i][1] &= -268435456;
                    hostileBullets[i][1] |= remaining;

                    // A struck particle becomes draw type 5 (327680 is 0x50000) at frame 0.
                    // drawBullets plays it for two frames and then returns it to type 4.
                    if (type == 4 && !this.inStage) {
                        hostileBullets[i][4] &= -16711681;
                        hostileBullets[i][4] |= 327680;
                        hostileBullets[i][4] &= -65281;
                    }

                    // At 0 health the entry becomes type 6 (393216 is 0x60000) and stops.
                    // drawBullets plays its ending, then counts a death and frees it.
                    if (remaining <= 0) {
                        hostileBullets[i][4] &= -16711681;
                        hostileBullets[i][4] |= 393216;
                        hostileBullets[i][4] &= -65281;

                        hostileBullets[i][2] = 0;
                        hostileBullets[i][3] = 0;
                    }

                    // One shot harms at most one entry, the first match in list order.
                    return true;
                }
            }
        }
    }

    return false;
}

	/**
	 * Both axes must differ by at most 9 px, the same window hitTest uses for hostile entries.
	 */
	private static boolean isNear(int x1, int y1, int x2, int y2) {
		return Math.abs(x1 - x2) < 10 && Math.abs(y1 - y2) < 10;
	}

	/**
	 * Draws an 11 px black frame 2 px wider on each side, a 7 px track, the fill and a 1 px white
	 * top edge. The fill is width * percent / 100, so 180 px at 50% gives 90 px.
	 */
	private static void drawBar(Graphics g, int x, int y, int width, int height, int percent) {
		g.setColor(0);
		g.fillRect(x - 2, y - 3, width + 4, 11);
		g.setColor(5973119);
		g.fillRect(x - 1, y - 1, width + 2, 7);
		g.setColor(15343360);
		g.fillRect(x, y, width * percent / 100, 5);
		g.setColor(16777215);
		g.fillRect(x - 2, y - 3, width + 4, 1);
	}

	/**
	 * Hit-tests each live entry from start to end. A hit clears the alive byte, and
	 * removeDeadBullets compacts the slot later in the same frame.
	 */
	private void updateBullets(int[][] bullets, int start, int end) {
    if (countBullets(bullets, start, end) == 0) return;

    for (int i = start; i <= end; i++) {
        if (isBulletDead(bullets[i])) continue;

        int x = bullets[i][0] >> 16 & 0xFFFF;
        int y = bullets[i][0] & 0xFFFF;
        // This is the low byte, not the draw type in bits 16-23 that drawBullets reads.
        int type = bullets[i][4] & 0xFF;

        // type 1 bullets hit the hero, the others hit the boss or a target
        boolean hit = this.hitTest(x, y, type == 1);

        if (hit) {
            bullets[i][4] &= 0x00FFFFFF; // remove bullet
        }
    }
}

	/**
	 * Stage only. Sprites take negated positions here, as every sprite draw call in this class
	 * does.
	 */
	private void drawBoss(Graphics g) {
		if (this.inStage) {
			this.bossAnim.draw(g, -this.bossX, -this.bossY);
			int top;
			int left;
			if (this.bossState == 2) {
				top = this.bossY - 52;
				left = this.bossX - 8;
				// The beam is four nested bars, narrowing from 24 to 18 px, 320 px tall from bossY
				// - 52. With bossX 120 they span x 109 to 132, wider than the 6 px damage column
				// in checkAttackHit.
				if (this.bossAnim.frameIndex == 16) {
					g.setColor(14622755);
					g.fillRect(left - 3, top, 24, 320);
					g.setColor(16479777);
					g.fillRect(left - 2, top, 22, 320);
					g.setColor(16764771);
					g.fillRect(left - 1, top, 20, 320);
					g.setColor(16777215);
					g.fillRect(left, top, 18, 320);
				}
			}

			if (this.bossState == 1) {
				// The hit effect cycles through three spots around the boss: below for 0-4, left for
				// 7-11, and right from 13 on.
				top = this.frameCount > 17 ? this.frameCount % 17 : this.frameCount;
				if (top < 5) {
					this.hitEffect.draw(g, -this.bossX, -this.bossY + 50);
				}

				if (top >= 7 && top < 12) {
					this.hitEffect.draw(g, -this.bossX - 30, -this.bossY + 30);
				}

				if (top > 12) {
					this.hitEffect.draw(g, -this.bossX + 30, -this.bossY + 30);
				}

				if (this.hitEffect.isLastFrame()) {
					this.hitEffect.restart();
				} else {
					this.hitEffect.advanceFrame();
				}
			}

			// When the hit or attack animation ends, the boss returns to state 0, which loops on
			// its own.
			if (this.bossAnim.isLastFrame()) {
				if (this.bossState != 0) {
					this.setBossState(0);
				} else {
					this.bossAnim.restart();
				}
			} else {
				this.bossAnim.advanceFrame();
			}

		}
	}

	/**
	 * The 16-bit packing turns negatives into large values: y -20 is stored as 65516 and is caught
	 * by y >= 320.
	 */
	private static boolean isOutOfView(int[] bullet) {
		int x = bullet[0] >> 16 & 0xFFFF;
		int y = bullet[0] & 0xFFFF;
		return x < 0 || x >= 240 || y < 0 || y >= 320;
	}

	/**
	 * Compacts each list by copying its last entry into a dead or off-screen slot, clearing the
	 * old last slot and shrinking end. i steps back so the moved entry is tested too. A dead slot
	 * at end is only cleared, so an emptied list keeps start == end on a dead slot, which
	 * countBullets reads as 0.
	 */
	private void removeDeadBullets() {
		int i;
		for (i = this.heroStart; i <= this.heroEnd; ++i) {
			if (isBulletDead(this.heroBullets[i]) || isOutOfView(this.heroBullets[i])) {
				if (i < this.heroEnd) {
					System.arraycopy(this.heroBullets[this.heroEnd], 0, this.heroBullets[i], 0,
							this.heroBullets[i].length);
					this.heroBullets[this.heroEnd][4] &= 16777215;
					--this.heroEnd;
					--i;
				} else {
					this.heroBullets[this.heroEnd][4] &= 16777215;
				}
			}
		}

		for (i = this.hostileStart; i <= this.hostileEnd; ++i) {
			if (isBulletDead(this.hostileBullets[i]) || isOutOfView(this.hostileBullets[i])) {
				if (i < this.hostileEnd) {
					System.arraycopy(this.hostileBullets[this.hostileEnd], 0, this.hostileBullets[i], 0,
							this.hostileBullets[i].length);
					this.hostileBullets[this.hostileEnd][4] &= 16777215;
					--this.hostileEnd;
					--i;
				} else {
					this.hostileBullets[this.hostileEnd][4] &= 16777215;
				}
			}
		}

	}

	/**
	 * With start < end every slot counts, dead or not; start == end counts the slot only if it is
	 * alive. The wrapped branch gives 3 for length 50, start 48, end 1.
	 */
	private static int countBullets(int[][] bullets, int start, int end) {
		if (start < end) {
			return end - start + 1;
		} else if (start == end) {
			return isBulletDead(bullets[start]) ? 0 : 1;
		} else {
			return bullets.length - 1 - start + 1 + end;
		}
	}

	/**
	 * start and end arrive by value. The new bounds are written back to the hostile or hero fields
	 * chosen by the template's low byte, not by which array was passed. Callers must pair a
	 * template whose low byte is 1 with hostileBullets, and must pass the fields again on every
	 * call, as the loops here do.
	 */
	private void addBullet(int[][] bullets, int[] bullet, int start, int end) {
		if (bullet == null) {
			return;
		}
		
		// The hostile or hero bounds are chosen here and written back below.
		boolean toHostileList = (bullet[4] & 0xFF) == 1;

		// An empty list is start == end on a dead slot, which the bullet fills in place without
		// moving end; otherwise it goes after end.
		if (start == end && (bullets[start][4] >> 24) == 0) {
			System.arraycopy(bullet, 0, bullets[start], 0, bullet.length);
		} else {
			++end;
			if (end < bullets.length - 1) {
				System.arraycopy(bullet, 0, bullets[end], 0, bullet.length);
			}
		}

		if (toHostileList) {
			this.hostileStart = start;
			this.hostileEnd = end;
		} else {
			this.heroStart = start;
			this.heroEnd = end;
		}

	}

	/**
	 * Types 0 and 1 draw shotImage, 2 orbImage and 3 tileC, centred on x with y as the top edge
	 * (17 is HCENTER | TOP). Drawing runs even while updateFrame is paused, so particle
	 * animations, and the deaths they add, keep going under a dialog.
	 */
	private void drawBullets(Graphics g, int[][] bullets, int start, int end) {
    if (countBullets(bullets, start, end) == 0) return;

    for (int i = start; i <= end; i++) {

        int[] e = bullets[i];
        if (e == null) continue;

        if (isBulletDead(e)) continue;

        int lx = e[0] >> 16 & 0xFFFF;
        int ly = e[0] & 0xFFFF;
        // Types 4-6 animate through particleAnim.frames and advance their own frame, so drawing also
        // changes bullet state.
        int type = e[4] >> 16 & 0xFF;
        int frame = e[4] >> 8 & 0xFF;

        Image im = shotImage;

        if (type == 0 || type == 1) im = shotImage;
        else if (type == 2) im = orbImage;
        else if (type == 3) im = tileC;
        else if (type == 4) {

            particleAnim.frames.draw(g, 1, frame, lx, ly, particleAnim);

            // Type 4 loops frames 0 to 3; a larger start frame wraps to 0 after one draw.
            frame++;
            if (frame > 3) frame = 0;

            e[4] &= -65281;
            e[4] |= frame << 8;
            continue;
        }

        else if (type == 5) {
            particleAnim.frames.draw(g, 13, frame, lx, ly, particleAnim);
            frame++;
            // After frames 0 and 1, type 5 returns to type 4 at frame 0.
            if (frame > 1) {
                e[4] &= -65281;
                e[4] &= -16711681;
                e[4] |= 0x40000;
            } else {
                e[4] &= -65281;
                e[4] |= frame << 8;
            }
            continue;
        }

        else if (type == 6) {
            particleAnim.frames.draw(g, 17, frame, lx, ly, particleAnim);
            frame++;
            // Type 6 plays frames 0 to 14, then counts a death, clears the alive byte and zeroes
            // health.
            if (frame > 14) {
                this.deaths++;
                e[4] &= -65281;
                e[4] &= -16711681;
                e[4] |= 0x40000;
                e[4] &= 0xFFFFFF;
                e[1] = 0;
            } else {
                e[4] &= -65281;
                e[4] |= frame << 8;
            }
            continue;
        }

        g.drawImage(im, lx, ly, 17);
    }
}

	/**
	 * Draws one row with the same per-type rules and frame stepping as one pass of drawBullets'
	 * loop.
	 */
	private void drawBullet(Graphics g, int[] bullet) {
		if (bullet == null) {
			return;
		}

		if (isBulletDead(bullet)) {
			return;
		}

		int x = bullet[0] >> 16 & 0xFFFF;
		int y = bullet[0] & 0xFFFF;

		int type = bullet[4] >> 16 & 0xFF;
		int frame = bullet[4] >> 8 & 0xFF;

		Image img = shotImage;

		// Phân loại bullet
		if (type == 0 || type == 1) {
			img = shotImage;
		} else if (type == 2) {
			img = orbImage;
		} else if (type == 3) {
			img = tileC;
		} else if (type == 4) {

			// particle anim
			particleAnim.frames.draw(g, 1, frame, x, y, particleAnim);
			frame++;
			if (frame > 3)
				frame = 0;
			bullet[4] &= ~0xFF00;
			bullet[4] |= (frame << 8);
			return;

		} else if (type == 5) {

			particleAnim.frames.draw(g, 13, frame, x, y, particleAnim);
			frame++;
			if (frame > 1) {
				bullet[4] &= ~0xFF00;
				bullet[4] &= ~0xFF0000;
				bullet[4] |= 0x40000;
				return;
			}
			bullet[4] &= ~0xFF00;
			bullet[4] |= (frame << 8);
			return;

		} else if (type == 6) {

			particleAnim.frames.draw(g, 17, frame, x, y, particleAnim);
			frame++;

			if (frame > 14) {
				deaths++;
				bullet[4] &= ~0xFF00;
				bullet[4] &= ~0xFF0000;
				bullet[4] |= 0x40000;
				bullet[4] &= 0xFFFFFF;
				bullet[1] = 0;
				return;
			}

			bullet[4] &= ~0xFF00;
			bullet[4] |= (frame << 8);
			return;
		}

		// Sprite thường
		g.drawImage(img, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	public final void paintFrame(Graphics g) {
		// 50, 52, 54 and 56 are the character codes of keypad 2, 4, 6 and 8. setKeyAction does not
		// change keyAction while a dialog is open, so a held key still moves the hero then.
		switch (this.keyAction) {
		case -4:
		case 54:
			// With wallHalfWidth 20 the hero moves right from 120 in 10 px steps and stops at 210.
			if (this.heroX < 230 - this.wallHalfWidth) {
				this.heroX += 10;
			}
			break;
		case -3:
		case 52:
			if (this.heroX > 10 + this.wallHalfWidth) {
				this.heroX -= 10;
			}
			break;
		case -2:
		case 56:
			// From 270 the hero can reach 310 going down and 10 going up.
			if (this.heroY < 310) {
				this.heroY += 10;
			}
			break;
		case -1:
		case 50:
			if (this.heroY > 10) {
				this.heroY -= 10;
			}
		}

		// Logic pauses under a dialog, but the drawing below still scrolls the background and
		// advances animations.
		if (!GameData.world.messageBox.isActive() && !GameData.purchaseOverlay.isActive()) {
			this.updateFrame();
		}
		// Each later call paints over the earlier ones, so the HUD and dialogs end up on top.
		drawBackground(g);
		this.drawBoss(g);
		this.drawBullets(g, this.hostileBullets, this.hostileStart, this.hostileEnd);
		this.drawBullets(g, this.heroBullets, this.heroStart, this.heroEnd);
		this.drawHero(g);
		this.drawDeathCount(g);
		this.drawStatus(g);
		this.drawHealthBar(g);
		if (GameData.world.messageBox.isActive()) {
			GameData.world.messageBox.update();
			GameData.world.messageBox.paint(g);
		}

		if (GameData.purchaseOverlay.isActive()) {
			GameData.purchaseOverlay.draw(g);
			// The message box is painted again after the overlay so it stays on top.
			if (GameData.world.messageBox.isActive()) {
				GameData.world.messageBox.update();
				GameData.world.messageBox.paint(g);
			}
		}

	}

	/**
	 * Each of these four steps the hero 10 px within the bounds paintFrame uses.
	 */
	private void moveHeroDown() {
		if (this.heroY < 310) {
			this.heroY += 10;
		}

	}

	private void moveHeroLeft() {
		if (this.heroX > 10 + this.wallHalfWidth) {
			this.heroX -= 10;
		}

	}

	private void moveHeroRight() {
		if (this.heroX < 230 - this.wallHalfWidth) {
			this.heroX += 10;
		}

	}

	private void moveHeroUp() {
		if (this.heroY > 10) {
			this.heroY -= 10;
		}

	}

	private void drawHero(Graphics g) {
		this.heroAnim.draw(g, -this.heroX, -this.heroY);
		if (GameData.hero.invincible && !GameData.purchaseOverlay.isActive() && !GameData.world.messageBox.isActive()) {
			GameCanvas.tickCount++;
			// healEffect's own position is zeroed so that the offset passed to draw alone places
			// it on the hero.
			GameData.hero.healEffect.posX = 0;
			GameData.hero.healEffect.posY = 0;
			GameData.hero.healEffect.draw(g, -this.heroX, -this.heroY);
			GameData.hero.healEffect.tick();
			// GameCanvas.tickCount is advanced here once per frame while the hero is invincible and
			// no dialog is open, so time spent in a dialog does not count down invulnerability.
			if (GameCanvas.tickCount - GameData.hero.invincibleStart >= GameData.hero.invincibleDuration) {
				GameData.hero.invincible = false;
				GameData.hero.invincibleStart = 0;
				GameData.hero.invincibleDuration = 0;
			}
		}

	}

	/**
	 * Holds the same spawning and sway schedule as the block in updateFrame, for either mode.
	 */
	private void spawnEnemies() {
		int i;
		int index;
		if (!this.inStage) {
			// An even frameCount with (frameCount & 31) < 2 is a multiple of 32, so five particles
			// fall every 32 frames.
			if ((this.frameCount & 31) < 2 && (this.frameCount & 1) == 0) {
				for (i = 0; i < 5; ++i) {
					this.particleTemplate[0] = GameData.randomInt(this.wallHalfWidth + 2, 240 - this.wallHalfWidth) << 16
							| GameData.randomInt(0, 160);
					this.particleTemplate[4] &= -65281;
					this.particleTemplate[4] |= GameData.randomInt(0, this.particleAnim.lastFrame - 1) << 8;
					this.addBullet(this.hostileBullets, this.particleTemplate, this.hostileStart, this.hostileEnd);
				}
			}

		} else if (this.frameCount >= 30) {
			if ((this.frameCount & 31) < 12 && (this.frameCount & 1) == 0) {
				i = this.bossX << 16 | this.bossY - 52;
				int[][] ring = new int[][]{{i, 0, 5, 20, 16908289}, {i, 0, -5, 20, 16908289},
						{i, 0, 0, 20, 16908289}, {i, 0, 20, 20, 16908289}, {i, 0, -20, 20, 16908289},
						{i, 0, 10, 20, 16908289}, {i, 0, -10, 20, 16908289}};
				index = 0;

				while (index < ring.length) {
					this.addBullet(this.hostileBullets, ring[index], this.hostileStart, this.hostileEnd);
					++index;
				}
			}

			if ((this.frameCount & 64) == 0 && !this.bossSpawned) {
				this.bossSpawned = true;
				this.bossStartX = this.bossX;
				this.bossStartY = this.bossY - 52;
			}

			if (this.frameCount % 100 == 0) {
				this.setBossState(2);
			}

			if (this.bossSpawned && (this.frameCount & 255) < 64) {
				index = this.frameCount & 31;
				int start = this.bossStartX << 16 | this.bossStartY & 0xFFFF;
				int[][] shots = new int[][]{{start, 0, 0, 7, 16973825}, {start, 0, 5, 5, 16973825},
						{start, 0, 6, 3, 16973825}, {start, 0, 6, 0, 16973825}, {start, 0, 6, -3, 16973825},
						{start, 0, 5, -5, 16973825}, {start, 0, 3, -6, 16973825}, {start, 0, 0, -7, 16973825},
						{start, 0, -3, -6, 16973825}, {start, 0, -5, -5, 16973825}, {start, 0, -6, -3, 16973825},
						{start, 0, -7, 0, 16973825}, {start, 0, -6, 3, 16973825}, {start, 0, -5, 5, 16973825},
						{start, 0, -3, 6, 16973825}, null};
				this.addBullet(this.hostileBullets, shots[index & 15], this.hostileStart, this.hostileEnd);
			}

			if (this.frameCount % 50 < 10) {
				this.bossX -= 5;
				if (this.bossX < 110) {
					this.bossX = 110;
				}
			} else if (this.frameCount % 50 < 20) {
				this.bossX += 5;
				if (this.bossX > 130) {
					this.bossX = 130;
				}
			}

		}
	}

	/**
	 * Sway steps are 5 px, clamped to bossX 110 to 130.
	 */
	private void moveBossLeft() {
		this.bossX -= 5;
		if (this.bossX < 110) {
			this.bossX = 110;
		}

	}

	private void moveBossRight() {
		this.bossX += 5;
		if (this.bossX > 130) {
			this.bossX = 130;
		}

	}

	private void updateFrame() {
		// Recomputed every frame, so HP changed elsewhere shows on the bar.
		this.healthPercent = GameData.hero.currentHp * 100 / GameData.hero.maxLifeCap;
		// A dead hero freezes the battle; nothing moves or spawns while the death dialog is up.
		if (GameData.hero.currentHp <= 0) {
			return;
		} else if (this.inStage && this.bossHp <= 0) {
			GameData.setCount("Qua cửa trò chơi", 1);
			GameCanvas.popScreen();
			GameData.world.paused = false;
			if (GameData.world.waitingRunner != null) {
				GameData.world.waitingRunner.onAnimDone(0, null);
			}

			this.endStage();
		} else {
			int i;
			// On even frames, three markers launch from around the hero. The left and right ones
			// sit 10 px to the sides and 10 px up, the middle one 20 px up. Each climbs 30 px per
			// frame. Their low byte of 0 puts them in the hero list, where hitTest checks them
			// against the target and against hostile-list entries.
			if ((this.frameCount & 1) == 0) {
				// Shift binds looser than minus, so this is (heroX - 10) << 16.
				this.shotLeftX = this.heroX - 10 << 16;
				this.shotRightX = this.heroX + 10 << 16;
				this.shotMidY = this.heroY - 20;
				this.shotSideY = this.heroY - 10;
				this.heroShotLeft[0] = this.shotLeftX | this.shotSideY;
				this.heroShotRight[0] = this.shotRightX | this.shotSideY;
				this.heroShotMid[0] = (this.heroX << 16) | this.shotMidY;
				this.addBullet(this.heroBullets, this.heroShotLeft, this.heroStart, this.heroEnd);
				this.addBullet(this.heroBullets, this.heroShotMid, this.heroStart, this.heroEnd);
				this.addBullet(this.heroBullets, this.heroShotRight, this.heroStart, this.heroEnd);
			}

			if (!this.inStage) {
				// On every 32nd frame, five particles fall; spawnParticles describes the ranges.
				if ((this.frameCount & 31) < 2 && (this.frameCount & 1) == 0) {
					for (i = 0; i < 5; ++i) {
						this.particleTemplate[0] = GameData.randomInt(this.wallHalfWidth + 2, 240 - this.wallHalfWidth)
								<< 16 | GameData.randomInt(0, 160);
						this.particleTemplate[4] &= -65281;
						this.particleTemplate[4] |= GameData.randomInt(0, this.particleAnim.lastFrame - 1) << 8;
						this.addBullet(this.hostileBullets, this.particleTemplate, this.hostileStart, this.hostileEnd);
					}
				}
			} else if (this.frameCount >= 30) {
				int index;
				// Fires on counts 0, 2, up to 10 of each 32 frames: six rings of seven shots from
				// count 32 on, each falling 20 px per frame with dx from -20 to 20.
				if ((this.frameCount & 31) < 12 && (this.frameCount & 1) == 0) {
					// Minus binds tighter than shift, and | binds loosest, so this is (bossX <<
					// 16) | (bossY - 52). bossX 120 and bossY 130 give x 120, y 78.
					i = this.bossX << 16 | this.bossY - 52;
					// 16908289 is 0x1020001: alive, draw type 2 (orbImage), low byte 1.
					int[][] ring = new int[][]{{i, 0, 5, 20, 16908289}, {i, 0, -5, 20, 16908289},
							{i, 0, 0, 20, 16908289}, {i, 0, 20, 20, 16908289}, {i, 0, -20, 20, 16908289},
							{i, 0, 10, 20, 16908289}, {i, 0, -10, 20, 16908289}};
					index = 0;

					while (index < ring.length) {
						this.addBullet(this.hostileBullets, ring[index], this.hostileStart, this.hostileEnd);
						++index;
					}
				}

				// frameCount is at least 30 here, so this latches on the first pass. The origin
				// then stays put even while bossX moves.
				if ((this.frameCount & 64) == 0 && !this.bossSpawned) {
					this.bossSpawned = true;
					this.bossStartX = this.bossX;
					this.bossStartY = this.bossY - 52;
				}

				// The beam starts every 100 frames; drawBoss returns to state 0 when its animation
				// ends.
				if (this.frameCount % 100 == 0) {
					this.setBossState(2);
				}

				// Fires one shot per frame during counts 0 to 63 of every 256, so first on 30 to
				// 63 and then on 256 to 319. frameCount 47 gives row 15, the null row, and fires
				// nothing; 48 gives row 0, straight down at 7 px.
				if (this.bossSpawned && (this.frameCount & 255) < 64) {
					index = this.frameCount & 31;
					int start = this.bossStartX << 16 | this.bossStartY & 0xFFFF;
					int[][] shots = new int[][]{{start, 0, 0, 7, 16973825}, {start, 0, 5, 5, 16973825},
							{start, 0, 6, 3, 16973825}, {start, 0, 6, 0, 16973825}, {start, 0, 6, -3, 16973825},
							{start, 0, 5, -5, 16973825}, {start, 0, 3, -6, 16973825}, {start, 0, 0, -7, 16973825},
							{start, 0, -3, -6, 16973825}, {start, 0, -5, -5, 16973825},
							{start, 0, -6, -3, 16973825}, {start, 0, -7, 0, 16973825}, {start, 0, -6, 3, 16973825},
							{start, 0, -5, 5, 16973825}, {start, 0, -3, 6, 16973825}, null};
					this.addBullet(this.hostileBullets, shots[index & 15], this.hostileStart, this.hostileEnd);
				}

				// Counts 0 to 9 of each 50 step left, 10 to 19 step right and the rest hold, so
				// from 120 the boss reaches 110 after two steps.
				if (this.frameCount % 50 < 10) {
					this.bossX -= 5;
					if (this.bossX < 110) {
						this.bossX = 110;
					}
				} else if (this.frameCount % 50 < 20) {
					this.bossX += 5;
					if (this.bossX > 130) {
						this.bossX = 130;
					}
				}
			}

			// Bullets move before the hit tests, so tests see this frame's positions; removal
			// comes last so indexes stay fixed during the loops.
			++this.frameCount;
			this.moveBullets(this.hostileBullets, this.hostileStart, this.hostileEnd);
			this.moveBullets(this.heroBullets, this.heroStart, this.heroEnd);
			if (this.inStage) {
				// The boss box is refetched each frame in the stage and then offset to bossX,
				// bossY.
				this.bossAnim.getFrameSize(this.bossBox);
			}

			this.heroAnim.getFrameSize(this.heroFrame);
			if (!this.bossBox.isEmpty()) {
				this.bossBox.offset(this.bossX, this.bossY);
			}

			// Hostile entries go first, which refreshes heroBox for checkAttackHit whenever a live
			// hostile entry exists.
			this.updateBullets(this.hostileBullets, this.hostileStart, this.hostileEnd);
			this.updateBullets(this.heroBullets, this.heroStart, this.heroEnd);
			this.checkAttackHit();
			this.removeDeadBullets();

			// Outside the stage the battle ends at 15 destroyed particles.
			if (this.inStage && this.bossHp < 0 || !this.inStage && this.deaths >= this.maxDeaths) {
				GameData.setCount("Qua cửa trò chơi", 1);
				GameCanvas.popScreen();
				GameData.world.paused = false;
				if (GameData.world.waitingRunner != null) {
					GameData.world.waitingRunner.onAnimDone(0, null);
				}

				this.endStage();
			}

		}
	}

	/**
	 * Latches the spray origin 52 px above the boss, as updateFrame's one-time latch does.
	 */
	private void startBossAttack() {
		this.bossSpawned = true;
		this.bossStartX = this.bossX;
		this.bossStartY = this.bossY - 52;
	}

	/**
	 * One ring of seven shots from 52 px above the boss, like each volley in updateFrame.
	 */
	private void spawnBossRing() {
		int start = this.bossX << 16 | this.bossY - 52;
		int[] shot0 = new int[]{start, 0, 5, 20, 16908289};
		int[] shot1 = new int[]{start, 0, -5, 20, 16908289};
		int[] shot2 = new int[]{start, 0, 0, 20, 16908289};
		int[] shot3 = new int[]{start, 0, 20, 20, 16908289};
		int[] shot4 = new int[]{start, 0, -20, 20, 16908289};
		int[] shot5 = new int[]{start, 0, 10, 20, 16908289};
		int[] shot6 = new int[]{start, 0, -10, 20, 16908289};
		int[][] ring = new int[][]{shot0, shot1, shot2, shot3, shot4, shot5, shot6};
		int i = 0;

		while (i < ring.length) {
			this.addBullet(this.hostileBullets, ring[i], this.hostileStart, this.hostileEnd);
			++i;
		}

	}

	/**
	 * Steps a single row the way moveBullets steps each one.
	 */
	private void moveBullet(int[] bullet) {
		if (isBulletDead(bullet)) {
			return;
		}

		int lx = bullet[0] >> 16 & 0xFFFF;
		int ly = bullet[0] & 0xFFFF;
		int dx = bullet[2];
		int dy = bullet[3];

		boolean homing = bullet[1] < 0;

		if (!homing) {
			// moves in a straight line
			bullet[0] = (lx + dx) << 16 | (ly + dy) & 0xFFFF;
			return;
		}

		// homing bullets move towards the hero position
		if (Math.abs(lx - this.heroX) <= dx) {
			lx = this.heroX;
		} else if (lx > this.heroX) {
			lx -= dx;
		} else if (lx < this.heroX) {
			lx += dx;
		}

		if (Math.abs(ly - this.heroY) <= dy) {
			ly = this.heroY;
		} else if (ly > this.heroY) {
			ly -= dy;
		} else if (ly < this.heroY) {
			ly += dy;
		}

		bullet[0] = (lx << 16) | (ly & 0xFFFF);
	}

	private static boolean isBulletDead(int[] bullet) {
		// The unsigned shift means a negative flags word still reads as alive.
		return (bullet[4] >>> 24) == 0;
	}
	
	/**
	 * Moves every live row from start to end once; dead rows keep their place until
	 * removeDeadBullets.
	 */
	private void moveBullets(int[][] bullets, int start, int end) {
		if (countBullets(bullets, start, end) != 0) {
			for (int i = start; i <= end; ++i) {
				int[] bullet;
				if (!isBulletDead(bullet = bullets[i])) {
					int x = bullet[0] >> 16 & 0xFFFF;
					int y = bullet[0] & 0xFFFF;
					int dx = bullet[2];
					int dy = bullet[3];

					// A negative [1] makes the bullet chase the hero by dx and dy per axis,
					// snapping onto it once within one step. Otherwise it moves in a straight
					// line.
					boolean homing = bullet[1] < 0;

					if (!homing) {
						x += dx;
						y += dy;
					} else {
						if (Math.abs(x - this.heroX) <= dx) {
							x = this.heroX;
						} else if (x > this.heroX) {
							x -= dx;
						} else if (x < this.heroX) {
							x += dx;
						}

						if (Math.abs(y - this.heroY) <= dy) {
							y = this.heroY;
						} else if (y > this.heroY) {
							y -= dy;
						} else if (y < this.heroY) {
							y += dy;
						}
					}

					// x 120, y 78 with dx -5 and dy 20 becomes x 115, y 98, packed as (115 << 16)
					// | 98.
					bullet[0] = x << 16 | y & 0xFFFF;
				}
			}

		}
	}

	/**
	 * Applies the same key-to-direction mapping and bounds as paintFrame's switch.
	 */
	private void moveHero() {
		switch (this.keyAction) {
		case -4:
		case 54:
			if (this.heroX < 230 - this.wallHalfWidth) {
				this.heroX += 10;
			}

			return;
		case -3:
		case 52:
			if (this.heroX > 10 + this.wallHalfWidth) {
				this.heroX -= 10;
			}

			return;
		case -2:
		case 56:
			if (this.heroY < 310) {
				this.heroY += 10;
			}
			break;
		case -1:
		case 50:
			if (this.heroY > 10) {
				this.heroY -= 10;
			}

			return;
		default:
		}
	}

	/**
	 * Paints a floor column and side walls that scroll down, then advances both scroll offsets.
	 */
	private void drawBackground(Graphics g) {
		int tileHeight = this.bgTile.getHeight();
		g.setClip(0, 0, 240, 320);
		int rightX = 240 - this.wallHalfWidth;
		int borderWidth = this.borderImage.getWidth();
		int borderHeight = this.borderImage.getHeight();

		// every other tile is drawn mirrored
		int count = 0;
		int y;
		// Tiles stack downward from bgScrollY top-anchored, and the next loop stacks them upward
		// bottom-anchored, so the column covers the whole screen at any offset.
		for (y = this.bgScrollY; y < 320; y += tileHeight) {
			if ((count & 1) == 1) {
				g.drawImage(this.bgTile, 240 >> 1, y, Graphics.HCENTER | Graphics.TOP);
			} else {
				ResourceUtil.drawRegionOrImage(g, this.bgTile, 0, 0, this.bgTile.getWidth(), this.bgTile.getHeight(), 2,
						240 >> 1, y, Graphics.HCENTER | Graphics.TOP);
			}
			count++;
		}

		// Starting at 1 makes the tile just above the seam the opposite of the one below it, so
		// the alternation carries across.
		count = 1;
		for (y = this.bgScrollY; y >= 0; y -= tileHeight) {
			if ((count & 1) == 1) {
				g.drawImage(this.bgTile, 240 >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				ResourceUtil.drawRegionOrImage(g, this.bgTile, 0, 0, this.bgTile.getWidth(), this.bgTile.getHeight(), 2,
						240 >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
			}
			count++;
		}

		count = 0;
		// Odd rows draw the wall's halves in place with the border at the left. Even rows draw the
		// right half on the right, a flipped right half on the left, and the border flipped
		// against the right edge.
		for (y = this.wallScrollY; y < 320; y += tileHeight) {
			if ((count & 1) == 1) {
				ResourceUtil.drawImageClipped(g, this.wallImage, 0, y, 0, 0, this.wallHalfWidth,
						this.wallHeight);
				ResourceUtil.drawImageClipped(g, this.wallImage, rightX, y, this.wallHalfWidth, 0,
						this.wallHalfWidth, this.wallHeight);
				g.drawImage(this.borderImage, 0, y, 0);
			} else {
				ResourceUtil.drawImageClipped(g, this.wallImage, rightX, y, this.wallHalfWidth, 0,
						this.wallHalfWidth, this.wallHeight);
				ResourceUtil.drawRegionOrImage(g, this.wallImage, this.wallHalfWidth, 0, this.wallHalfWidth,
						this.wallHeight, 2, 0, y, 0);
				ResourceUtil.drawRegionOrImage(g, this.borderImage, 0, 0, borderWidth, borderHeight, 2,
						240, y, Graphics.TOP | Graphics.RIGHT);
			}
			count++;
		}

		count = 1;
		for (y = this.wallScrollY; y >= 0; y -= tileHeight) {
			if ((count & 1) == 1) {
				ResourceUtil.drawImageClipped(g, this.wallImage, 0, y - this.wallHeight, 0, 0,
						this.wallHalfWidth, this.wallHeight);
				ResourceUtil.drawImageClipped(g, this.wallImage, rightX, y - this.wallHeight,
						this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight);
				g.drawImage(this.borderImage, 0, y - this.wallHeight, 0);
			} else {
				ResourceUtil.drawImageClipped(g, this.wallImage, rightX, y - this.wallHeight,
						this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight);
				ResourceUtil.drawRegionOrImage(g, this.wallImage, this.wallHalfWidth, 0, this.wallHalfWidth,
						this.wallHeight, 2, 0, y - this.wallHeight, 0);
				ResourceUtil.drawRegionOrImage(g, this.borderImage, 0, 0, borderWidth, borderHeight, 2, 240,
						y - this.wallHeight, Graphics.TOP | Graphics.RIGHT);
			}
			count++;
		}

		this.wallScrollY += this.wallSpeed;
		this.bgScrollY += this.bgSpeed;
		if (this.wallScrollY >= 160) {
			this.wallScrollY = 0;
		}

		if (this.bgScrollY >= 160) {
			this.bgScrollY = 0;
		}

	}
}
