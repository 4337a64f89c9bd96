/*
 * Runs one level: it reads a binary scene file into shared static lists of actors, advances them
 * on a fixed 80 ms tick, moves a camera over the tile map and draws the world, the HUD gauges and
 * several menu panels. The expected order is the constructor, then enter(), which loads the UI
 * sheets before the level so that scene entries can reuse them, then repeated update() and
 * render() calls, and finally release(). Almost all state is static, so the constructor resets the
 * per-level flags and counters and release() drops the references. Key input arrives as characters
 * and is folded into a bitmask plus a single current key. Cutscene pages are triggered by touching
 * NPCs, and update() then hands the tick to an AnimationPlayer until that page finishes.
 */
package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.ResourceLoader;

public final class GameWorld {
	// 世界时钟(毫秒)
	public static long time;
	//游戏相机坐标
	 public static int cameraX, cameraY, viewWidth, viewHeight, mapMinX, mapMinY, mapWidth, mapHeight;
	
	/**
	 * Built from the level id read out of the scene file; its pixelWidth and pixelHeight bound
	 * every camera clamp.
	 */
	public static  TileMap tileMap;
	public static SpriteSheet lvlupSprite;
	/**
	 * Holds only Enemy objects (scene classes 2, 3, 4, 5 and 18); linkParents, update, render and
	 * countDead all cast elements to Enemy.
	 */
	public static Vector actors;
	/**
	 * ActiveSprite objects from the scene; classes 9, 11 and 13 land here only when their second
	 * point value is negative.
	 */
	public static Vector enemies;
	/**
	 * ActiveSprite objects of classes 9, 11 or 13 whose second point value is zero or more; they
	 * use checkEnter/checkLeave instead of the activate/follow calls.
	 */
	public static Vector allies;
	/**
	 * Debris objects; update removes each one as soon as it reports done.
	 */
	public static Vector effects;
	public static SpriteSheet[] weaponSprites;
	public static Image heartImage;
	
	/**
	 * Only one of the two is updated and drawn per tick, chosen by PlayerCharacter.activeMode: 0
	 * or 2 selects playerActor, 1 selects secondaryActor.
	 */
	static PlayerCharacter playerActor, secondaryActor;
        /**
         * Set only for scene class 18; it is also stored in actors, and drawFrame draws its fill
         * gauge while it is active and not done.
         */
        static Player trigger=null;
        public static boolean paused=false;
	/**
	 * Indexed in scene order to match the spawns pages; an unlocked NPC is stored as null so later
	 * indices stay aligned.
	 */
	public static Vector npcs;
        int levelId;
          int level ;
	
        /**
         * One player per scene entry, indexed by the entry's position, which is also the id given
         * to the actor by setId; loadSpawns looks sprites up by actor id.
         */
        static AnimationPlayer2[] sprites;

	// 游戏总管
        static MainCanvas engine;
	//动画角色SHEET
	public static SpriteSheet characterSprite;
	static SpriteSheet trapSprite;

	static AnimationPlayer2 statusSprite,
	hudSprite,//游戏内UI
	itemSprite,
	boxSprite,
	newUiSprite;//游戏内新UI
	public static AnimationPlayer2 buttonSprite;

	 public static final String[] spriteNames = {"TrailerCamera", "hero", "enemy01", "enemy2", "wolf", "eagle", "enemy3", "box", "obstacle", "tile1actor", "grass", "tile2actor", "tile3actor", "fire",
				    "tile1_actor_ai", "checkpoint", "trailer", "npc", "boss3", "box1", "girl", "trap1", "trap3", "nail", "rock1", "gear1","gear1", "nail", "rock", "scorpion", "miludeer","boss1",
                                "button","bubble","bubble2","fire","box"};
	/**
	 * Most recently pressed key bit, or -1 when nothing is held.
	 */
	public static  int touchKey = -1;
	/**
	 * Bitwise OR of every key bit currently held.
	 */
	public static int keyState = 0;

	 /**
	  * Horizontal offset of the scrolling caption in drawPauseMenu; it drops by 2 per draw and
	  * wraps back to the strip width.
	  */
	 public static int shakeOffset = 10;

	/**
	 * Cleared at the start of each active tick; while true, render skips drawing both player
	 * characters.
	 */
	public static boolean freezeCamera = false;

	/**
	 * When true, checkGameState records progress and switches the canvas to state 6.
	 */
	public static boolean levelFinished;

	//阶段
	public static int phase = 0;
	/**
	 * Time at which the gauge was first seen full, or -1 while it is not full.
	 */
	static long lastHitTime = -1L;
	/**
	 * Horizontal slide of the gauge, between -23 (hidden) and 0 (fully shown).
	 */
	static int shakeStep = 0;
	//二阶段用的双缓冲
 Image backBuffer;
 Graphics backGraphics;
	public static boolean useBuffer;
	public boolean blinkState = false;
	//闪烁相关
	public static long damageFlashUntil;
	/**
	 * Absolute world time until which shakeCamera jitters the camera.
	 */
	private static long cameraShakeUntil;
	public static boolean shakeDirection ;
	/**
	 * Rows are chosen by paletteColour's 100 ms cycle while flashing; columns are the three pixel
	 * rows of the health bar in drawLevelInfo.
	 */
	public static final int[][] palette = {
		{0xB40303, 0xFF1818, 0x6C0000},
		{0xFF3333, 0xFF3333, 0x9E3232},
		{0xFFBABA, 0xFFBABA, 0xFFBABA}
	};
	/**
	 * Indexed by the completed third of the trigger's capacity in drawEnergy; index 0 is only ever
	 * a bar colour, never a background.
	 */
	public static final int[] colours = {
		0x000000, 0xff0000, 0x00ff00, 0x0000ff
	};
	/**
	 * flashing makes the health bar cycle palette rows and keeps the red border of drawDamageFlash
	 * blinking; mirrored shifts the gauge frames by one.
	 */
	public static boolean flashing = false, mirrored = false;
	//camera
	static short[] viewBounds = new short[4];
	/**
	 * Camera centre target in world pixels; the defaults are half of the 176 by 208 view.
	 */
	static int targetX = 88,
	targetY = 104;

	/**
	 * Cap in pixels on the longer axis of one smooth camera step before halving.
	 */
	public static  int followSpeed = 40;
	
	// 0: follow the view target, 2: follow the hero's height
	public static int cameraMode;
	/**
	 * Camera y in GeoUtil fixed point for mode 2, reduced by cameraAccel each tick.
	 */
	public static int cameraVelocityY;
	 public static int cameraAccel;

	/**
	 * One page per cutscene, parallel to npcs; a page whose first item has actorId -1 has already
	 * been played.
	 */
	PageData[] spawns;
	public static AnimationPlayer transition;
	/**
	 * Index of the page to play next, or -1 when no cutscene is pending.
	 */
	public static int pendingSpawn;
	/**
	 * Camera position saved when a cutscene starts and restored when it ends.
	 */
	public static int savedX, savedY;
	/**
	 * Turns a masked bit (0 or 1) into a boolean by indexing.
	 */
	boolean[] bitValues = { false, true };


	public static TileMap getTileMap() {
		return tileMap;
	}

	public static long getTime(){
		return time;
	}

	/**
	 * Each sheet is wrapped in its own AnimationPlayer2; buttonSprite must exist before loadLevel
	 * reaches a scene class named "button".
	 */
	private static void loadSprites() {
		statusSprite = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("miluUI02.ajo"), 0, true));
		hudSprite = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("miluUI03.ajo"), 0, true));
		newUiSprite = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("newUI.ajo"), 0, true));
		boxSprite = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("box1.ajo"), 0, true));

		itemSprite = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("item.ajo"), 0, true));

		buttonSprite = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("button.ajo"), 0, true));
	}

	/**
	 * Reads the scene file as: an int that is skipped, a level id byte, a short entry count, then
	 * per entry one skipped byte, a short class id and a class-specific record that readFrom
	 * consumes, followed by the cutscene pages. Any exception is printed and loading stops, but
	 * the camera setup after the try still runs.
	 */
	private void loadLevel(int levelId) {

	        SpriteSheet numberSheet;
	        int k;

		try {
			actors = new Vector();
			enemies = new Vector();
			allies = new Vector();
			effects = new Vector();
			npcs = new Vector();
			String fileName = "LEVEL_" + levelId + ".scene";

			// engine.flush() is called between the heavy loading steps here and every ten entries
			// in the loop below.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(fileName)));
			engine.flush();

			// The leading int is read and discarded to reach the level id.
			in.readInt();
			this.levelId = in.readByte();
			tileMap = new TileMap(this.levelId);
			engine.flush();

			//精灵数量从这里获取
			int spriteCount = in.readShort();

			// These sheets are loaded once per level and shared by all actors created below.
			weaponSprites = new SpriteSheet[1];
			weaponSprites[0] = new SpriteSheet(ResourceLoader.getInstance().loadBytes("weapon.ajo"), 0, true);
			heartImage = ResourceLoader.getInstance().loadImage("hun.png");
			SpriteSheet bloodSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("blood.ajo"), 0, true);

			engine.flush();
			//数字SHEET
			 numberSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("number.ajo"), 0, true);
			SpriteSheet effectSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("effect.zif"), 0, true);

			engine.flush();
			//显式设置精灵个数37
			SpriteSheet[] loaded = new SpriteSheet[37];
			// The local sheet cache holds 37 slots, one per spriteNames entry, so a class id
			// indexes both directly.
			sprites = new AnimationPlayer2[spriteCount];

			// Each pass must read exactly one full entry, because the records are packed back to
			// back with no lengths.
			for (int i = 0; i < spriteCount; i++) {
				in.skipBytes(1);
				short classId = in.readShort();
				// Sheets are loaded at most once per class id; class ids sharing a name (such as
				// 25 and 26, both "gear1") reuse the sheet already loaded for the other id.
				if (loaded[classId] == null) {
					String str;
					// The "button" class reuses the sheet from loadSprites rather than loading its
					// own.
					if ((str = spriteNames[classId]).equals("button"))
						loaded[classId] = buttonSprite.animation;
					else {
						for (k = 0; k < 37; k++) {
							if (loaded[k] != null) {
								if (spriteNames[k].equals(str))
									loaded[classId] = loaded[k];
							}
						}
						// "TrailerCamera" (class 0) never gets a sheet, so its slot stays null.
						if (loaded[classId] == null)
							if (!str.equals("TrailerCamera"))
							loaded[classId] = new SpriteSheet(ResourceLoader.getInstance().loadBytes(str+ ".ajo"), 0, true);
					}
				}
				// Every entry gets its own player even when the sheet is shared, so animation
				// timing is per actor.
				sprites[i] = new AnimationPlayer2(loaded[classId]);

				switch (classId) {

				// Hero entry: a positive first point value starts the level in mode 1 with phase
				// 1, otherwise mode 0 and phase 0.
				case 1:
					AnimationPlayer2 numberImage = new AnimationPlayer2(numberSheet);

					AnimationPlayer2 effectAnim = new AnimationPlayer2(effectSheet);
					AnimationPlayer2 transitionAnim = new AnimationPlayer2(effectSheet);

					playerActor = new PlayerCharacter(classId);
					playerActor.setId(i);
					playerActor.readFrom(in);
					playerActor.setSprites(numberImage, effectAnim, transitionAnim);
					playerActor.attach(time, sprites[i]);

					if (playerActor.points[0] > 0)
					{
						int mode = 1;
						phase = mode;
						PlayerCharacter.targetMode = mode;
						PlayerCharacter.activeMode = PlayerCharacter.targetMode;
					} else {
						int mode = 0;
						phase = mode;
						PlayerCharacter.targetMode = mode;
						PlayerCharacter.activeMode = PlayerCharacter.targetMode;
					}

					// points is only needed during loading, so each branch drops it once the
					// record is read.
					playerActor.points = null;
					break;
				// Enemy classes; class 18 is built as a Player, kept in trigger and still stored
				// in actors.
				case 2:
				case 3:
				case 4:
				case 5:
				case 18:
					AnimationPlayer2 bloodImage = new AnimationPlayer2(bloodSheet);
					numberImage = new AnimationPlayer2(numberSheet);
					Enemy enemy  = null;
                                        if(classId == 2||classId==3||classId==5||classId==4)
                                            enemy=new Enemy(classId);
                                          else if(classId == 18)
                                            { 
                                                trigger=new Player(classId);
                                                enemy=trigger;
                                             }

					enemy.setId(i);
					enemy.readFrom(in);
					enemy.attach(time, sprites[i]);
					enemy.setSprites(bloodImage, numberImage);
					actors.addElement(enemy);
					enemy.points = null;
					break;
				// NPC entry: the second point is a two-digit card code, so 23 checks area 1, card
				// 2; an unlocked card leaves a null placeholder.
				case 0:
					Sprite entity = new Sprite(classId);
					entity.setId(i);
					entity.readFrom(in);
					Sprite listed;
					short cell = entity.points[1];
                                        if(cell>0 && MainCanvas.isCardUnlocked(cell / 10 - 1, cell % 10 - 1))
                                            listed = null;
				    else
                                        listed = entity;

					npcs.addElement(listed);
					entity.points = null;
					break;
				// Class 20 replaces the hero in buffered mode: activeMode 2, phase 1 and a 176 by
				// 208 back buffer.
				case 
						  20:	numberImage = new AnimationPlayer2(numberSheet);
							effectAnim = new AnimationPlayer2(effectSheet);
							transitionAnim = new AnimationPlayer2(effectSheet);
							playerActor = new PlayerCharacter(classId);
							playerActor.setId(i);
							playerActor.readFrom(in);
							playerActor.setSprites(numberImage, effectAnim, transitionAnim);
							playerActor.attach(time, sprites[i]);
							playerActor.points = null;
							PlayerCharacter.activeMode = 2;
							phase = 1;
							backBuffer = Image.createImage(176, 208);
				 			backGraphics = backBuffer.getGraphics();
							useBuffer = true;
							break;
				// Class 30 becomes the secondary character, which update and render use only in
				// activeMode 1.
				case 30:
					numberImage = new AnimationPlayer2(numberSheet);
					effectAnim = new AnimationPlayer2(effectSheet);
					transitionAnim = new AnimationPlayer2(effectSheet);
					secondaryActor = new PlayerCharacter(classId);
					secondaryActor.setId(i);
					secondaryActor.readFrom(in);
					secondaryActor.setSprites(numberImage, effectAnim, transitionAnim);
					secondaryActor.attach(time, sprites[i]);
					secondaryActor.points = null;
					break;
				// Ids with no listed case, such as 28 and 31, fall to the default branch.
				case 6:
				case 7:
				case 8:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
                                case 19:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
                                case 27:
                                 case 29:
					case 32:	
								   case 33:
                                   case 34:                                
					case 35:                                    
                                           
				case 36:
                        // Class 35 also provides trapSprite, which render draws at the bottom of
                        // the screen in camera mode 2.
                        if(classId==35){
                            trapSprite=sprites[i].animation;
                        }
						ActiveSprite actor = new ActiveSprite(classId, engine);
						actor.setId(i);
						actor.readFrom(in);
						actor.attach(time, sprites[i]);
						// A type 19 actor whose card code is already unlocked is read and then
						// dropped, never added to any list.
						if (actor.type == 19) {
							if (MainCanvas.isCardUnlocked(actor.cellCode / 10 - 1, actor.cellCode % 10 - 1)) {
								actor.points = null;
								break;
							}
						}
						Vector enemyList = null;
                                                
						// Classes 11 and 13 are split by the sign of the second point value like
						// class 9; all other classes go to enemies.
						if (classId != 13 && classId != 11)
							enemyList = enemies;
						else if (actor.points[1] >= 0)
							enemyList = allies;
						else
							enemyList = enemies;

						enemyList.addElement(actor);
						actor.points = null;

						break;
				// Class 9 is placed only by the sign of its second point value.
				case 9:
					actor = new ActiveSprite(classId, engine);
					actor.setId(i);
					actor.readFrom(in);
					actor.attach(time, sprites[i]);

					enemyList = null;
					if (actor.points[1] >= 0) {
						enemyList = allies;
					} else {
						enemyList = enemies;
					}

					enemyList.addElement(actor);
					actor.points = null;
					break;

				// An unknown id is still read into a throwaway Sprite so the stream stays aligned
				// for the next entry.
				default:
					System.out.println("unknown class id:" + classId);
					entity = new Sprite();
					entity.readFrom(in);
					break;
				}
				// Flushes at entries 0, 10, 20 and so on.
				if (i % 10 == 0)
					engine.flush();
			}
                        
                        // A non-positive energy value is replaced with 500000 and made the maximum
                        // as well.
                        if (PlayerCharacter.energy <= 0)
			     {
			    	     PlayerCharacter.energy = 500000;
			       PlayerCharacter.maxEnergy = PlayerCharacter.energy;
			     }


			// Parent links need every actor created, and loadSpawns needs the sprites array and
			// the actor lists to resolve types.
			linkParents();
			engine.flush();
			loadSpawns(in);
			engine.flush();

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even after a load failure; the camera is centred on the active source by
		// subtracting half the 176 by 208 view.
		time = 0L;
		cameraX = Sprite.getActiveSource().getPosX() - 88;
		cameraY = Sprite.getActiveSource().getPosY() - 104;

		viewWidth = 176;
		viewHeight = 208;
		mapMinX = 0;
		mapMinY = 0;

		mapWidth = tileMap.pixelWidth;
		mapHeight = tileMap.pixelHeight;
		// If the view would pass the map bottom, the camera is pulled up to mapHeight - 208 before
		// the general clamp.
		cameraY = (cameraY + viewHeight > mapHeight) ? (mapHeight - 208) : cameraY;

		// The final updateCache passes true, unlike the per-tick calls.
		clampCamera();
		tileMap.updateCache(cameraX, cameraY, true);
	}

	/**
	 * Loading order matters: loadSprites supplies buttonSprite, which loadLevel reads for the
	 * "button" class.
	 */
	public final void enter() {
		engine.flush();
		loadSprites();
		engine.flush();

		loadCharacterSprites();
		engine.flush();

		loadLevel(level);
		engine.flush();
	}

	/**
	 * Two passes: actors take as parent the first other actor whose id equals their target; in
	 * enemies, types 23, 7, 25, 26 and 36 with a target other than -1 or their own id get the
	 * parent from findActor.
	 */
	private static void linkParents(){
		for (int i = 0; i < actors.size(); i++) {
			Enemy target = (Enemy)actors.elementAt(i);
			for (int j = 0; j < actors.size(); j++){
				if (i == j)
					continue;
				Enemy enemy = (Enemy)actors.elementAt(j);
				if (enemy.getId() == target.target){
					target.parent = enemy;
					break;
				}
			}
		}
		// The second pass covers enemies only, so actors in allies are never linked.
		for (int i = 0; i < enemies.size(); i++){
			ActiveSprite enemy = (ActiveSprite)enemies.elementAt(i);
			if ((enemy.type == 23 || enemy.type == 7 || enemy.type == 25 || enemy.type == 26 || enemy.type == 36) && enemy.target != -1){
				if (enemy.getId() == enemy.target)
					continue;
				Sprite parent = findActor(enemy.target);
				enemy.parent = parent;
				// Types 25 and 26 also point their parent back at themselves, making the link
				// two-way.
				if (enemy.type == 25 || enemy.type == 26){
                                 
					parent.parent = enemy;
                                        
                                }		   
			}
                         
		}
	}


    /**
     * Static fields outlive instances, so the constructor resets the per-level flags; shakeStep
     * -23 starts the gauge hidden.
     */
    public GameWorld(int level, MainCanvas engine) {
    	time = 0L;
    	
    	
    	this.engine = engine;

                this.level=level;
	levelFinished = false;
	cameraMode = 0;
	useBuffer = false;
	damageFlashUntil = cameraShakeUntil = 0L;
	lastHitTime = -1L;
	shakeStep = -23;
	flashing = false;
	pendingSpawn = -1;

	SpriteSheet.frameTick = 0;
	}

	/**
	 * Drops references held in static and instance fields; enter must run again before this world
	 * is used.
	 */
	public final void release() {

		tileMap = null;
                engine = null;
		spawns = null;
		transition = null;
		npcs = null;
		playerActor = null;
		 trigger=null;
		secondaryActor=null;
		  actors = null;
		    enemies =null;
		    allies = null;
		    npcs = null;
		    effects = null;
		    weaponSprites = null;
		    heartImage = null;
		    
		    statusSprite =hudSprite =newUiSprite= itemSprite= boxSprite = buttonSprite=null;
		    backBuffer=null;
		    backGraphics=null;
		    buttonSprite=null;
		    characterSprite=null;
		   trapSprite=null;
		   sprites=null;
                    transition=null;
		
	}

	/**
	 * Forgets both the current key and every held bit.
	 */
	public static void resetKeys() {
		touchKey = -1;
		keyState = 0;
		
	}

	/**
	 * Characters outside the listed set return without touching the key state. Each recognised
	 * character maps to one bit, and some pairs share a bit, for example '4' and '\003' both give
	 * 256.
	 */
	public static void pressKey(char keyCode) {
		int key;
		switch (keyCode) {
		case '\000':
		case '\002':
		case '5':
			key = 512;
			break;

		case '\001':
			key = 16384;
			break;

		case '\003':
		case '4':
			key = 256;
			break;

		case '\004':
		case '6':
			key = 1024;
			break;

		case '\005':
		case '2':
			key = 64;
			break;

		case '\006':
		case '8':
			key = 4096;
			break;

		case '#':
			key = 32768;
			break;

		case '*':
			key = 65536;
			break;

		case '0':
			key = 16;
			break;

		case '1':
			key = 32;
			break;

		case '3':
			key = 128;
			break;

		case '7':
			key = 2048;
			break;

		case '9':
			key = 8192;
			break;
                   default:
                        return;
		}
		// The new key becomes current and is added to the held set.
		touchKey = key;
		keyState |= key;
	}

	/**
	 * Clears the bit for the released character, using the same mapping as pressKey.
	 */
	public static void releaseKey(char keyCode) {
		switch (keyCode) {
		case '\000':
		case '\002':
		case '5':
			 keyState &= ~(512);
			break;

		case '\001':
			 keyState &= ~(16384);
			break;

		case '\003':
		case '4':
			keyState &= ~(256);
			break;

		case '\004':
		case '6':
			keyState &= ~(1024);
			break;

		case '\005':
		case '2':
			keyState &= ~(64);
			break;

		case '\006':
		case '8':
			keyState &= ~(4096);
			break;

		case '#':
			keyState &= ~(32768);
			break;

		case '*':
			keyState &= ~(0x10000);
			break;

		case '0':
			keyState &= ~(16);
			break;

		case '1':
			keyState &= ~(32);
			break;

		case '3':
			keyState &= ~(128);
			break;

		case '7':
			keyState &= ~(2048);
			break;

		case '9':
			keyState &= ~(8192);
			break;
                  default:
                      break;
                }
		// If other keys are still held, touchKey falls back in this priority: 256, 1024, 64, 4096,
		// 512, then 16. Holding '4' and '6' and releasing '6' leaves touchKey at 256. If only
		// other keys are held, touchKey keeps its old value.
		if (keyState != 0) {
			// fall back to a direction key that is still held
			if ((keyState & 0x100) != 0) {
				touchKey = 256;
			} else if ((keyState & 0x400) != 0) {
				touchKey = 1024;
			} else if ((keyState & 0x40) != 0) {
				touchKey = 64;
			} else if ((keyState & 0x1000) != 0) {
				touchKey = 4096;
			} else if ((keyState & 0x200) != 0) {
				touchKey = 512;
			} else if ((keyState & 0x10) != 0) {
				touchKey = 16;
			}
			return;
		}
		// Nothing held, so no current key.
		touchKey = -1;

	}

	/**
	 * Draws the character status panel centred on the 176 by 208 screen, with bars and text placed
	 * relative to the panel top.
	 */
	public static void drawStatusPanel(Graphics g) {

            int count;
                String[] array;
            g.setClip(0, 0, 176, 208);
		MainCanvas.animator.draw(g, 8, System.currentTimeMillis(), 88, 104,0, true);
		array = new String[5];
		array[0] = MainCanvas.texts[35];
		array[1] = MainCanvas.texts[43];
		array[2] =MainCanvas.texts[36] + " " + (PlayerCharacter.baseAttack + PlayerCharacter.attackBonus);
		array[3] =MainCanvas.texts[37] + " " + PlayerCharacter.defense + "%";
		array[4] =MainCanvas.texts[38] + " "+(PlayerCharacter.specialChance+PlayerCharacter.specialBonus)+"%";
        
		// Panel top: a frame 150 pixels tall gives (208 - 150 + 11) >> 1 = 34.
		count = (208 - MainCanvas.animator.getFrameHeight(8, System.currentTimeMillis(), true)) + 11 >> 1;
		
       int barY=count +3;
                MainCanvas.animator.draw(g, 3,System.currentTimeMillis(),133,count+3+9,0,true);
                MainCanvas.animator.draw(g, 3,System.currentTimeMillis(),133,count+3+9+30,0,true);
		
		statusSprite.draw(g, 0, System.currentTimeMillis(), 45, count + 73 + 11,0, true);
		MainCanvas.font.drawText(g, "等级"+(PlayerCharacter.level + 1), 38, count + 63 + 11, Graphics.TOP);
		// The health bar is 47 pixels at full health; 30 of 60 gives 1410 / 60 = 23 pixels, drawn
		// as four coloured rows.
		int w=PlayerCharacter.health * 47;
		
                g.setColor(11797251);
		g.fillRect(110, barY+1, w/ PlayerCharacter.maxHealth, 1);
		g.setColor(0xff0000);
		g.fillRect(110, barY+2, w/ PlayerCharacter.maxHealth,2);
		g.setColor(11797251);
		g.fillRect(110, barY+4, w/ PlayerCharacter.maxHealth, 1);
		g.setColor(7077888);
		g.fillRect(110, barY+5, w/ PlayerCharacter.maxHealth, 1);

		 
		// Same 47-pixel scale for experience against getMaxExperience.
		int w2=(PlayerCharacter.experience * 47)
				/ PlayerCharacter.getMaxExperience();
		g.setColor(0x60FF);
		g.fillRect(110, barY+6+30-5, w2, 1);
		g.setColor(0x24B4FF);
		g.fillRect(110, barY+6+30-4, w2, 2);
		g.setColor(0x60FF);
		g.fillRect(110, barY+6+30-2, w2, 1);
		g.setColor(0x4A71);
		g.fillRect(110, barY+6+30-1, w2, 1);
                
                MainCanvas.font.drawText(g, array[0], 73, count , Graphics.TOP);
		MainCanvas.font.drawText(g, "" + PlayerCharacter.health + "/" + PlayerCharacter.maxHealth, 103, count + 15, Graphics.TOP);
		MainCanvas.font.drawText(g, array[1], 73, count +30, Graphics.TOP);
		MainCanvas.font.drawText(g, ""+PlayerCharacter.experience+"/"+PlayerCharacter.getMaxExperience(), 103, count +45, Graphics.TOP);
		MainCanvas.font.drawText(g, array[2], 93, count +60, Graphics.TOP);
		MainCanvas.font.drawText(g, array[3], 93, count +75, Graphics.TOP);
                MainCanvas.font.drawText(g, array[4], 93, count +90, Graphics.TOP);
		MainCanvas.animator.draw(g,7, System.currentTimeMillis(),58, count +120+10,0, true);
		// Text and item frames are picked by difficulty as an offset from a fixed base.
		String str=MainCanvas.texts[45+PlayerCharacter.difficulty];

		MainCanvas.font.drawText(g, str, 93,count+105+2,Graphics.HCENTER | Graphics.TOP);
		itemSprite.draw(g, 3+PlayerCharacter.difficulty, System.currentTimeMillis(), 33,count+120+10,0, true);
                 g.setColor(0xFF005AB7);
                 // A filled rectangle the size of frame 5 is painted behind that frame.
                 int w3=MainCanvas.animator.getFrameWidth(5, System.currentTimeMillis(),true);
                 g.fillRect((176 - w3) >> 1,  count + 130,w3,MainCanvas.animator.getFrameHeight(5, System.currentTimeMillis(), true));

		MainCanvas.animator.draw(g,5, System.currentTimeMillis(), 88, count + 190+5,0, true);
		}

        /**
         * Shows the area result message, then either the card grid with a count of missing cards
         * or the completed set's item.
         */
        public static void drawDialog(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFF005AB7);
                        int  pt;
                        int count;
                        int n1;
                        int n2;
		MainCanvas.animator.draw(g,8, System.currentTimeMillis(), 88, 104,0, true);
		int pw= MainCanvas.animator.getFrameWidth(8, System.currentTimeMillis(), true)-12;
		
		String message = MainCanvas.texts[51];
                String cardSetName = MainCanvas.texts[45+MainCanvas.currentArea];
                // n1 is the number of cards still locked in the current area; when it is positive
                // the message says how many remain.
                if((n1=MainCanvas.cardCounts[MainCanvas.currentArea]-MainCanvas.countUnlocked(MainCanvas.currentArea))>0){
                    pt=MainCanvas.texts[52].indexOf('%');
                   message=message+','+MainCanvas.texts[52].substring(0,pt)+n1+MainCanvas.texts[52].substring(pt+1)+cardSetName;
                    // The vertical space used for layout adds 20 pixels to the height of the
                    // area's locked card frame.
                    count=20+boxSprite.getFrameHeight((MainCanvas.currentArea-1)*2,0L,false);
                    short[][] s=MainCanvas.font.wrapText(message.toCharArray(),pw-10);
                    n1=s.length*19-5;
                    MainCanvas.font.drawWrappedText(g, message, ((176-pw)>>1)+5,  (208-n1-count)>>1, pw-10, 90, 0);
                    int area=MainCanvas.currentArea;
                    // The grid starts 30 pixels below the wrapped text, whose height is 19 pixels
                    // per line less 5.
                    n2= 30+((208-n1-count)>>1)+s.length*19-5;
                    int total=MainCanvas.cardCounts[MainCanvas.currentArea];
                    for(int u=0;u<total;u++){
                        int frame;
                        boolean found;
                        // Frames: for area 1 a locked card uses frame 1 and an unlocked card frame
                        // 4.
                        if(area>0&&MainCanvas.isCardUnlocked(area, u)){frame=area+3;found=true;} else {frame=(area-1)*2+1;found=false;}
                        // collected items blink
                        if(u<3){
                            // Unlocked cards are drawn only when frameTick % 8 is 0, 1 or 2, so
                            // they blink 3 ticks out of every 8. The first three cards form the
                            // top row and later ones wrap to a second row 35 pixels lower.
                            if(!found||MainCanvas.frameTick%8<=2)
				boxSprite.draw(g, frame, System.currentTimeMillis(),48 + u * 40,n2,0, true);
                        } else if(!found||MainCanvas.frameTick%8<=2)
			boxSprite.draw(g, frame,System.currentTimeMillis(),  48 + u%3 * 40,n2+35,0, true);
                    }
                }else{
                    // In this branch all cards are unlocked; the '*' in the text is replaced with
                    // the area's set name.
                    pt=MainCanvas.texts[53].indexOf('*');
                    message=message+','+MainCanvas.texts[53].substring(0,pt)+cardSetName+MainCanvas.texts[53].substring(pt+1);
		short[][] s=MainCanvas.font.wrapText(message.toCharArray(),pw-10);
                count=MainCanvas.animator.getFrameHeight(0, System.currentTimeMillis(), true)+16;
                n1=s.length*19-5;
		MainCanvas.font.drawWrappedText(g, message, ((176-pw)>>1)+5,  (208-n1-count)>>1, pw-10, 90, 0);
               MainCanvas.animator.draw(g,0, System.currentTimeMillis(),88,100+((208-n1-count)>>1)+s.length*19-5, 0, true);
                pt=80+((208-n1-count)>>1)+s.length*19-5;
		itemSprite.draw(g, 0+MainCanvas.currentArea,System.currentTimeMillis(), 88, pt, 0, true);
		MainCanvas.font.drawText(g,MainCanvas.texts[45+MainCanvas.currentArea],88,pt+40,Graphics.HCENTER);
                }
	}

	/**
	 * Draws frame 0 of the character sheet with its top at y, by offsetting by the frame's height.
	 */
	public static void drawDialogBackdrop(int x, int y, Graphics g) {
		characterSprite.drawFrame(g, 0, 0L, x, y + characterSprite.getFrameHeight(0), 0, false);
	}

	/**
	 * Card grid for the menu's focused area, using the same frames as drawDialog, 30 pixels apart
	 * and three per row.
	 */
	public static void drawCards(int x,int y,Graphics g) {
		g.setClip(0, 0, 176, 208);
		int s=engine.menu.focusIndex;
		int total=MainCanvas.cardCounts[s];
		for(int u=0;u<total;u++){
			int frame;
			if(MainCanvas.isCardUnlocked(s, u))
				frame =s+3;
			else frame =(s-1)*2+1;
			if(u<3)
			boxSprite.draw(g,frame , System.currentTimeMillis(), x+u*30,y,0, true);
                          else
			boxSprite.draw(g,frame, System.currentTimeMillis(),x+ u%3 * 30,y+35,0,true);
		}
	}

	/**
	 * Pause panel for area s; s 0 shows no card grid and places the item lower.
	 */
	public static void drawPauseMenu(Graphics g,int s) {
		g.setClip(0, 0, 176, 208);
		MainCanvas.animator.draw(g, 8, System.currentTimeMillis(), 88, 104,0, true);
		
		int count = MainCanvas.animator.getFrameHeight(8, System.currentTimeMillis(), true);
                int pt=MainCanvas.animator.getFrameWidth(8, System.currentTimeMillis(), true);
		// top and k are the panel's upper-left corner plus small margins, from the frame size.
		int top = 3 + ((208 - count) >> 1);
                int k = 10+((176-pt)>>1);
		MainCanvas.font.drawText(g, MainCanvas.texts[40], 88, top + 7, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFF005AB7);
		int u = top + 7 + 10;
                g.fillRect(k-5, u+5,MainCanvas.animator.getFrameWidth(4, System.currentTimeMillis(),true),MainCanvas.animator.getFrameHeight(4, System.currentTimeMillis(),true));
		MainCanvas.animator.draw(g, 4, System.currentTimeMillis(), k+36, u+85, 0, true);
               // Areas other than 0 also show their card grid.
               if(s!=0){
		drawCards(k+90,u+93,g);	
			MainCanvas.animator.draw(g, 0, System.currentTimeMillis(),k+120,u+75, 0, true);
			itemSprite.draw(g, 0+s, System.currentTimeMillis(), k+120, u+55, 0, true);
		}
		else {
			MainCanvas.animator.draw(g, 0, System.currentTimeMillis(),k+120,u+110, 0, true);
			itemSprite.draw(g, 0+s, System.currentTimeMillis(), k+120,u+90, 0, true);
		}
		// The completion label appears only when every card in the area is unlocked and the area
		// equals the current difficulty.
		if(MainCanvas.countUnlocked(s)==MainCanvas.cardCounts[s])
			if(s==PlayerCharacter.difficulty){
				MainCanvas.font.setStyle(2);
				MainCanvas.font.drawText(g,MainCanvas.texts[44],k+120,u+(s==0?90:55),Graphics.HCENTER | Graphics.TOP);
			}

		u -=  10;
		
		MainCanvas.animator.draw(g, 9, System.currentTimeMillis(), 88, u + 195,0, true);
                int w= MainCanvas.animator.getFrameWidth(9, System.currentTimeMillis(), true)-24;
		String str=MainCanvas.texts[48+s];
		g.setClip((176-w)>>1, u+163,w, 20);
		// Text width decides when the scrolling caption has fully left the 20-pixel strip.
		int textWidth=MainCanvas.font.measureText(str.toCharArray());
		MainCanvas.font.setStyle(0);
		// scrolling text
		MainCanvas.font.drawText(g, str, ((176-w)>>1)+shakeOffset, u+173, Graphics.VCENTER);
		 // Two pixels left per draw; once the text's right edge passes the strip start, it
		 // restarts at the strip's right end.
		 shakeOffset -= 2;
		if (textWidth+shakeOffset < 0)
		    {
			shakeOffset=w;
		    }

	}

	/**
	 * Any non-null NPC whose box 2 overlaps the active source's box 0 starts the cutscene with the
	 * same index.
	 */
	private void updateTargets() {
		if (npcs == null)
			return;
		for (int i = 0; i < npcs.size(); i++) {
			Sprite target = (Sprite)npcs.elementAt(i);
			if (target != null && GeoUtil.intersects(target.getBoundsBuffer(2, time), Sprite.getActiveSource().getBoundsBuffer(0, time)))
				triggerSpawn(i);

		}
	}

	/**
	 * Starts page index once: marking the first item's actorId as -1 prevents repeats. It saves
	 * the camera so update can restore it, and clears keys so a held key does not carry into the
	 * cutscene.
	 */
	private void triggerSpawn(int index) {
		if (spawns[index].items[0].actorId != -1) {
			spawns[index].items[0].actorId = -1;
			pendingSpawn = index;
			savedX = cameraX;
			savedY = cameraY;
			resetKeys();
		}
	}

	/**
	 * Starts the page of every NPC equal to the given sprite.
	 */
	public final void releaseMatching(Sprite sprite) {
		if (npcs == null || sprite == null)
			return;
		for (int i = 0; i < npcs.size(); i++) {
			if (sprite.equals(npcs.elementAt(i)))
				triggerSpawn(i);
		}
	}

	/**
	 * One fixed step: world time moves 80 ms per call. Returns 0 while a cutscene runs and -1
	 * otherwise.
	 */
	public final int update() {
	    MainCanvas.popupActive = false;
		// update() clears the popup flag at the start of each tick and render() clears the popup
		// if nothing set it again.
		time += 80L;
		// While the active source is dying only it is advanced, and camera and game-state checks
		// are skipped.
		if (Sprite.getActiveSource().isDying()) {
			Sprite.getActiveSource().updateWithEntities(time, actors);
			return -1;
		}
		freezeCamera = false;
		// A pending cutscene takes the whole tick; its AnimationPlayer is built lazily on the
		// first tick.
		if (pendingSpawn != -1) {
			if (transition == null)
				transition = new AnimationPlayer(spawns[pendingSpawn], level, engine);
			boolean more = transition.update(time);
			// When the cutscene reports it is over, the saved camera is restored, clamped and the
			// tile cache rebuilt with force.
			if (!more) {
				cameraX = savedX;
				cameraY = savedY;
				pendingSpawn = -1;
				transition = null;
				resetKeys();
				clampCamera();
				tileMap.updateCache(cameraX, cameraY, true);
			}
			// Keys are cleared on every cutscene tick, so input pressed during it is dropped.
			resetKeys();
			return 0;
		}
		updateTargets();
		int i;
		// Types 31 and 18 skip the activate and follow checks and only run update.
		for (i = 0; i < actors.size(); i++) {
			Enemy enemy = (Enemy)actors.elementAt(i);
			if (enemy.type != 31 && enemy.type != 18) {
				enemy.updateActivate(time);
				enemy.updateFollow(time);
				if (enemy.active && !enemy.done)
					enemy.update(time);
			} else if (enemy.active && !enemy.done)
				enemy.update(time);

		}
		for (i = 0; i < effects.size(); i++) {
			Debris effect = (Debris)effects.elementAt(i);
			if (!effect.done)
				effect.update(time);
			else {
				// Removing shifts later effects down, so i is stepped back to avoid skipping one.
				effects.removeElementAt(i);
				i--;
			}
		}
		for (i = 0; i < enemies.size(); i++) {
			ActiveSprite enemy = (ActiveSprite)enemies.elementAt(i);
			enemy.updateActivate(time);
			enemy.updateFollow(time);
			if (!enemy.done && enemy.active)
				enemy.update(time);
		}
		// Allies are gated by checkEnter and checkLeave instead of updateActivate and
		// updateFollow.
		for (i = 0; i < allies.size(); i++) {
			ActiveSprite ally = (ActiveSprite)allies.elementAt(i);
			ally.checkEnter(time);
			ally.checkLeave(time);
			if (!ally.done && ally.active)
				ally.update(time);
		}
		// Mode 0 or 2 advances the hero, mode 1 the secondary character; both receive the actors
		// list.
		if ((playerActor != null) && (!playerActor.done) && (PlayerCharacter.activeMode == 0 || PlayerCharacter.activeMode == 2))
			playerActor.updateWithEntities(time, actors);
		if ((secondaryActor != null) && (!secondaryActor.done) && (PlayerCharacter.activeMode == 1))
			secondaryActor.updateWithEntities(time, actors);

		// The camera follows after all movement so it tracks this tick's positions.
		clampCamera();
		PlayerCharacter.addElapsedTime(80L);
		checkGameState();
		return -1;
	}

	/**
	 * A finished active source moves to state 5 after remembering the current state and setting a
	 * 3000 ms timeout; otherwise a finished level saves progress and moves to state 6.
	 */
	private static void checkGameState() {
		if (Sprite.getActiveSource().done) {
			MainCanvas.savedMenuKey=MainCanvas.state;
			MainCanvas.timeoutMs = 3000L;
			MainCanvas.setState((byte) 5);
		} else if (levelFinished) {
			if (MainCanvas.levelIndex > MainCanvas.getLevelSlot())
                        {
				MainCanvas.setLevelSlot(MainCanvas.levelIndex);
                                
                        }
			 MainCanvas.setState( (byte)6);
                          MainCanvas.finishLevel();
                      
		}
	}

	/**
	 * Restarts the active source at the given time.
	 */
	public static void setTime(long now) {
		Sprite.getActiveSource().restart(now);
	}

	public static short[] getViewBounds() {
		return viewBounds;
	}

	/**
	 * Small HUD health and experience bars, 56 pixels at full, offset by x and y.
	 */
	private void drawLevelInfo(Graphics g, int x, int y) {
		MainCanvas.font.drawText(g, "等级"+(PlayerCharacter.level + 1), 37 + x, 55 + y, 0);
		// Each health row takes its colour from paletteColour, so the bar cycles colours while
		// flashing.
		int w=PlayerCharacter.health * 56;
		
                g.setColor(paletteColour(0, time));
		g.fillRect(38 + x, 27 + y, w/ PlayerCharacter.maxHealth, 1);
		g.setColor(paletteColour(1, time));
		g.fillRect(38 + x, 27 + y + 1, w/ PlayerCharacter.maxHealth,1);
		g.setColor(paletteColour(2, time));
		g.fillRect(38 + x, 27 + y + 2, w/ PlayerCharacter.maxHealth, 1);

		// Experience bar at the same 56-pixel scale, six rows below the health bar.
		int w2=(PlayerCharacter.experience * 56)
				/ PlayerCharacter.getMaxExperience();
		
                g.setColor(0x60FF);
		g.fillRect(38 + x, 27 + y + 6, w2, 1);
		g.setColor(0x24B4FF);
		g.fillRect(38 + x, 27 + y + 7, w2, 1);
		g.setColor(0x4A71);
		g.fillRect(38 + x, 27 + y + 8, w2, 1);
	}

	/**
	 * Row index cycles every 100 ms: time 250 gives 2 % 3 = 2. Without flashing row 0 is always
	 * used.
	 */
	private static int paletteColour(int colour, long now) {
		int i = (int)(now / 100L % 3L);
		if (flashing)
			return palette[i][colour];
		return palette[0][colour];
	}

	/**
	 * phase is also the HUD frame drawn by drawFrame; the start time is reset so the new frame
	 * animates from its start.
	 */
	public static void setFrame(int frame) {
		phase = frame;
		hudSprite.resetStartTime();
	}

	/**
	 * Gauge for trigger: capacity is split into three parts and each finished part changes the
	 * colour.
	 */
	private static void drawEnergy(Graphics g, long time) {

		g.setColor(0);
		hudSprite.draw(g, 4, time, 88, 198, 0, false);
		int w = hudSprite.getFrameWidth(4, time, false) - 4;
		int h = hudSprite.getFrameHeight(4, time, false) - 4;
		int x = (176 - w) >> 1;
		int y = 198 - h - 2;
		// lmt is one third of the capacity.
		int lmt = trigger.capacity / 3;
		// e counts finished thirds: capacity 300 gives lmt 100, and fillAmount 150 gives e = 150 /
		// 101 = 1.
		int e = trigger.fillAmount / (lmt + 1);
		// With at least one third done, the whole box is painted in that third's colour as the
		// background.
		if (e > 0) {
			g.setColor(colours[e]);
			g.fillRect(x + 1, y + 1, (w - 1), (h - 1));
		}
		g.setColor(colours[(e + 1)]);
		// The partial bar in the next colour: with the values above and w 60, 150 % 101 = 49, then
		// 49 * 59 / 100 + 1 = 29 pixels.
		g.fillRect(x + 1, y + 1, trigger.fillAmount % (lmt + 1) * (w - 1) / lmt + 1, (h - 1));

	}

	/**
	 * Draws the HUD: level info, the phase frame, the vertical gauge (stamina in buffered mode,
	 * otherwise energy), the score and the trigger gauge.
	 */
	private void drawFrame(Graphics g, long time) {
		drawLevelInfo(g, 0, 0);
		hudSprite.draw(g, phase, time, 0, 0, 0, false);
		SpriteSheet gaugeSheet;
		int frame;
		int fill;
		int barLength, frameBase = 0, w;
		// Buffered mode uses a 107-pixel stamina bar with frames from 9 and a 13-pixel x offset;
		// otherwise a 125-pixel energy bar with frames from 0 and a 14-pixel offset.
		if (useBuffer) {
			barLength = 152;
			barLength -= 45;
			int maxStamina =  Sprite.getActiveSource().getMaxStamina();
			int stamina =  Sprite.getActiveSource().getStamina();
			// fill scales stamina to the bar: half stamina gives 53 of 107 pixels.
			fill = stamina * 107 / maxStamina;
			frameBase = 9;
			w = 13;
			
			gaugeSheet = newUiSprite.animation;
			frame = 1;
		} else {
			barLength = 192;
			barLength -= 67;
			// Energy is scaled the same way to 125 pixels.
			fill = PlayerCharacter.energy
					* 125 / PlayerCharacter.maxEnergy;
			w = 14;
			
			gaugeSheet = newUiSprite.animation;
			frame = 0;
		}
		// Both branches use the new UI sheet and set its level to the chosen frame.
		gaugeSheet.setLevel(frame);
		// a full bar slides out of view after two seconds
		if ((fill == barLength)
				&&  !Sprite.getActiveSource().isDying())
		{
			// Once full for over 2000 ms, the bar slides left one pixel per draw down to -23.
			// While it is not full it slides back 4 pixels per draw up to 0, and the timer is
			// reset.
			if (lastHitTime != -1L) {
				if (time - lastHitTime > 2000L) {
					shakeStep--;
					if (shakeStep < -23) {
						shakeStep = -23;
					}
				}
			} else {
				lastHitTime = time;
			}
		} else {
			shakeStep += 4;
			if (shakeStep > 0) {
				shakeStep = 0;
			}
			lastHitTime = -1L;
		}
		int offset = 0;

		// A dying source hides the gauge outright.
		if (Sprite.getActiveSource().isDying())
		{
			offset = -23;
		} else {
			offset = shakeStep;
		}

		// At -23 the gauge is fully off screen, so nothing is drawn.
		if (offset > -23) {
			newUiSprite
					.draw(g, 0 + frameBase, 0L, offset, 0, 0, false);
			int segmentHeight = newUiSprite.getFrameHeight(3 + frameBase, 0L, false);
			int segmentWidth = newUiSprite.getFrameWidth(3 + frameBase, 0L, false);

			// The fill grows upward from 55 + barLength: energy fill 62 of 125 gives a top of 55 +
			// 63 + 1 = 119.
			int fillTop = 55 + (barLength - fill) + 1;
			frame = frameBase;
			 // mirrored picks the neighbouring frame in each frame pair.
			 frame += (mirrored ? 1 : 0);
			// A full bar draws the full-cap frame at the top; otherwise a cap is drawn at the fill
			// top.
			if (fill == barLength) {
				newUiSprite.draw(g, 5 + frame, time, offset, 0, 0, true);
			} else {
				newUiSprite.draw(g, 1 + frame, time, offset + w, fillTop,
						0, true);
			}
			
			// The clip is fill pixels tall, so the tiled segments below cannot spill above the
			// fill top.
			g.setClip(offset + w - segmentWidth / 2, 0 + fillTop, segmentWidth, fill);
			// Segments are repeated every segmentHeight pixels until they reach the bar bottom.
			for (int i = fillTop; i <= 55 + barLength; i += segmentHeight) {
				newUiSprite
						.draw(g, 3 + frame, time, offset + w, i + segmentHeight, 0, true);
			}
			g.setClip(0, 0, 176, 208);
			// The overlay frame is drawn last, after the clip is reset to the full screen.
			newUiSprite.draw(g, 7 + frame, time, offset,  0, 0, true);
		}

		Sprite.getActiveSource().renderScore(g, time);
		if ((trigger != null) && (!trigger.done) && (trigger.active))
			drawEnergy(g, time);
	}

	/**
	 * Draws one frame; in buffered mode, unless the source is dying, the world goes to backBuffer
	 * and the HUD straight to the screen.
	 */
	public final void render(Graphics g) {
		boolean flag=true;
		// Cancels any translation left from earlier drawing so the screen coordinates start at
		// 0,0.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 176, 208);
		shakeCamera();
		Graphics g2=g;
		// g2 keeps the screen graphics while g may switch to the buffer.
		if (useBuffer&&!Sprite.getActiveSource().isDying()) {
			g = backGraphics;
		}
		tileMap.paint(g, cameraX, cameraY);
		// During the hero's attack the world is covered with a fill and shifted by a random
		// offset. Combo step 6 makes the fill alternate black and white each frame, and flag then
		// hides enemies and allies.
		if (playerActor.inAttack) {
			g.setClip(0, 0, 176, 208);
			if (playerActor.comboStep == 6) {
				if (!blinkState) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}
				blinkState = !blinkState;
			} else {
				blinkState = false;
				g.setColor(0);
			}
			g.fillRect(0, 0, 176, 208);
			g.translate(GeoUtil.random(2, 4), GeoUtil.random(2, 4));
			flag=false;
		}
		// While a cutscene runs it paints over the world and the HUD is skipped.
		if (transition != null) {
			if (useBuffer) {
				g2.setClip(0, 0, 176, 208);
				g2.drawImage(backBuffer, 0, 0, 0);
			}
			transition.paint(g2, cameraX, cameraY, time);
			return;
		}
		// Enemies are drawn when active and not done; type 23 is also drawn whenever isVisible
		// says it is near the view.
		if(flag) {
		for (int i = 0; i < enemies.size(); i++) {
			ActiveSprite e = (ActiveSprite)enemies.elementAt(i);
			if ((e.type == 23 && isVisible(e,time)) || ((!e.done) && (e.active)))
				e.draw(g, time, cameraX, cameraY);
		}
		}
		for (int i = 0; i < actors.size(); i++) {
			Enemy enemy = (Enemy)actors.elementAt(i);
			if ((enemy.active) && (!enemy.done))
				enemy.draw(g, time, cameraX, cameraY);
		}
		for (int i = 0; i < effects.size(); i++) {
			Debris effect = (Debris)effects.elementAt(i);
			if (!effect.done)
				effect.draw(g, time, cameraX, cameraY);
		}

                // freezeCamera, cleared in update, hides both player characters.
                if (!freezeCamera) {
                   if ((playerActor != null) && (!playerActor.done) && (PlayerCharacter.activeMode == 0 || PlayerCharacter.activeMode == 2))
                   playerActor.draw(g, time, cameraX, cameraY);
                 if ((secondaryActor != null) && (!secondaryActor.done) && (PlayerCharacter.activeMode == 1))
                  secondaryActor.draw(g, time, cameraX, cameraY);
                }
		// Allies are skipped during the attack effect and while the source is dying.
		if(flag &&!Sprite.getActiveSource().isDying() )
		for (int i = 0; i < allies.size(); i++) {
			ActiveSprite ally= (ActiveSprite)allies.elementAt(i);
			if ((!ally.done) && (ally.active))
				ally.draw(g, time, cameraX, cameraY);
		}

		// The 6-pixel edge strips are copied plainly, and drawShaking presents the rest of the
		// buffer.
		if (useBuffer&&!Sprite.getActiveSource().isDying()) {

			g2.setClip(0, 0, 6, 208);
			g2.drawImage(backBuffer, 0, 0, 0);
			g2.setClip(170, 0, 6, 208);
			g2.drawImage(backBuffer, 0, 0, 0);
			MainCanvas.drawShaking(g2, backBuffer, 0, 0);
		}
		g2.setClip(0, 0, 176, 208);
		drawFrame(g2, time);
		// A popup not marked active this tick is discarded before drawing; only kind 7 is painted
		// here.
		if( !MainCanvas.popupActive)
		MainCanvas.popup=null;
                      
		if(MainCanvas.popup!=null&&MainCanvas.popup.kind == 7)
			MainCanvas.popup.paint(g2);

		// Camera mode 2 draws frame 2 of the trap sheet at the bottom centre.
		if (cameraMode == 2) {
			trapSprite.drawFrame(g2, 2, time, 88, 208,0, true);
		}
	}

	/**
	 * The end time is stored in world time, so the flash stops when the world clock stops.
	 */
	public static void setDamageFlash(long timeMilliseconds) {
		damageFlashUntil = (time + timeMilliseconds);
	}

	/**
	 * Blinks a red double border while the deadline is 0 to 5000 ms away or flashing is on.
	 */
	public static void drawDamageFlash(Graphics g) {
		long remaining = damageFlashUntil - time;
		if (((remaining > 0L) && (remaining < 5000L)) || (flashing)) {
			// The border toggles every 80 ms, one tick: 400 ms left gives 5 (drawn), 320 ms gives
			// 4 (hidden).
			if (remaining / 80L % 2L != 0L) {
				g.setColor(16711680);
				g.setClip(0, 0, 176, 208);
				g.drawRect(1, 1, 174, 206);
				g.drawRect(2, 2, 172, 204);
			}
		}
	}

	/**
	 * Stored in world time like setDamageFlash.
	 */
	public static void setCameraShake(long timeMilliseconds) {
		cameraShakeUntil = (time + timeMilliseconds);
	}

	/**
	 * Called from render before the tiles are drawn, so the jitter appears in the same frame.
	 */
	private static void shakeCamera() {
		long remaining= cameraShakeUntil - time;
		// Each call moves the camera by a GeoUtil.random(2, 4) amount on both axes, alternating
		// direction, and refreshes the tile cache without forcing it.
		if ((remaining > 0L) && ( remaining< 5000L)) {
			if (shakeDirection) {
				cameraX += GeoUtil.random(2, 4);
				cameraY += GeoUtil.random(2, 4);
			} else {
				cameraX -= GeoUtil.random(2, 4);
				cameraY -= GeoUtil.random(2, 4);
			}
			shakeDirection = !shakeDirection;
			tileMap.updateCache(cameraX, cameraY, false);
		}
	}

	/**
	 * True when the sprite's box 0 overlaps the view bounds, or when its position lies strictly
	 * inside them.
	 */
	public static boolean isVisible(Sprite sprite, long now) {
		short[] box = sprite.getBoundsBuffer(0, now);
		if (GeoUtil.intersects(box, getViewBounds())) {
			return true;
		}
		// The view bounds are the camera rectangle grown by 40 pixels on each side, kept by
		// clampCamera.
		short[] bounds = getViewBounds();
		if ((sprite.getPosX() > bounds[0]) && (sprite.getPosX() < bounds[2])
				&& (sprite.getPosY() > bounds[1]) && (sprite.getPosY() < bounds[3])) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the point the mode 0 camera tries to centre on.
	 */
	static void setViewTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * Computes the camera position that centres the target, clamped at 0 and near the map edges.
	 * Smooth mode moves toward it and snap mode jumps there and rewrites the target.
	 */
	static void followTarget(boolean smooth) {
		int i = targetX - 88;
		if (i < 0) {
			i = 0;
		}

		// The x upper limit uses pixelWidth - 88; clampCamera later applies the full view-width
		// limit.
		if (i >= tileMap.pixelWidth - 88) {
			i = tileMap.pixelWidth - 88 - 1;
		}
		int j = targetY - 104;
		if (j < 0) {
			j = 0;
		}
		if (j >= tileMap.pixelHeight - 208) {
			j = tileMap.pixelHeight - 208 - 1;
		}

		// Smooth mode turns i and j into the distance still to travel.
		if (smooth) {
			i -= cameraX;
			j -= cameraY;
			int k = i >= 0 ? i : -i;
			int m = j >= 0 ? j : -j;
			// limit the step along the longer axis, keeping the direction
			if (k > m) {
				// If the x distance is longer and above followSpeed, x is capped and y scaled by
				// the j/i fixed-point slope. With dx 100, dy 50 and speed 40 this gives 40 and
				// about 20.
				if (k > followSpeed) {
					int slope = GeoUtil.toFixed(j) / i;
					i = i > 0 ? followSpeed : -followSpeed;
					j = GeoUtil.fromFixed(i * slope);
				}
			} else if ((k < m) && (m > followSpeed)) {
				int slope = GeoUtil.toFixed(i) / j;
				j = j > 0 ? followSpeed : -followSpeed;
				i = GeoUtil.fromFixed(j * slope);
			}

			// Only half of the limited step is applied per call, so the camera eases in.
			cameraX += i / 2;
			cameraY += j / 2;
		} else {
			// Snap: the camera is set directly and the target is re-centred on the clamped
			// position.
			cameraX = i;
			cameraY = j;
			targetX = (i + 88);
			targetY = (j + 104);
		}
	}

	/**
	 * Moves the camera by mode (0 follows the target, 2 uses followSmooth, any other mode leaves
	 * it). It then clamps it to the map, refreshes viewBounds and updates the tile cache.
	 */
	private void clampCamera() {
		switch (cameraMode) {
		case 0:
			followTarget(true);
			break;
		case 2:
			followSmooth();
		}
		// Clamping after the mode step keeps the camera on the map whichever mode moved it.
		if (cameraX < mapMinX) {
			cameraX = mapMinX;
		}
		if (cameraX + viewWidth > mapMinX + mapWidth) {
			cameraX = (mapMinX + mapWidth - viewWidth);
		}
		if (cameraY < mapMinY) {
			cameraY = mapMinY;
		}
		if (cameraY + viewHeight > mapMinY + mapHeight) {
			cameraY = (mapMinY + mapHeight - viewHeight);
		}
		// The bounds are stored as shorts, grown by 40 pixels each side for isVisible.
		viewBounds[0] = (short)(cameraX - 40);
		viewBounds[1] = (short)(cameraY - 40);
		viewBounds[2] = (short)(cameraX + viewWidth + 40);
		viewBounds[3] = (short)(cameraY + viewHeight + 40);

		tileMap.updateCache(cameraX, cameraY, false);
	}

	/**
	 * Mode 2 camera: x follows the target in steps of at most 20, then halved to at most 10; y is
	 * driven by cameraVelocityY.
	 */
	private static void followSmooth() {
		int j = targetX - 88;
		if (j < 0) {
			j = 0;
		}
		if (j >= tileMap.pixelWidth - 88) {
			j = tileMap.pixelWidth - 88 - 1;
		}
		// i is the x distance still to travel.
		int i = j - cameraX;
		if (Math.abs(i) > 20) {
			i = i > 0 ? 20 : -20;
		}
		cameraX += i / 2;
		// Each tick y drops by cameraAccel in fixed point and is capped at the active source's top
		// edge (posY plus its box's y).
		cameraVelocityY -= cameraAccel;
		 int k = GeoUtil.toFixed(Sprite.getActiveSource().getPosY()
					+ Sprite.getActiveSource().getBounds(time)[1]);
		if (cameraVelocityY > k) {
			cameraVelocityY = k;
		}
		// The fixed-point value is converted back to pixels for the camera.
		cameraY = GeoUtil.fromFixed(cameraVelocityY);

	}

	private static void loadCharacterSprites() {
		characterSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("character.ajo"), 0, true);
		lvlupSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("lvlup.zif"), 0, false);
	}

	/**
	 * Looks up an actor's type by id in the same order as findActor, without effects or NPCs; 0
	 * means not found and tells loadSpawns not to attach a sprite.
	 */
	private static int getActorType(int id) {
		if (playerActor.getId() == id) {
			return playerActor.type;
		}
		if ((secondaryActor != null) && (secondaryActor.getId() == id)) {
			return secondaryActor.type;
		}
		for (int i = 0; i < actors.size(); i++) {
			Enemy actor = (Enemy)actors.elementAt(i);
			if (actor.getId() == id) {
				return actor.type;
			}
		}
		for (int i = 0; i < enemies.size(); i++) {
			ActiveSprite actor = (ActiveSprite)enemies.elementAt(i);
			if (actor.getId() == id) {
				return actor.type;
			}
		}
		for (int i = 0; i < allies.size(); i++) {
			ActiveSprite actor = (ActiveSprite)allies.elementAt(i);
			if (actor.getId() == id) {
				return actor.type;
			}
		}
		return 0;
	}

	/**
	 * Finds any sprite by id, checking the two player characters, actors, enemies, allies,
	 * effects, then NPCs (skipping null placeholders); returns null when none match.
	 */
	public static Sprite findActor(int id) {
		if (playerActor.getId() == id)
			return playerActor;
		if ((secondaryActor != null) && (secondaryActor.getId() == id))
			return secondaryActor;
		Enemy actor;
		ActiveSprite active;
		Debris debris;
                
		for (int i = 0; i < actors.size(); i++) {
			actor = (Enemy)actors.elementAt(i);
			if (actor.getId() == id) {
				return actor;
			}
		}
		for (int i = 0; i < enemies.size(); i++) {
			active = (ActiveSprite)enemies.elementAt(i);
			if (active.getId() == id) {
				return active;
			}
		}
		for (int i = 0; i < allies.size(); i++) {
			active = (ActiveSprite)allies.elementAt(i);
			if (active.getId() == id) {
				return active;
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			debris = (Debris)effects.elementAt(i);
			if (debris.getId() == id) {
				return debris;
			}
		}
		for (int i = 0; i < npcs.size(); i++) {
			Sprite npc = (Sprite)npcs.elementAt(i);
			if (npc != null&& npc.getId() == id)
                       { 
                        return npc;
                        }
		}
		return null;
	}

	/**
	 * Reads the cutscene pages that follow the actors. Per page: a short, an item count byte, and
	 * per item a short actor id and a keyframe count byte. Each keyframe holds a short, a byte, an
	 * anchor byte, two shorts, a flag byte and a frame byte.
	 */
	private void loadSpawns(DataInputStream dataInputStream) {
		try {
			// The page count byte sets how many pages there are; the byte after it is skipped.
			PageData[] pages = new PageData[dataInputStream.readByte()];
			this.spawns = pages;
                         dataInputStream.readByte();
			pendingSpawn = -1;
			if (pages.length > 0)
				for (int j = 0; j < pages.length; j++) {
					pages[j] = new PageData();

					// The page's count value is read before its items.
					pages[j].count = dataInputStream.readShort();
					int n = dataInputStream.readByte();
					if (n > 0) {
						pages[j].items = new FrameSet[n];
						pages[j].cells = new AnimationPlayer2[n];
						for (int k = 0; k < n; k++) {
							pages[j].items[k] = new FrameSet();

							// Actor ids are scene positions, which is why they also index the
							// sprites array below.
							pages[j].items[k].actorId = dataInputStream.readShort();
							// Only items whose actor was found get a sprite player; others keep a
							// null cell.
							pages[j].items[k].actorType = getActorType(pages[j].items[k].actorId);
							if (pages[j].items[k].actorType != 0) {
								pages[j].cells[k] = sprites[pages[j].items[k].actorId];
							}
							int keyframeCount;
							if ((keyframeCount = dataInputStream.readByte()) > 0) {
								pages[j].items[k].parts = new InputState[keyframeCount];
								for (int m = 0; m < keyframeCount; m++) {
									pages[j].items[k].parts[m] = new InputState();

									pages[j].items[k].parts[m].setMaximum(dataInputStream.readShort());
									pages[j].items[k].parts[m].setTextIndex(dataInputStream.readByte());
									int anchor;
									// The anchor byte is read unsigned and 255 is stored as 0.
									if ((anchor = dataInputStream.readByte() & 0xFF) == 255) {
										anchor = 0;
									}
									pages[j].items[k].parts[m].setAnchor(anchor);
									pages[j].items[k].parts[m].setCount(dataInputStream.readShort());
									pages[j].items[k].parts[m].setOffset(dataInputStream.readShort());
									// one byte holds four flags
									byte b = dataInputStream.readByte();
									// Bits 0 to 3 of the flag byte give deactivate, place, hidden
									// and mirrored in that order.
									pages[j].items[k].parts[m].setDeactivateActor(
											bitValues[(b & 1)]);
									pages[j].items[k].parts[m].setPlaceActor(
											bitValues[(b >> 1 & 1)]);
									pages[j].items[k].parts[m].setHidden(
											bitValues[(b >> 2 & 1)]);
									pages[j].items[k].parts[m].setMirrored(
											bitValues[(b >> 3 & 1)]);
									// The sprite frame byte ends each keyframe record.
									pages[j].items[k].parts[m].setSpriteFrame(dataInputStream.readByte());
								}
							}
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the line between two points, returning false at the first sample that lands on a tile
	 * for which Sprite.isSet is true. The start point itself is not tested.
	 */
	static boolean isPathClear(int x1, int y1, int x2, int y2) {
		int dX = x2 - x1;
		int dY = y2 - y1;
		// Two samples per tile crossed on the longer axis, at least one: dx 64 and dy 16 over
		// 16-pixel tiles gives max(4, 1) << 1 = 8 steps of 8 and 2 pixels.
		int steps = (Math.max(
				Math.abs(dX / getTileMap().tileWidth),
				Math.abs(dY / getTileMap().tileHeight)) << 1);
		if (steps < 1) {
			steps = 1;
		}
		// The per-step deltas are kept in fixed point so small steps are not lost to integer
		// division.
		dX = GeoUtil.toFixed(dX) / steps;
		dY = GeoUtil.toFixed(dY) / steps;
		int fx = GeoUtil.toFixed(x1);
		int fy = GeoUtil.toFixed(y1);
		// Each sample is taken after stepping, so the last sample is the end point.
		for (int i = 0; i < steps; i++) {
			fx += dX;
			fy += dY;
			byte tile = Sprite.tileAt(
					GeoUtil.fromFixed(fx)
					/ getTileMap().tileWidth,
                                GeoUtil.fromFixed(fy) / (getTileMap().tileHeight));
			if (Sprite.isSet(tile))
                        {
				return false;
			}

		}
		return true;
	}

	/**
	 * Counts the entries in actors that report done.
	 */
	public static int countDead() {
		int num = 0;
		for (int i = 0; i < actors.size(); i++) {
			Enemy entity = (Enemy)actors.elementAt(i);
			if (entity.done) {
				num++;
			}
		}
		return num;
	}

}
