package unnamed;
import java.util.Vector;

public final class GameWorld extends GameObject implements MessageListener {

	public static byte	mode	= 0;
	public static byte		stage;
	public HudPanel	hud;
	public static TileMap	camera;
	private static byte		cameraSpeed		= 8;	// 视网移动速度
	private static byte	copyIndex;
	private static short	scrollX;
	private static short	cursorX;
	private static Sprite			focusSprite;
	private static ScriptInterpreter	pendingScript;
	private static Sprite[]	sprites;
	public static GameState	player;

	public static Vector	actors	= new Vector();
	private static Vector	actors2			= new Vector();
	private static Vector	enemies			= new Vector();
	private static Vector	actions			= new Vector();
	private static Vector	dropSprites		= new Vector();
	private static Vector	bullets			= new Vector();
	public static byte	chapter;
	private static ScriptInterpreter	dialogScreen;
	public static ScriptInterpreter	activeScript;
	private static ScriptInterpreter	backScript;
	private static String	lastMessage;
	private static short	timer;
	public static boolean	cheatsEnabled;
	public static boolean	autoRun;
	private static boolean	running			= true;
	private static Vector	bufferedList;
	private static byte	loadStage;
	private static short[]	collisionBox;
	private static String	lastHotspot;
	private static short	mapLeft;
	private static short	mapMinY;
	private static short	cameraY;
	private static short	cameraX;
	private static boolean	viewFixed;
	private static short	cursorX2;
	private static short	cursorY;
	private static short	areaY;
	private static short	areaX;
	private static Vector	keyPresses;
	private ScriptInterpreter	overlayScreen;
	public boolean	dialogActive2;
	private boolean	active4;
	private static short	lastTime;
	private static boolean	paused;
	private static boolean	enemyVisible;
	private static boolean	hasNpcs;
	private static boolean	needsRedraw;
	private short	dragDist;
	private short	longRectX;
	private short	longRectY;
	private byte	longRectState	= -1;
	private static boolean	autoPlay;
	public static Vector	missions;
	private static int flashBase;
	public static boolean	bossActive;
	private static short	judgeHpPercent;
	private static short	enemyFloor;
	private static short	heroFloor;
	private static GameState	escortTarget;
	private static Vector deadEnemies;
	private static byte[]	spawnTypes;
	private static byte		armorType;
	private static byte			repetitionCount;
	private static boolean	inputLocked;
	private static short	healBonus;
	private static String	archivesTitle;
	private static boolean	confirmed;
	private Overlay	dialog;
	private Vector	effects	= new Vector();

	private byte[]	bossPhysicFlags;

	private byte[]	bossWeaponFlags;

	private byte[]	bossRecoveryFlags;

	private short[]	bossPhysicIds;

	private short[]	bossWeaponIds;

	private short[]	bossRecoveryIds;

	private boolean	active2	= true;
	private boolean dead = false;
	private boolean	active3	= true;
	private static ScriptInterpreter	exitTask;
	private ScriptInterpreter	propScript;
	private int idleCounter;
	private boolean	pendingFlag;
	private static Vector	effectLists[];
	private static byte	layerIndex;
	public static boolean	autoSave;
	private static short	keyIndex;
	private static boolean	locked;
	private byte equipSlot;
	private boolean	confirmPending;
	private boolean	hasUnits;
	private boolean isEnterScreen;
	public static boolean moved;
	private static boolean blackScreenAlpha;
	private static boolean blackScreenFade;
	private static short blackScreenDelay;
	private static byte blackScreenLevel;
	private static short blackScreenTime;
	private static boolean	showPlayerState;
	public static boolean	buttonPressed;
	private static int flashStart;
	private static int flashColor;
	private static String	nextMapName;

	/**
	 * Reads a rectangle from four script values given in tiles and turns each into pixels with a
	 * shift by 4, so 1 tile is 16 px. If a side is shorter than the screen, its bounds are widened
	 * by half the spare on each side, so the stored span equals the screen size. For example, with
	 * screenHeight 320, areaX 480 and cursorY 320, the spare is 160, so cameraX becomes 560 and
	 * mapMinY becomes 240.
	 */
	private static void setViewRect(ScriptInterpreter script) {
		GameWorld.areaX = (short) (script.popInt() << 4);
		GameWorld.areaY = (short) (script.popInt() << 4);
		GameWorld.cursorY = (short) (script.popInt() << 4);
		GameWorld.cursorX2 = (short) (script.popInt() << 4);
		// i2 is the horizontal spare: screenWidth minus the span from cursorX2 to areaY. If it is
		// zero or negative, the span already fills the screen, so the given bounds are kept
		// unchanged.
		int i2 = GameConfig.screenWidth - (GameWorld.areaY - GameWorld.cursorX2);
		int l2;
		GameWorld.cameraX = (short) ((l2 = GameConfig.screenHeight - (GameWorld.areaX - GameWorld.cursorY)) <= 0 ? GameWorld.areaX : GameWorld.areaX + l2 / 2);
		GameWorld.mapMinY = (short) (l2 <= 0 ? GameWorld.cursorY : GameWorld.cursorY - l2 / 2);
		GameWorld.cameraY = (short) (i2 <= 0 ? GameWorld.areaY : GameWorld.areaY + i2 / 2);
		GameWorld.mapLeft = (short) (i2 <= 0 ? GameWorld.cursorX2 : GameWorld.cursorX2 - i2 / 2);
		// Called last, once all eight bounds hold their new values.
		scrollToActor();
	}

	/**
	 * Dispatches one named script command. Arguments are popped, so each branch reads them
	 * last-first, and the pop count and order must match what the script pushed or every later
	 * value shifts. A name that matches no branch does nothing. Branches that set script.running
	 * to false stop the calling script and keep it in backScript, overlayScreen or activeScript.
	 */
	private void runScriptCommand(ScriptInterpreter script, String command) {
		int id;
		Actor actor;
		String s;
		if (command.equals("addBldg")) {
			int dir = script.popInt();
			int speed = script.popInt();
			int y = script.popInt();
			int x = script.popInt();
			String sprite = script.popString();
			String music = script.popString();
			String soundPath = script.popString();
			id = script.popInt();
			spawnProjectile(Actor.KIND_BUILDING, id, soundPath, music, sprite, x, y, speed, dir);
		} else if (command.equals("setPlayerActionBack")) {
			player.sprite.actionBack = script.popBoolean();
		} else if (command.equals("setPlayerNextAction")) {
			player.nextAction = (byte) script.popInt();
		} else if (command.equals("isMinusMp")) {
			autoPlay = script.popBoolean();
		} else if (command.equals("setBldgTarget")) {
			boolean hide = script.popBoolean();
			int step = script.popInt();
			int col = script.popInt();
			int row = script.popInt();
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, actors2)) != null) {
				actor.kind = Actor.KIND_TARGET;
				actor.targetCol = (short) row;
				actor.targetRow = (short) col;
				actor.targetStep = (byte) step;
				actor.targetCount = (byte) step;
				if (!hide) {
					script.running = false;
					backScript = script;
				} else {
					backScript = null;
				}
			}
		} else if (command.equals("getBldgX")) {
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, actors2)) != null) {
				script.setReturnInt(actor.posX);
			}
		} else if (command.equals("getBldgY")) {
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, actors2)) != null) {
				script.setReturnInt(actor.posY);
			}
		} else if (command.equals("setHaveStar")) {
			hasUnits = script.popBoolean();
		} else if (command.equals("removeEnemy")) {
			id = script.popInt();
			Sprite enemy;
			if ((enemy = findSpriteById(id, enemies)) != null) {
				GameState ds;
				if ((ds = (GameState) enemy).enemyType == 3) {
					Draw.releaseImage(enemy.sprite.frames);
				}
				enemies.removeElement(enemy);
				needsRedraw = true;
			}
		} else if (command.equals("addFireArea")) {
			int dir = script.popInt();
			int speed = script.popInt();
			int y = script.popInt();
			int x = script.popInt();
			int y1 = script.popInt();
			int x1 = script.popInt();
			String s1 = script.popString();
			s = script.popString();
			id = script.popInt();
			// The tile range includes both ends. x1..x and y1..y give (x - x1 + 1) * (y - y1 + 1)
			// spawns, and reversed bounds give none.
			int d1 = x + 1 - x1;
			int d2 = y + 1 - y1;
			for (int i = 0; i < d2; i++) {
				for (int j = 0; j < d1; j++) {
					// Converts a tile to pixels: the column centre (16 * col + 8) and the bottom
					// edge of the row (16 * (row + 1)). For example, tile (3, 2) becomes (56, 48).
					int px = (x1 + j << 4) + 8;
					int py = y1 + i + 1 << 4;
					int pd = dir;
					// A dir of -1 passes each spawn's own pixel y in place of a direction.
					if (dir == -1) {
						pd = py;
					}
					spawnProjectile(Actor.KIND_BUILDING, id, s, s1, "", px, py, speed, pd);
				}
			}
		} else if (command.equals("setRepetitionSite")) {
			int count = script.popInt();
			for (int i = 0; i < count; i++) {
				// Each site becomes three consecutive decimal strings in deadEnemies, in pop
				// order.
				deadEnemies.addElement(new StringBuffer().append("").append(script.popInt()).toString());
				deadEnemies.addElement(new StringBuffer().append("").append(script.popInt()).toString());
				deadEnemies.addElement(new StringBuffer().append("").append(script.popInt()).toString());
			}
		} else if (command.equals("setRepetitionId")) {
			int count = script.popInt();
			spawnTypes = new byte[count];
			// Filled from the end because values come off last-first, which leaves spawnTypes in
			// written order. A count of 0 gives an empty array.
			for (int i = count - 1; i >= 0; i--) {
				spawnTypes[i] = (byte) script.popInt();
			}
		} else if (command.equals("setRepetition")) {
			// Starts a repetition round by resetting the count and locking input before the dialog
			// sprite loads.
			repetitionCount = 0;
			inputLocked = true;
			archivesTitle = script.popString();
			healBonus = (short) script.popInt();
			armorType = (byte) script.popInt();
			dialog = Draw.loadSprite("/djs.sprite", "djs");
		} else if (command.equals("getRepetitionWin")) {
			script.setReturnBool(confirmed);
		}  else if (command.equals("longAttackRect")) {
			longRectY = (short) script.popInt();
			longRectX = (short) script.popInt();
			dragDist = (short) script.popInt();
			// longRectState is -1 when no long-attack rectangle is set. This command sets it to 0,
			// and closeLongRect sets it back to -1.
			longRectState = 0;
		}else if (command.equals("closeLongRect")) {
			longRectState = -1;
		}  else if (command.equals("mapToning")) {
			loadStage = (byte) script.popInt();
		} else if (command.equals("addBossBox")) {
			int y = script.popInt();
			int x = script.popInt();
			String soundPath = script.popString();
			String music = script.popString();
			id = script.popInt();
			actor = new Actor(this, id);
			actor.setPosition(x, y);
			actor.kind = Actor.KIND_BOSS;
			actor.sprite = Draw.loadSprite(music, soundPath);
			// Width and height come from entries 2 and 3 of the sprite's box.
			short[] box = actor.sprite.getBoxSize();
			actor.width = box[2];
			actor.height = box[3];
			actor.action = 1;
			addMonster(actor);
		} else if (command.equals("addBossMoney")) {
			script.popInt();
		} else if (command.equals("addBossPhysic")) {
			// Ids and flags are popped as interleaved pairs. Each call replaces the previous
			// arrays, and a count of 0 leaves them empty.
			int count = script.popInt();
			bossPhysicIds = new short[count];
			bossPhysicFlags = new byte[count];
			for (int i = 0; i < count; i++) {
				bossPhysicIds[i] = (short) script.popInt();
				bossPhysicFlags[i] = (byte) script.popInt();
			}
		} else if (command.equals("addBossWeapon")) {
			int count = script.popInt();
			bossWeaponFlags = new byte[count];
			bossWeaponIds = new short[count];
			for (int i = 0; i < count; i++) {
				bossWeaponIds[i] = (short) script.popInt();
				bossWeaponFlags[i] = (byte) script.popInt();
			}
		} else if (command.equals("addBossRecovery")) {
			int count = script.popInt();
			bossRecoveryFlags = new byte[count];
			bossRecoveryIds = new short[count];
			for (int i = 0; i < count; i++) {
				bossRecoveryIds[i] = (short) script.popInt();
				bossRecoveryFlags[i] = (byte) script.popInt();
			}
		} else if (command.equals("setBldgAction")) {
			int action = script.popInt();
			int state = script.popInt();
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, actors2)) != null) {
				actor.setState(state);
				actor.action = (byte) action;
			}
		} else if (command.equals("setNpcNextAction")) {
			int action = script.popInt();
			id = script.popInt();
			RouteActor npc;
			if ((npc = (RouteActor) findSpriteById(id, actors)) != null) {
				npc.queuedDir = (byte) action;
			}
		} else if (command.equals("setMissionEnemy")) {
			int value = script.popInt();
			id = script.popInt();
			GameState enemy = null;
			int count = enemies.size();
			// Applies to every enemy with this group id, not only the first. No match does
			// nothing.
			for (int i = count - 1; i >= 0; i--) {
				if ((enemy = (GameState) enemies.elementAt(i)).groupId != id) {
					continue;
				}
				enemy.setMission(value);
			}
		} else if (command.equals("setRevivalEnemy")) {
			int revive = script.popInt();
			id = script.popInt();
			GameState enemy = null;
			int count = enemies.size();
			for (int i = count - 1; i >= 0; i--) {
				if ((enemy = (GameState) enemies.elementAt(i)).groupId != id) {
					continue;
				}
				enemy.reviveFlag = (byte) revive;
			}
		} else if (command.equals("removeBldg")) {
			id = script.popInt();
			int count = actors2.size();
			// Removes every building with this id. Walking from the end keeps later indices valid
			// if removeProjectile drops the element from actors2.
			for (int i = count - 1; i >= 0; i--) {
				if ((actor = (Actor) actors2.elementAt(i)).id != id) {
					continue;
				}
				removeProjectile(actor);
			}
		} else if (command.equals("addNpcEffect")) {
			int effect = script.popInt();
			id = script.popInt();
			RouteActor target = null;
			// Id 0 selects the player instead of an NPC.
			if (id == 0) {
				target = player;
			} else {
				target = (RouteActor) findSpriteById(id, actors);
			}
			if (target != null) {
				addEffect(0, 12, target, effect);
			}
		} else if (command.equals("setNpcCue")) {
			boolean hide = script.popBoolean();
			int action = script.popInt();
			id = script.popInt();
			RouteActor npc;
			if ((npc = (RouteActor) findSpriteById(id, actors)) != null) {
				// hide clears the follow sprite and leaves the state unchanged. Otherwise the cue
				// sprite is attached and the action is set.
				if (hide) {
					npc.setFollowTarget(null);
				} else {
					npc.setFollowTarget(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
					npc.setState(action);
				}
			}
		} else if (command.equals("toMapCue")) {
			showText(script.popString());
		} else if (command.equals("toPropMenu")) {
			GameConfig.openNote();
			MenuScreen.drawFlag = true;
		} else if (command.equals("toGameMenu")) {
			GameConfig.openNote();
		} else if (command.equals("removeMenu")) {
			GameConfig.removeScreen(GameConfig.noteScreen);
			GameConfig.noteScreen.release();
		} else if (command.equals("isTeach")) {
			GameConfig.inputLocked = script.popBoolean();
		} else if (command.equals("setWorldMapKey")) {
			int num = script.popInt();
			// keysEnabled is true only around the synthetic keyPressed call and false again
			// afterwards. num must be a valid index into Flags.masks, or an
			// ArrayIndexOutOfBoundsException is thrown.
			Flags.bits = 1;
			GameConfig.keysEnabled = true;
			GameConfig.getInstance().keyPressed(Flags.masks[num]);
			GameConfig.keysEnabled = false;
			GameConfig.mapScreen.updateState();
		} else if (command.equals("setMenuKey")) {
			int num = script.popInt();
			Flags.bits = 1;
			GameConfig.keysEnabled = true;
			GameConfig.getInstance().keyPressed(Flags.masks[num]);
			GameConfig.keysEnabled = false;
			GameConfig.noteScreen.refresh();
		} else if (command.equals("setUserIsKepress")) {
			GameConfig.keysEnabled = script.popBoolean();
		} else if (command.equals("setTeachKey")) {
			if (keyPresses == null) {
				keyPresses = new Vector();
			}
			// The previous autoRun value is saved in dialogActive2 before autoRun is forced on.
			dialogActive2 = autoRun;
			autoRun = true;
			chapter = 1;
			enterScreen(player, null, false);
			active4 = script.popBoolean();
			int count = script.popInt();
			for (int i = 0; i < count; i++) {
				// Every entry is popped to keep the stack aligned, but only entries equal to "5"
				// queue a key.
				if ((s = script.popString()).equals("5")) {
					keyPresses.addElement(new Integer(131136));
				}
			}
			// The script is parked in overlayScreen and stopped.
			overlayScreen = script;
			script.running = false;
		} else if (command.equals("setBlackScreen")) {
			blackScreenLevel = (byte) script.popInt();
			blackScreenTime = (short) script.popInt();
			// Scales the time by screenHeight / 320 with integer division. For example, 40 at a
			// height of 640 becomes 80.
			blackScreenTime = (short) (GameConfig.screenHeight * blackScreenTime / 320);
			// The assignment is inside the condition, so the delay is reset only when the popped
			// flag is true.
			if (blackScreenAlpha = script.popBoolean()) {
				blackScreenDelay = 0;
			}
			moved = false;
			blackScreenFade = script.popBoolean();
			// The script is parked in activeScript and stopped after the map HUD is paused.
			activeScript = script;
			GameConfig.pauseMapHud();
			script.running = false;
		} else if (command.equals("playFlash")) {
			buttonPressed = true;
			flashStart = flashBase + script.popInt();
			// Parsed as hexadecimal, so "FF0000" gives 16711680. Text that is not hex throws
			// NumberFormatException.
			flashColor = Integer.parseInt(script.popString(), 16);
		} else if (command.equals("playSkill")) {

		} else {
			if (command.equals("enemyPlaySkill")) {
				script.popInt();
				int action = 0;
				id = script.popInt();
				GameState enemy;
				if ((enemy = (GameState) findSpriteById(id, enemies)) == null) {
					new StringBuffer().append("enemyVector id null:").append(id).toString();
				}
			} else if (command.equals("setEnemyAi")) {
				int i1 = script.popInt();
				GameState enemy = null;
				int count = enemies.size();
				for (int i = count - 1; i >= 0; i--) {
					(enemy = (GameState) enemies.elementAt(i)).aiLevel = (byte) i1;
				}
			} else if (command.equals("npcPlaySkill")) {
				script.popInt();
				id = script.popInt();
				RouteActor npc;
				if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
					new StringBuffer().append("normalNpcVector id null:").append(id).toString();
				}
			} else if (command.equals("drawPlaerState")) {
				showPlayerState = script.popBoolean();
			} else if (command.equals("addBox")) {
				int y = script.popInt();
				int x = script.popInt();
				String name = script.popString();
				int kind = script.popInt();
				id = script.popInt();
				int type;
				// The BoxUtil.check result decides what happens. 2 skips the box entirely. 0 adds
				// it in state 0, and 1 adds it in state 1. Any other value builds the actor but
				// never adds it.
				if ((type = BoxUtil.check(id)) == 2) {
					return;
				}
				actor = new Actor(this, id);
				// Tile to pixel, as elsewhere: column centre, bottom edge of the row.
				actor.setPosition((x << 4) + 8, y + 1 << 4);
				actor.kind = (byte) kind;
				actor.sprite = Draw.loadSprite(Actor.spritePaths[kind],
						Actor.spriteNames[kind]);
				actor.label = name;
				// Boxes get a fixed 20 x 10 size, not one from the sprite.
				actor.width = 20;
				actor.height = 10;
				if (type != 0) {
					if (type == 1) {
						actor.setState(1);
						addMonster(actor);
					}
				} else {
					actor.setState(0);
					addMonster(actor);
				}
			} else if (command.equals("openBox")) {
				int state = script.popInt();
				id = script.popInt();
				// The stored box state changes even when no actor with this id is on the map.
				BoxUtil.apply(id, state);
				if ((actor = (Actor) findSpriteById(
						id, actors2)) != null) {
					// State 1 opens the box in place, and state 2 removes it. Other states only
					// touch BoxUtil.
					if (state == 1) {
						actor.setState(1);
					} else if (state == 2) {
						removeProjectile(actor);
					}
				} else {
					new StringBuffer().append("openBox :").append(id).append("没有找到").toString();
				}
			} else if (command.equals("setMapView")) {
				int value = script.popInt();
				scrollX = (short) script.popInt();
				cursorX = (short) value;
				copyIndex = 1;
				setActiveScreen(script, true);
			} else if (command.equals("setToView")) {
				int i = script.popInt();
				scrollX = (short) script.popInt();
				cursorX = (short) i;
				// Centres the view on the tile, then clamps it to the map. The left/top edge is at
				// least 0, and the right/bottom edge is at most the map's pixel size minus the
				// screen. Because the min comes after the max, a map smaller than the screen gives
				// a negative offset. For example, tile column 2 on a 240 px screen gives 40 - 120
				// = -80, which is raised to 0.
				int x = (scrollX << 4) + 8;
				int y = (cursorX << 4) + 8;
				int viewX = x - GameConfig.screenWidth / 2;
				int viewY = y - GameConfig.screenHeight / 2;
				viewX = Math.max(viewX, 0);
				viewY = Math.max(viewY, 0);
				viewX = Math.min(viewX, (camera.getTileCols() << 4) - GameConfig.screenWidth);
				viewY = Math.min(viewY, (camera.getTileRows() << 4) - GameConfig.screenHeight);
				camera.setScroll(viewX, viewY);
				copyIndex = 1;
				setActiveScreen(script, false);
			} else if (command.equals("addNpc")) {
				int i = script.popInt();
				int j = script.popInt();
				int k = script.popInt();
				String s1 = script.popString();
				String soundPath = script.popString();
				String sprite = script.popString();
				id = script.popInt();
				RouteActor npc = new RouteActor(this);
				npc.id = (short) id;
				// The home position is stored in pixels first, so the NPC starts exactly at home.
				npc.homeX = (short) ((k << 4) + 8);
				npc.homeY = (short) (j + 1 << 4);
				npc.setPosition(npc.homeX, npc.homeY);
				npc.text = s1;
				npc.sprite = Draw.loadSprite(sprite, soundPath, false );
				npc.facing = (byte) i;
				npc.width = 20;
				npc.height = 10;
				npc.updateFacing(true);
				addNpc(npc);
			} else if (command.equals("addEnemy")) {
				boolean defeat = script.popBoolean();
				int y = script.popInt();
				int x = script.popInt();
				int facing = script.popInt();
				int speed = script.popInt();
				// The id is popped last, directly as the first argument.
				spawnEnemy(script.popInt(), speed, facing, x, y, defeat);
			} else if (command.equals("getBoxId")) {
				script.setReturnInt(timer);
			} else if (command.equals("getNpcId")) {
				script.setReturnInt(lastTime);
			} else {
				if (command.equals("setViewToEnemy")) {
					boolean pause = script.popBoolean();
					id = script.popInt();
					Sprite enemy;
					if ((enemy = findSpriteById(id, enemies)) == null) {
						new StringBuffer().append("setViewToNpc id 错误：").append(id).toString();
						return;
					}
					enterScreen(enemy, script, pause);
				} else if (command.equals("setViewToNpc")) {
					boolean pause = script.popBoolean();
					id = script.popInt();
					Sprite npc;
					if ((npc = findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setViewToNpc id 错误：").append(id).toString();
						return;
					}
					enterScreen(npc, script, pause);
				} else if (command.equals("setViewToPlayer")) {
					GameState g2 = player;
					boolean pause = script.popBoolean();
					enterScreen(g2, script, pause);
				} else if (command.equals("setViewToGrid")) {
					int y = script.popInt();
					int x = script.popInt();
					scrollX = (short) x;
					cursorX = (short) y;
					copyIndex = 1;
					setActiveScreen(script, true);
				} else if (command.equals("setCameraSpeed")) {

					cameraSpeed = (byte) script.popInt();
				} else if (command.equals("setNpcAction")) {
					int action = 0;
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcAction wrong:").append(id).toString();
						return;
					}
					npc.onResult(script, "setAction");
					npc.phase = (byte) action;
				} else if (command.equals("setNpcCartoon")) {
					int action = script.popInt();
					int state = script.popInt();
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcCartoon wrong:").append(id).toString();
						return;
					}
					npc.queueAction(state, action);
				} else if (command.equals("setEnemyCartoon")) {
					int action = script.popInt();
					int state = script.popInt();
					id = script.popInt();
					GameState g;
					if ((g = findEnemy(id)) == null) {
						new StringBuffer().append("setEnemyCartoon wrong:").append(id).toString();
						return;
					}
					g.queueAction(state, action);
				} else if (command.equals("setEnemyDir")) {
					int facing = script.popInt();
					id = script.popInt();
					GameState g;
					if ((g = findEnemy(id)) == null) {
						new StringBuffer().append("setNpcDir wrong:").append(id).toString();
						return;
					}
					g.facing = (byte) facing;
					g.updateFacing(true);
				} else if (command.equals("setNpcFlash")) {
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcAction wrong:").append(id).toString();
						return;
					}
					npc.loop = script.popBoolean();
					npc.maxSteps = (byte) script.popInt();
					npc.stepCount = 0;
					npc.slowed = script.popBoolean();
					npc.companionMover = null;
				} else if (command.equals("linkPlayer_npc")) {
					int facing = script.popInt();
					id = script.popInt();
					Sprite g;
					if ((g = findSpriteById(id, actors)) != null) {
						((RouteActor) g).hasTrail = true;
						player.facing = (byte) facing;
						player.updateFacing(true);
					}
				} else if (command.equals("setNpcRoute")) {
					id = script.popInt();
					RouteActor g;
					if ((g = (RouteActor) findSpriteById(id,
							actors)) == null) {
						new StringBuffer().append("setNpcRoute wrong:").append(id).toString();
						return;
					}
					g.onResult(script, "setRoute");
				} else if (command.equals("addNpcSaunter")) {
					int count = script.popInt();
					byte vals[] = new byte[count];
					for (int i = 0; i < count; i++) {
						vals[i] = (byte) script.popInt();
					}
					int a = script.popInt();
					String s1 = script.popString();
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcSaunter wrong:").append(id).toString();
						return;
					}
					npc.addRoute(s1, a, vals);
				} else if (command.equals("setEnemyAction")) {
					id = script.popInt();
					GameState enemy;
					if ((enemy = (GameState) findSpriteById(id, enemies)) == null) {
						new StringBuffer().append("setEnemyAction wrong:").append(id).toString();
						return;
					}
					enemy.onResult(script, "setAction");
					enemy.phase = (byte) 0;
				} else if (command.equals("setEnemyRoute")) {
					id = script.popInt();
					GameState i;
					if ((i = findEnemy(id)) == null) {
						new StringBuffer().append("setEnemyRoute wrong:").append(id).toString();
						return;
					}
					i.onResult(script, "setRoute");
				} else if (command.equals("setEnemySpeed")) {
					id = script.popInt();
					GameState i;
					if ((i = findEnemy(id)) == null) {
						new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString();
						return;
					}
					i.onResult(script, "setSpeed");
				} else if (command.equals("addEnemyEffect")) {
					int i = script.popInt();
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) != null) {
						addEffect(0, 12, enemy, i);
					}
				} else if (command.equals("setEnemyFlash")) {
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) != null) {
						enemy.loop = script.popBoolean();
						enemy.maxSteps = (byte) script.popInt();
						enemy.stepCount = 0;
						enemy.slowed = script.popBoolean();
					}
				} else if (command.equals("setControl")) {
					boolean up;
					// True turns auto-run on with chapter 1 and moves the view back to the player,
					// then returns. False turns auto-run off and refreshes the player's facing.
					if (up = script.popBoolean()) {
						autoRun = true;
						chapter = 1;
						enterScreen(player, script, false);
						return;
					}
					autoRun = false;
					player.updateFacing(false);
				} else {
					// Order matters here. The map name is stored and stage 0 entered, any note
					// screen is released, the screen stack is cleared with only this world pushed,
					// and then the script is parked and stopped.
					if (command.equals("loadMap")) {
						s = script.popString();
						nextMapName = s;
						enterStage(0);
						equipSlot = 1;
						FadeEffect.done = true;
						if (GameConfig.hasScreen(GameConfig.noteScreen)) {
							GameConfig.noteScreen.release();
						}
						GameConfig.clearScreens();
						GameConfig.pushScreen(this);
						activeScript = script;
						if (activeScript != null) {
							activeScript.running = false;
						}
					} else {
						if (command.equals("setPlayerTo")) {
							boolean f1 = script.popBoolean();
							int y = script.popInt();
							int x = script.popInt();
							// Tile to pixel. A true flag leaves the view where it is.
							player.setPosition((x << 4) + 8, y + 1 << 4);
							if (!f1) {
								scrollToActor();
							}
						} else if (command.equals("setPlayerSite")) {
							int x = script.popInt();
							int y = script.popInt();
							// Takes raw pixels, not tiles. The first value popped becomes the y
							// argument.
							player.setPosition(y, x);
							scrollToActor();
						} else if (command.equals("setNpcSite")) {
							int y = script.popInt();
							int x = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(script.popInt(), actors)) != null) {
								npc.setPosition((x << 4) + 8, y + 1 << 4);
							}
						} else if (command.equals("setEnemySite")) {
							int y = script.popInt();
							int x = script.popInt();
							int i = script.popInt();
							GameState enemy = null;
							int count = enemies.size();
							// Stops at the first match searching from the end. With no match,
							// enemy still holds the last element examined, so the groupId check
							// below clears it. An empty list leaves enemy null.
							for (int j = count - 1; j >= 0
									&& (enemy = (GameState) enemies.elementAt(j)).groupId != i; j--)
								;
							if (enemy != null && enemy.groupId != i) {
								enemy = null;
							}
							if (enemy == null) {
								new StringBuffer().append("setEnemyCartoon wrong:").append(i).toString();
								return;
							}
							enemy.setPosition((x << 4) + 8, y + 1 << 4);
						} else if (command.equals("setNpcAlive")) {
							boolean alive = script.popBoolean();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(script.popInt(), actors)) != null) {
								npc.alive = alive;
							}
						} else if (command.equals("getPlayerMapX")) {
							GameState p = player;
							// Pixel to tile by division by 16. For example, posX 56 gives 3.
							script.setReturnInt(p.posX / 16);
						} else if (command.equals("getPlayerMapY")) {
							GameState p = player;
							script.setReturnInt(p.posY / 16);
						} else if (command.equals("getPlayerX")) {
							script.setReturnInt(player.posX);
						} else if (command.equals("getPlayerY")) {
							script.setReturnInt(player.posY);
						} else if (command.equals("setPlayerAction")) {
							int action = script.popInt();
							player.setState(action);
							player.phase = (byte) 0;
						} else if (command.equals("setPlayerAlive")) {
							player.alive = script.popBoolean();
						} else if (command.equals("setPlayerRoute")) {
							dialogActive2 = autoRun;
							autoRun = false;
							player.onResult(script, "setRoute");
						} else if (command.equals("setNpcLook")) {
							int target = script.popInt();
							id = script.popInt();
							setHeroLook(id, target);
						} else if (command.equals("closeNpcLook")) {
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("closeNpcLook id wrong:").append(id).toString();
								return;
							}
							npc.setMover(null);
						} else if (command.equals("setEnemyLook")) {
							int target = script.popInt();
							id = script.popInt();
							setEnemyLook(id, target);
						} else if (command.equals("closeEnemyLook")) {
							id = script.popInt();
							GameState enemy = null;
							int num = enemies.size();
							for (int i = num - 1; i >= 0; i--) {
								enemy = (GameState) enemies.elementAt(i);
								if (enemy.groupId == id) {
									break;
								}
							}
							// Same rule as the loop above: after a search with no match, enemy
							// holds the last element looked at, not null.
							if (enemy != null && enemy.groupId != id) {
								enemy = null;
							}
							if (enemy != null) {
								enemy.setMover(null);
							}
						} else if (command.equals("isHaveEnemy")) {
							id = script.popInt();
							GameState enemy = null;
							int count = enemies.size();
							for (int i = count - 1; i >= 0; i--) {
								if ((enemy = (GameState) enemies.elementAt(i)).groupId != id) {
									continue;
								}
								script.setReturnBool(true);
								return;
							}
							script.setReturnBool(false);
						} else if (command.equals("setPlayerLook")) {
							setHeroLook(0, script.popInt());
						} else if (command.equals("closePlayerLook")) {
							if (player != null) {
								player.setMover(null);
							}
						} else if (command.equals("addScriptTile")) {
							int y = script.popInt();
							int x = script.popInt();
							addEntry(script.popString(), x, y, "main");
						} else if (command.equals("addMoreScript")) {
							int y = script.popInt();
							int x = script.popInt();
							int y1 = script.popInt();
							int x1 = script.popInt();
							String s1 = script.popString();

							int d1 = x + 1 - x1;
							int d2 = y + 1 - y1;
							for (int i = 0; i < d2; i++) {
								for (int j = 0; j < d1; j++) {
									addEntry(s1, x1 + j, y1 + i, "main");
								}
							}
						} else if (command.equals("delectScriptTile")) {

							removeEntryByName(script.popString());
						} else if (command.equals("addTouchScript")) {
							int y = script.popInt();
							int x = script.popInt();
							int y1 = script.popInt();
							int x1 = script.popInt();
							String s1 = script.popString();
							int d1 = x + 1 - x1;
							int d2 = y + 1 - y1;
							for (int i = 0; i < d2; i++) {
								for (int j = 0; j < d1; j++)
									addEntry(lastHotspot, x1 + j, y1 + i, s1);
							}
						} else if (command.equals("delectTouchScript")) {
							removeEntryByTag(script.popString());
						} else if (command.equals("setTouchName")) {
							lastHotspot = script.popString();
						} else if (command.equals("hideEnemy")) {
							enemyVisible = false;
							needsRedraw = true;
						} else if (command.equals("showEnemy")) {
							enemyVisible = true;
							needsRedraw = true;
						} else if (command.equals("setLoadEnemy")) {
							hasNpcs = script.popBoolean();
						} else if (command.equals("moveNpcTo")) {
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("moveNpcTo id wrong:").append(id).toString();
								return;
							}
							npc.onResult(script, "moveTo");
						} else if (command.equals("movePlayerTo")) {
							player.onResult(script, "moveTo");
						} else if (command.equals("setNpcSpeed")) {
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString();
								return;
							}
							npc.onResult(script, "setSpeed");
						} else if (command.equals("setPlayerSpeed")) {
							int y = script.popInt();
							int x = script.popInt();
							player.setSpeed(x, y);
						} else if (command.equals("clearMemory")) {
							// The camera is released and nulled, and sprites dropped, before
							// resetLevel runs.
							MemoryManager.clear(script);
							enterStage(2);
							equipSlot = 1;
							chapter = 0;
							if (camera != null) {
								camera.release();
								camera = null;
							}
							sprites = null;
							resetLevel();
							focusSprite = null;
						} else if (command.equals("saveRMS")) {
							saveRecord(stage);
						} else if (command.equals("loadRMS")) {
							int i = script.popInt();
							MemoryManager.clear(script);
							loadRecord(i);
						} else if (command.equals("isHaveRMS")) {
							int i = script.popInt();
							RecordStorage rms;
							// The record name is "dxc_record" followed by the slot number. The
							// answer is whether opening it succeeds.
							if ((rms = new RecordStorage()).open(new StringBuffer().append("dxc_record").append(i)
									.toString(), 1)) {
								script.setReturnBool(true);
							} else {
								script.setReturnBool(false);
							}
						} else if (command.equals("removeNpc")) {
							Sprite npc;
							if ((npc = findSpriteById(script.popInt(), actors)) != null) {
								actors.removeElement(npc);
								needsRedraw = true;
							}
						} else if (command.equals("showMapName")) {
							setHeroName(script.popString());
						} else if (command.equals("getNowEnemyHp")) {
							short s2 = (short) script.popInt();
							GameState g = (GameState) findSpriteById(
									s2, enemies);

							script.setReturnInt(g.hp * 100 / g.getMaxHp());
							if (g == null) {
								new StringBuffer().append("enemyVector id null:").append(s2).toString();
							}
						} else if (command.equals("getNowEnemyNum")) {
							int count = enemies.size();
							int alive = count;
							for (int i = 0; i < count; i++) {
								GameState g;
								// Enemies in phase 5 are not counted. Null entries still count as
								// alive.
								if ((g = (GameState) enemies.elementAt(i)) != null && g.phase == 5) {
									alive--;
								}
							}
							script.setReturnInt(alive);
						} else if (command.equals("judgeEnemyHp")) {
							s = script.popString();
							judgeHpPercent = (short) script.popInt();
							short s2 = (short) script.popInt();
							if ((escortTarget = (GameState) findSpriteById(
									s2, enemies)) != null) {
								// The threshold is a percentage of max HP. For example, 25% of 400
								// gives 100.
								escortTarget.hpThreshold = (short) (escortTarget.getMaxHp() * judgeHpPercent / 100);
								exitTask = Draw.loadScript(s, this);
							}
						} else if (command.equals("judgeEnemyNum")) {
							s = script.popString();
							enemyFloor = (short) script.popInt();
							exitTask = Draw.loadScript(s, this);
						} else if (command.equals("judgePlayerHp")) {
							s = script.popString();
							heroFloor = (short) script.popInt();
							exitTask = Draw.loadScript(s, this);
						} else if (command.equals("judgeProp")) {
							s = script.popString();

							idleCounter = script.popInt();
							propScript = Draw.loadScript(s, this);
							pendingFlag = true;
						} else if (command.equals("addExp")) {
							int value = script.popInt();
							player.addExp(value);
						} else if (command.equals("addExpStr")) {
							s = script.popString();
							player.addExp(Integer.parseInt(s));
						} else if (command.equals("upgrade")) {
							int level = script.popInt();
							// Calls levelUp once per level. Zero or a negative count calls none
							// but still sets leveled.
							for (int i = 0; i < level; i++) {
								player.levelUp();
							}
							player.leveled = true;
						} else if (command.equals("revertHp")) {
							int i = script.popInt();
							// Heals a percentage of max HP with integer division. For example, 30%
							// of 250 gives 75.
							player.changeHp(player.getMaxHp() * i / 100);
						} else if (command.equals("revertMp")) {
							int i = script.popInt();
							player.changeMp(player.maxMp * i / 100);
						} else if (command.equals("relivePlayer")) {
							player.relive();
						} else if (command.equals("getCurPlayerHp")) {

							script.setReturnInt(player.hp);
						} else if (command.equals("hpIsFull")) {
							script.setReturnBool(player.hp == player.getMaxHp());
						} else if (command.equals("mpIsFull")) {
							script.setReturnBool(player.mp == player.maxMp);
						} else if (command.equals("minusEnemyHp")) {
							int i = script.popInt();
							// 100 clears the enemy list outright instead of damaging each enemy,
							// then refreshes and returns.
							if (i == 100) {
								enemies.removeAllElements();
								refreshEnemies(enemyVisible);
								return;
							}
							int j = enemies.size();
							for (int k = 0; k < j; k++) {
								GameState g;
								if ((g = (GameState) enemies.elementAt(k)) != null
										&& !isFree((Sprite) g)) {
									// Damage is a percentage of each enemy's max HP, so 30% of 250
									// is 75. Enemies for which isFree is true are skipped.
									g.changeHp(-g.getMaxHp() * i / 100);
								}
							}
						} else if (command.equals("setInvincibility")) {
							player.invincibleTime = (short) script.popInt();
						} else if (command.equals("addAttribute")) {
							// One value is added to all four stats.
							int value = script.popInt();
							player.addMagic(value);
							player.addForce(value);
							player.addPhysical(value);
							player.addSpeed(value);
						} else if (command.equals("addForce")) {
							int value = script.popInt();
							player.addForce(value);
						} else if (command.equals("addPhysical")) {
							int i = script.popInt();
							player.addPhysical(i);
						} else if (command.equals("tremorScreen")) {
							int wait = script.popInt();
							int radius = script.popInt();
							int direction = script.popInt();
							System.out.println("////////////////////");
							setShake(direction, radius, wait);
						} else if (command.equals("addEnemyHp")) {
							int value = script.popInt();
							id = script.popInt();
							GameState g;
							if ((g = (GameState) findSpriteById(
									id, enemies)) != null) {
								// A negative value removes HP the same way. The method returns as
								// soon as the enemy is found.
								g.changeHp(g.getMaxHp() * value / 100);
								return;
							}
							new StringBuffer().append("enemyVector id null:").append(id).toString();
						} else if (command.equals("isEnemyRun")) {
							bossActive = script.popBoolean();
						} else if (command.equals("setNpcDir")) {
							int i = script.popInt();
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("setNpcDir wrong:").append(id).toString();
								return;
							}
							npc.facing = (byte) i;
							npc.updateFacing(true);
						} else if (command.equals("setPlayerDir")) {
							player.facing = (byte) script.popInt();
							player.updateFacing(true);
						} else if (command.equals("setPlayerInv")) {
							player.invincible = script.popBoolean();
						} else if (command.equals("setEnemyInv")) {
							id = script.popInt();
							GameState g;
							if ((g = (GameState) findSpriteById(
									id, enemies)) != null) {
								System.out.println(new StringBuffer().append("enemy.mostHp    ").append(g.getMaxHp())
										.toString());
								// The flag is popped only when the enemy is found.
								g.invincible = script.popBoolean();
								return;
							}
							new StringBuffer().append("enemyVector id null:").append(id).toString();
						} else if (command.equals("setBossDead")) {
							id = script.popInt();
							GameState g;
							if ((g = (GameState) findSpriteById(
									id, enemies)) == null) {
								new StringBuffer().append("enemyVector id null:").append(id).toString();
							}
						} else if (command.equals("revivalTime")) {
							GameState.reviveTime = (short) script.popInt();
						}

					}
				}
			}
		}
	}
}
