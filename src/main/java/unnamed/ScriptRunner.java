/*
 * Interprets one compiled script: a command count, then commands each made of a two-byte size, an
 * opcode and its operands, read in order through a ByteReader. run executes commands until one
 * sets waiting or the count is reached. A waiting command has handed this runner to the game, and
 * the game's completion report comes back through onAnimDone, which routes it by the last opcode
 * to a finisher that calls resume. Opcode 27 nests a child runner that run drives alone until it
 * ends. The scratch fields counter, total, state, stage and armed are reused by each waiting
 * opcode for its own progress, which works because run stops at every wait. Handlers act on the
 * shared game state in GameData, GameScreen and BoardManager.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ScriptRunner {

	/**
	 * Set by each command that has to wait for the game and cleared by resume. run stops after any
	 * command that leaves it true, and isFinished treats a waiting runner as unfinished.
	 */
	public boolean waiting;

	/**
	 * Index of the command being executed, counted from 0. run advances it after each command, and
	 * skipOps moves it together with the reader so that both point at the same command.
	 */
	public int pc;
	public String fileName;
	private byte[] data;
	/**
	 * Its position is the only record of where the next command starts, so pc and this position
	 * have to move together.
	 */
	private ByteReader reader;
	/**
	 * Child runner started by opcode 27; while it is set, run advances only the child.
	 */
	private ScriptRunner subScript;


	/**
	 * Scratch value reused per opcode: moveActors keeps the expected move count here,
	 * startActorAnims the finished count, transferItem the packed item id and amount,
	 * enterMiniGameGate the gate kind, showImage the image id and showStatChange the stat id.
	 */
	private int counter;
	/**
	 * Partner of counter: the finished moves for moveActors, the expected actor count for
	 * startActorAnims, the item level for transferItem and the value that the mini-game gate hands
	 * to MapView.
	 */
	private int total;
	private int commandCount;
	/**
	 * Step of the equip flows after transferItem, starting at 0; the payment prompt keeps its
	 * price here and spawnEffects the number of effects it made.
	 */
	private int state;

	/**
	 * Step of the mini-game gate flow: 1 waits on the payment prompt, 6 means the mini game was
	 * entered, 7 means a refusal message is showing, and 0 is idle.
	 */
	private int stage;
	/**
	 * For showOverlayAnim and startActorAnims, whether the script waits for completion; for
	 * transferItem, whether the item is gained rather than taken away.
	 */
	private boolean armed;

	/**
	 * Name of the count that finishChoiceMenu writes the chosen index to.
	 */
	private String choiceKey;

	/**
	 * Counts createChest calls across all runners, so default chest names get distinct numbers.
	 */
	private static int serial = 0;


	/**
	 * Shared index over the packed resources, created by openArchive and read by the constructor
	 * and loadData for any file other than ts1.dat.
	 */
	private static PackageIndex archive = null;

	public ScriptRunner() {
	}
	/**
	 * Last opcode read. onAnimDone routes completion reports by it, so it has to stay unchanged
	 * while the runner waits.
	 */
	public int opcode = 0;

	/**
	 * Has to run before a runner for any file other than ts1.dat is built, since such files are
	 * read through archive; later calls keep the first index.
	 */
	public static void openArchive() {
		if (archive == null) {
			archive = new PackageIndex("/out.idx", "/out.pkg");
		}
	}

	/**
	 * Loads the whole script into memory and reads its command count, leaving the reader at the
	 * first command. A load exception is caught here, so data stays unset when loading fails.
	 */
	public ScriptRunner(String fileName) {
		this.fileName = fileName;
		try {
			// Only ts1.dat is read from the jar root as a plain resource; every other name is
			// looked up in the archive.
			if (this.fileName.equals("ts1.dat")) {
				data = ResourceUtil.loadResourceBytes(
						new StringBuffer().append("/").append(this.fileName).toString()
				);
			} else {
				data = archive.readResource(this.fileName);
			}
		} catch (Exception e) {
		}
		reader = new ByteReader();
		reader.setData(data);

		// The first short of every script is its number of commands; restart skips over it again.
		commandCount = reader.readShort();
	}

	/**
	 * Only the innermost unfinished runner of the sub-script chain decides whether anything can
	 * run. A runner whose sub-script has finished can run: its run() ends the sub-script.
	 */
	public final boolean canRun() {
		ScriptRunner runner;

		for (runner = this; runner.subScript != null && !runner.subScript.isFinished(); runner = runner.subScript) {
		}

		if (runner.subScript == null && (runner.isFinished() || runner.waiting)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Rewinds to the first command and drops any wait so the same runner can be played again;
	 * subScript is left as it is.
	 */
	public final void restart() {
		reader.position = 0;

		this.waiting = false;
		this.pc = 0;
		// Skips the two-byte command count that heads the data.
		reader.skip(2);
	}

	/**
	 * Picks the source by the same rule as the constructor. Only fileName and data change here;
	 * the reader and pc are not touched.
	 */
	private void loadData(String name) {
		fileName = name;
		try {
			if (fileName.equals("ts1.dat")) {
				data = ResourceUtil.loadResourceBytes(
						new StringBuffer().append("/").append(fileName).toString()
				);
			} else {
				data = archive.readResource(fileName);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * run stops after the current command; resume or a completion callback clears the flag.
	 */
	public final void pause() {
		waiting = true;
	}

	/**
	 * Clears waiting on the runner that the loop below finds. On a runner with no child it simply
	 * clears that runner's own flag, which is how the finishers reached from onAnimDone end a
	 * wait.
	 */
	public final void resume() {
		ScriptRunner runner;

		// the innermost sub-script that can still run gets resumed
		for (runner = this; ; runner = runner.subScript) {

			if (runner.subScript == null) {
				break;
			}
			if (!runner.subScript.canRun()) {
				break;
			}
		}

		runner.waiting = false;
	}

	public final void run() {
		// Returns at once while the innermost active runner waits or is done, so run can be called
		// every frame during a wait.
		if (!canRun()) return;

		// While a sub-script is set, it alone advances this frame. Its completion, in this run or
		// in a resume since, is reported to this runner as opcode 27, which endSubScript handles.
		if (subScript != null) {

			subScript.run();

			if (subScript.isFinished()) {
				onAnimDone(0, null);
			}

			return;
		}

		// Executes commands back to back in one call until one sets waiting or the script ends, so
		// all non-blocking commands between two waits happen in the same call.
		while (pc < commandCount) {
			try {
				// each command starts with its byte size, then the opcode
				reader.readShort();

				// The size was read and dropped, so each handler must read exactly its own
				// operands: the reader position is all that locates the next command.
				opcode = reader.readByte();

				// Commands that wait set waiting and register this runner with the game; the game
				// later reports to onAnimDone, which picks the finisher by this same opcode.
				switch (opcode) {
					case 2:
						createActor();
						break;
					case 3:
						createUnit();
						break;
					case 4:
						setFacing();
						break;
					case 5:
						setPosition();
						break;
					case 6:
						setActorVisible();
						break;
					case 7:
						moveActors();
						break;
					case 8:
						showTitle();
						break;
					case 9:
						setAutoMode();
						break;
					case 10:
						setMovingFlag();
						break;
					case 11:
						loadMap();
						break;
					// Opcodes 12 and 13 share one handler and one operand layout.
					case 12:
						runIf();
						break;
					case 13:
						runIf();
						break;
					case 16:
						setCount();
						break;
					case 17:
						addCount();
						break;
					case 18:
						moveCameraTo();
						break;
					case 19:
						setUnitSolid();
						break;
					case 20:
						startActorAnims();
						break;
					case 21:
						addMapTriggers();
						break;
					case 22:
						addNpcScript();
						break;
					case 23:
						stopAll();
						break;
					case 24:
						showImage();
						break;
					case 25:
						acceptQuest();
						break;
					case 27:
						startSubScript();
						break;
					case 28:
						showChoiceMenu();
						break;
					case 29:
						// Setting pc to commandCount ends the loop. The increment below then leaves
						// pc at commandCount + 1, which isFinished still counts as finished through
						// its >= test.
						pc = commandCount;
						break;
					case 30:
						transferItem();
						break;
					case 32:
						createChest();
						break;
					case 33:
						setSceneActive();
						break;
					case 34:
						unlockSkill();
						break;
					case 36:
						setRoomFlag();
						break;
					case 37:
						loadMusic();
						break;
					case 38:
						setTimer();
						break;
					case 39:
						restoreActorAnims();
						break;
					case 42:
						waitFrames();
						break;
					case 43:
						showStatChange();
						break;
					case 45:
						showTextBox();
						break;
					case 46:
						setHeroState();
						break;
					case 48:
						centerCamera();
						break;
					case 49:
						setUnitFlag();
						break;
					case 50:
						showImages();
						break;
					case 51:
						showOverlayAnim();
						break;
					case 52:
						showEmptyOverlay();
						break;
					case 53:
						showActorMarkers();
						break;
					case 55:
						showScrollText();
						break;
					case 57:
						releaseUnits();
						break;
					case 60:
						useSkillSlot();
						break;
					case 61:
						askPurchase();
						break;
					case 64:
						spawnEffects();
						break;
					case 67:
						setBoardStarted();
						break;
					case 75:
						jump();
						break;
					case 76:
						addDecoration();
						break;
					case 78:
						setPlayerVisible();
						break;
					case 79:
						showSpeakerText();
						break;
					case 80:
						removeActor();
						break;
					case 81:
						waitForInput();
						break;
					case 82:
						setActorState();
						break;
					case 83:
						setInventoryOpen();
						break;
					case 84:
						startEnding();
						break;
					case 85:
						setMapId();
						break;
					case 86:
						enterMiniGameGate();
						break;
					case 87:
						setUnitScript();
						break;
					case 88:
						setUnitLevel();
						break;
					case 89:
						setUnitDirections();
						break;
					case 91:
						startCutscene();
						break;
					case 92:
						setStatusText();
						break;
					case 93:
						freezeWorld();
						break;
					case 94:
						setColorWash();
						break;
					case 95:
						showCaption();
						break;
					case 96:
						setCameraFollow();
						break;
					case 97:
						setScreenEffect();
						break;
					case 98:
						completeQuest();
						break;
					case 99:
						openQuestList();
						break;
					case 100:
						setDropItems();
						break;
					case 101:
						startItemDrops();
						break;
					default:
						break;
				}
			} catch (Exception e) {
			}

			// pc advances even when a handler threw, so a command that fails is counted as done.
			pc++;

			// Checked after pc has moved, so when the wait ends the next run starts at the
			// following command instead of repeating this one.
			if (waiting) {
				return;
			}
		}
	}

	/**
	 * A script that paused on its last command is not finished until it is resumed, even though pc
	 * has reached commandCount.
	 */
	public final boolean isFinished() {
		if (pc >= commandCount && !waiting) {
			return true;
		}
		return false;
	}

	private void jump() {
		int target = reader.readShort();
		skipOps(target);
		System.out.println(new StringBuffer("Jump ").append(target).toString());
	}

	/**
	 * Stores a drop position and a list of item ids on the hero; showPaymentPrompt names these
	 * items as rewards, and startItemDrops either clears the list or asks the hero to drop it.
	 */
	private void setDropItems() {
		short x = this.reader.readShort();
		short y = this.reader.readShort();
		// The length byte is signed; one short id follows per entry.
		byte len = this.reader.readByte();
		short[] itemIds = new short[len];
		for (int i = 0; i < len; ++i) {
			itemIds[i] = this.reader.readShort();
		}
		GameData.hero.itemIds = itemIds;
		GameData.hero.dropX = x;
		GameData.hero.dropY = y;
	}

	private void setColorWash() {
		boolean flag = this.reader.readBoolean();
		byte percent = this.reader.readByte();
		int rgb = this.reader.readInt();
		GameData.world.setColorWash(flag, percent, rgb);
	}

	private void setStatusText() {
		GameData.world.setStatusText(this.reader.readUTF());
	}

	/**
	 * A false operand discards the stored list and the script goes on; a true one waits until the
	 * drop reports back as opcode 101.
	 */
	private void startItemDrops() {
		if (!this.reader.readBoolean()) {
			GameData.hero.itemIds = null;
		} else {
			GameData.world.waitingRunner = this;
			waiting = true;
			GameData.hero.dropItems();
		}
	}

	private void finishStep() {
		resume();
	}

	private void setCameraFollow() {
		boolean follow = this.reader.readBoolean();
		String unitName = this.reader.readUTF();
		GameData.world.setFollow(follow, unitName);
	}

	/**
	 * Decodes and executes one command at the reader position with the same opcode table as run,
	 * where 14, 15, 63, 66 and 90 do nothing and read no operands. Unlike run, it neither advances
	 * pc nor stops on waiting.
	 */
	private void dispatchOp() {
		reader.readShort();
		opcode = reader.readByte();

		switch (opcode) {
			case 2:
				createActor();
				return;
			case 3:
				createUnit();
				return;
			case 4:
				setFacing();
				return;
			case 5:
				setPosition();
				return;
			case 6:
				setActorVisible();
				return;
			case 7:
				moveActors();
				return;
			case 8:
				showTitle();
				return;
			case 9:
				setAutoMode();
				return;
			case 10:
				setMovingFlag();
				return;
			case 11:
				loadMap();
				return;
			case 12:
				runIf();
				return;
			case 13:
				runIf();
				return;
			case 14:
			case 15:
				return;
			case 16:
				setCount();
				return;
			case 17:
				addCount();
				return;
			case 18:
				moveCameraTo();
				return;
			case 19:
				setUnitSolid();
				return;
			case 20:
				startActorAnims();
				return;
			case 21:
				addMapTriggers();
				return;
			case 22:
				addNpcScript();
				return;
			case 23:
				stopAll();
				return;
			case 24:
				showImage();
				return;
			case 25:
				acceptQuest();
				return;
			case 27:
				startSubScript();
				return;
			case 28:
				showChoiceMenu();
				return;
			case 29:
				pc = commandCount;
				return;
			case 30:
				transferItem();
				return;
			case 32:
				createChest();
				return;
			case 33:
				setSceneActive();
				return;
			case 34:
				unlockSkill();
				return;
			case 36:
				setRoomFlag();
				return;
			case 37:
				loadMusic();
				return;
			case 38:
				setTimer();
				return;
			case 39:
				restoreActorAnims();
				return;
			case 42:
				waitFrames();
				return;
			case 43:
				showStatChange();
				return;
			case 45:
				showTextBox();
				return;
			case 46:
				setHeroState();
				return;
			case 48:
				centerCamera();
				return;
			case 49:
				setUnitFlag();
				return;
			case 50:
				showImages();
				return;
			case 51:
				showOverlayAnim();
				return;
			case 52:
				showEmptyOverlay();
				return;
			case 53:
				showActorMarkers();
				return;
			case 55:
				showScrollText();
				return;
			case 57:
				releaseUnits();
				return;
			case 60:
				useSkillSlot();
				return;
			case 61:
				askPurchase();
				return;
			case 63:
				return;
			case 64:
				spawnEffects();
				return;
			case 66:
				return;
			case 67:
				setBoardStarted();
				return;
			case 75:
				jump();
				return;
			case 76:
				addDecoration();
				return;
			case 78:
				setPlayerVisible();
				return;
			case 79:
				showSpeakerText();
				return;
			case 80:
				removeActor();
				return;
			case 81:
				waitForInput();
				return;
			case 82:
				setActorState();
				return;
			case 83:
				setInventoryOpen();
				return;
			case 84:
				startEnding();
				return;
			case 85:
				setMapId();
				return;
			case 86:
				enterMiniGameGate();
				return;
			case 87:
				setUnitScript();
				return;
			case 88:
				setUnitLevel();
				return;
			case 89:
				setUnitDirections();
				return;
			case 90:
				return;
			case 91:
				startCutscene();
				return;
			case 92:
				setStatusText();
				return;
			case 93:
				freezeWorld();
				return;
			case 94:
				setColorWash();
				return;
			case 95:
				showCaption();
				return;
			case 96:
				setCameraFollow();
				return;
			case 97:
				setScreenEffect();
				return;
			case 98:
				completeQuest();
				return;
			case 99:
				openQuestList();
				return;
			case 100:
				setDropItems();
				return;
			case 101:
				startItemDrops();
				break;
			default:
				break;
		}
	}

	/**
	 * Only kind 0 opens the list and waits, ending on the opcode 99 report; any other kind does
	 * nothing and the script continues.
	 */
	private void openQuestList() {
		int kind = reader.readByte();
		switch (kind) {
			case 0:
				GameData.world.waitingRunner = this;
				GameData.world.openQuestList();
				waiting = true;
				break;
			default:
				break;
		}
	}

	private void finishOp33() {
		resume();
	}

	/**
	 * Only flag value 0 closes the task: it stops its progress, shows its name with the locked
	 * label, and refreshes sprites and active missions. Other values leave the task unchanged.
	 */
	private void completeQuest() {
		short taskId = reader.readShort();
		int flag = reader.readShort();
		Task task = Mission.getInstance().getNode(taskId);
		switch (flag) {
			case 0:
				task.inProgress = false;
				task.closed = true;
				GameScreen gameScreen = GameData.world;
				gameScreen.messageBox.showMessage(new StringBuffer().append(task.name).append(" ").append(gameScreen.lockedLabel).toString().toCharArray());
				gameScreen.resetSprites();
				Mission.getInstance().triggerActive();
				break;
			default:
				break;
		}
	}

	/**
	 * The stream holds the flag before the id, while setScreenEffect takes the id first.
	 */
	private void setScreenEffect() {
		boolean flag = reader.readBoolean();
		short id = reader.readShort();
		GameData.world.setScreenEffect(id, flag);
	}

	private final void showCaption() {
		GameData.world.showCaption(this.reader.readUTF().toCharArray());
	}

	/**
	 * counter holds the gate kind (0 to 2, used by enterMiniGame) and total is passed on to MapView.
	 * Kind 1, or no gateVisits, always enters directly without counting a visit. Otherwise the first
	 * three visits are free and later ones need payment.
	 */
	private void enterMiniGameGate() {
		// The wait and the waiting runner are set before any branch, so both the direct entry and
		// the payment prompt report back through opcode 86 to handleChoice.
		waiting = true;
		counter = reader.readByte();
		total = reader.readByte();

		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		// The paid count is cleared on every gate visit; handleChoice reads it on return to tell
		// whether this entry was paid.
		GameData.setCount("Qua c\u1eeda tr\u00f2 ch\u01a1i", 0);
		stage = 0;
		if (gameScreen.gateVisits != null && counter != 1) {
			int visitCount = gameScreen.getVisitCount();
			// With 2 earlier visits the third entry is still free and raises the count to 3; with
			// 3 visits the payment prompt appears instead.
			if (visitCount < 3) {
				enterMiniGame();
				GameData.world.incrementVisitCount();
			} else {
				showPaymentPrompt();
			}
		} else {
			enterMiniGame();
		}
	}

	/**
	 * Asks for 10000 gold, kept in state as the price, and lists the hero's stored drop items as
	 * the rewards. It reads GameData.hero.itemIds, so setDropItems has to have stored a list
	 * first.
	 */
	private void showPaymentPrompt() {
		GameData.world.messageBox.confirmCode = 110;
		state = 10000;

		StringBuffer msg = new StringBuffer();
		msg.append("B\u1ea1n \u0111\u00e3 s\u1eed d\u1ee5ng h\u1ebft s\u1ed1 l\u1ea7n mi\u1ec5n ph\u00ed, c\u1ea7n tr\u1ea3 ")
				.append(10000).append("Ti\u1ec1n m\u1edf ra, c\u00f3 hay kh\u00f4ng m\u1edf ra")
				.append("(c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c");
		Hashtable table = new Hashtable();

		// count the rewards by name; negative ids stand for money
		int length = GameData.hero.itemIds.length;
		for (int i = 0; i < length; ++i) {
			// Negative ids all share one fixed key whose value is 2000, replaced rather than added
			// up. Other ids are counted by item name, so ids {5, 5} for the same item list that
			// name with 2.
			if (GameData.hero.itemIds[i] < 0) {

				table.put("Ti\u1ec1n", new Integer(2000));
			} else {
				String name = new String(GameData.getItem(GameData.hero.itemIds[i]).name);
				if (table.containsKey(name)) {
					int count = ((Integer) table.get(name)).intValue();
					++count;
					table.put(name, new Integer(count));
				} else {
					table.put(name, new Integer(1));
				}
			}
		}
		// Hashtable key order is unspecified, so the rewards may appear in any order.
		Enumeration etor = table.keys();
		while (etor.hasMoreElements()) {
			msg.append(" ");
			String key = (String) etor.nextElement();
			msg.append(key).append("*").append(((Integer) table.get(key)).intValue());
		}

		msg.append(")");
		GameData.world.messageBox.showConfirm(msg.toString().toCharArray());
		// Stage 1 sends the next opcode 86 report to the payment answer in handleChoice.
		stage = 1;
	}

	/**
	 * Pushes a MapView for gate kinds 0 to 2, passing total on, and pauses the world. Any other
	 * kind pushes nothing, but stage still becomes 6.
	 */
	private void enterMiniGame() {
		stage = 6;

		switch (counter) {
			case 0:
				GameCanvas.pushScreen(new MapView(0, total));
				GameData.world.paused = true;
				return;
			case 1:
				GameCanvas.pushScreen(new MapView(1, total));
				GameData.world.paused = true;
				return;
			case 2:
				GameCanvas.pushScreen(new MapView(2, total));
				GameData.world.paused = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Callback for opcode 86. It is ignored while GameData.purchaseOverlay reports a pending state.
	 */
	private void handleChoice(int answer) {
		if (GameData.purchaseOverlay.isPending()) {
			return;
		}

		// Stage 6 is the return from the mini game. A visit count below 3, counted at entry, or
		// gate kind 1 simply resumes; returning from the first visit finds a count of 1. After the
		// entry that raised the count to 3, the return finds 3 and, unless paid, shows the prompt.
		if (stage == 6) {
			int visitCount = GameData.world.getVisitCount();
			if (visitCount < 3 || counter == 1) {
				resume();
				stage = 0;
				return;
			}
			int count = GameData.getCount("Qua c\u1eeda tr\u00f2 ch\u01a1i");
			// A count of 1 was set by a paid entry, so the script resumes without a new prompt.
			if (count != 0) {
				resume();
				stage = 0;
				return;
			}
			// The prompt leaves stage at 1, so the switch below runs stage 1 with the same answer in
			// this call.
			showPaymentPrompt();
		}
		// Stage 7 follows a refusal message: the next report clears the waiting runner and ends
		// the wait.
		if (stage == 7) {
			GameData.world.waitingRunner = null;
			resume();
			stage = 0;
			return;
		}
		GameScreen gameScreen = GameData.world;
		Player2 sprite = GameData.hero;
		switch (stage) {
			case 1: {
				// 200 accepts and 400 declines. Any other answer leaves the prompt open.
				if (answer == 200) {
					// The price in state is 10000, so 9999 gold is refused and 10000 is enough;
					// paying sets the paid count and resumes.
					if (sprite.gold < state) {
						gameScreen.messageBox.showMessageText("Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n, kh\u00f4ng mua \u0111\u01b0\u1ee3c");
						stage = 7;
					} else {
						sprite.gold -= state;
						GameData.setCount("Qua c\u1eeda tr\u00f2 ch\u01a1i", 1);
						resume();
						stage = 0;
					}
				} else if (answer == 400) {
					gameScreen.messageBox.showMessage("R\u1ea5t ti\u1ebfc, ng\u00e0i v\u1eeba tho\u00e1ng g\u1eb7p qua b\u1ea3o v\u1eadt".toCharArray());
					stage = 7;
				}
				break;
			}
			case 2: {
				// Stage 2 only asks again: 200 moves on to stage 3 without charging yet, and 400
				// refuses.
				if (answer == 400) {

					gameScreen.messageBox.showMessage("R\u1ea5t ti\u1ebfc, ng\u00e0i v\u1eeba tho\u00e1ng g\u1eb7p qua b\u1ea3o v\u1eadt".toCharArray());
					stage = 7;
				} else if (answer == 200) {
					stage = 3;
				}
				break;
			}
			case 3: {
				// Stage 3 needs strictly more gold than the price, so equal gold is refused,
				// unlike in stage 1. On success it charges, enters the mini game and counts the
				// visit.
				if (sprite.gold <= state) {
					gameScreen.messageBox.showMessage("R\u1ea5t ti\u1ebfc, ng\u00e0i v\u1eeba tho\u00e1ng g\u1eb7p qua b\u1ea3o v\u1eadt".toCharArray());
					stage = 7;
					break;
				}
				sprite.gold -= state;
				enterMiniGame();
				GameData.world.incrementVisitCount();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Switches the world to demo mode and waits; the opcode 91 report turns demo mode off in
	 * stopCutscene before resuming.
	 */
	private void startCutscene() {
		waiting = true;
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		gameScreen.setDemoMode(true);
	}

	private void stopCutscene() {
		GameData.world.setDemoMode(false);
		resume();
	}

	private void useSkillSlot() {
		GameData.hero.lendTreasure(reader.readShort());
	}

	private void setMapId() {
		GameData.map.mapId = reader.readShort();
		GameData.world.syncCamera();
	}

	/**
	 * The image id stays in counter until the opcode 24 report, when releaseImage frees that same
	 * id and resumes.
	 */
	private void showImage() {
		waiting = true;
		GameData.world.waitingRunner = this;
		counter = reader.readShort();
		Image titleImage = ImageBank.getInstance().getImage((short) counter);
		GameData.world.setBackground(titleImage);
	}

	/**
	 * Relies on counter still holding the id stored by showImage; the image is released before the
	 * wait ends.
	 */
	public final void releaseImage() {
		ImageBank.getInstance().releaseById((short) counter);
		resume();
	}

	/**
	 * Reads no operands; sets the world's inactive and selected flags and does not wait.
	 */
	private static void freezeWorld() {
		GameData.world.inactive = true;
		GameData.world.selected = true;
	}

	/**
	 * Values 0 to 9 have no effect. Any other value starts the end card with its tick count at 0
	 * and registers this runner but leaves waiting unset, so the script goes on; the opcode 84
	 * report only resumes.
	 */
	private void startEnding() {
		byte value = reader.readByte();

		switch (value) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				return;
			case 4:
				return;
			case 5:
				return;
			case 6:
				return;
			case 7:
				return;
			case 8:
				return;
			case 9:
				return;
			default:
				GameData.world.endCardShown = true;
				GameData.world.endCardTicks = 0;
				GameData.world.waitingRunner = this;
				return;
		}
	}

	private void finishEnding() {
		resume();
	}

	private void setInventoryOpen() {
		GameData.world.isInventoryOpen = this.reader.readBoolean();
	}

	private void setActorState() {
		String name = reader.readUTF();
		byte actorState = reader.readByte();
		GameData.world.setActorState(name, actorState);
	}

	/**
	 * Reads x, y and one more byte that is not used, then puts a sprite from resource 35 with
	 * sprite id 0 at that point on the ground list and adds a decoration to the map there.
	 */
	private void addDecoration() {
		GameData2 provider = GameData2.getInstance();
		short x = reader.readShort();
		short y = reader.readShort();
		reader.readByte();
		SpriteAnimation spriteAnimation = new SpriteAnimation();
		provider.register((short) 35, spriteAnimation);
		spriteAnimation.spriteId = 0;
		spriteAnimation.posX = x;
		spriteAnimation.posY = y;
		spriteAnimation.restart();
		GameData.groundList.insert(spriteAnimation);
		GameData.map.addDecoration(x, y);
	}

	private void waitForInput() {
		this.waiting = true;
		int key = this.reader.readByte();
		GameData.world.waitingRunner = this;
		// Key 0 is replaced with a value from GameData.randomInt(1, 8).
		if (key == 0) {
			key = GameData.randomInt(1, 8);
		}

		// The key goes to the world, and the opcode 81 report ends the wait.
		GameData.world.waitForDigit(key);
	}

	private void showMessageLater() {
		resume();
	}

	/**
	 * Role id and count are full ints in the stream; the opcode 79 report ends the wait.
	 */
	private void showSpeakerText() {
		this.waiting = true;
		int roleId = reader.readInt();
		int count = reader.readInt();
		char[] text = reader.readUTF().toCharArray();
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		gameScreen.showNotice(text, roleId, count);
	}

	private void skipFunctionStub() {
		resume();
	}

	/**
	 * Waits in both cases until the opcode 78 report arrives.
	 */
	private void setPlayerVisible() {
		this.waiting = true;
		boolean visible = this.reader.readBoolean();
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		if (visible) {
			gameScreen.showPlayer();
		} else {
			gameScreen.hidePlayer();
		}
	}

	private void finishPlayerVisible() {
		resume();
	}

	/**
	 * Hands the frame count and this runner to the world; the opcode 42 report resumes.
	 */
	private void waitFrames() {
		this.waiting = true;
		short frames = this.reader.readShort();
		GameData.world.waitFrames(this, frames);
	}

	private void finishWaitFrames() {
		resume();
	}

	/**
	 * True unpauses the board and moves each held timed piece back to its start and into the
	 * board's pieces, emptying the timed slots. False clears the whole board instead.
	 */
	private void releaseUnits() {
		boolean release = reader.readBoolean();
		BoardManager boardManager = BoardManager.getInstance();
		if (release) {
			boardManager.paused = false;
			for (int i = 0; i < boardManager.timedCount; i++) {
				Unit unit = boardManager.timedPieces[i];
				unit.resetToStart();
				// Each slot is nulled after its piece moves over; timedCount, the loop bound, is
				// set to 0 only after the loop.
				boardManager.registerPiece(unit);
				boardManager.timedPieces[i] = null;
			}
			boardManager.timedCount = 0;
			return;
		}
		boardManager.clearAll();
	}

	/**
	 * Static and without operands: shows a visible empty overlay and does not wait.
	 */
	private static void showEmptyOverlay() {
		GameData.world.showOverlay(null, true, false);
	}

	/**
	 * Builds an animation from the role and action ids and shows it at the given point. The script
	 * waits only when armed is read as true, and the wait ends when onResult receives 1.
	 */
	private void showOverlayAnim() {
		short roleId = reader.readShort();
		short action = reader.readShort();
		short x = reader.readShort();
		short y = reader.readShort();
		boolean visible = reader.readBoolean();
		armed = reader.readBoolean();
		if (armed) {
			waiting = true;
		}
		SpriteAnimation spriteAnimation = new SpriteAnimation();
		GameData2.getInstance().register(roleId, spriteAnimation);
		spriteAnimation.spriteId = action;
		spriteAnimation.posX = x;
		spriteAnimation.posY = y;
		spriteAnimation.initFrames();

		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		gameScreen.showOverlay(spriteAnimation, visible, armed);
	}

	/**
	 * A result of 1 resumes only while 51 is the last opcode; 0 sets the world's dirty flag; other
	 * values are ignored.
	 */
	public final void onResult(int result) {
		if (result == 1 && opcode == 51) {
			resume();
		} else if (result == 0) {
			GameData.world.dirty = true;
		}
	}

	/**
	 * Undoes startActorAnims for the named actors: the saved animation and action id come back and
	 * the saved copy is dropped. Unknown names fall back to the hero, and actors with nothing
	 * saved are left alone, so repeating the command has no further effect.
	 */
	private void restoreActorAnims() {
		short count = reader.readShort();
		BoardManager boardManager = BoardManager.getInstance();
		for (int i = 0; i < count; ++i) {
			Actor pawn = boardManager.getPiece(reader.readUTF());
			if (pawn == null) {
				pawn = GameData.hero;
			}
			if (pawn.savedFrames != null) {
				pawn.frames = pawn.savedFrames;
				pawn.spriteId = pawn.savedActionId;
				pawn.initFrames();
				pawn.savedFrames = null;
				pawn.reset();
				pawn.scripted = false;
			}
		}
	}

	private void setRoomFlag() {
		GameData.world.setRoomCleared(this.reader.readBoolean());
	}

	// skips commands until the given index; each command is prefixed with its size
	private void skipOps(int target) {
		// Starts with the reader at the command after pc. Each step raises pc and, until the
		// target is reached, skips one whole command, whose size counts the bytes after its size
		// field. For pc 5 and target 8, commands 6 and 7 are skipped and pc ends at 7.
		while (true) {
			++pc;
			// A target at or below the current pc is never met, so every remaining command is
			// skipped and the script finishes.
			if (pc == target || pc >= commandCount)
				break;
			int skip = reader.readShort();
			reader.skip(skip);
		}
		// Steps back once because run increments pc after the handler returns, which makes the
		// target the next command run.
		--pc;
	}

	/**
	 * Single entry for completion reports. It routes by the last opcode read, not by the caller,
	 * and arg differs per opcode: a choice index for 28, an answer code for 30 and 86, an event
	 * index for 50 and a result for 51. Only opcode 20 uses o. Unlisted opcodes, and 64 and 66,
	 * ignore the report.
	 */
	public final void onAnimDone(int arg, Object o) {
		switch (opcode) {
			case 7:
				advanceCounter();
				return;
			case 8:
				resume();
				return;
			case 18:
				resume();
				return;
			case 20:
				onActionDone(o);
				return;
			case 23:
				finishWaiter();
				return;
			case 24:
				releaseImage();
				return;
			case 25:
				finishQuestAccept();
				return;
			case 27:
				endSubScript();
				return;
			case 28:
				finishChoiceMenu(arg);
				return;
			case 30:
				finishTransferItem(arg);
				return;
			case 33:
				resume();
				return;
			case 34:
				checkPaymentFlag();
				return;
			case 42:
				resume();
				return;
			case 43:
				checkPayment();
				return;
			case 45:
				resume();
				return;
			case 48:
				resume();
				return;
			case 50:
				resumeIf100(arg);
				return;
			case 51:
				onResult(arg);
				return;
			case 53:
				resume();
				return;
			case 55:
				resume();
				return;
			case 61:
				finishPurchase();
				return;
			case 64:
				return;
			case 66:
				return;
			case 78:
				resume();
				return;
			case 79:
				resume();
				return;
			case 81:
				resume();
				return;
			case 84:
				resume();
				return;
			case 86:
				handleChoice(arg);
				return;
			case 91:
				stopCutscene();
				return;
			case 99:
				resume();
				break;
			case 101:
				resume();
				return;
			default:
				break;
		}

	}

	private void runCondition() {
		runIf();
	}

	private void runIf() {
		ConditionNode condition = new ConditionNode();
		// The condition reads its own operands from the reader, and the skip target follows them
		// in the stream.
		condition.handle(reader);
		int skipTarget = reader.readShort();
		// A non-zero result carries on with the next command. Zero jumps forward to the skip target
		// exactly as jump does.
		if (condition.evaluate() != 0) {
			return;
		}
		skipOps(skipTarget);
	}

	/**
	 * Puts the hero into state 2 and starts scrolling all lines joined into one text, with each
	 * line's length kept and the scroll starting at -200. Color ranges follow, then a trailing
	 * short that is read and discarded. The opcode 55 report ends the wait.
	 */
	private void showScrollText() {
		this.waiting = true;
		GameData.hero.state = 2;
		GameData.hero.reset();
		GameData.world.handleEvent(0);
		byte lineCount = reader.readByte();
		StringBuffer text = new StringBuffer();
		GameScreen gameScreen = GameData.world;
		int[] lengths = new int[lineCount];
		for (int i = 0; i < lineCount; i++) {
			String line = reader.readUTF();
			lengths[i] = line.length();
			text.append(line);
		}
		gameScreen.scrolling = true;
		gameScreen.lineLengths = lengths;
		gameScreen.scrollY = -200;
		gameScreen.scrollText = text.toString().toCharArray();
		byte rangeCount = reader.readByte();
		int[] ranges = new int[rangeCount];
		int[] colors = new int[rangeCount];
		for (int i = 0; i < rangeCount; i++) {
			// For start 5 and end 9 the length is 5, so the packed value is 5 | 5 << 16 = 327685.
			short start = reader.readShort();
			// start in the low half, length in the high half
			ranges[i] = start | ((reader.readShort() - start + 1) << 16);
			colors[i] = reader.readInt();
		}
		gameScreen.colorRanges = ranges;
		gameScreen.rangeColors = colors;
		gameScreen.waitingRunner = this;
		reader.readShort();
		this.waiting = true;
	}

	private void finishScrollText() {
		resume();
	}

	/**
	 * Adds one marker sprite from resource 44 per named actor, at the actor's x and at its y minus
	 * its current frame height. Unknown names mark the hero. The opcode 53 report ends the wait.
	 */
	private void showActorMarkers() {
		this.waiting = true;
		byte count = reader.readByte();
		SpriteAnimation[] markers = new SpriteAnimation[count];
		GameData2 provider = GameData2.getInstance();
		BoardManager boardManager = BoardManager.getInstance();
		Rect bounds = new Rect();
		for (int i = 0; i < count; i++) {
			String name = reader.readUTF();
			short action = reader.readByte();
			Actor actor;
			if ((actor = boardManager.getPiece(name)) == null) {
				actor = GameData.hero;
			}
			SpriteAnimation marker = new SpriteAnimation();
			markers[i] = marker;
			provider.register((short) 44, marker);
			marker.spriteId = action;
			marker.initFrames();
			marker.posX = actor.posX;
			actor.getFrameSize(bounds);
			markers[i].posY = actor.posY - bounds.getHeight();
		}
		GameData.world.showMarkers(markers, this);
	}

	private void finishMarkers() {
		resume();
	}

	/**
	 * Ids 81 and 127 are dropped before display, so {3, 81, 5, 127} shows {3, 5}. Only an opcode
	 * 50 report with index 100 ends the wait.
	 */
	private void showImages() {
		this.waiting = true;
		short count = reader.readShort();
		short[] imageIds = new short[count];
		int i;
		for (i = 0; i < count; ++i) {
			imageIds[i] = reader.readShort();
		}
		short[] filtered = new short[count];
		count = 0;
		for (i = 0; i < filtered.length; ++i) {
			if (imageIds[i] != 81 && imageIds[i] != 127) {
				filtered[count] = imageIds[i];
				++count;
			}
		}
		short[] trimmed = new short[count];
		System.arraycopy(filtered, 0, trimmed, 0, count);
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		gameScreen.showImages(trimmed);
	}

	private void resumeIf100(int eventIndex) {
		if (eventIndex != 100) {
			return;
		} else {
			resume();
		}
	}

	/**
	 * An unknown unit name still consumes both operands and changes nothing.
	 */
	private void setUnitFlag() {
		String name = reader.readUTF();
		boolean flag = reader.readBoolean();
		Unit piece = BoardManager.getInstance().getPiece(name);
		if (piece == null) {
			return;
		}
		piece.setFlagA(flag);
	}

	/**
	 * Moves the camera to the hero. With instant set the wait ends inside moveCamera during this
	 * same command; otherwise the opcode 48 report ends it.
	 */
	private void centerCamera() {
		waiting = true;
		boolean instant = reader.readBoolean();
		moveCamera(GameData.hero.posX, GameData.hero.posY, instant);
	}

	private void finishCamera() {
		resume();
	}

	/**
	 * Mode 2 first sends event 0 to the world. Every mode clears skipPathing, resets the hero and
	 * drops all pressed key bits.
	 */
	private void setHeroState() {
		byte mode = reader.readByte();
		if (mode == 2) {
			GameData.world.handleEvent(0);
		}
		GameData.hero.skipPathing = false;
		GameData.hero.state = mode;
		GameData.hero.reset();

		GameData.world.keys.pressedBits = 0;
	}

	/**
	 * The style byte is present only when withStyle is true and is read unsigned, 0 to 255. The
	 * opcode 45 report ends the wait.
	 */
	private void showTextBox() {
		this.waiting = true;
		String text = this.reader.readUTF();
		boolean withStyle = this.reader.readBoolean();
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		if (withStyle) {
			int style = this.reader.readByte() & 0xFF;
			gameScreen.messageBox.showPromptWithKey(text.toCharArray(), style);
		} else {
			gameScreen.messageBox.showMessage(text.toCharArray());
		}
	}

	private void finishTextBox() {
		resume();
	}

	/**
	 * Stat 11 is skipped: its operands are read, nothing changes and the wait ends at once.
	 * Otherwise the hero gains or loses amount, the message shows a prefix string, the stat name
	 * and the amount as read, and counter keeps the stat id for checkPayment.
	 */
	private void showStatChange() {
		waiting = true;
		boolean gain = reader.readBoolean();
		short statId = reader.readShort();
		short amount = reader.readShort();
		StringBuffer message = new StringBuffer();
		if (statId == 11) {
			resume();
		} else {
			if (gain) {
				message.append(StringTable.getInstance().getChars((short) 24));
			} else {
				message.append(StringTable.getInstance().getChars((short) 25));
			}
			GameData.hero.addStat(statId, gain ? amount : -amount);

			GameScreen gameScreen = GameData.world;
			gameScreen.waitingRunner = this;
			message.append(Player2.getStatName(statId)).append(amount);
			gameScreen.messageBox.showMessage(message.toString().toCharArray());
			counter = statId;
		}
	}

	/**
	 * Runs when the stat message reports. For stat 10, while the count named by string 116 is
	 * still 0, it sets that count to 1 and makes the gold offer instead of resuming; every other
	 * case resumes.
	 */
	private void checkPayment() {
		String flagKey = new String(StringTable.getInstance().getChars((short) 116));
		int count = GameData.getCount(flagKey);
		if (count == 0 && counter == 10) {
			GameData.setCount(flagKey, 1);
			GameData.purchaseOverlay.offer(this, GameScreen2.GOLD);
			return;
		}
		resume();
	}

	private void setTimer() {
		boolean flag = reader.readBoolean();
		int value = reader.readInt();
		GameData.world.setTimer(flag, value);
	}

	/**
	 * A leading boolean is read and not used; the named song is passed to playSong.
	 */
	private void loadMusic() {
		reader.readBoolean();
		String fileName = reader.readUTF();
		MusicPlayer.getInstance().playSong(fileName);
		System.out.println(new StringBuffer("LoadMusic ").append(fileName).toString());
	}

	/**
	 * Group 0 picks a basic skill; group 2 picks an ultimate skill and also stores index as the
	 * weapon index. Turning a skill off resumes at once. Turning one on shows its name and waits
	 * for the opcode 34 report, which goes to checkPaymentFlag.
	 */
	private void unlockSkill() {
		waiting = true;
		boolean unlock = reader.readBoolean();
		short group = reader.readShort();
		short index = reader.readShort();
		StatusEffect skill = null;
		switch (group) {
			case 0:
				skill = GameData.hero.basicSkills[index];
				break;
			case 2:
				skill = GameData.hero.ultimateSkills[index];
				GameData.hero.weaponIndex = index;
				break;
			default:

				break;
		}

		if (!unlock) {
			skill.enabled = false;
			resume();
		} else {
			if (!skill.enabled) {
				// Basic skill 0 is not enabled here; its type is set to 0 instead.
				if (group == 0 && index == 0) {
					skill.type = 0;
				} else {
					skill.enabled = true;
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("\u0110\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng: ");
			sb.append(skill.name);
			GameScreen gameScreen = GameData.world;
			gameScreen.waitingRunner = this;
			GameData.hero.syncSkillEffects();
			gameScreen.messageBox.showMessage(sb.toString().toCharArray());
		}
	}

	/**
	 * While the count named by string 118 is 0, it sets the count to 1 and makes the energy offer
	 * instead of resuming; once the count is set, it resumes.
	 */
	private void checkPaymentFlag() {
		String flagKey = new String(StringTable.getInstance().getChars((short) 118));
		int count = GameData.getCount(flagKey);
		if (count == 0) {
			GameData.setCount(flagKey, 1);
			GameData.purchaseOverlay.offer(this, GameScreen2.ENERGY);
		} else {
			resume();
		}
	}

	/**
	 * True ends a running battle, leaves the scene and refreshes sprites and missions; if
	 * startSubScript left pending text, that text is shown and the script waits for the opcode 33
	 * report. False stops the music and, unless a battle is running, enters and starts the scene.
	 */
	private void setSceneActive() {
		boolean active = reader.readBoolean();
		GameScreen gameScreen = GameData.world;
		if (active) {
			GameScreen2.paused = false;
			if (gameScreen.battleActive) {
				gameScreen.endBattle();
			}
			gameScreen.leaveScene();
			GameData.world.resetSprites();
			Mission.getInstance().triggerActive();
			if (gameScreen.pendingText != null && gameScreen.pendingText.length != 0) {
				gameScreen.waitingRunner = this;
				gameScreen.messageBox.showMessage(gameScreen.pendingText);
				waiting = true;
			}
			return;
		}
		MusicPlayer.getInstance().stop();
		if (gameScreen.battleActive) {
			return;
		}
		gameScreen.enterScene();
		gameScreen.startScene();
	}

	private void finishScene() {
		resume();
	}

	/**
	 * armed true means the hero gains the item; false means it is taken away at once. Category 7
	 * items show no info box, and gaining one adds it and resumes directly. Other items show their
	 * info and wait for the opcode 30 report, handled by finishTransferItem.
	 */
	private void transferItem() {
		waiting = true;
		armed = reader.readBoolean();
		short itemId = reader.readShort();
		byte amount = reader.readByte();
		byte level = reader.readByte();
		if (!armed) {
			GameData.hero.consumeItem(itemId, amount);
		}
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		if (GameData.getItem(itemId).category != 7) {
			gameScreen.messageBox.showItemInfo(armed,
					GameData.getItem(itemId), level, amount);
		} else if ((GameData.getItem(itemId).category == 7) && armed) {
			GameData.hero.addItemCount(itemId, amount);
			resume();
		}

		// item id in the high half, amount in the low half
		counter = (itemId << 16 | amount & 0xFFFF);
		total = level;
		// The equip flows start from state 0 on the first report.
		state = 0;
	}

	/**
	 * Adds the items and ends the wait before any follow-up, and clears armed so any later opcode
	 * 30 report only resumes. The follow-ups are checked in order and at most one runs: charge
	 * item hint, life-cap item use, first upgrade-stone hint, special effect use, item menu
	 * outside battle, or the upgrade confirm in battle.
	 */
	private void gainItem(short itemId, int amount) {
		Player2 sprite = GameData.hero;
		GameScreen gameScreen = GameData.world;
		sprite.addItemCount(itemId, amount);
		resume();
		armed = false;

		if (itemId == 125 && !GameScreen.cheatEnabled) {
			gameScreen.showChargeItemHint();
			return;
		}
		// Item 21 is used one unit at a time when the world reports the life-cap item; the raise
		// message appears only when maxLifeCap actually changed.
		if (itemId == 21 && GameData.world.hasLifeCapItem()) {
			sprite.consumeItem(itemId, 1);
			int previousHp = sprite.maxLifeCap;
			SkillEffect.EMPTY.info = GameData.getItem(itemId);
			SkillEffect.EMPTY.applyToPlayer();
			sprite.recalcStats();
			if (sprite.maxLifeCap != previousHp) {
				gameScreen.showLifeCapRaised(previousHp, sprite.maxLifeCap);
			}
			armed = false;
			return;
		}
		if (!GameScreen.upgradeHintShown && gameScreen.isUpgradeStone(itemId)) {
			gameScreen.showUpgradeHint(itemId);
			armed = false;
			return;
		}
		// Special effects are consumed in full and applied once per unit, so an amount of 3
		// applies the effect 3 times.
		if (SkillEffect.isSpecialEffect(itemId)) {
			sprite.consumeItem(itemId, amount);
			for (int i = 0; i < amount; ++i) {
				SkillEffect.EMPTY.info = GameData.getItem(itemId);
				SkillEffect.EMPTY.applyToPlayer();
			}
			return;
		}
		if (!gameScreen.battleMode) {
			gameScreen.openItemMenu(itemId);
			armed = false;
			return;
		}
		if (gameScreen.isUpgradeStone(itemId)) {
			gameScreen.messageBox.confirmCode = 111;
			gameScreen.messageBox.showConfirm("\u0110\u1ea1t \u0111\u01b0\u1ee3c C\u01b0\u1eddng H\u00f3a Th\u1ea1ch, c\u00f3 l\u1eadp t\u1ee9c c\u01b0\u1eddng h\u00f3a v\u0169 kh\u00ed v\u00e0 trang b\u1ecb kh\u00f4ng?".toCharArray());
			armed = false;
		}
	}

	/**
	 * Runs once per opcode 30 report, advancing state. State 0 equips slot 0 at once, or with
	 * askWeaponSwap asks first and moves to 2. State 2 swaps on answer 200 unless the realm is too
	 * low, which shows a message and moves to 3. States 2 and 3 then show the sword set banner if
	 * earned, moving to 4, or finish; state 4 finishes.
	 */
	private void equipWeapon(short itemId, short level, int answer) {
		Player2 player = GameData.hero;
		GameScreen gameScreen = GameData.world;
		SkillEffect[] slots = player.equippedItems;
		// An item the hero lacks is added first so that getItem returns it; the level is written
		// again on every report.
		if (player.getItem(itemId) == null) {
			player.unlockSkill(itemId);
		}
		SkillEffect skill;
		skill = player.getItem(itemId);
		skill.level = level;
		switch (state) {
			case 0: {
				if (gameScreen.askWeaponSwap) {
					StringTable table = StringTable.getInstance();
					StringBuffer sb = new StringBuffer();
					table.appendTo((short) 24, sb);
					sb.append(skill.info.name);
					table.appendTo((short) 114, sb);
					gameScreen.messageBox.confirmCode = 7;
					gameScreen.waitingRunner = this;
					gameScreen.messageBox.showConfirm(sb.toString().toCharArray());
					state = 2;
				} else {
					slots[0] = skill;
					skill.applyEachTurn();
					player.recalcStats();
					armed = false;
					gameScreen.showWeaponGain(itemId);
					resume();
					state = 1;
				}
				break;
			}
			case 2: {
				if (answer == 200) {
					gameScreen.waitingRunner = this;
					GameData.purchaseOverlay.scriptOwner = this;
					if (skill.info.requiredRealm > GameData.hero.realmLevel) {
						gameScreen.messageBox.showMessage(StringTable.getInstance().getChars((short) 34));
						state = 3;
						break;
					} else {
						SkillEffect current;
						if ((current = slots[0]) != null) {
							current.removeEffects();
						}
						player.equippedItems[0] = skill;
						skill.applyEachTurn();
						player.recalcStats();
					}
				}
				if (showSwordSetBanner()) {
					state = 4;
				} else {
					armed = false;
					resume();
				}
				break;
			}
			case 3: {
				if (showSwordSetBanner()) {
					state = 4;
				} else {
					armed = false;
					resume();
				}
				break;
			}
			case 4: {
				armed = false;
				resume();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Same flow as equipWeapon, but for slot 1 and the armor set bonus.
	 */
	private void equipArmor(short itemId, short level, int answer) {
		Player2 sprite = GameData.hero;
		GameScreen gameScreen = GameData.world;
		SkillEffect[] slots = sprite.equippedItems;
		if (sprite.getItem(itemId) == null) {
			sprite.unlockSkill(itemId);
		}
		SkillEffect skill;
		skill = sprite.getItem(itemId);
		skill.level = level;
		switch (state) {
			case 0:
				// Without the swap prompt, slot 1 is set to null and only the gain notice is
				// shown.
				if (!GameScreen.askArmorSwap) {
					sprite.equippedItems[1] = null;
					gameScreen.showArmorGain(itemId);
					armed = false;
					resume();
					break;
				}
				StringTable table = StringTable.getInstance();
				StringBuffer sb = new StringBuffer();
				table.appendTo((short) 24, sb);
				sb.append(skill.info.name);
				table.appendTo((short) 114, sb);
				gameScreen.messageBox.confirmCode = 7;
				gameScreen.waitingRunner = this;
				gameScreen.messageBox.showConfirm(sb.toString().toCharArray());
				state = 2;
				break;
			case 2:
				if (answer == 200) {
					gameScreen.waitingRunner = this;
					if (skill.info.requiredRealm > GameData.hero.realmLevel) {
						gameScreen.messageBox.showMessage(StringTable.getInstance().getChars((short) 34));
						state = 3;
						break;
					}
					SkillEffect skill2;
					if ((skill2 = slots[1]) != null) {
						skill2.removeEffects();
					}
					sprite.equippedItems[1] = skill;
					skill.applyEachTurn();
					sprite.recalcStats();
				}
				// showArmorSetBanner leaves state alone, so state 4 is set here.
				if (showArmorSetBanner()) {
					state = 4;
				} else {
					armed = false;
					resume();
				}
				break;
			case 3:
				if (showArmorSetBanner()) {
					state = 4;
				} else {
					armed = false;
					resume();
				}
				break;
			case 4:
				armed = false;
				resume();
				break;
			default:
				break;
		}
	}

	/**
	 * Items 118, 119 and 121 also set training levels 7, 6 and 8 to 1. Without the swap prompt the
	 * item goes into slot 2 at once. With it, item 121 still swaps in at once and any other item
	 * asks first and moves to state 1, where 200 swaps and any answer finishes.
	 */
	private void equipAccessory(short itemId, int answer) {
		Player2 sprite = GameData.hero;
		GameScreen gameScreen = GameData.world;
		SkillEffect[] slots = sprite.equippedItems;
		if (sprite.getItem(itemId) == null) {
			sprite.unlockSkill(itemId);
		}
		SkillEffect skill = sprite.getItem(itemId);
		switch (state) {
			case 0: {
				if (itemId == 118) {
					GameData.hero.trainingLevels[7] = 1;
				}
				if (itemId == 119) {
					GameData.hero.trainingLevels[6] = 1;
				}
				if (itemId == 121) {
					GameData.hero.trainingLevels[8] = 1;
				}
				if (!gameScreen.askAccessorySwap) {
					slots[2] = skill;
					skill.applyEachTurn();
					gameScreen.showAccessoryGain(itemId);
					armed = false;
					resume();
					break;
				}
				if (itemId == 121) {
					if (sprite.equippedItems[2] != null) {
						sprite.equippedItems[2].removeEffects();
					}
					sprite.equippedItems[2] = skill;
					skill.applyEachTurn();
					sprite.recalcStats();
					armed = false;
					resume();
					break;
				}
				StringTable table = StringTable.getInstance();
				StringBuffer sb = new StringBuffer();
				table.appendTo((short) 24, sb);
				sb.append(skill.info.name);
				table.appendTo((short) 114, sb);
				gameScreen.messageBox.confirmCode = 7;
				gameScreen.waitingRunner = this;
				gameScreen.messageBox.showConfirm(sb.toString().toCharArray());
				state = 1;
				break;
			}
			case 1:
				if (answer == 200) {
					SkillEffect skill2;
					if ((skill2 = sprite.equippedItems[2]) != null) {
						skill2.removeEffects();
					}
					sprite.equippedItems[2] = skill;
					skill.applyEachTurn();
					sprite.recalcStats();
				}
				armed = false;
				resume();
				break;
			default:
				break;
		}
	}

	/**
	 * Item 122 sets divine code 2 to 1; 123 sets codes 1 and 2 to 1 and 2; 124 sets codes 0 to 2
	 * to 1, 2 and 3. Item 122 goes straight into slot 3; the others ask first and swap in on
	 * answer 200 in state 1.
	 */
	private void equipDivineWeapon(short itemId, int answer) {
		Player2 sprite = GameData.hero;
		GameScreen gameScreen = GameData.world;
		SkillEffect[] slots = sprite.equippedItems;
		if (sprite.getItem(itemId) == null) {
			sprite.unlockSkill(itemId);
		}
		SkillEffect skill = sprite.getItem(itemId);
		switch (state) {
			case 0: {
				switch (itemId) {
					case 122:
						gameScreen.divineWeaponCodes[2] = 1;
						break;
					case 123:
						gameScreen.divineWeaponCodes[1] = 1;
						gameScreen.divineWeaponCodes[2] = 2;
						break;
					case 124:
						gameScreen.divineWeaponCodes[0] = 1;
						gameScreen.divineWeaponCodes[1] = 2;
						gameScreen.divineWeaponCodes[2] = 3;
						break;
					default:
						break;
				}
				if (itemId == 122) {
					slots[3] = skill;
					skill.applyEachTurn();
					gameScreen.showDivineWeaponGain();
					armed = false;
					resume();
					break;
				}
				StringTable table = StringTable.getInstance();
				StringBuffer sb = new StringBuffer();
				table.appendTo((short) 24, sb);
				sb.append(skill.info.name);
				table.appendTo((short) 114, sb);
				gameScreen.messageBox.confirmCode = 7;
				gameScreen.waitingRunner = this;
				gameScreen.messageBox.showConfirm(sb.toString().toCharArray());
				state = 1;
				break;
			}
			case 1:
				if (answer == 200) {
					SkillEffect skill2;
					if ((skill2 = sprite.equippedItems[3]) != null) {
						skill2.removeEffects();
					}
					sprite.equippedItems[3] = skill;
					skill.applyEachTurn();
					sprite.recalcStats();
				}
				armed = false;
				resume();
				break;
			default:
				break;
		}
	}

	// grants the set reward once every flying sword has been collected
	private boolean showSwordSetBanner() {
		Player2 player = GameData.hero;
		GameScreen gameScreen = GameData.world;
		if (gameScreen.hasAllSwords()) {
			player.unlockSkill((short) 9);
			int[] idx = {22, 4};
			int[] ints = {16777215, 16711680};
			String str = "Ch\u00fac m\u1eebng b\u1ea1n thu th\u1eadp \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 Phi ki\u1ebfm, t\u1ef1 \u0111\u1ed9ng \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u01b0\u1ee3ng c\u1ed5 Th\u1ea7n ki\u1ebfm: M\u1ed9c Thi\u00ean Th\u1ea7n Ki\u1ebfm";
			gameScreen.messageBox.showSegments(str.toCharArray(), idx, ints);
			// Setting state 4 here makes the next report finish the weapon flow.
			state = 4;
			return true;
		}
		return false;
	}

	// grants the set reward once every armor piece has been collected
	private static boolean showArmorSetBanner() {
		Player2 player = GameData.hero;
		GameScreen gameScreen = GameData.world;
		if (gameScreen.hasAllArmors()) {
			player.unlockSkill((short) 16);

			int[] idx = {22, 5};
			int[] ints = {16777215, 16711680};
			String str = "Ch\u00fac m\u1eebng b\u1ea1n thu th\u1eadp \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 Gi\u00e1p Ti\u00ean, t\u1ef1 \u0111\u1ed9ng \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u01b0\u1ee3ng c\u1ed5 Th\u1ea7n gi\u00e1p: Huy\u1ec1n Minh C\u1ed5 Gi\u00e1p";
			gameScreen.messageBox.showSegments(str.toCharArray(), idx, ints);
			return true;
		}
		return false;
	}

	/**
	 * Callback for opcode 30. It unpacks the item id and amount stored by transferItem and hands off
	 * by item type.
	 */
	private void finishTransferItem(int answer) {

		if (!armed) {
			resume();
			return;
		}

		short itemId = (short) (counter >> 16);
		int amount = counter & 0xFFFF;
		// A level of 0 or less counts as 1.
		int level = total <= 0 ? 1 : total;
		byte type = GameData.getItem(itemId).category;
		// Items of a positive type are plain gains; the rest are equipment chosen by category 1 to
		// 4.
		if (SkillEffect.isPositiveType(type)) {
			gainItem(itemId, amount);
			return;
		}
		switch (type) {
			case 1:
				equipWeapon(itemId, (short) level, answer);
				return;
			case 2:
				equipArmor(itemId, (short) level, answer);
				return;
			case 3:
				equipAccessory(itemId, answer);
				GameData.world.refreshSlots();
				return;
			case 4:
				equipDivineWeapon(itemId, answer);
				break;
			default:
				break;
		}
	}

	/**
	 * The choiceKey's count is reset to 0 and later overwritten with the chosen index by
	 * finishChoiceMenu.
	 */
	private void showChoiceMenu() {
		// Options are joined into one text, with each option's length passed alongside; the opcode
		// 28 report stores the chosen index.
		waiting = true;
		String title = reader.readUTF();
		choiceKey = reader.readUTF();

		GameData.setCount(choiceKey, 0);
		byte optionCount = reader.readByte();
		StringBuffer textBuilder = new StringBuffer();
		int[] optionLengths = new int[optionCount];
		for (int i = 0; i < optionCount; ++i) {
			String option = this.reader.readUTF();
			textBuilder.append(option);
			optionLengths[i] = option.length();
		}
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		gameScreen.messageBox.showList(
				textBuilder.toString().toCharArray(),
				title.toCharArray(),
				optionLengths);
	}

	private void finishChoiceMenu(int choiceIndex) {
		GameData.setCount(choiceKey, choiceIndex);
		resume();
	}

	/**
	 * Hides the HUD and marks the sub-script state, then builds the child from the file name in
	 * the stream. The optional text after it goes to pendingText, which setSceneActive shows
	 * later; an empty text clears it. The parent waits, and the next run drives the child.
	 */
	private void startSubScript() {
		waiting = true;
		GameScreen2.inSubScript = true;
		GameData.world.showHud = false;
		String filename = this.reader.readUTF();
		String text;
		if ((text = this.reader.readUTF()) != null && text.length() > 0) {
			GameData.world.pendingText = text.toCharArray();
		} else {
			GameData.world.pendingText = null;
		}
		this.subScript = new ScriptRunner(filename);
	}

	/**
	 * Drops the child and resumes; the HUD hidden by startSubScript is not turned back on here.
	 */
	private void endSubScript() {
		GameScreen2.inSubScript = false;
		subScript = null;
		resume();
	}

	private void acceptQuest() {
		short taskId = this.reader.readShort();
		Task task = Mission.getInstance().getNode(taskId);
		// A task already taken shows nothing, so the script goes on without waiting.
		if (task.inProgress) {
			return;
		}
		this.waiting = true;
		task.inProgress = true;
		// The task is reset and announced as string 23, a colon and its name; the opcode 25 report
		// refreshes sprites and missions in finishQuestAccept.
		task.reset();
		StringBuffer sb = new StringBuffer();
		StringTable.getInstance().appendTo((short) 23, sb);
		sb.append(":").append(task.name);
		GameScreen gameScreen = GameData.world;
		gameScreen.waitingRunner = this;
		gameScreen.messageBox.showMessage(sb.toString().toCharArray());
	}

	/**
	 * Also clears the world lock that enterMiniGame sets.
	 */
	private void finishQuestAccept() {
		resume();
		GameData.world.resetSprites();
		Mission.getInstance().triggerActive();
		GameData.world.paused = false;
	}

	/**
	 * Gives each named actor, looked up as unit, then button, then hero, a scripted animation from
	 * the given resource and action. The wait is honored only outside battle, though each actor's
	 * waitForEnd copies armed either way. Each actor reports back through owner as opcode 20.
	 */
	private void startActorAnims() {
		armed = reader.readBoolean();
		total = reader.readShort();
		if (armed && !GameData.world.battleActive) {
			counter = 0;
			waiting = true;
		}
		BoardManager boardManager = BoardManager.getInstance();
		GameData2 provider = GameData2.getInstance();
		for (int i = 0; i < total; i++) {
			String name = reader.readUTF();
			short animId = reader.readShort();
			short actionId = reader.readShort();
			Actor actor;
			if ((actor = boardManager.getPiece(name)) == null) {
				actor = boardManager.findButton(name);
			}
			if (actor == null) {
				actor = GameData.hero;
			}
			// keep the original animation so it can be restored afterwards
			if (actor.savedFrames == null) {
				// If an earlier scripted animation has not been restored yet, its saved original
				// is kept rather than overwritten.
				actor.savedFrames = actor.frames;
				actor.savedActionId = actor.spriteId;
			}
			actor.scripted = true;
			actor.autoPlay = false;
			provider.register(animId, actor);
			actor.spriteId = actionId;
			actor.owner = this;
			actor.waitForEnd = armed;
			actor.initFrames();
		}
	}

	/**
	 * counter counts reports, including those without an actor. With total 3 and waiting on, the
	 * third report brings counter to 3, which resumes and resets it to 0.
	 */
	public final void onActionDone(Object o) {
		counter++;

		Actor actor = (Actor) o;

		if (o == null) {
			return;
		}

		actor.owner = null;

		boolean waitForEnd;

		// Actors not flagged to wait get their saved animation back at once. Waiting actors keep
		// the scripted animation until opcode 39 (restoreActorAnims) restores it.
		if (!(waitForEnd = actor.waitForEnd) && actor.savedFrames != null) {

			actor.frames = actor.savedFrames;
			actor.spriteId = actor.savedActionId;
			actor.savedFrames = null;
			actor.scripted = false;
			actor.initFrames();
		}

		if (counter >= total && waitForEnd) {

			resume();
			counter = 0;
		}
	}

	/**
	 * Registers this runner without waiting and refreshes sprites and missions, so the script
	 * continues; a later opcode 23 report resumes only once the active door is done.
	 */
	private void stopAll() {
		GameData.world.waitingRunner = this;
		GameData.world.resetSprites();
		Mission.getInstance().triggerActive();
	}

	private void finishWaiter() {
		if (GameData.world.activeDoor.isDone()) {
			resume();
			GameData.world.waitingRunner = null;
		}
	}

	/**
	 * One runner is built and shared by every listed point. Coordinates are shifted right by 4,
	 * dividing by 16, so x 100 becomes 6.
	 */
	private void addMapTriggers() {
		String scriptName = this.reader.readUTF();
		ScriptRunner script = new ScriptRunner(scriptName);
		byte count = this.reader.readByte();
		for (int i = 0; i < count; ++i) {
			short x = reader.readShort();
			short y = reader.readShort();
			GameData.map.putScript(script, x >> 4, y >> 4);
		}
	}

	/**
	 * Each call builds a new runner for the named unit's slot.
	 */
	private void addNpcScript() {
		String unitName = this.reader.readUTF();
		byte slot = this.reader.readByte();
		String scriptName = this.reader.readUTF();
		BoardManager.getInstance().getPiece(unitName).setScript(new ScriptRunner(scriptName), slot);
	}

	/**
	 * A name that matches no unit but equals the reserved literal sets the direction of every
	 * piece, up to the number of named pieces; other unknown names are ignored. Each changed
	 * unit's path is reset.
	 */
	private final void setUnitDirections() {
		short count = reader.readShort();
		for (int i = 0; i < count; ++i) {
			String name = reader.readUTF();
			short direction = reader.readShort();
			BoardManager boardManager = BoardManager.getInstance();
			Unit piece = boardManager.getPiece(name);
			if (piece == null) {
				if (name.equals("T\u1ea5t c\u1ea3 NPC")) {
					Unit unit;
					int size = boardManager.piecesByName.size();
					for (int j = 0; j < size; ++j) {
						(unit = boardManager.pieces[j]).direction = direction;
						unit.resetPath();
					}
				}
			} else {
				piece.direction = direction;
				piece.resetPath();
			}
		}
	}

	private final void setUnitLevel() {
		String name = reader.readUTF();
		short level = reader.readShort();
		reader.readUTF();
		Unit piece = BoardManager.getInstance().getPiece(name);
		if (piece == null) {
			return;
		}
		piece.unitLevel = level;
		// The level gives the unit its stats and makes it fight.
		piece.applyLevelStats();
		piece.hostile = true;
	}

	/**
	 * An empty script name stores null, replacing any earlier equip script.
	 */
	private final void setUnitScript() {
		String unitName = reader.readUTF();
		boolean anyHitHurts = reader.readBoolean();
		short equipId = reader.readShort();
		String scriptName = reader.readUTF();
		Unit piece = BoardManager.getInstance().getPiece(unitName);
		if (piece == null) {
			return;
		}
		ScriptRunner script = null;
		if (scriptName != null && scriptName.length() != 0) {
			script = new ScriptRunner(scriptName);
		}
		piece.anyHitHurts = anyHitHurts;
		piece.equipId = equipId;
		piece.equipScript = script;
	}

	/**
	 * The value read is stored in passive as it is.
	 */
	private final void setUnitSolid() {
		String name = reader.readUTF();
		boolean solid = reader.readBoolean();
		BoardManager.getInstance().getPiece(name).passive = solid;
	}

	/**
	 * An instant move finishes in place and resumes before run checks waiting, so the script goes
	 * on in the same call; a scrolling move reports later as opcode 18 or 48.
	 */
	private void moveCamera(int x, int y, boolean instant) {
		if (instant) {
			GameData.world.setCamera(x, y);
			GameData.world.updateCamera();
			resume();
			return;
		}
		GameData.world.scrollCameraTo(this, x, y);
	}

	private void moveCameraTo() {
		this.waiting = true;
		// Java evaluates arguments left to right, so x, y and instant are read in stream order.
		moveCamera(this.reader.readShort(), this.reader.readShort(), this.reader.readBoolean());
	}

	private void finishCameraMove() {
		resume();
	}

	private void addCount() {
		// Name then value are read in stream order, as in setCount.
		GameData.addCount(reader.readUTF(), reader.readInt());
	}

	private void setCount() {
		GameData.setCount(reader.readUTF(), reader.readInt());
	}

	private void loadMap() {
		GameData.map = new GameMap(reader.readUTF());
	}

	private void setMovingFlag() {
		GameData.world.attacksLocked = reader.readBoolean();
	}

	/**
	 * False also clears doorScriptRunning; the value itself sets heroLocked.
	 */
	private void setAutoMode() {
		boolean value = reader.readBoolean();
		if (!value) {
			GameData.world.doorScriptRunning = false;
		}
		GameData.world.heroLocked = value;
	}

	/**
	 * Reads a title string, a body of raw UTF-16 code units, color ranges, then style, alignment
	 * and skippable flags, and starts the title; the opcode 8 report ends the wait.
	 */
	private void showTitle() {
		this.waiting = true;
		GameScreen gameScreen = GameData.world;
		gameScreen.titleText = this.reader.readUTF().toCharArray();
		short charCount = this.reader.readShort();
		char[] chars = new char[charCount];
		for (int i = 0; i < charCount; i++) {
			ByteReader r = this.reader;
			// raw big-endian UTF-16 code unit
			char c = (char) (r.data[r.position] << 8 | r.data[r.position + 1] & 0xff);
			// The position is advanced by hand because these two bytes were read straight from the
			// array.
			r.position += 2;
			chars[i] = c;
		}
		short rangeCount = this.reader.readShort();
		int[] ranges = new int[rangeCount];
		int[] colors = new int[rangeCount];
		for (int i = 0; i < rangeCount; i++) {
			short start = this.reader.readShort();
			short end = this.reader.readShort();
			colors[i] = this.reader.readInt();
			boolean highlighted = this.reader.readBoolean();
			int flag = 0;
			if (highlighted) {
				flag = 32768;
			}
			// start goes in the high half and end in the low 15 bits, with bit 15 set when
			// highlighted: start 2, end 7, highlighted gives 131072 | 7 | 32768 = 163847. This
			// layout differs from the one in showScrollText.
			ranges[i] = start << 16 | end | flag;
		}
		gameScreen.titleStyle = this.reader.readByte();
		gameScreen.titleAlign = this.reader.readByte();
		gameScreen.titleSkippable = this.reader.readBoolean();
		gameScreen.titleBody = chars;
		gameScreen.colorRanges = ranges;
		gameScreen.rangeColors = colors;
		gameScreen.startTitle();
		gameScreen.waitingRunner = this;
		gameScreen.keys.pressedBits = 0;
	}

	private void finishTitle() {
		resume();
	}

	/**
	 * Starts every listed move, using the hero for unknown names, and waits until all of them
	 * report. Coordinates are read unsigned, 0 to 65535.
	 */
	private void moveActors() {
		waiting = true;
		short count = reader.readShort();
		BoardManager boardManager = BoardManager.getInstance();
		for (int i = 0; i < count; i++) {
			String name = reader.readUTF();
			int x = reader.readShort() & 0xffff;
			int y = reader.readShort() & 0xffff;
			Unit piece;
			if ((piece = boardManager.getPiece(name)) != null) {
				piece.startMove(this, x, y);
			} else {
				GameData.hero.startMove(this, x, y);
			}
		}
		// counter is the expected count and total the number finished; each opcode 7 report goes
		// to advanceCounter.
		counter = count;
		total = 0;
	}

	/**
	 * With two moves, the first report makes total 1 and the second makes 2, which resumes.
	 */
	public final void advanceCounter() {
		total++;
		if (total >= counter) {
			resume();
		}
	}

	/**
	 * Looks up unit, then button, then the hero by label. Hiding a unit calls performAttack and
	 * only clears visible; showing a hidden unit passes it to selectBoss and inserts it into the
	 * top, ground or middle list per its level data. Buttons and the hero go in and out of the
	 * middle list.
	 */
	private void setActorVisible() {
		String name = reader.readUTF();
		boolean visible = reader.readBoolean();
		BoardManager boardManager = BoardManager.getInstance();
		Unit piece;
		if ((piece = boardManager.getPiece(name)) != null) {
			if (!visible) {
				piece.performAttack();
				piece.visible = false;
				return;
			}
			if (!piece.visible) {
				piece.visible = true;
				BoardManager.getInstance().selectBoss(piece);
				if (piece.levelData.onTopList) {
					GameData.topList.insert(piece);
					return;
				}
				if (piece.levelData.onGroundList) {
					GameData.groundList.insert(piece);
					return;
				}
				GameData.middleList.insert(piece);
			}
			return;
		}
		Button button;
		if ((button = boardManager.findButton(name)) != null) {
			if (!visible) {
				button.visible = false;
				GameData.middleList.remove(button);
				return;
			}
			button.visible = true;
			GameData.middleList.insert(button);
			return;
		}
		if (name.equals(GameData.hero.label)) {
			if (!visible) {
				GameData.middleList.remove(GameData.hero);
				GameData.hero.visible = false;
				return;
			}
			if (!GameData.hero.visible) {
				GameData.hero.visible = true;
				GameData.middleList.insert(GameData.hero);
			}
		}
	}

	/**
	 * A boss unit also clears the board's first selected slot before it is unregistered and
	 * released. Buttons are removed from the board and the middle list; the hero is only hidden.
	 */
	private void removeActor() {
		String name = reader.readUTF();
		BoardManager boardManager = BoardManager.getInstance();
		Unit piece;
		if ((piece = boardManager.getPiece(name)) != null) {
			if (piece.levelData.isBoss) {
				boardManager.selected[0] = null;
			}
			piece.performAttack();
			piece.visible = false;
			boardManager.unregisterPiece(piece);
			piece.release();
			return;
		}
		Button button;
		if ((button = boardManager.findButton(name)) != null) {
			button.visible = false;
			boardManager.removeButton(button);
			GameData.middleList.remove(button);
			button.release();
			return;
		}
		if (name.equals(GameData.hero.label)) {
			GameData.middleList.remove(GameData.hero);
			GameData.hero.visible = false;
		}
	}

	/**
	 * Creates the hero only once; a later call consumes the name, prints a message and changes
	 * nothing. The new hero loads role1.dat and gets skill 0 in weapon slot 0 with weaponIndex -1,
	 * then full life and inner power after stats are recalculated.
	 */
	private void createActor() {
		String name = reader.readUTF();
		if (GameData.hero != null) {

			System.out.println("CreateActor ERROR:Actor has existed!");
			return;
		}
		Player2 sprite = new Player2();
		sprite.label = name;
		GameData.hero = sprite;
		sprite.loadConfig("role1.dat");
		sprite.resetStats();
		sprite.direction = 1;
		sprite.reset();
		SkillEffect fist = new SkillEffect((short) 0);
		if (sprite.equippedItems[0] != null) {
			sprite.equippedItems[0].removeEffects();
		}
		sprite.equippedItems[0] = fist;
		fist.applyEachTurn();
		sprite.addItem(fist);
		sprite.weaponIndex = -1;
		sprite.recalcStats();
		sprite.syncSkillEffects();
		sprite.currentHp = sprite.maxLifeCap;
		sprite.innerPower = sprite.maxInnerPower;
	}

	private void createUnit() {
		String roleFile = reader.readUTF();
		String roleName = reader.readUTF();
		byte dir = reader.readByte();
		BoardManager boardManager = BoardManager.getInstance();
		short id = BoardManager.parseRoleId(roleFile);
		// role data is loaded once per id and cached
		LevelData roleData;
		if ((roleData = (LevelData) boardManager.roleById.get(id)) == null) {
			roleData = new LevelData();
			roleData.roleId = id;
			roleData.load(roleFile);
			boardManager.roleById.put(id, roleData);
		}
		// New units start in state 2 with their path reset and are then registered on the board.
		Unit monster = new Unit();
		monster.levelData = roleData;
		monster.label = roleName;
		monster.direction = dir;
		monster.spriteIndex = roleData.startIndex;
		monster.passive = roleData.passive;
		monster.state = 2;
		monster.reset();
		monster.resetPath();
		boardManager.registerPiece(monster);
	}

	/**
	 * Direction is read unsigned, 0 to 255. Lookup order is unit, then hero by label, then button.
	 */
	private void setFacing() {
		String targetName = reader.readUTF();
		int dir = reader.readByteValue() & 0xFF;
		BoardManager boardManager = BoardManager.getInstance();
		Unit sprite = boardManager.getPiece(targetName);
		if (sprite != null) {
			sprite.direction = dir;
			sprite.reset();
		} else if (targetName.equals(GameData.hero.label)) {
			GameData.hero.direction = dir;
			GameData.hero.reset();
		} else {
			Button button = boardManager.findButton(targetName);
			if (button != null) {
				button.direction = dir;
				button.onStart();
			}
		}
	}

	/**
	 * Units also get their packed position, and the silenced operand is applied only to a unit
	 * that is already silenced. Moving the hero clamps the camera.
	 */
	private void setPosition() {
		String targetName = reader.readUTF();
		short x = reader.readShort();
		short y = reader.readShort();
		boolean silenced = reader.readBoolean();
		BoardManager boardManager = BoardManager.getInstance();
		Unit sprite = boardManager.getPiece(targetName);
		if (sprite != null) {
			sprite.moveTo(x, y);
			sprite.setPackedPos(x, y);
			if (sprite.isSilenced())
				sprite.setSilenced(silenced);
		} else if (targetName.equals(GameData.hero.label)) {
			GameData.hero.moveTo(x, y);
			GameData.world.clampCamera();
		} else {
			Button button = boardManager.findButton(targetName);
			if (button != null) {
				button.moveTo(x, y);
			}
		}
	}

	/**
	 * If this type is already owned, the count named by string 113 is set to 1 and the script goes
	 * on. Otherwise the count is set to 0 and a confirm prompt with code 20 is shown, with the
	 * type stored as the overlay's choiceId; the opcode 61 report ends the wait. Types without a
	 * name show only the question prefix and mark.
	 */
	private void askPurchase() {
		waiting = true;
		byte type = reader.readByte();
		String flagKey = new String(StringTable.getInstance().getChars((short) 113));
		GameScreen gameScreen = GameData.world;
		GameData.purchaseOverlay.scriptOwner = this;
		if (type == 0 && Purchases.storyDone) {
			GameData.setCount(flagKey, 1);
			resume();
			return;
		} else if ((type == 10 && Purchases.bought10)
				|| (type == 9 && Purchases.bought9)
				|| (type == 14 && Purchases.bought14)
				|| (type == 15 && Purchases.bought15)
				|| (type == 16 && Purchases.bought16)) {
			GameData.setCount(flagKey, 1);
			resume();
			return;
		}
		GameData.setCount(flagKey, 0);
		StringBuffer msg = new StringBuffer();
		msg.append("C\u00f3 mua ");
		if (type == 0) {
			msg.append("K\u00edch ho\u1ea1t tr\u00f2 ch\u01a1i");
		} else if (type == 9) {
			msg.append("Long Ng\u00e2m B\u1ea3o Ki\u1ebfm c\u1ea5p 8");
		} else if (type == 14) {
			msg.append("Thi\u00ean Di\u1ec5n Chi Phong c\u1ea5p 8");
		} else if (type == 15) {
			msg.append("Th\u1ea5t Tinh Long Uy\u00ean Ki\u1ebfm c\u1ea5p 8");
		} else if (type == 16) {
			msg.append("Th\u01b0\u1ee3ng C\u1ed5 X\u00edch Ti\u00eau Ki\u1ebfm c\u1ea5p 8");
		} else if (type == 10) {
			msg.append("T\u1ee5 Linh Ch\u00e2u");
		}
		msg.append("?");
		gameScreen.messageBox.confirmCode = 20;
		gameScreen.messageBox.showConfirm(msg.toString().toCharArray());
		GameData.purchaseOverlay.choiceId = type;
	}

	private void finishPurchase() {
		GameData.purchaseOverlay.scriptOwner = null;
		resume();
	}

	/**
	 * All offsets are read before any effect is built. Each effect is moved from its template
	 * position by its offset and aimed at the player; the script does not wait, and an opcode 64
	 * report is ignored.
	 */
	private void spawnEffects() {
		String name = reader.readUTF();
		// the effect id follows a four-character prefix in the file name
		int effectId = Integer.parseInt(name.substring(4, name.indexOf(".")));
		int count = reader.readByte() & 0xff;
		short[] offsetsX = new short[count];
		short[] offsetsY = new short[count];
		for (int i = 0; i < count; i++) {
			offsetsX[i] = reader.readShort();
			offsetsY[i] = reader.readShort();
		}
		for (int i = 0; i < count; i++) {
			Arrow effect = new Arrow();
			effect.spawnTime = GameCanvas.arrowTick;
			effect.setTemplateInfo(BoardManager.getInstance().getTemplate((short) effectId));
			effect.setDirection(1);
			GameData.topList.reposition(effect, effect.posX + offsetsX[i], effect.posY + offsetsY[i]);
			effect.aimAtPlayer();
			BoardManager.getInstance().addEffect(effect);
		}
		state = count;
		stage = 0;
	}

	/**
	 * serial rises on every call, named or not, so the third call without a name gets suffix 3. An
	 * x or y operand starting with a digit is a number; anything else, including a leading minus,
	 * names a count whose value is used. Empty script names and null.dat mean no script.
	 */
	private void createChest() {
		++serial;
		String roleName = reader.readUTF();
		String x = reader.readUTF();
		String y = reader.readUTF();
		String script1Name = reader.readUTF();
		String script2Name = reader.readUTF();

		String name = reader.readUTF();
		if (name.length() == 0) {
			name = new StringBuffer().append("T\u00ean B\u1ea3o r\u01B0\u01A1ng").append(serial).toString();
		}
		BoardManager boardManager = BoardManager.getInstance();
		ResourceHeader roleData = boardManager.getRoleTypeByName(roleName);
		int xPos = 0;
		int yPos = 0;
		if (Character.isDigit(x.charAt(0))) {
			xPos = Integer.parseInt(x);
		} else {
			xPos = GameData.getCount(x);
		}
		if (Character.isDigit(y.charAt(0))) {
			yPos = Integer.parseInt(y);
		} else {
			yPos = GameData.getCount(y);
		}
		Button chest = new Button(name, xPos, yPos);
		chest.roleType = roleData;
		GameData2.getInstance().register(roleData.spriteResId, chest);
		ScriptRunner script1 = null;
		ScriptRunner script2 = null;
		if (script1Name.length() > 0 && !script1Name.equals("null.dat")) {
			script1 = new ScriptRunner(script1Name);
		}
		if (script2Name.length() > 0 && !script2Name.equals("null.dat")) {
			script2 = new ScriptRunner(script2Name);
		}
		chest.setLinks(script1, script2);
		chest.onStart();
		GameData.middleList.insert(chest);
		boardManager.addButton(chest);
	}

	/**
	 * Clears every unit's chase target before the started flag changes.
	 */
	private void setBoardStarted() {
		boolean flag = this.reader.readBoolean();
		BoardManager boardManager = BoardManager.getInstance();
		int size = boardManager.piecesByName.size();
		for (int i = 0; i < size; ++i) {
			boardManager.pieces[i].target = null;
		}
		BoardManager.started = flag;
		// Starting also makes the hero update its target.
		if (flag) {
			GameData.hero.updateTarget();
		}
	}

}
