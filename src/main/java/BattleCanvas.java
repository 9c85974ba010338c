/*
 * Runs a turn-based tactics game inside a 128x128 area centred on the screen. A thread started by
 * showNotify calls updateState each frame, which switches on screenState and, during battle, hands
 * off to updateGame's battleState machine; it then repaints and waits for paint to clear
 * repaintPending. Key callbacks record pendingKey and the direction fields, or clear the input
 * latch, and the update code acts on them. Battle data from resource files fills terrainMap, units
 * and the win/lose tables, with unitGrid and reachGrid as per-cell overlays. Nearly all state is
 * static, and scratch fields such as scanIndex are shared, so a callee can overwrite a caller's
 * loop variable.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * showNotify runs this object as the loop thread; because every game field is static, a second
 * instance would share and overwrite them.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
	private static Sound bgm; // 背景声音
	/**
	 * keyPressed stores the two soft keys, KEY_CANCEL and KEY_5 in pendingKey as action keys; any
	 * other key can at most become a direction.
	 */
	private static final byte KEY_SOFT_LEFT = -6; // 左软键
	private static final byte KEY_SOFT_RIGHT = -7; // 右软键
	private static final byte KEY_CANCEL = -10; // 清除键
	/**
	 * These equal the character codes of '5', '2', '8', '4' and '6'; keyPressed treats 2, 4, 6 and
	 * 8 as up, left, right and down when the device reports no game action for them.
	 */
	private static final byte KEY_5 = 53; // 5
	private static final byte KEY_2 = 50; // 2
	private static final byte KEY_8 = 56; // 8
	private static final byte KEY_4 = 52; // 4
	private static final byte KEY_6 = 54; // 6

	/**
	 * Used for the battle panel, the command popup and most line wrapping; currentFont starts as
	 * this same font.
	 */
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font currentFont; // 当前使用的字体

	private static MIDMain midlet; // midlet的引用

	/**
	 * The constructor centres the 128x128 play area, so a 176-pixel-wide screen gives viewX = 24;
	 * drawing code adds these to view-relative positions.
	 */
	private static int viewX; // 128x128 画面左上角X坐标
	private static int viewY; // 128x128 画面左上角Y坐标

	private static int screenW; // 屏幕的宽度
	private static int screenH; // 屏幕的高度

	/**
	 * Fixed at 96x50 in the constructor; drawListMenu centres this box over the 92-pixel map area
	 * and showTimedText wraps its text to dialogW - 16 = 80 px.
	 */
	private static int dialogW; // 对话框的宽度
	private static int dialogH; // 对话框的高度

	private static int fontHeight; // 字体的高度

	/**
	 * Shared by the main menu, battle menu and save/load lists; handleSelect wraps menuCursor from
	 * the last row to the first and back.
	 */
	private static int menuCursor; // 菜单中当前选中项
	private static int menuCount; // 菜单项数

	/**
	 * Index of the first shown line for paged text, dialogue and save lists, but a pixel offset
	 * for the auto-scrolling text of screenState 16.
	 */
	private static int listScroll; // 文本列表滚动位置

	/**
	 * Moved only by the screenState 11 branches of handleSelect, with messageY as the first
	 * visible row and visibleRows as the window height.
	 */
	private static int listIndex;
	private static int infoUnit;
	/**
	 * Zero or negative pixel offsets of the map inside the view; focusUnit and the cursor keys
	 * keep them between 128 - mapCols * 16 and 0, and between 92 - mapRows * 10 and 0, since the
	 * lowest 36 px of the view hold the info panel.
	 */
	private static int mapOffsetY; // 地图偏移量Y
	private static int mapOffsetX; // 地图偏移量X
	/**
	 * Centering correction that focusUnit adds to its offsets; loadImages sets it to 8 and 1.
	 */
	private static int baseOffsetX;
	private static int baseOffsetY;

	private static final String[] mainMenuItems = { "开始游戏", "载入游戏", "游戏说明", "退出游戏" };
	/**
	 * The first list is shown while battleState is 0; the Alt list replaces only the first entry
	 * and is used when the menu opens mid-action, where item 0 just returns to the battle.
	 */
	private static final String[] battleMenuItems = { "下一部队", "回合结束", "胜负条件", "保存游戏", "载入游戏", "游戏说明", "结束战斗" };
	private static final String[] battleMenuItemsAlt = { "返回战场", "回合结束", "胜负条件", "保存游戏", "载入游戏", "游戏说明", "结束战斗" };
	/**
	 * Built by loadSaveNames and reused until reset to null; each entry reads slot.name*day, and
	 * drawDialog prints the parts before and after '*' on two lines.
	 */
	private static String[] saveSlotNames; // 六个保存项目的标题

	/**
	 * Selected row of the command popup for battleState 2; updateGame wraps it between 0 and
	 * messageCount - 1.
	 */
	public static int messageIndex;

	public static int messageCount;

	/**
	 * Popup size and top-left corner in view coordinates; paintBattle adds viewX and viewY when
	 * drawing.
	 */
	private static int messageWidth;
	private static int messageHeight;

	private static int messageY;
	private static int messageX;

	/**
	 * Code 0 is attack, 1 ends the unit's action, any other value is the unit's skill + 1;
	 * MIDMain.getCommandName gives each code its label.
	 */
	private static byte[] messageCodes; // 命令菜单的操作项

	/**
	 * Top-level screen: 0 start-up, 1 and 100 loading, 2 and 3 title, 4 to 7 battle results and
	 * endings, 10 scenario title, 12 cell details, 13 battle set-up, 16 scrolling text, 18 paged
	 * text, 19 timed pause, 20 main menu, 25 battle menu, 30 save list, 31 load list, 40 battle,
	 * 41 to 43 city story; updateState steps it and paintState draws it.
	 */
	public static int screenState;

	/**
	 * Several states run set-up on the frame where this differs from their own number and then
	 * store their number here, so the next frame takes the other path; states 0 and 100 use this
	 * to let one paint happen before their heavy work.
	 */
	private static int prevScreenState;

	private static int maxVisibleUnits;

	private static int maxListLines; // 列表最大能显示的行数

	/**
	 * Window height of the screenState 11 list; updateState fixes it at 6.
	 */
	private static int visibleRows;

	private static int returnScreen; // 文本显示结束后进入的画面

	/**
	 * battleState 47 also returns here, and paintBattle checks it for 43 to pick the defeated-unit
	 * portrait.
	 */
	private static int confirmReturnState; // 战场提示结束后进入的战斗状态

	/**
	 * Battle sub-state: 0 pick a unit, 1 pick a destination, 2 command popup, 3 pick a target
	 * (states under 10 take player input); 10 to 13 enemy turn; 20 to 25 phase and day changes,
	 * victory and autosave; 30 to 35 attack animation, resolution, level and hp changes; 40 to 47
	 * dialogue; 48 and 49 leave the battle.
	 */
	private static int battleState; // 战斗的状态

	private static String battleResultText; // 胜负条件说明

	/**
	 * Title of the paged text screen; updateState also parks script lines here and updateGame the
	 * level-up line.
	 */
	private static String messageText;

	/**
	 * Flips between 0 and 1 every fourth battle frame and is passed to getFrameIndex to pick each
	 * unit's sprite frame.
	 */
	private static short blinkPhase;

	/**
	 * Cell under the selector; depending on battleState it is the unit to pick, the destination,
	 * the attack target or the skill centre.
	 */
	private static int cursorCol; // 光标所在列
	private static int cursorRow; // 光标所在行

	/**
	 * Reset to 0 past 2^30 - 1 so the shifts that pick animation frames keep working on
	 * non-negative values.
	 */
	private static int frameCounter; // 帧计数器

	/**
	 * -2 up, -1 left, 1 right, 2 down. keyDirection holds while the key is down and keyReleased
	 * clears it; keyDirectionPending is cleared once an update consumes it, so a quick tap still
	 * moves one step.
	 */
	private static int keyDirection;
	private static int keyDirectionPending;

	/**
	 * Enemy AI target score, defensePower + hp of a side-0 unit in reach; 1000 means no target has
	 * been found yet.
	 */
	private static int lowestWeakness;

	private static int targetUnit; // 攻击目标部队

	/**
	 * Cell the enemy AI acts on, copied to the cursor in battleState 12.
	 */
	private static int targetCol;
	private static int targetRow;
	/**
	 * Largest hp total a healer-type enemy (aiType 4) could restore from one target cell; 0 means
	 * none.
	 */
	private static int bestScore;
	/**
	 * 0 during the player's phase, 1 once the enemy phase has begun; battleState 20 flips it, so
	 * it alternates the two phases of each day.
	 */
	private static int enemyPhaseStarted;

	/**
	 * Starts at 1 each battle and rises after every enemy phase; battleState 24 sets it to 255 to
	 * mark that victory epilogue events are playing.
	 */
	private static int dayNumber; // 天数

	/**
	 * Picks s<chapter>.bin and the city script; state 4 raises it on victory and state 6 ends the
	 * game once it reaches 5.
	 */
	private static int chapter; // 章数

	/**
	 * Action being performed: 0 plain attack, 1-3 gather allies onto the target, 4-6 strike all
	 * enemies around the attacker, 7-9 strong hits that cost the attacker hp, 10-21 further
	 * attacks with their own damage scaling, 22-25 heal allies; reach comes from
	 * MIDMain.getSkillRange and getSkillArea.
	 */
	private static int selectedSkill;

	/**
	 * Next entry of eventTexts to show; battleStates 24 and 41 move it forward, and loadGame
	 * recomputes it from the saved day.
	 */
	private static int scriptIndex; // 战场剧情编号

	/**
	 * Per-cell terrain code. markZone lets units enter codes under 10 except 8; 8 is an animated
	 * tile; 10-35 are objects drawn from terrainImage2; 9 counts as a village and 6 or 7 as a
	 * bridge for win conditions.
	 */
	private static byte terrainMap[][]; // 地形数据

	/**
	 * Read from the scenario file, where a count above 40 rejects the file.
	 */
	private static int mapRows; // 地图的行数

	private static int mapCols; // 地图的列数

	/**
	 * UnitStats list; unitGrid, activeUnit, targetUnit and the relinked conditions all store
	 * indexes into it, so removing elements (removeDeadUnits does so after a battle) renumbers
	 * them.
	 */
	private static Vector units; // 部队列表

	/**
	 * Pairs of [type, value]: 0 all enemies down, 1 a given unit down, 2 reach a day, 3 a given
	 * unit on a village (terrain 9), 4 a given unit on a bridge (6 or 7). For 1, 3 and 4 the value
	 * is a hero id until relinkUnits turns it into a units index.
	 */
	private static byte winConditions[][]; // 胜利条件

	/**
	 * Pairs like winConditions: 0 every side-0 unit down, 1 a given unit down (relinked to a units
	 * index), 2 a day limit.
	 */
	private static byte loseConditions[][]; // 失败条件

	/**
	 * Hero id of each event's speaker; ids above 50 pick the second portrait row.
	 */
	private static byte eventSpeakers[]; // 战场剧情的说话人物

	private static String eventTexts[]; // 战场剧情文本

	/**
	 * An event with day d plays at the start of day d + 1, as battleState 22 compares with
	 * dayNumber - 1; -1 marks events kept for the victory sequence.
	 */
	private static byte eventDays[]; // 战场剧情出现的日子

	/**
	 * Battle title read from the scenario file; saveGame stores it and the save list shows it.
	 */
	private static String scenarioName;

	/**
	 * City script for the current chapter: records of speaker code, flag byte, text length in
	 * characters and UTF-16 text, read one at a time by readMessage.
	 */
	private static byte scriptData[]; // 剧情脚本

	/**
	 * Hero id shown in each of the four corner panels, 0 for none; readMessage fills and clears
	 * them.
	 */
	private static byte cityPortraits[]; // 城市画面四角的人物

	/**
	 * High nibble of the previous record's flag byte; starts at -1 so the first record differs and
	 * triggers a fade.
	 */
	private static int lastScriptFlags;

	private static int scriptPos; // 剧情指针

	/**
	 * Codes 201 and 202 are not heroes: 201 is centred narration and 202 plays as scrolling text.
	 */
	private static int scriptCode; // 当前说话人物的ID

	/**
	 * Lines from wrapLines; every text screen and dialogue box draws from it, so starting a new
	 * text replaces whatever was shown.
	 */
	private static Vector listItems;

	/**
	 * Entry 0 is the cell itself and later entries grow outward: 1-4 left, up, right, down; 5-8
	 * the diagonals; 9-12 two cells straight; 13-20 the other distance-3 cells; 21-24 three
	 * straight; 25-36 the other distance-4 cells; 37-40 four straight. A range n means entries 1
	 * to n, so 8 covers the surrounding square and 12 adds the four cells two away; ranges must
	 * stay at or below 40.
	 */
	private static byte[][] directionOffsets = { { 0, 0 }, { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 }, { -2, 0 }, { 0, -2 }, { 2, 0 }, { 0, 2 }, { -2, -1 }, { -1, -2 }, { 2, -1 }, { 1, -2 }, { 1, 2 }, { 2, 1 }, { -1, 2 }, { -2, 1 }, { -3, 0 }, { 0, -3 }, { 3, 0 }, { 0, 3 }, { -3, -1 }, { -2, -2 }, { -1, -3 }, { 1, -3 }, { 2, -2 },
			{ 3, -1 }, { 3, 1 }, { 2, 2 }, { 1, 3 }, { -1, 3 }, { -2, 2 }, { -3, 1 }, { -4, 0 }, { 0, -4 }, { 4, 0 }, { 0, 4 } };

	// 四周相邻的水域组合对应的地形块
	private static byte[] terrainMask = { 0, 1, 4, 2, 8, 5, 10, 3, 7, 9, 13, 6, 12, 11, 14 };

	/**
	 * Set by hideNotify; the loop thread reads it under the object's lock and exits when it is
	 * true.
	 */
	private static volatile boolean paused; // 线程是否暂停

	/**
	 * True when no loop thread is running; showNotify starts one only in that case, and the loop
	 * sets it as it returns.
	 */
	private static boolean threadExited; // 线程是否退出

	/**
	 * Set by the loop before each repaint and cleared at the end of paint; the loop spins until it
	 * clears, so each update is painted before the next one runs.
	 */
	private static volatile boolean repaintPending; // 重绘标志

	private static boolean inBattle; // 是否正在战斗中

	/**
	 * While true, a key press only clears it (up and down on screenState 18 scroll instead); the
	 * title and the timed screens 18 and 19 wait on it, leaving when it clears or their timeout
	 * runs out.
	 */
	private static boolean menuInputLatched;

	/**
	 * Target length of the current frame in ms; run sleeps for whatever the update and paint did
	 * not use.
	 */
	private static int sleepMs;

	/**
	 * Paces held-direction repeats: handleSelect toggles it so menus move every second frame,
	 * updateGame counts it so the map cursor repeats after one idle frame.
	 */
	private static int keyRepeatCount;

	/**
	 * Set when something on the map changes and cleared by drawMap; handleTurnAction's case 0 also
	 * borrows it to tell whether a unit was picked.
	 */
	private static boolean dirty;

	/**
	 * Last soft, select (5) or cancel key; the update that reacts to it sets it back to 0.
	 */
	private static int pendingKey;

	/**
	 * Drives the red bar on screen 100, where 100 means the full 76 px.
	 */
	private static int loadProgress; // 加载进度的百分比

	/**
	 * Countdown in update steps (100 ms apiece in the text states); -1 means wait for a key, since
	 * it is decremented only while positive.
	 */
	private static int timeoutTicks;

	/**
	 * Reset per action in battleState 32 and raised by computeDamage; it decides 24 versus 11 exp
	 * in battleState 33.
	 */
	private static int killCount;

	private static boolean soundOn; // 是否开启音效

	private static boolean vibrationOn; // 是否开启振动

	/**
	 * Third preference bit of the para record.
	 */
	private static boolean showHints;

	/**
	 * Seeded from the current time in the constructor; randomInt and computeDamage draw from it.
	 */
	private static Random rng;

	private static long frameStartTime; // 当前帧的开始时间

	/**
	 * Shared scratch values and loop counters. Many methods reuse the same ones (markRange sets
	 * stepIndex, screenX and screenY; drawTile sets scratch), so a value held in one cannot be
	 * expected to survive a call to another.
	 */
	private static int scanIndex;
	private static int rowIndex;
	private static int stepIndex;
	private static int changedFlag;
	private static int scratch;
	private static int tmpInt;
	private static int drawX;
	private static int drawY;
	private static int endCol;
	private static int endRow;
	private static int screenX;
	private static int screenY;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Block transition: beginPhase sets fadeStep to 8 and fadeCounter counts to 0; a positive
	 * fadeStep covers the view in black blocks, a negative one reveals the new screen. fadeBlock
	 * is the block size in px and fadeMax the step at which a block is full.
	 */
	private static int fadeCounter;
	private static int fadeBlock;
	private static int fadeStep;
	private static int fadeMax;
	/**
	 * fadeReturn makes screens 18 and 19 start a fade as they close; fadeRequested makes run turn
	 * a finished fade-out into a fade-in.
	 */
	private static boolean fadeReturn;
	private static boolean fadeRequested;

	/**
	 * terrainImage, terrainImage2 and manSprites come from loadMapImages, titleImage and cityImage
	 * are reloaded per screen, and the rest are loaded once by loadImages.
	 */
	private static Image titleImage;
	private static Image backgroundImage;
	private static Image heroSprites;
	private static Image selectorImage;
	private static Image arrowImage;
	private static Image infoImage;
	private static Image yesNoImage;
	private static Image numberImage;
	private static Image fightImage;
	private static Image effectImage;
	private static Image smallNumberImage;
	private static Image manSprites;
	private static Image terrainImage;
	private static Image terrainImage2;
	private static Image shadowImage;
	private static Image frameImage;
	private static Image cityImage;

	/**
	 * Index of the unit acting now, player's or enemy's.
	 */
	private static int activeUnit;
	/**
	 * Cell the player's unit started its move from; undoMove and saveGame use it to put the unit
	 * back.
	 */
	private static int moveCol;
	private static int moveRow;
	/**
	 * Hero ids of units that fell, queued for their defeat lines; ten slots, and defeatedCount
	 * resets once the lines have been shown.
	 */
	private static byte[] defeatedUnits;
	private static byte defeatedCount;
	private static byte defeatedIndex;
	/**
	 * Per-cell units index or -1; stored as bytes, so indexes must stay under 128. Only living
	 * units are entered.
	 */
	private static byte[][] unitGrid;
	/**
	 * Per-cell marks rebuilt for each action: positive cells can be chosen (movement left, or 1
	 * for attack range), negative cells are occupied, -100 is impassable, and the enemy AI adds 50
	 * in the mark's direction to cells it has already scored.
	 */
	private static byte[][] reachGrid;

	public static final byte[][] HERO_STATS = { { 72, 68, 80, 0, 4 }, { 75, 82, 110, 25, 4 }, { 90, 77, 100, 20, 6 },
			{ 95, 75, 105, 15, 5 }, { 96, 74, 105, 20, 6 }, { 90, 78, 100, 20, 4 }, { 99, 80, 115, 15, 5 },
			{ 70, 72, 100, 25, 4 }, { 92, 81, 110, 20, 6 }, { 85, 73, 95, 15, 5 }, { 80, 83, 120, 20, 4 }, { 90, 73, 105, 15, 5 },
			{ 99, 81, 125, 10, 6 }, { 92, 78, 110, 10, 5 }, { 87, 80, 112, 15, 5 }, { 81, 78, 95, 20, 4 }, { 88, 84, 115, 10, 6 },
			{ 90, 76, 110, 15, 5 }, { 82, 75, 100, 25, 4 } };

	/**
	 * Used by fetchNotice for a single request.
	 */
	HttpConnection httpConn;
	InputStream httpIn;
	Utf8Reader reader;

	// 读取图像资源
	private static Image loadImage(String name) {
		// Names start with '/' and are looked up under /res; any failure prints a message and
		// yields null.
		try {
			return Image.createImage("/res" + name);
		} catch (Exception e) {
			System.out.println("img error");
			return null;
		}
	}

	public static void hookBeforeInit() {
	}

	public static void hookAfterInit() {
	}

	/**
	 * Starts paused with threadExited true so the first showNotify launches the loop; that loop's
	 * first frame paints first.png in screenState 0.
	 */
	public BattleCanvas(MIDMain midlet) {
		soundOn = false;
		screenState = 0;
		prevScreenState = -1;
		battleState = 0;
		frameCounter = 0;
		resetView();
		paused = true;
		threadExited = true;
		BattleCanvas.midlet = midlet;
		screenW = getWidth();
		screenH = getHeight();
		// (width - 128) >> 1 centres the view; a 128-pixel screen gives 0.
		viewX = screenW - 128 >> 1;
		viewY = screenH - 128 >> 1;
		clipX = viewX;
		clipY = viewY;
		clipW = 128;
		clipH = 128;
		rng = new Random(new Date().getTime());
		currentFont = smallFont;
		// List layouts space lines fontHeight + 1 or + 2 apart, so they all follow this font.
		fontHeight = currentFont.getHeight();
		dialogW = 96;
		dialogH = 50;
		repaintPending = false;
		titleImage = loadImage("/first.png");
		// Making this canvas current leads to showNotify and the start of the loop.
		MIDMain.display.setCurrent(this);
	}

	/**
	 * Starts a fade-out of 8 steps in 35-px blocks; run counts fadeCounter down once per frame,
	 * and with requested true it then fades the next screen back in.
	 */
	private static void beginPhase(boolean requested) {
		fadeStep = 8;
		fadeMax = 5;
		fadeBlock = 35;
		fadeCounter = fadeStep;
		fadeReturn = false;
		fadeRequested = requested;
	}

	/**
	 * Ends any transition and restores the viewport to the whole play area, so clipTo stops
	 * limiting drawing to one block.
	 */
	private static void resetView() {
		fadeStep = 0;
		fadeCounter = 0;
		setViewport(viewX, viewY, 128, 128);
		fadeRequested = false;
	}

	/**
	 * Viewport that clipTo intersects with; paintScene narrows it to one growing block at a time.
	 */
	private static void setViewport(int vx, int vy, int vw, int vh) {
		clipX = vx;
		clipY = vy;
		clipW = vw;
		clipH = vh;
	}

	// 在当前视口内设置裁剪区域
	private static void clipTo(Graphics graphics, int x, int y, int w, int h) {
		// Rectangles that miss the viewport get an empty clip; others are trimmed to it, so with
		// the viewport at x 24 to 152 a request at x 10, width 30, becomes x 24, width 16.
		if (x + w < clipX || clipX + clipW < x || y + h < clipY || clipY + clipH < y) {
			graphics.setClip(0, 0, 0, 0);
			return;
		}
		if (x < clipX) {
			w += x - clipX;
			if (w > clipW) {
				w = clipW;
			}
			x = clipX;
		} else if (clipW + clipX < w + x) {
			w = clipW + clipX - x;
		}
		if (y < clipY) {
			h -= clipY - y;
			if (h > clipH) {
				h = clipH;
			}
			y = clipY;
		} else if (clipH + clipY < h + y) {
			h = clipH + clipY - y;
		}
		graphics.setClip(x, y, w, h);
	}

	// 滚动地图使部队居中并移动光标
	private static void focusUnit(int index) {
		// Centres the unit: 56 and 41 put its 16x10 cell mid-way in the 128x92 map area, plus
		// baseOffset. With 20 columns, column 15 gives 56 - 240 + 8 = -176, inside the -192..0
		// clamp.
		UnitStats entry = unitAt(index);
		mapOffsetX = 56 - entry.col * 16 + baseOffsetX;
		mapOffsetY = 41 - entry.row * 10 + baseOffsetY;
		if (mapOffsetX > 0) {
			mapOffsetX = 0;
		} else if (mapOffsetX < 128 - mapCols * 16) {
			mapOffsetX = 128 - mapCols * 16;
		}
		if (mapOffsetY > 0) {
			mapOffsetY = 0;
		} else if (mapOffsetY < 92 - mapRows * 10) {
			mapOffsetY = 92 - mapRows * 10;
		}
		// The cursor follows the unit, and dirty asks for a redraw of the shifted map.
		cursorCol = entry.col;
		cursorRow = entry.row;
		dirty = true;
	}

	private static void selectNextUnit() {
		// Focuses the first living side-0 unit, ready or not; with none left the view stays as it
		// is.
		scanIndex = 0;
		while (scanIndex < units.size()) {
			if (unitAt(scanIndex).side == 0 && unitAt(scanIndex).hp > 0) {
				focusUnit(scanIndex);
				return;
			}
			scanIndex++;
		}
	}

	/**
	 * Runs on 5 or cancel while battleState is under 10; each case moves one stage forward, and
	 * undoMove walks the same stages back.
	 */
	private static void handleTurnAction() {
		switch (battleState) {
		// 选择部队
		case 0: {
			// The picked cell becomes the move origin. Picking an enemy or a finished unit leaves
			// dirty false, and undoMove then opens the cell details screen (12); an empty cell
			// does nothing.
			moveCol = cursorCol;
			moveRow = cursorRow;
			byte picked = unitGrid[moveRow][moveCol];
			if (picked != -1) {
				dirty = false;
				if (unitAt(picked).side == 0 && unitAt(picked).state == 0) {
					activeUnit = picked;
					rowIndex = 0;
					while (rowIndex < mapRows) {
						scanIndex = 0;
						while (scanIndex < mapCols) {
							reachGrid[rowIndex][scanIndex] = 0;
							scanIndex++;
						}
						rowIndex++;
					}
					// The origin keeps the full range so markZone's |mark| < level test never
					// rewrites it; neighbours get moveRange, the next ring moveRange - 1 and so
					// on, so moveRange 3 reaches cells up to 3 steps away.
					reachGrid[moveRow][moveCol] = unitAt(picked).moveRange;
					markZone(moveCol, moveRow, unitAt(picked).moveRange, 0);
					battleState = 1;
					dirty = true;
				}
				if (!dirty) {
					undoMove();
				}
			}
			break;
		}
		// 选择移动目的地
		case 1:
			// Only positive cells are valid stops: empty reachable cells or the origin, since
			// cells holding a unit are negative.
			if (reachGrid[cursorRow][cursorCol] > 0) {
				unitGrid[moveRow][moveCol] = -1;
				unitGrid[cursorRow][cursorCol] = (byte) activeUnit;
				unitAt(activeUnit).row = (byte) cursorRow;
				unitAt(activeUnit).col = (byte) cursorCol;
				// canAttackNow means a non-side-0 unit within entries 1..attackRange of the new
				// cell; canAttackAfterMove decides whether the skill row is offered.
				int canAttackNow = 0;
				int canAttackAfterMove = 0;
				for (int dirIdx = 1; dirIdx <= unitAt(activeUnit).attackRange; dirIdx++) {
					int ny = cursorRow + directionOffsets[dirIdx][1];
					int nx = cursorCol + directionOffsets[dirIdx][0];
					if (ny >= 0 && ny < mapRows && nx >= 0 && nx < mapCols) {
						scratch = unitGrid[ny][nx];
						if (scratch >= 0 && unitAt(scratch).side != 0) {
							canAttackNow = 1;
							break;
						}
					}
				}
				// The skill needs mp left. Heals (22-25) are then offered outright; other skills
				// need a side-1 unit inside the skill range, or for skills 7 and up inside the
				// skill area around any in-range cell.
				if (unitAt(activeUnit).mp > 0) {
					int side = 1;
					selectedSkill = unitAt(activeUnit).skill;
					if (selectedSkill >= 22 && selectedSkill <= 25) {
						canAttackAfterMove = 1;
					} else {
						int skillRange = MIDMain.getSkillArea(selectedSkill);
						int skillSpan = MIDMain.getSkillRange(selectedSkill);
						for (int dirIdx = 1; dirIdx <= skillSpan; dirIdx++) {
							int ny = cursorRow + directionOffsets[dirIdx][1];
							int nx = cursorCol + directionOffsets[dirIdx][0];
							if (ny >= 0 && ny < mapRows && nx >= 0 && nx < mapCols) {
								scratch = unitGrid[ny][nx];
								if (scratch >= 0 && unitAt(scratch).side == side) {
									canAttackAfterMove = 1;
									break;
								}
								if (selectedSkill >= 7) {
									stepIndex = 1;
									while (stepIndex <= skillRange) {
										int ny2 = ny + directionOffsets[stepIndex][1];
										int nx2 = nx + directionOffsets[stepIndex][0];
										if (ny2 >= 0 && ny2 < mapRows && nx2 >= 0 && nx2 < mapCols) {
											scratch = unitGrid[ny2][nx2];
											if (scratch >= 0 && unitAt(scratch).side == side) {
												canAttackAfterMove = 1;
												break;
											}
										}
										stepIndex++;
									}
									if (canAttackAfterMove == 1) {
										break;
									}
								}
							}
						}
					}
				}
				battleState = 2;
				// Popup rows in order: attack, skill, end; the array holds exactly the rows that
				// apply.
				messageCodes = new byte[canAttackAfterMove + canAttackNow + 1];
				messageCount = 0;
				if (canAttackNow > 0) {
					messageCodes[messageCount++] = 0;
				}
				if (canAttackAfterMove > 0) {
					// skill + 1 keeps skill codes apart from 0 (attack) and 1 (end) for any skill
					// of 1 or more; the unit under the cursor is the active unit, just moved
					// there.
					messageCodes[messageCount++] = (byte) (unitAt(unitGrid[cursorRow][cursorCol]).skill + 1);
				}
				messageCodes[messageCount++] = 1;
				messageWidth = 0;
				scanIndex = 0;
				while (scanIndex < messageCount) {
					scratch = messageCodes[scanIndex];
					scratch = smallFont.stringWidth(MIDMain.getCommandName(scratch));
					if (scratch > messageWidth) {
						messageWidth = scratch;
					}
					scanIndex++;
				}
				// Width is the widest label plus 46 for border and arrow; height is one row per
				// command plus 26, so 3 rows at fontHeight 12 give 3 * 13 + 26 = 65.
				messageWidth += 46;
				messageHeight = messageCount * (fontHeight + 1) + 26;
				messageIndex = 0;
				// The popup opens at the lower-right corner of the unit's cell and is pulled back
				// to fit in 128x92.
				messageX = cursorCol * 16 + 16 - 1 + mapOffsetX;
				messageY = cursorRow * 10 + 10 - 1 + mapOffsetY;
				if (messageX + messageWidth > 128) {
					messageX = 128 - messageWidth - 1;
				}
				if (messageY + messageHeight > 92) {
					messageY = 92 - messageHeight - 1;
				}
				dirty = true;
			}
			break;
		// 命令选择
		case 2:
			// Attack: only the attack-range cells and the unit's own cell become targetable.
			if (messageCodes[messageIndex] == 0) {
				selectedSkill = 0;
				rowIndex = 0;
				while (rowIndex < mapRows) {
					scanIndex = 0;
					while (scanIndex < mapCols) {
						reachGrid[rowIndex][scanIndex] = 0;
						scanIndex++;
					}
					rowIndex++;
				}
				reachGrid[cursorRow][cursorCol] = 1;
				markRange(cursorCol, cursorRow, unitAt(activeUnit).attackRange);
				battleState = 3;
				dirty = true;
				break;
			}
			// End: marks the unit done and lets endPlayerTurn choose between more input, the enemy
			// phase and victory.
			if (messageCodes[messageIndex] == 1) {
				unitAt(activeUnit).state = 1;
				endPlayerTurn();
				break;
			}
			// Any other code is the unit's own skill.
			selectedSkill = unitAt(activeUnit).skill;
			rowIndex = 0;
			while (rowIndex < mapRows) {
				scanIndex = 0;
				while (scanIndex < mapCols) {
					reachGrid[rowIndex][scanIndex] = 0;
					scanIndex++;
				}
				rowIndex++;
			}
			switch (selectedSkill) {
			// Skills 4-6 strike around the unit itself, so they skip target choice and go straight
			// to the animation with the cursor still on the unit.
			case 4:
			case 5:
			case 6:
				animTick = 0;
				battleState = 30;
				if (unitAt(activeUnit).mp > 0) {
					unitAt(activeUnit).mp--;
				}
				hookAfterInit();
				return;
			default:
				// Other skills may target any cell within the skill range.
				reachGrid[cursorRow][cursorCol] = 1;
				markRange(cursorCol, cursorRow, MIDMain.getSkillRange(selectedSkill));
				battleState = 3;
				dirty = true;
				return;
			}
		// 选择攻击目标
		case 3:
			// A target cell is accepted only if its area (entries 0..getSkillArea) holds a fitting
			// unit: another side for skills below 22, side 0 for 22 and up. Skills 1–3 gather allies
			// in their area, so their target must stand on the cell itself. mp is spent only for a
			// skill and never goes below 0.
			if (reachGrid[cursorRow][cursorCol] > 0) {
				// For area skills the chosen cell itself may be empty, leaving targetUnit at -1
				// when only its neighbours qualify.
				targetUnit = unitGrid[cursorRow][cursorCol];
				tmpInt = 0;
				stepIndex = 0;
				while (stepIndex <= (selectedSkill > 3 ? MIDMain.getSkillArea(selectedSkill) : 0)) {
					int ny = cursorRow + directionOffsets[stepIndex][1];
					int nx = cursorCol + directionOffsets[stepIndex][0];
					if (ny < 0 || ny >= mapRows || nx < 0 || nx >= mapCols) {
						stepIndex++;
						continue;
					}
					scratch = unitGrid[ny][nx];
					if (scratch < 0) {
						stepIndex++;
						continue;
					}
					if (selectedSkill < 22 && unitAt(scratch).side != 0) {
						tmpInt = 1;
						break;
					}
					if (selectedSkill >= 22 && unitAt(scratch).side == 0) {
						tmpInt = 1;
						break;
					}
					stepIndex++;
				}
				// A valid choice starts the animation (battleState 30); the effect is worked out
				// later in updateGame's battleState 32.
				if (tmpInt == 1) {
					animTick = 0;
					battleState = 30;
					dirty = true;
					if (selectedSkill != 0) {
						if (unitAt(activeUnit).mp > 0) {
							unitAt(activeUnit).mp--;
						}
						if (selectedSkill >= 13 && (selectedSkill <= 15 || selectedSkill >= 22)) {
							break;
						}
						hookAfterInit();
					}
				}
			}
			break;
		case 4:
			endPlayerTurn();
			break;
		default:
			break;
		}
	}

	// 撤消前一次操作
	private static void undoMove() {
		// Steps back one stage: from 0 it opens the cell details screen, from 1 it drops the
		// selection, from 2 it walks the unit back, from 3 it reopens the popup.
		switch (battleState) {
		case 0:
			screenState = 12;
			break;
		case 1:
			battleState = 0;
			dirty = true;
			break;
		case 2:
			// The unit returns to its origin and the movement area is rebuilt; nothing else has
			// changed yet, as actions resolve only after state 3.
			rowIndex = 0;
			while (rowIndex < mapRows) {
				scanIndex = 0;
				while (scanIndex < mapCols) {
					reachGrid[rowIndex][scanIndex] = 0;
					scanIndex++;
				}
				rowIndex++;
			}
			unitGrid[unitAt(activeUnit).row][unitAt(activeUnit).col] = -1;
			unitAt(activeUnit).row = (byte) moveRow;
			unitAt(activeUnit).col = (byte) moveCol;
			cursorCol = moveCol;
			cursorRow = moveRow;
			unitGrid[moveRow][moveCol] = (byte) activeUnit;
			drawX = cursorCol * 16 + mapOffsetX;
			drawY = cursorRow * 10 + mapOffsetY;
			// The view scrolls back only when the origin cell lies outside it.
			if (drawX < 0 || drawX + 16 > 128 || drawY < 0 || drawY + 10 > 128) {
				focusUnit(activeUnit);
			}
			reachGrid[moveRow][moveCol] = unitAt(activeUnit).moveRange;
			markZone(moveCol, moveRow, unitAt(activeUnit).moveRange, 0);
			battleState = 1;
			dirty = true;
			break;
		case 3:
			cursorRow = unitAt(activeUnit).row;
			cursorCol = unitAt(activeUnit).col;
			drawX = cursorCol * 16 + mapOffsetX;
			drawY = cursorRow * 10 + mapOffsetY;
			if (drawX < 0 || drawX + 16 > 128 || drawY < 0 || drawY + 10 > 128) {
				focusUnit(activeUnit);
			}
			battleState = 2;
			dirty = true;
			break;
		default:
			break;
		}
	}

	// 退出应用程序
	private static void quitApp() {
		midlet.destroyApp(true);
	}

	/**
	 * Draws the map, then the cursor, the bottom info panel and whatever overlay the battleState
	 * calls for; state 25 paints nothing.
	 */
	private static void paintBattle(Graphics graphics) {
		if (battleState == 25)
			return;
		graphics.setFont(smallFont);
		drawMap(graphics);
		// Sprites are 16 px tall on 10 px rows and start 6 px above their cell, so a unit's top
		// covers the row above; this pass redraws the first visible row's objects and units, and
		// with overlay 1 the tops of the row below, so they sit in front.
		drawX = -mapOffsetX / 16;
		endCol = (128 - mapOffsetX + 16 - 1) / 16;
		drawY = -mapOffsetY / 10;
		scanIndex = drawX;
		while (scanIndex < endCol) {
			screenX = viewX + mapOffsetX + scanIndex * 16;
			screenY = viewY + mapOffsetY + drawY * 10;
			drawUnit(graphics, scanIndex, drawY, screenX, screenY, 0);
			drawUnit(graphics, scanIndex, drawY + 1, screenX, screenY, 1);
			scanIndex++;
		}
		// 选择光标
		if (battleState != 2 && battleState < 30) {
			// In target mode for skills 7 and up, the selector is also drawn on every cell of the
			// skill area (entries 1..getSkillArea) around the cursor.
			if (battleState == 3 && selectedSkill >= 7) {
				scanIndex = 1;
				while (scanIndex <= MIDMain.getSkillArea(selectedSkill)) {
					screenY = cursorRow + directionOffsets[scanIndex][1];
					screenX = cursorCol + directionOffsets[scanIndex][0];
					if (screenY >= 0 && screenY < mapRows && screenX >= 0 && screenX < mapCols) {
						drawX = viewX + mapOffsetX + screenX * 16 - 1;
						drawY = viewY + mapOffsetY + screenY * 10 - 1;
						if (terrainMap[screenY][screenX] <= 9 && unitGrid[screenY][screenX] == -1) {
							clipTo(graphics, drawX, drawY, 18, 12);
							// Selector frames are 18 px wide and alternate every two frames;
							// frames 2-3 are 18 px tall for cells holding a unit or object and are
							// drawn 6 px higher.
							graphics.drawImage(selectorImage, drawX - (frameCounter >> 1 & 0x1) * 18, drawY, 0x14);
						} else {
							clipTo(graphics, drawX, drawY + 10 - 16, 18, 18);
							graphics.drawImage(selectorImage, drawX - ((frameCounter >> 1 & 0x1) + 2) * 18, drawY + 10
								- 16, 0x14);
						}
						clipTo(graphics, viewX, viewY, 128, 128);
						drawUnit(graphics, screenX, screenY + 1, drawX + 1, drawY + 1, 1);
					}
					scanIndex++;
				}
			}
			drawX = viewX + mapOffsetX + cursorCol * 16 - 1;
			drawY = viewY + mapOffsetY + cursorRow * 10 - 1;
			if (terrainMap[cursorRow][cursorCol] <= 9 && unitGrid[cursorRow][cursorCol] == -1) {
				clipTo(graphics, drawX, drawY, 18, 12);
				graphics.drawImage(selectorImage, drawX - (frameCounter >> 1 & 0x1) * 18, drawY, 0x14);
			} else {
				clipTo(graphics, drawX, drawY + 10 - 16, 18, 18);
				graphics.drawImage(selectorImage, drawX - ((frameCounter >> 1 & 0x1) + 2) * 18, drawY + 10 - 16, 0x14);
			}
			clipTo(graphics, viewX, viewY, 128, 128);
			// After the cursor frame, the top of the unit in the next row is redrawn over it.
			drawUnit(graphics, cursorCol, cursorRow + 1, drawX + 1, drawY + 1, 1);
		}
		graphics.setColor(0); // 设置画笔颜色
		clipTo(graphics, viewX, viewY, 128, 128); // 设置裁减区域
		// Info panel along the bottom 36 px of the view, with 2 px of overlap.
		drawPanel(graphics, viewX, (viewY + 128 - 36) - 2, 128, 36 + 2, 2);
		// The panel is filled for states below 21 and from 24 to 39; it stays empty during timed
		// text, day banners and dialogue.
		if (battleState < 21 || battleState > 23 && battleState < 40) {
			drawY = viewY + 128 - 36;
			drawX = viewX;
			drawTile(graphics, cursorCol, cursorRow, drawX + 27, drawY + 20, 1);
			// A living unit shows portrait, name, done or confusion tag and mp and hp against
			// their maximums; otherwise the terrain name is shown.
			scratch = unitGrid[cursorRow][cursorCol];
			if (scratch != -1 && unitAt(scratch).hp > 0) {
				// 绘制部队头像
				clipTo(graphics, drawX + 6, drawY + 4, 20, 24);
				// heroSprites is a grid of 20x24 portraits: portraitColumn gives the column,
				// and side 1 uses the second row.
				graphics.drawImage(heroSprites, (drawX + 6) - portraitColumn(unitAt(scratch).heroId) * 20, (drawY + 4)
					- (unitAt(scratch).side == 1 ? 24 : 0), 0x14);
				String name = MIDMain.getHeroName(unitAt(scratch).heroId);
				clipTo(graphics, 0, 0, screenW, screenH);
				drawX += 3;
				if (unitAt(scratch).state == 1) {
					drawOutlinedText(graphics, "完毕", drawX + 100, drawY + 3, 0, 0xFF3333, 0x14);
				} else if (unitAt(scratch).state == 10) {
					drawOutlinedText(graphics, "混乱", drawX + 100, drawY + 3, 0, 0xFF3333, 0x14);
				}
				graphics.setColor(0);
				// Icons come from infoImage in 11-px frames; the glyph at offset 50 in
				// numberImage, after ten 5-px digits, sits between current and maximum values.
				clipTo(graphics, drawX + 16 + 26, drawY + 6 + fontHeight, 11, 11);
				graphics.drawImage(infoImage, drawX + 16 + 26 - 22, drawY + 6 + fontHeight, 0x14);
				clipTo(graphics, drawX + 16 + 61, drawY + 6 + fontHeight, 11, 11);
				graphics.drawImage(infoImage, drawX + 16 + 61 - 33, drawY + 6 + fontHeight, 0x14);
				drawNumber(graphics, unitAt(scratch).mp, drawX + 16 + 47, drawY + 8 + fontHeight, false);
				drawNumber(graphics, unitAt(scratch).maxMp(), drawX + 16 + 51, drawY + 8 + fontHeight, true);
				drawNumber(graphics, unitAt(scratch).hp, drawX + 16 + 87, drawY + 8 + fontHeight, false);
				drawNumber(graphics, unitAt(scratch).maxHp(), drawX + 16 + 91, drawY + 8 + fontHeight, true);
				clipTo(graphics, drawX + 16 + 47, drawY + 8 + fontHeight, 5, 8);
				graphics.drawImage(numberImage, drawX + 16 + 47 - 50, drawY + 8 + fontHeight, 0x14);
				clipTo(graphics, drawX + 16 + 87, drawY + 8 + fontHeight, 5, 8);
				graphics.drawImage(numberImage, drawX + 16 + 87 - 50, drawY + 8 + fontHeight, 0x14);
				clipTo(graphics, 0, 0, screenW, screenH);
				graphics.setColor(0);
				drawOutlinedText(graphics, name, drawX + 27, drawY + 3, 0, 0xFFFF33, 0x14);
			} else {
				clipTo(graphics, 0, 0, screenW, screenH);
				graphics.setColor(0);
				drawOutlinedText(graphics, MIDMain.getTerrainName(terrainMap[cursorRow][cursorCol]), drawX + 35, drawY + 15, 0, 0xFFFF33, 36);
			}
		}
		// Command popup: labels start 21 px right of the arrow column, and the arrow nudges 2 px
		// every four frames.
		if (battleState == 2) {
			drawPanel(graphics, messageX, messageY, messageWidth, messageHeight, 1);
			clipTo(graphics, 0, 0, screenW, screenH);
			screenX = viewX + messageX + 12;
			screenY = viewY + messageY + 12;
			scanIndex = 0;
			while (scanIndex < messageCount) {
				scratch = messageCodes[scanIndex];
				drawOutlinedText(graphics, MIDMain.getCommandName(scratch), screenX + 21, screenY + 1, 0, 0xFFFF33, 0x14);
				if (messageIndex == scanIndex) {
					graphics.drawImage(arrowImage, screenX + ((frameCounter >> 2 & 0x1) << 1), screenY + 2, 0x14);
				}
				scanIndex++;
				screenY += fontHeight + 1;
			}
		} else if (battleState == 30) {
			// Animation over the skill area around the cursor: heals show fightImage frames from x
			// 28 on the actor's side; skills 1-3 show units not on the target's side shifted 8 or
			// 5 px toward it; other attacks show frame 0, 56, 84 or 112 by skill group on opposing
			// units. Each toggles between two 14-px frames.
			int area = MIDMain.getSkillArea(selectedSkill);
			for (int dirIdx = 0; dirIdx <= area; dirIdx++) {
				int ny = cursorRow + directionOffsets[dirIdx][1];
				int nx = cursorCol + directionOffsets[dirIdx][0];
				if (ny < 0 || ny >= mapRows || nx < 0 || nx >= mapCols)
					continue;
				scratch = unitGrid[ny][nx];
				if (scratch < 0)
					continue;
				if (selectedSkill >= 22) {
					if (unitAt(scratch).side == unitAt(activeUnit).side) {
						screenX = viewX + mapOffsetX + nx * 16;
						screenY = viewY + mapOffsetY + ny * 10;
						clipTo(graphics, screenX + 5, screenY - 4, 14, 16);
						graphics.drawImage(fightImage, (screenX + 5) - 28 - (animTick & 0x1) * 14, screenY - 4, 0x14);
					}
				} else if (selectedSkill >= 1 && selectedSkill <= 3) {
					if (unitAt(scratch).side != unitAt(targetUnit).side && unitAt(scratch).state != 10) {
						screenX = viewX + mapOffsetX + nx * 16;
						if (nx > cursorCol)
							screenX -= 8;
						else if (nx < cursorCol)
							screenX += 8;
						screenY = viewY + mapOffsetY + ny * 10;
						if (ny > cursorRow)
							screenY -= 5;
						else if (ny < cursorRow)
							screenY += 5;
						clipTo(graphics, screenX + 5, screenY - 4, 14, 16);
						graphics.drawImage(fightImage, (screenX + 5) - (animTick & 0x1) * 14, screenY - 4, 0x14);
					}
				} else if (unitAt(scratch).side != unitAt(activeUnit).side) {
					screenX = viewX + mapOffsetX + nx * 16;
					screenY = viewY + mapOffsetY + ny * 10;
					clipTo(graphics, screenX + 5, screenY - 4, 14, 16);
					if (selectedSkill >= 13 && selectedSkill <= 15) {
						scratch = 56;
					} else if (selectedSkill >= 16 && selectedSkill <= 18) {
						scratch = 84;
					} else if (selectedSkill >= 19 && selectedSkill <= 21) {
						scratch = 112;
					} else {
						scratch = 0;
					}
					graphics.drawImage(fightImage, (screenX + 5) - scratch - (animTick & 0x1) * 14, screenY - 4, 0x14);
				}
			}
			clipTo(graphics, 0, 0, screenW, screenH);
		} else if (battleState == 33) {
			// Hp change labels: losses on green boxes drifting down with animTick, gains on dark
			// red boxes drifting up, drawn by drawSmallNumber.
			scanIndex = 0;
			while (scanIndex < units.size()) {
				if (unitAt(scanIndex).hp > 0 && unitAt(scanIndex).hpDelta != 0) {
					screenX = viewX + mapOffsetX + unitAt(scanIndex).col * 16;
					screenY = viewY + mapOffsetY + unitAt(scanIndex).row * 10 + 10 - 16;
					if (unitAt(scanIndex).hpDelta < 0) {
						graphics.setColor(0x008000);
					} else {
						screenY += 4;
						graphics.setColor(0x800030);
					}
					graphics.fillRect(screenX + 3, screenY + 2 + (unitAt(scanIndex).hpDelta < 0 ? animTick : -animTick), 17, 8);
					drawSmallNumber(graphics, unitAt(scanIndex).hpDelta, screenX + 20, screenY + 3 + (unitAt(scanIndex).hpDelta < 0 ? animTick : -animTick));
				}
				scanIndex++;
			}
			graphics.setColor(0);
		} else if (battleState == 21) {
			drawListMenu(graphics);
		} else if (battleState == 40 || battleState == 42 || battleState == 47) {
			// Dialogue: portrait from the event speaker or, in the defeated-unit flow, from
			// defeatedUnits, with ids above 50 on the second row; up to two lines from listScroll.
			int x = viewX + 6;
			scratch = listItems.size() - listScroll;
			if (scratch > 2)
				scratch = 2;
			int portraitY = viewY + 128 - 36 + 6;
			graphics.setColor(0xFFFFFF);
			clipTo(graphics, x, portraitY, 20, 24);
			if (battleState != 42 && (confirmReturnState != 43 || battleState != 47)) {
				graphics.drawImage(heroSprites, x - portraitColumn(eventSpeakers[scriptIndex]) * 20, portraitY - (eventSpeakers[scriptIndex] > 50 ? 24 : 0), 0x14);
			} else {
				graphics.drawImage(heroSprites, x - portraitColumn(defeatedUnits[defeatedIndex]) * 20, portraitY - (defeatedUnits[defeatedIndex] > 50 ? 24 : 0), 0x14);
			}
			clipTo(graphics, viewX, viewY, 128, 128);
			// With one line left, it is shifted half a line down to stay centred in the panel.
			int lineY = viewY + 128 - 36 + 6 + ((2 - scratch) * (fontHeight + 1) >> 1);
			x += 26;
			scanIndex = 0;
			while (scanIndex < scratch) {
				graphics.drawString(listItems.elementAt(listScroll + scanIndex).toString(), x, lineY, 20);
				scanIndex++;
				lineY += fontHeight + 1;
			}
			graphics.setColor(0);
		}
		// The corner icon from yesNoImage is shown while the player is moving, choosing a command
		// or choosing a target.
		if (battleState == 1 || battleState == 2 || battleState == 3) {
			clipTo(graphics, viewX + 128 - 11, viewY + 128 - 11, 11, 11);
			graphics.drawImage(yesNoImage, viewX + 128 - 11 - 13, viewY + 128 - 11, 20);
			clipTo(graphics, 0, 0, screenW, screenH);
		}
		graphics.setFont(currentFont);
	}

	private static void drawMap(Graphics graphics) {
		// Visible columns run from -mapOffsetX / 16 up to endCol: offset -40 gives columns 2 to
		// 10, with column 2 starting at -40 % 16 = -8. Rows work the same with 10-px rows and the
		// 92-px map height.
		drawX = -mapOffsetX / 16;
		drawY = -mapOffsetY / 10;
		// 可见的地图列数
		endCol = (128 - mapOffsetX + 16 - 1) / 16;
		// 可见的地图行数
		endRow = (92 - mapOffsetY + 10 - 1) / 10;
		tmpInt = mapOffsetX % 16;
		screenY = mapOffsetY % 10;
		rowIndex = drawY;
		while (rowIndex < endRow) {
			screenX = tmpInt;
			scanIndex = drawX;
			while (scanIndex < endCol) {
				drawTile(graphics, scanIndex, rowIndex, screenX, screenY, 0);
				scanIndex++;
				screenX += 16;
			}
			rowIndex++;
			screenY += 10;
		}
		// The row just below the view is drawn too, because its sprites reach 6 px up into the
		// last visible row.
		screenX = tmpInt;
		scanIndex = drawX;
		while (scanIndex < endCol) {
			drawUnit(graphics, scanIndex, endRow, screenX, screenY, 0);
			scanIndex++;
			screenX += 16;
		}
		// Clearing dirty marks the map as drawn.
		dirty = false;
	}

	/**
	 * Draws one 16x10 cell: ground, then movement shading, then its object or unit.
	 */
	private static void drawTile(Graphics g, int col, int row, int px, int py, int overlay) {
		g.setClip(px, py, 16, 10);
		scratch = terrainMap[row][col];
		// Object cells 10-18 and 34 up get plain ground, tile 1, underneath.
		if (scratch >= 10 && scratch <= 18 || scratch >= 34) {
			scratch = 1;
		}
		// Ground codes 0-2 check their four orthogonal neighbours for water (codes 3-5 or 8); each
		// water side sets one bit, left 1, up 2, right 4, down 8, and the mask picks a shore tile.
		if (scratch < 3) {
			int mask = 0;
			for (int dirIdx = 1; dirIdx <= 4; dirIdx++) {
				int nx = col + directionOffsets[dirIdx][0];
				int ny = row + directionOffsets[dirIdx][1];
				if (nx >= 0 && nx < terrainMap[0].length && ny >= 0 && ny < terrainMap.length && (terrainMap[ny][nx] >= 3 && terrainMap[ny][nx] <= 5 || terrainMap[ny][nx] == 8)) {
					mask |= 1 << dirIdx - 1;
				}
			}
			if (mask == 0) {
				g.drawImage(terrainImage, px - scratch * 16, py, 0x14);
			} else {
				// terrainMask maps masks 1-15 to shore tiles: results under 13 come from the
				// image's second row, others from its first row shifted left by two columns.
				scratch = terrainMask[mask - 1];
				if (scratch < 13) {
					g.drawImage(terrainImage, px - scratch * 16, py - 10, 0x14);
				} else {
					g.drawImage(terrainImage, px - (scratch - 2) * 16, py, 0x14);
				}
			}
		} else if (scratch == 8) {
			// Code 8 cycles through tile columns 8, 9 and 10, one step every four frames.
			g.drawImage(terrainImage, px - (scratch + (frameCounter >> 2) % 3) * 16, py, 0x14);
		} else if (scratch < 10) {
			// Code 3 uses tile column 5 and code 9 column 3; other codes below 10 use their own
			// column.
			if (scratch == 3) {
				scratch = 5;
			} else if (scratch == 9) {
				scratch = 3;
			}
			g.drawImage(terrainImage, px - scratch * 16, py, 0x14);
		}
		// In states 1 and 3 every positive reachGrid cell gets the shadow overlay, odd rows taking
		// the image's second 10-px band.
		if (overlay == 0 && (battleState == 1 || battleState == 3) && reachGrid[row][col] > 0) {
			g.drawImage(shadowImage, px, py - (row & 0x1) * 10, 0x14);
		}
		drawUnit(g, col, row, px, py, 0);
		g.setClip(0, 0, screenW, screenH);
	}

	// 绘制地形上的物体或部队
	private static void drawUnit(Graphics g, int col, int row, int px, int py, int overlay) {
		// overlay 0 draws a whole sprite; overlay 1 is called with the next row's cell and this
		// row's position and draws only that sprite's top 6-7 px, the part overlapping this row.
		if (row >= terrainMap.length || col >= terrainMap[0].length)
			return;
		scratch = terrainMap[row][col];
		// Objects come from terrainImage2 in 16x16 frames: 10-17 fill row 0, 18-33 fill rows 1 and
		// 2 eight per row, and 34-35 animate across three frames each in row 3.
		if (scratch >= 10 && scratch <= 35) {
			g.setClip(px, py - 6 + (overlay == 0 ? 0 : 10), 16, 16 - (overlay == 0 ? 0 : 9));
			if (scratch == 18) {
				g.drawImage(terrainImage2, px, py - 6 + (overlay == 0 ? 0 : 10) - 16, 0x14);
			} else if (scratch <= 17) {
				g.drawImage(terrainImage2, px - (scratch - 10) * 16, py - 6 + (overlay == 0 ? 0 : 10), 0x14);
			} else if (scratch <= 33) {
				g.drawImage(
					terrainImage2,
					px - (scratch - 18 & 0x7) * 16,
					py - 6 + (overlay == 0 ? 0 : 10) - ((scratch - 18 >> 3) + 1) * 16,
					0x14);
			} else {
				g.drawImage(
					terrainImage2,
					px - ((scratch - 34) * 3 + ((frameCounter >> 1) + (scratch - 34)) % 3) * 16,
					py - 6 + (overlay == 0 ? 0 : 10) - 48,
					0x14);
			}
		}
		// Cells with an object show no unit.
		if (scratch >= 10 && scratch <= 35)
			return;
		// Side-0 sprites come from the first 16-px row of manSprites and all others from the
		// second; getFrameIndex picks the 14-px column.
		scratch = unitGrid[row][col];
		if (scratch == -1 || unitAt(scratch).hp <= 0)
			return;
		g.setClip(px + 2, (py - 6) + (overlay == 0 ? 0 : 10), 14, 16 - (overlay == 0 ? 0 : 10));
		if (unitAt(scratch).side == 0) {
			g.drawImage(manSprites, (px + 2) - unitAt(scratch).getFrameIndex(blinkPhase) * 14, (py - 6) + (overlay == 0 ? 0 : 10), 0x14);
		} else {
			g.drawImage(manSprites, (px + 2) - unitAt(scratch).getFrameIndex(blinkPhase) * 14, (py - 6) + (overlay == 0 ? 0 : 10) - 16, 0x14);
		}
		// State 1 (done) and 10 (confused) get a marker from the first or second 8-px frame of
		// effectImage.
		if (unitAt(scratch).state == 1) {
			g.setClip(px + 3, (py - 6) + (overlay == 0 ? 0 : 10) + 2, 8, 9);
			g.drawImage(effectImage, px + 3, (py - 6) + (overlay == 0 ? 0 : 10) + 2, 0x14);
		} else if (unitAt(scratch).state == 10) {
			g.setClip(px + 3, (py - 6) + (overlay == 0 ? 0 : 10) + 2, 8, 9);
			g.drawImage(effectImage, px + 3 - 8, (py - 6) + (overlay == 0 ? 0 : 10) + 2, 0x14);
		}
	}

	// 绘制文本或存档列表
	private static void drawDialog(Graphics g, String title, int count) {
		// Paged text (18) lists up to maxListLines lines on the background image; save and load
		// lists (30, 31) use two lines per slot, so half as many rows.
		if (screenState != 30 && screenState != 31) {
			g.drawImage(backgroundImage, viewX + 64, viewY + 64, 3);
			screenX = viewX + 25;
			screenY = viewY + fontHeight + 14;
			scratch = maxListLines;
		} else {
			drawPanel(g, viewX, viewY, 128, 128, 1);
			screenX = viewX + 1;
			screenY = viewY + fontHeight + 18;
			scratch = maxListLines >> 1;
		}
		drawOutlinedText(g, title, viewX + 64, viewY + 10, 0, 0xFFFF33, 0x11);
		g.setFont(smallFont);
		if (count - listScroll < scratch) {
			scratch = count - listScroll;
		}
		String text = null;
		int lineIdx = 0;
		while (lineIdx < scratch) {
			if (screenState != 30 && screenState != 31) {
				clipTo(g, screenX - 1, screenY - 1, 116, 116);
				text = listItems.elementAt(listScroll + lineIdx).toString();
				drawOutlinedText(g, text, screenX, screenY, 0, 0xFFFF33, 0x14);
			} else {
				if (listScroll + lineIdx == menuCursor) {
					g.drawImage(arrowImage, screenX + ((frameCounter >> 2 & 0x1) << 1), screenY + 2, 0x14);
				}
				// The save list starts at slot 1, as slot 0 holds the autosave; this matches
				// saveGame(menuCursor + 1) and the shorter menuCount.
				text = saveSlotNames[listScroll + lineIdx + (screenState == 30 ? 1 : 0)];
				tmpInt = text.indexOf('*');
				if (tmpInt > 0) {
					drawOutlinedText(g, text.substring(0, tmpInt), screenX + 12, screenY + 1, 0, 0xFFFF33, 0x14);
					drawOutlinedText(g, text.substring(tmpInt + 1), screenX + 50, screenY + 1 + fontHeight + 1, 0, 0xFFFF33, 0x14);
				} else {
					drawOutlinedText(g, text, screenX + 12, screenY + 1, 0, 0xFFFF33, 0x14);
				}
			}
			lineIdx++;
			// Text lines advance fontHeight + 1, slots advance two lines plus 3 px.
			screenY += fontHeight + (screenState != 30 && screenState != 31 ? 1 : fontHeight + 3);
		}
		clipTo(g, 0, 0, screenW, screenH);
	}

	// 战场中部的提示框
	private static void drawListMenu(Graphics g) {
		// Lines are centred horizontally (anchor 17, TOP with HCENTER) and vertically within the
		// 92-px map area.
		drawPanel(g, viewX + (128 - dialogW >> 1), viewY + (92 - dialogH >> 1), dialogW, dialogH, 1);
		g.setFont(currentFont);
		g.setColor(0xFFFFFF);
		scratch = listItems.size();
		int py = viewY + (92 - scratch * (fontHeight + 1) >> 1);
		scanIndex = 0;
		while (scanIndex < scratch) {
			String text = listItems.elementAt(scanIndex).toString();
			g.drawString(text, viewX + 64, py, 17);
			scanIndex++;
			py += fontHeight + 1;
		}
		g.setColor(0);
	}

	// 绘制位图边框
	private static void drawPanel(Graphics graphics, int x, int y, int w, int h, int shade) {
		// Builds a frame from frameImage pieces: 17x7 corners, 5-px-thick top and bottom edges
		// tiled every 32 px, left and right edges tiled every 24 px. shade 1 fills the inside 2 px
		// in from the edge; shade 2 fills full width from y + 2, for the bottom info panel.
		if (shade > 0) {
			graphics.setColor(0x8A6019); // 设置画笔颜色
			graphics.setClip(x, y, w, h);
			if (shade == 1) {
				graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
			} else {
				graphics.fillRect(x, y + 2, w, h);
			}
			graphics.setColor(0);
		}
		// One more piece than (w - 34) / 32 covers the edge between the corners: w = 128 gives 3
		// pieces, the last clipped to the 30 px left.
		int hPieces = (w - 34) / 32;
		scanIndex = 0;
		int hOffset = 0;
		while (scanIndex <= hPieces) {
			drawX = x + 17 + hOffset;
			screenX = w - 34 - hOffset;
			clipTo(graphics, drawX, y, screenX, 5);
			graphics.drawImage(frameImage, drawX, y - 14, 0x14);
			clipTo(graphics, drawX, (y + h) - 5, screenX, 5);
			graphics.drawImage(frameImage, drawX, y + h - 5 - 19, 0x14);
			scanIndex++;
			hOffset += 32;
		}
		// Sides work the same way: h = 128 gives 114 / 24 = 4, so 5 pieces at 24-px steps, the
		// last clipped to 18 px.
		int vPieces = (h - 14) / 24;
		int vOffset = 0;
		scanIndex = 0;
		while (scanIndex <= vPieces) {
			drawY = y + 7 + vOffset;
			screenY = h - 14 - vOffset;
			clipTo(graphics, x, drawY, 5, screenY);
			graphics.drawImage(frameImage, x - 34, drawY, 0x14);
			clipTo(graphics, (x + w) - 5, drawY, 5, screenY);
			graphics.drawImage(frameImage, (x + w) - 5 - 39, drawY, 0x14);
			scanIndex++;
			vOffset += 24;
		}
		clipTo(graphics, x, y, 17, 7);
		graphics.drawImage(frameImage, x, y, 0x14);
		clipTo(graphics, (x + w) - 17, y, 17, 7);
		graphics.drawImage(frameImage, (x + w) - 34, y, 0x14);
		clipTo(graphics, x, (y + h) - 7, 17, 7);
		graphics.drawImage(frameImage, x, (y + h) - 7 - 7, 0x14);
		clipTo(graphics, (x + w) - 17, (y + h) - 7, 17, 7);
		graphics.drawImage(frameImage, (x + w) - 34, (y + h) - 7 - 7, 0x14);
		clipTo(graphics, 0, 0, screenW, screenH);
	}

	// 显示地形信息
	private static void drawTerrainInfo(Graphics graphics) {
		// Full-view details for the cursor cell (screenState 12): scenario, day, terrain and, for
		// a unit, portrait, level, attack, defence, move, mp, hp and skill; exp appears only for
		// side-0 units with heroId under 100.
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, 128, 128);
		drawPanel(graphics, viewX, viewY, 128, 128, 1);
		drawOutlinedText(graphics, scenarioName, viewX + 64, viewY + 6, 0, 0xFFFF33, 0x11);
		drawOutlinedText(graphics, "第 " + dayNumber + " 日", viewX + 64, viewY + 7 + fontHeight, 0, 0xFFFF33, 0x11);
		graphics.setColor(0);
		drawX = viewX + 6;
		drawY = viewY + (fontHeight << 1) + 9;
		drawTile(graphics, cursorCol, cursorRow, drawX, drawY, 1);
		clipTo(graphics, viewX, viewY, 128, 128);
		drawOutlinedText(graphics, "地形: " + MIDMain.getTerrainName(terrainMap[cursorRow][cursorCol]), drawX + 27, drawY, 0, 0xFFFF33, 0x14);
		scratch = unitGrid[cursorRow][cursorCol];
		if (scratch != -1) {
			drawY += 15;
			clipTo(graphics, drawX, drawY, 20, 24);
			graphics.drawImage(heroSprites, drawX - portraitColumn(unitAt(scratch).heroId) * 20, drawY
				- (unitAt(scratch).heroId > 50 ? 24 : 0), 20);
			clipTo(graphics, drawX + 25, drawY + 2 + fontHeight, 22, 11);
			graphics.drawImage(infoImage, drawX + 25 - 44, drawY + 2 + fontHeight, 0x14);
			clipTo(graphics, drawX + 25, (drawY + 14) + fontHeight, 11, 11);
			graphics.drawImage(infoImage, drawX + 25, drawY + 14 + fontHeight, 0x14);
			clipTo(graphics, drawX + 25, (drawY + 26) + fontHeight, 11, 11);
			graphics.drawImage(infoImage, drawX + 25 - 11, drawY + 26 + fontHeight, 0x14);
			clipTo(graphics, drawX + 25, (drawY + 38) + fontHeight, 11, 11);
			graphics.drawImage(infoImage, drawX + 25 - 88, drawY + 38 + fontHeight, 0x14);
			clipTo(graphics, drawX + 65, (drawY + 14) + fontHeight, 11, 11);
			graphics.drawImage(infoImage, drawX + 65 - 22, drawY + 14 + fontHeight, 0x14);
			clipTo(graphics, drawX + 65, (drawY + 26) + fontHeight, 11, 11);
			graphics.drawImage(infoImage, drawX + 65 - 33, drawY + 26 + fontHeight, 0x14);
			drawNumber(graphics, unitAt(scratch).level, drawX + 49, drawY + 4 + fontHeight, true);
			drawNumber(graphics, unitAt(scratch).attackPower(), drawX + 38, drawY + 16 + fontHeight, true);
			drawNumber(graphics, unitAt(scratch).defensePower(), drawX + 38, drawY + 28 + fontHeight, true);
			drawNumber(graphics, unitAt(scratch).moveRange, drawX + 38, drawY + 40 + fontHeight, true);
			drawNumber(graphics, unitAt(scratch).mp, drawX + 92, (drawY + 16) + fontHeight, false);
			drawNumber(graphics, unitAt(scratch).hp, drawX + 92, (drawY + 28) + fontHeight, false);
			drawNumber(graphics, unitAt(scratch).maxMp(), drawX + 101, (drawY + 16) + fontHeight, true);
			drawNumber(graphics, unitAt(scratch).maxHp(), drawX + 101, drawY + 28 + fontHeight, true);
			if (unitAt(scratch).side == 0 && unitAt(scratch).heroId < 100) {
				clipTo(graphics, drawX + 65, drawY + 2 + fontHeight, 22, 11);
				graphics.drawImage(infoImage, drawX + 65 - 66, drawY + 2 + fontHeight, 0x14);
				drawNumber(graphics, unitAt(scratch).exp, drawX + 89, drawY + 4 + fontHeight, true);
			}
			clipTo(graphics, drawX + 94, (drawY + 16) + fontHeight, 5, 8);
			graphics.drawImage(numberImage, drawX + 94 - 50, drawY + 16 + fontHeight, 0x14);
			clipTo(graphics, drawX + 94, (drawY + 28) + fontHeight, 5, 8);
			graphics.drawImage(numberImage, drawX + 94 - 50, drawY + 28 + fontHeight, 0x14);
			clipTo(graphics, viewX, viewY, 128, 128);
			drawOutlinedText(graphics, MIDMain.getHeroName(unitAt(scratch).heroId), drawX + 25, drawY, 0, 0xFFFF33, 0x14);
			drawOutlinedText(graphics, "法术: " + MIDMain.getSkillName(unitAt(scratch).skill), drawX + 25, drawY + 63, 0, 0xFFFF33, 0x14);
			if (unitAt(scratch).state == 1) {
				drawOutlinedText(graphics, "完毕", drawX + 99, drawY, 0, 0xFFFF33, 0x14);
			} else if (unitAt(scratch).state == 10) {
				drawOutlinedText(graphics, "混乱", drawX + 99, drawY, 0, 0xFFFF33, 0x14);
			} else {
				drawOutlinedText(graphics, "待命", drawX + 95, drawY, 0, 0xFFFF33, 0x14);
			}
		}
		clipTo(graphics, viewX + 128 - 11, viewY + 128 - 11, 11, 11);
		graphics.drawImage(yesNoImage, viewX + 128 - 11 - 13, viewY + 128 - 11, 0x14);
		clipTo(graphics, 0, 0, screenW, screenH);
	}

	// 绘制城市画面及对话
	private static void drawCityMap(Graphics graphics) {
		// City screen: the image centred vertically and, once any fade has ended, the corner
		// portraits and the current speaker's text.
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, 128, 128);
		endRow = viewY + (128 - cityImage.getHeight() >> 1);
		graphics.drawImage(cityImage, viewX, endRow, 0x14);
		if (fadeCounter != 0)
			return;
		for (int slot = 0; slot < 4; slot++) {
			if (cityPortraits[slot] > 0) {
				// Even slots sit left at x + 6, odd slots right at x + 101; slots 0-1 use the top
				// 52-px panel and 2-3 the bottom one.
				int portraitX = viewX + 6 + (slot & 0x1) * 95;
				int panelY = endRow + (slot >> 1) * (cityImage.getHeight() - 52);
				drawPanel(graphics, viewX, panelY, 128, 52, 1);
				clipTo(graphics, portraitX, panelY + 12, 20, 24);
				graphics.drawImage(heroSprites, portraitX - portraitColumn(cityPortraits[slot]) * 20, panelY + 12 - (cityPortraits[slot] > 50 ? 24 : 0), 0x14);
			}
		}
		if (scriptCode != 201) {
			graphics.setColor(0xFFFFFF);
			scanIndex = 0;
			while (scanIndex < 4) {
				// The speaker's lines go in the panel of the slot holding their id, up to three at
				// a time, centred in height beside the portrait.
				if (cityPortraits[scanIndex] == scriptCode) {
					clipTo(graphics, viewX, viewY, 128, 128);
					scratch = listItems.size() - listScroll;
					if (scratch > 3) {
						scratch = 3;
					}
					int textX = (scanIndex & 0x1) == 0 ? viewX + 28 : viewX + 6;
					int panelTop = scanIndex >> 1 == 0 ? endRow + 1 : endRow + (cityImage.getHeight() - 52) + 1;
					int textY = panelTop + ((3 - scratch) * (fontHeight + 1) >> 1);
					scanIndex = 0;
					while (scanIndex < scratch) {
						graphics.drawString(listItems.elementAt(listScroll + scanIndex).toString(), textX, (textY + 6) + (fontHeight + 1) * scanIndex, 0x14);
						scanIndex++;
					}
					break;
				}
				scanIndex++;
			}
		} else {
			// Narration (201) is centred in a panel over the middle of the view.
			scratch = listItems.size();
			drawPanel(graphics, viewX + 4, viewY + 38, 120, 52, 1);
			clipTo(graphics, viewX, viewY, 128, 128);
			graphics.setColor(0xFFFFFF);
			scratch = listItems.size() - listScroll;
			if (scratch > 3) {
				scratch = 3;
			}
			int textY = viewY + (128 - scratch * (fontHeight + 1) >> 1);
			int textX = viewX + 64;
			scanIndex = 0;
			while (scanIndex < scratch) {
				graphics.drawString(listItems.elementAt(listScroll + scanIndex).toString(), textX, textY + (fontHeight + 1) * scanIndex, 17);
				scanIndex++;
			}
		}
		graphics.setColor(0);
	}

	// 显示可翻页的文本
	private static void showMessage(String title, String text, int durationMs, int nextScreen, boolean fade) {
		// Empty text skips straight to nextScreen. Otherwise the text becomes listItems for screen
		// 18; 1500 ms becomes 15 update steps, and a negative duration waits for a key.
		if (text != null && text != "") {
			messageText = title;
			wrapText(text);
			if (durationMs >= 0) {
				timeoutTicks = durationMs / 100;
			} else {
				timeoutTicks = -1;
			}
			screenState = 18;
			listScroll = 0;
			returnScreen = nextScreen;
			fadeReturn = fade;
			return;
		}
		screenState = nextScreen;
	}

	// 在战场上显示限时提示
	private static void showTimedText(String text, int durationMs, int nextState) {
		// The in-battle version: battleState 21 shows the box, then moves to nextState. A negative
		// duration becomes 6000 steps, ten minutes at 100 ms, though any key ends it sooner.
		if (text != null && text != "") {
			wrapLines(text, dialogW - 16, smallFont);
			if (durationMs >= 0) {
				timeoutTicks = durationMs / 100;
			} else {
				timeoutTicks = 6000;
			}
			battleState = 21;
			confirmReturnState = nextState;
			return;
		}
		battleState = nextState;
	}

	// 方块转场效果
	private static void paintScene(Graphics graphics) {
		// With fadeCounter at 0 a fade-out has finished and the view is filled black. Otherwise
		// the view is cut into 35-px blocks (4 by 4) that grow from their centres; a positive
		// fadeStep paints black into them, a negative one paints the new screen.
		if (fadeCounter == 0) {
			setViewport(viewX, viewY, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(viewX, viewY, 128, 128);
		} else {
			int cols = (128 + fadeBlock - 1) / fadeBlock;
			int rows = ((screenState == 3 ? 110 : 128) + fadeBlock - 1) / fadeBlock;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// Progress p = |fadeStep| - |fadeCounter| runs 0 to 8. Each block gets p minus
					// a lag of up to 3 steps by column and by row, capped at fadeMax 5, so
					// top-left blocks fill first; at p = 4 the column-3 block gets 4 - 9 / 4 = 2,
					// a 14-px square.
					tmpInt = Math.abs(fadeStep) - fadeMax;
					scratch = Math.abs(fadeStep) - Math.abs(fadeCounter) - col * tmpInt / cols;
					if (scratch > fadeMax) {
						scratch = fadeMax;
					}
					tmpInt = Math.abs(fadeStep) - Math.abs(fadeCounter) - row * tmpInt / rows;
					if (tmpInt > fadeMax) {
						tmpInt = fadeMax;
					}
					if (scratch > tmpInt) {
						scratch = tmpInt;
					} else {
						tmpInt = scratch;
					}
					if (scratch > 0) {
						setViewport(
							col * fadeBlock + (fadeBlock >> 1) - scratch * fadeBlock / (fadeMax << 1),
							row * fadeBlock + (fadeBlock >> 1) - tmpInt * fadeBlock / (fadeMax << 1),
							scratch * fadeBlock / fadeMax,
							tmpInt * fadeBlock / fadeMax);
						clipTo(graphics, clipX, clipY, clipW, clipH);
						if (fadeStep > 0) {
							graphics.setColor(0);
							graphics.fillRect(viewX, viewY, 128, 128);
						} else {
							paintState(graphics);
						}
					}
				}
			}
		}
		clipTo(graphics, 0, 0, screenW, screenH);
	}

	/**
	 * Draws 5x8 digits from numberImage, least significant first and moving left. rightAlign true
	 * puts the leading digit at x; false makes the number end at x. Signs are dropped and 0 draws
	 * one digit.
	 */
	private static void drawNumber(Graphics g, long num, int x, int y, boolean rightAlign) {
		if (num == 0L) {
			if (!rightAlign) {
				x -= 5;
			}
			clipTo(g, x, y, 5, 8);
			g.drawImage(numberImage, x, y, 0x14);
		} else {
			int digitWidth = 5;
			long absNum = Math.abs(num);
			long tmp = absNum;
			int digitCount = 0;
			while (tmp > 0L) {
				tmp /= 10L;
				digitCount++;
			}
			int drawx;
			if (rightAlign) {
				drawx = x + (digitCount - 1) * digitWidth;
			} else {
				drawx = x - digitWidth;
			}
			for (int digitIdx = 0; digitIdx < digitCount; digitIdx++) {
				int digit;
				if (absNum == 0L) {
					digit = 0;
				} else {
					digit = (int) (absNum % 10L);
					absNum /= 10L;
				}
				clipTo(g, drawx, y, 5, 8);
				g.drawImage(numberImage, drawx - digit * 5, y, 0x14);
				drawx -= digitWidth;
			}
		}
		clipTo(g, 0, 0, screenW, screenH);
	}

	/**
	 * One frame per pass: check paused, update, repaint, wait for paint, then sleep out the rest
	 * of sleepMs.
	 */
	public void run() {
		while (true) {
			synchronized (this) {
				if (paused) {
					threadExited = true;
					return;
				}
			}
			frameStartTime = System.currentTimeMillis();
			// A finished transition (outside screen 3) turns into the fade-in when requested, or
			// ends; such a frame takes 90 ms and runs no state update.
			if (fadeCounter == 0 && screenState != 3 && fadeStep != 0) {
				if (fadeStep > 0 && fadeRequested) {
					fadeStep = -fadeStep;
					fadeCounter = fadeStep;
				} else {
					resetView();
				}
				sleepMs = 90;
			} else {
				// While a transition counts down, screens other than 3 are frozen; screen 3 keeps
				// updating under its fade.
				scratch = fadeCounter;
				if (fadeCounter != 0) {
					if (fadeCounter > 0) {
						fadeCounter--;
					} else {
						fadeCounter++;
					}
				}
				if (screenState != 3 && scratch != 0) {
					sleepMs = 90;
				} else {
					updateState();
				}
			}
			synchronized (this) {
				if (paused) {
					threadExited = true;
					return;
				}
			}
			// paint returns early while paused without clearing repaintPending, so the wait below
			// checks paused on every spin to let the thread exit.
			repaintPending = true;
			repaint();
			serviceRepaints();
			while (repaintPending) {
				synchronized (this) {
					if (paused) {
						threadExited = true;
						return;
					}
				}
			}
			synchronized (this) {
				if (paused) {
					threadExited = true;
					return;
				}
			}
			// Sleeps only the part of sleepMs this frame has not used.
			if (System.currentTimeMillis() - frameStartTime < sleepMs) {
				try {
					Thread.sleep(sleepMs - (System.currentTimeMillis() - frameStartTime));
				} catch (Exception e) {
				}
			}
		}
	}

	private void updateState() {
		switch (screenState) {
			case 0: {
				// The first frame only records the state, so first.png paints once before set-up
				// runs on the next frame.
				if (prevScreenState != 0) {
					prevScreenState = 0;
					sleepMs = 1;
					break;
				}
				// Layout comes from the font: with fontHeight 12, maxListLines = (110 - 14) / 13 =
				// 7.
				maxVisibleUnits = (128 - fontHeight - 13) / (fontHeight + 4);
				maxListLines = (110 - fontHeight - 2) / (fontHeight + 1);
				visibleRows = 6;
				dirty = false;
				menuCursor = 0;
				menuCount = mainMenuItems.length;
				saveSlotNames = null;
				defeatedUnits = new byte[10];
				pendingKey = 0;
				showHints = true;
				vibrationOn = true;
				soundOn = true;
				// The defaults just set stay when the para record cannot be read.
				loadPrefs();
				hookBeforeInit();
				titleImage = loadImage("/logo.png");
				saveRecordsInit();
				screenState = 1;
				loadProgress = 0;
				// A 2.5 s pause before the loading screen.
				sleepMs = 2500;
				break;
			}
			case 1: {
				sleepMs = 1;
				screenState = 100;
				prevScreenState = 1;
				break;
			}
			case 2: {
				prevScreenState = 2;
				screenState = 3;
				break;
			}
			case 3: {
				sleepMs = 1;
				// Title: arriving from 2 sets the latch, and once a key clears it the main menu
				// opens.
				if (prevScreenState == 2) {
					menuInputLatched = true;
				} else if (!menuInputLatched) {
					screenState = 20;
					menuCursor = 0;
					menuCount = mainMenuItems.length;
				}
				prevScreenState = 3;
				break;
			}
			case 4: {
				// Victory raises the chapter before the message, then battleState 48 tidies up.
				chapter++;
				screenState = 40;
				showTimedText("我军胜利！", 5000, 48);
				break;
			}
			case 5: {
				screenState = 40;
				showTimedText("我军失败...", 5000, 49);
				inBattle = false;
				break;
			}
			case 6: {
				// After the fifth chapter the ending text plays and returns to the title;
				// otherwise the next city story loads.
				if (chapter >= 5) {
					inBattle = false;
					messageText = "";
					titleImage = loadImage("/title.png");
					showMenuText("克里奥佩特拉在屋大维进入亚历山大后不久便死去了。但她并非死于他人之手，传说，她以一条毒蛇自杀身亡。她的死标志着古埃及王朝的覆灭。"
						+ "亚历山大仍然是埃及的首府，但埃及从此却成了罗马的一个省。" + " " + messageText, 2);
					break;
				}
				screenState = 41;
				sleepMs = 1;
				break;
			}
			case 7: {
				inBattle = false;
				titleImage = loadImage("/title.png");
				showMenuText("埃及艳后，克里奥佩特拉，虽然被她的敌对者杀死，但她的美貌与智慧永远留在了人们的心中", 2);
				break;
			}
			case 10: {
				prevScreenState = 10;
				sleepMs = 1;
				// The scenario title stays 5 s, then battle set-up (13) runs.
				showTimedScreen(5000, 13, false);
				break;
			}
			case 12: {
				// Cell details: animation keeps ticking, and any action key returns to the battle.
				frameCounter++;
				if (frameCounter > 1073741823) {
					frameCounter = 0;
				}
				if ((frameCounter & 3) == 0) {
					blinkPhase = (short) (blinkPhase + 1 & 1);
					dirty = true;
				}
				if (pendingKey != KEY_SOFT_RIGHT && pendingKey != KEY_SOFT_LEFT && pendingKey != KEY_5 && pendingKey != KEY_CANCEL) break;
				screenState = 40;
				pendingKey = 0;
				keyDirectionPending = 0;
				keyRepeatCount = 0;
				break;
			}
			case 13: {
				sleepMs = 1;
				// 按我军平均等级设定敌军等级
				int levelSum = 0;
				// Enemy levels follow the player's heroes (side 0, heroId under 100); heroCount
				// must not be 0.
				int heroCount = 0;
				stepIndex = 0;
				while (stepIndex < units.size()) {
					if (unitAt(stepIndex).side == 0 && unitAt(stepIndex).heroId < 100) {
						levelSum += unitAt(stepIndex).level;
						heroCount++;
					}
					stepIndex++;
				}
				// Average level in tenths, rounded half up: levels 3, 4 and 4 give 110 / 3 = 36,
				// rounded to 46, so enemyLevel 4. Enemy heroes then get 6, other enemies 5, and
				// side-0 units with heroId 100 get 4.
				int average = levelSum * 10 / heroCount;
				if (average % 10 >= 5) {
					average += 10;
				}
				int enemyLevel = average / 10;
				stepIndex = 0;
				while (stepIndex < units.size()) {
					if (unitAt(stepIndex).side != 0) {
						if (unitAt(stepIndex).heroId < 100) {
							unitAt(stepIndex).level = (byte) (enemyLevel + 2);
							unitAt(stepIndex).aiType = (byte) randomInt(3);
						} else {
							unitAt(stepIndex).level = (byte) (enemyLevel + 1);
						}
						unitAt(stepIndex).exp = 0;
						unitAt(stepIndex).restoreHp();
						unitAt(stepIndex).restoreMp();
					} else if (unitAt(stepIndex).heroId == 100) {
						unitAt(stepIndex).level = (byte) enemyLevel;
						unitAt(stepIndex).exp = 0;
						unitAt(stepIndex).restoreHp();
						unitAt(stepIndex).restoreMp();
					}
					stepIndex++;
				}
				listIndex = 0;
				blinkPhase = 0;
				menuCursor = 0;
				frameCounter = 0;
				scriptIndex = 0;
				dirty = true;
				// After the conditions text, battleState 23 shows the day banner.
				battleState = 23;
				loadMapImages();
				listIndex = 0;
				messageY = 0;
				showMessage(scenarioName, battleResultText, -1, 40, false);
				break;
			}
			case 16: {
				prevScreenState = screenState;
				// Scrolling text moves 2 px per 125 ms frame, 4 more while down is held, and ends
				// once the last line has passed the 110-px window or on the right soft key; 20
				// lines at fontHeight 12 need listScroll 370, about 23 s.
				if (keyDirectionPending == 2 || keyDirection == 2) {
					listScroll += 4;
					keyDirectionPending = 0;
				}
				sleepMs = 125;
				listScroll += 2;
				if (listScroll - 110 < listItems.size() * (fontHeight + 1) && pendingKey != KEY_SOFT_RIGHT) break;
				screenState = returnScreen;
				menuInputLatched = false;
				sleepMs = 1;
				listScroll = 0;
				pendingKey = 0;
				break;
			}
			case 18: {
				// Paged text: up and down scroll one line per 100 ms step, stopping with
				// maxListLines lines on screen; it closes on timeout or on a key that clears the
				// latch.
				sleepMs = 100;
				if (prevScreenState != 18) {
					menuInputLatched = true;
				}
				prevScreenState = 18;
				if (timeoutTicks > 0) {
					timeoutTicks--;
				}
				if (keyDirectionPending >= 0 && keyDirection >= 0) {
					if ((keyDirectionPending > 0 || keyDirection > 0) && listScroll + maxListLines < listItems.size()) {
						listScroll++;
					}
				} else if (listScroll > 0) {
					listScroll--;
				}
				keyDirectionPending = 0;
				if (timeoutTicks != 0 && menuInputLatched) break;
				menuInputLatched = false;
				sleepMs = 1;
				screenState = returnScreen;
				listScroll = 0;
				pendingKey = 0;
				keyDirectionPending = 0;
				if (fadeReturn) {
					beginPhase(true);
				}
				keyDirection = 0;
				break;
			}
			case 19: {
				// Timed pause without text: the same exit rule, with no scrolling.
				sleepMs = 100;
				if (prevScreenState != 19) {
					menuInputLatched = true;
				}
				prevScreenState = 19;
				if (timeoutTicks > 0) {
					timeoutTicks--;
				}
				if (timeoutTicks != 0 && menuInputLatched) break;
				menuInputLatched = false;
				sleepMs = 1;
				screenState = returnScreen;
				pendingKey = 0;
				keyDirectionPending = 0;
				keyDirection = 0;
				if (fadeReturn) {
					beginPhase(true);
				}
				break;
			}
			case 20:
			case 25:
			case 30:
			case 31: {
				// Menus run at 120 ms per frame; handleSelect consumes the key and pendingKey is
				// cleared whether or not it did anything.
				frameCounter++;
				if (frameCounter > 1073741823) {
					frameCounter = 0;
				}
				sleepMs = 120;
				prevScreenState = screenState;
				handleSelect();
				pendingKey = 0;
				break;
			}
			case 40: {
				updateGame();
				break;
			}
			case 41: {
				prevScreenState = 41;
				sleepMs = 1;
				// City story: a fresh 4-slot portrait table, the chapter's script and scriptPos at
				// its start.
				listItems = null;
				cityPortraits = null;
				cityPortraits = new byte[4];
				loadCity(chapter);
				scriptPos = 0;
				lastScriptFlags = -1;
				screenState = 42;
				titleImage = null;
				cityImage = loadImage("/city.png");
				break;
			}
			case 42: {
				prevScreenState = 42;
				sleepMs = 1;
				// Lines beyond the first three of the current message show as the next page before
				// a new record is read; after a 202 record no paging happens, since it already
				// played as scrolling text.
				if (listItems != null && listItems.size() - listScroll > 3 && scriptCode != 202) {
					listScroll += 3;
					screenState = 43;
					break;
				}
				if (scriptData != null && scriptPos < scriptData.length) {
					listItems = null;
					messageText = null;
					// An empty message stays in state 42, and the next frame reads the following
					// record.
					messageText = readMessage();
					if (messageText != null && messageText.compareTo("") != 0) {
						listScroll = 0;
						if (scriptCode == 202) {
							showMenuText(messageText, 42);
							break;
						}
						if (scriptCode == 201) {
							wrapLines(messageText, 100, smallFont);
						} else {
							wrapLines(messageText, 94, smallFont);
						}
						screenState = 43;
					}
					break;
				}
				cityImage = null;
				// Script finished: build the battle, turn condition hero ids into unit indexes,
				// focus a unit and fade into the scenario title.
				initBattle(0);
				relinkUnits();
				selectNextUnit();
				dirty = true;
				beginPhase(true);
				screenState = 10;
				break;
			}
			case 43: {
				// Each city page stays 4 s unless a key ends it.
				showTimedScreen(4000, 42, false);
				break;
			}
			case 100: {
				if (prevScreenState != 100) {
					prevScreenState = 100;
					loadImages();
					repaintAndWait(100);
					sleepMs = 1;
					break;
				}
				titleImage = null;
				titleImage = loadImage("/title.png");
				frameCounter = 0;
				screenState = 2;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Converts ms to 100 ms steps like showMessage, but screen 19 shows nothing new while it
	 * waits.
	 */
	private static void showTimedScreen(int durationMs, int targetState, boolean fade) {
		if (durationMs >= 0) {
			timeoutTicks = durationMs / 100;
		} else {
			timeoutTicks = -1;
		}
		screenState = 19;
		returnScreen = targetState;
		fadeReturn = fade;
	}

	// 菜单画面的按键处理
	private void handleSelect() {
		// The right soft key goes back, action keys (left soft, 5, cancel) activate the
		// highlighted item, and anything else counts as a direction.
		if (pendingKey == KEY_SOFT_RIGHT) {
			switch (screenState) {
				case 11: {
					int levelSum = 0;
					int heroCount = 0;
					stepIndex = 0;
					while (stepIndex < units.size()) {
						if (unitAt(stepIndex).side == 0 && unitAt(stepIndex).heroId < 100) {
							levelSum += unitAt(stepIndex).level;
							heroCount++;
						}
						stepIndex++;
					}
					int average = levelSum * 10 / heroCount;
					if (average % 10 >= 5) {
						average += 10;
					}
					int enemyLevel = average / 10;
					stepIndex = 0;
					while (stepIndex < units.size()) {
						if (unitAt(stepIndex).side != 0) {
							if (unitAt(stepIndex).heroId < 100) {
								unitAt(stepIndex).level = (byte) (enemyLevel + 2);
								unitAt(stepIndex).aiType = (byte) randomInt(3);
							} else {
								unitAt(stepIndex).level = (byte) (enemyLevel + 1);
							}
							unitAt(stepIndex).exp = 0;
							unitAt(stepIndex).restoreHp();
							unitAt(stepIndex).restoreMp();
						} else if (unitAt(stepIndex).heroId == 100) {
							unitAt(stepIndex).level = (byte) enemyLevel;
							unitAt(stepIndex).exp = 0;
							unitAt(stepIndex).restoreHp();
							unitAt(stepIndex).restoreMp();
						}
						stepIndex++;
					}
					listIndex = 0;
					blinkPhase = 0;
					menuCursor = 0;
					frameCounter = 0;
					scriptIndex = 0;
					dirty = true;
					battleState = 23;
					screenState = 40;
					return;
				}
				case 20: {
					screenState = 2;
					break;
				}
				case 25: {
					screenState = 40;
					break;
				}
				case 30:
				case 31: {
					// Inside a battle (inBattle), going back returns to the battle menu with the
					// cursor on the save or load item.
					if (inBattle) {
						menuCount = battleMenuItems.length;
						menuCursor = screenState == 30 ? 3 : 4;
						screenState = 25;
						break;
					}
					menuCount = mainMenuItems.length;
					menuCursor = 1;
					screenState = 20;
					break;
				}
				default:
					break;
			}
		} else if (pendingKey != KEY_SOFT_LEFT && pendingKey != KEY_5 && pendingKey != KEY_CANCEL) {
			scratch = 0;
			// A fresh press moves once; a held key moves on every second frame.
			if (keyDirectionPending != 0) {
				scratch = keyDirectionPending;
				keyDirectionPending = 0;
				keyRepeatCount = 0;
			} else if (keyDirection != 0) {
				keyRepeatCount = keyRepeatCount + 1 & 1;
				if (keyRepeatCount == 0) {
					scratch = keyDirection;
				}
			}
			if (scratch < 0) {
				if (screenState == 11) {
					if (scratch == -1) {
						listIndex--;
						if (listIndex < 0) {
							listIndex = menuCount - 1;
							messageY = listIndex - visibleRows + 1;
						} else if (listIndex < messageY) {
							messageY = listIndex;
						}
					}
				} else {
					menuCursor--;
					if (menuCursor < 0) {
						menuCursor = menuCount - 1;
					}
				}
			} else if (scratch > 0) {
				if (screenState == 11) {
					if (scratch == 1) {
						listIndex++;
						if (listIndex >= menuCount) {
							listIndex = 0;
							messageY = 0;
						} else if (listIndex >= messageY + visibleRows) {
							messageY = listIndex - visibleRows + 1;
						}
					}
				} else {
					menuCursor++;
					if (menuCursor >= menuCount) {
						menuCursor = 0;
					}
				}
			}
			// Save and load lists keep the cursor inside a window of maxListLines / 2 rows.
			if (screenState >= 30) {
				if (menuCursor < listScroll) {
					listScroll = menuCursor;
				} else {
					tmpInt = maxListLines >> 1;
					if (menuCursor >= listScroll + tmpInt) {
						listScroll = menuCursor - tmpInt + 1;
					}
				}
			}
		} else {
			switch (screenState) {
				case 11: {
					break;
				}
				case 20: {
					switch (menuCursor) {
						case 0: {
							// New game: ten starting units from setType(0..9), then the intro text
							// scrolls into the first city story (41).
							units = null;
							units = new Vector();
							chapter = 0;
							scanIndex = 0;
							while (scanIndex < 10) {
								UnitStats unit = new UnitStats();
								unit.setType(scanIndex);
								units.addElement(unit);
								scanIndex++;
							}
							showMenuText("克里奥佩特拉,她是一个“无与伦比的女人”,她比大多数女性更具有女人的气质，比大多数男子具有更大的力量和决心。她被人们称为“埃及艳后”。",
									41);
							break;
						}
						case 1: {
							loadSaveNames();
							menuCount = saveSlotNames.length;
							menuCursor = 0;
							listScroll = 0;
							screenState = 31;
							break;
						}
						case 2: {
							showHelp();
							break;
						}
						case 3: {
							quitApp();
							break;
						}
						default:
							break;
					}
					break;
				}
				case 25: {
					switch (menuCursor) {
						case 0: {
							// Next unit: the first ready living side-0 unit other than the one
							// under the cursor; with none, the view re-centres on the cursor's
							// unit.
							if (battleState == 0) {
								scanIndex = 0;
								while (scanIndex < units.size()) {
									if (unitAt(scanIndex).side == 0 && unitAt(scanIndex).hp > 0 && unitAt(scanIndex).state == 0 && scanIndex != unitGrid[cursorRow][cursorCol]) {
										focusUnit(scanIndex);
										break;
									}
									scanIndex++;
								}
								if (scanIndex >= units.size()) {
									focusUnit(unitGrid[cursorRow][cursorCol]);
								}
							}
							screenState = 40;
							break;
						}
						case 1: {
							screenState = 40;
							// End turn: battleState 20 starts the enemy phase.
							battleState = 20;
							break;
						}
						case 2: {
							dirty = true;
							showMessage(scenarioName, battleResultText, -1, 25, false);
							break;
						}
						case 3: {
							loadSaveNames();
							menuCursor = 0;
							// Saving leaves out slot 0, the autosave, so the list is one row
							// shorter.
							menuCount = saveSlotNames.length - 1;
							listScroll = 0;
							screenState = 30;
							break;
						}
						case 4: {
							loadSaveNames();
							menuCursor = 0;
							menuCount = saveSlotNames.length;
							listScroll = 0;
							screenState = 31;
							break;
						}
						case 5: {
							showHelp();
							break;
						}
						case 6: {
							// Leaving the battle drops the map images and returns to the title.
							unloadMapImages();
							titleImage = null;
							titleImage = loadImage("/title.png");
							inBattle = false;
							screenState = 2;
							break;
						}
						default:
							break;
					}
					break;
				}
				case 30: {
					loadSaveNames();
					// loadSaveNames runs first so saveGame can write the slot's new label into the
					// array.
					saveGame(menuCursor + 1);
					menuCursor = 0;
					screenState = 40;
					break;
				}
				case 31: {
					// After loading, endPlayerTurn decides whether any unit can still act; when
					// one can, battleState 22 leads through the day-start step to the player's
					// turn.
					if (loadGame(menuCursor)) {
						loadMapImages();
						screenState = 40;
						menuCursor = 0;
						endPlayerTurn();
						if (battleState == 0) {
							battleState = 22;
						}
						break;
					}
					showMessage("埃及艳后情史", "记录不存在，或记录数据错误！", 1500, 31, false);
					break;
				}
				default:
					break;
			}
		}
	}

	// 更新加载进度并等待重绘完成
	private void repaintAndWait(int progress) {
		// Used while loading on the loop thread: it paints the progress bar and spins until paint
		// has run.
		loadProgress = progress;
		repaintPending = true;
		repaint();
		serviceRepaints();
		while (repaintPending) {
		}
	}

	// 当前的程序窗口从不显示到显示的状态之后执行
	public synchronized void showNotify() {
		// A new loop thread starts only once the previous one has seen paused and returned; the
		// loop checks paused and sets threadExited under the same lock. Key state is cleared so a
		// key held while hidden does not act.
		if (paused) {
			paused = false;
			if (threadExited) {
				System.gc();
				threadExited = false;
				keyDirection = 0;
				keyDirectionPending = 0;
				pendingKey = 0;
				new Thread(this).start();
			}
		}
	}

	public void hideNotify() {
		// Pausing makes the loop thread exit at its next check; showNotify starts a new one.
		paused = true;
		if (bgm != null) {
			bgm.stop(); // 停止声音
		}
	}

	/**
	 * Transitions in progress and finished fade-outs go through paintScene; all other frames draw
	 * the screen directly.
	 */
	protected void paint(Graphics graphics) {
		if (paused) {
			return;
		}
		if (fadeCounter == 0 && fadeStep <= 0) {
			paintState(graphics);
		} else {
			paintScene(graphics);
		}
		// Clearing the flag releases the loop, which waits for it.
		repaintPending = false;
	}

	// 绘制描边文字
	private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchor) {
		// Four copies offset by one pixel form the outline, then the text goes on top.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	private static void paintState(Graphics graphics) {
		graphics.setFont(currentFont); // 设置字体
		graphics.setColor(0); // 设置画笔颜色
		graphics.setStrokeStyle(0);
		switch (screenState) {
		case 0: {
			graphics.drawImage(titleImage, viewX + 64, viewY + 64, 3);
			break;
		}
		case 2:
		case 3: {
			graphics.setColor(0);
			graphics.fillRect(viewX, viewY, 128, 128);
			graphics.drawImage(titleImage, viewX + 64, viewY + 64, 3);
			break;
		}
		case 10: {
			graphics.setColor(0xBCFFFF);
			graphics.fillRect(viewX, viewY, 128, 128);
			graphics.setColor(0);
			graphics.drawImage(backgroundImage, viewX + 64, viewY + 64, 3);
			if (fadeCounter != 0)
				return;
			scratch = graphics.getFont().stringWidth(scenarioName);
			if (scratch < 72) {
				scratch = 72;
			}
			graphics.setColor(0);
			drawOutlinedText(graphics, scenarioName, viewX + 64, viewY + (128 - fontHeight >> 1), 0, 0xFFFF33, 0x11);
			break;
		}
		case 12: {
			drawTerrainInfo(graphics);
			break;
		}
		case 16: {
			drawBox(graphics);
			break;
		}
		case 18: {
			drawDialog(graphics, messageText, listItems.size());
			break;
		}
		case 20:
		case 25: {
			graphics.drawImage(backgroundImage, viewX + 64, viewY + 64, 3);
			graphics.setClip(viewX, viewY + 128 - 11, 13, 11);
			graphics.drawImage(yesNoImage, viewX, viewY + 128 - 11, 0x14);
			graphics.setClip(viewX + 128 - 11, viewY + 128 - 11, 11, 11);
			graphics.drawImage(yesNoImage, viewX + 128 - 11 - 13, viewY + 128 - 11, 0x14);
			graphics.setClip(0, 0, screenW, screenH);
			screenX = viewX + 40;
			// Menu rows are centred vertically, fontHeight + 2 apart; the arrow wobbles 2 px every
			// four frames.
			rowIndex = viewY + ((128 - menuCount * (fontHeight + 2)) >> 1);
			scanIndex = 0;
			while (scanIndex < menuCount) {
				String itemText;
				if (screenState == 20) {
					itemText = mainMenuItems[scanIndex];
				} else {
					// The battle menu's first label changes once a unit is mid-action.
					itemText = battleState == 0 ? battleMenuItems[scanIndex] : battleMenuItemsAlt[scanIndex];
				}
				drawOutlinedText(graphics, itemText, screenX, rowIndex, 0, 0xFFFF33, 0x14);
				if (menuCursor == scanIndex) {
					graphics.drawImage(arrowImage, viewX + 25 + ((frameCounter >> 2 & 0x1) << 1), rowIndex + 1, 0x14);
				}
				scanIndex++;
				rowIndex += fontHeight + 2;
			}
			graphics.setColor(0);
			break;
		}
		case 30: {
			drawDialog(graphics, "记载", menuCount);
			break;
		}
		case 31: {
			drawDialog(graphics, "载入", menuCount);
			break;
		}
		case 40: {
			if (paused)
				break;
			paintBattle(graphics);
			break;
		}
		case 43: {
			drawCityMap(graphics);
			break;
		}
		case 100: {
			drawX = viewX;
			drawY = viewY + ((128 - titleImage.getHeight()) >> 1);
			// The logo is drawn only before loading starts; later paints during loading only
			// extend the bar.
			if (prevScreenState != 100) {
				graphics.drawImage(titleImage, drawX, drawY, 0x14);
			}
			// The bar is 76 px at 100 %, so 45 % gives 34 px.
			screenX = loadProgress * 76 / 100;
			graphics.setColor(0xFF2222);
			graphics.fillRect(drawX + 26, drawY + 112, screenX, 4);
			graphics.setColor(0);
			break;
		}
		default:
			break;
		}
		graphics.setFont(currentFont);
		graphics.setColor(0);
		graphics.setStrokeStyle(0);
	}

	// 按键按下后
	public void keyPressed(int keyCode) {
		// While latched, a key only clears the latch, except that up and down on screen 18 scroll
		// the text.
		if (menuInputLatched) {
			if (screenState == 18) {
				int action = getGameAction(keyCode);
				if (action != Canvas.UP && keyCode != KEY_2) {
					if (action != Canvas.DOWN && keyCode != KEY_8) {
						menuInputLatched = false;
					} else {
						keyDirection = 2;
						keyDirectionPending = 2;
					}
				} else {
					keyDirection = -2;
					keyDirectionPending = -2;
				}
			} else {
				menuInputLatched = false;
			}
			return;
		}
		if (keyCode != KEY_SOFT_LEFT && keyCode != KEY_5 && keyCode != KEY_SOFT_RIGHT && keyCode != KEY_CANCEL) {
			// Directions are recorded only on screens 7 to 40 and 60 up; game actions take
			// priority over the digit keys.
			if (screenState >= 7 && screenState <= 40 || screenState >= 60) {
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					keyDirection = -2;
					keyDirectionPending = -2;
					break;
				case Canvas.LEFT:
					keyDirection = -1;
					keyDirectionPending = -1;
					break;
				case Canvas.RIGHT:
					keyDirection = 1;
					keyDirectionPending = 1;
					break;
				case Canvas.DOWN:
					keyDirection = 2;
					keyDirectionPending = 2;
					break;
				default:
					switch (keyCode) {
					case KEY_2:
						keyDirection = -2;
						keyDirectionPending = -2;
						break;
					case KEY_4:
						keyDirection = -1;
						keyDirectionPending = -1;
						break;
					case KEY_6:
						keyDirection = 1;
						keyDirectionPending = 1;
						break;
					case KEY_8:
						keyDirection = 2;
						keyDirectionPending = 2;
						break;
					default:
						break;
					}
					break;
				}
			}
		} else {
			// Action keys are stored for the next update to handle.
			pendingKey = (byte) keyCode;
		}
	}

	// 按键释放后
	public void keyReleased(int keyCode) {
		// Only the held direction clears; a pending tap stays for the next update.
		keyDirection = 0;
	}

	private void loadImages() {
		baseOffsetX = 8;
		if ((baseOffsetX & 0x1) == 0) {
			// Operator order gives (16 - ((128 - 128) & 0xFE)) >> 1 = 8 here and (10 - ((128 -
			// 120) & 0xFE)) >> 1 = 1 for Y.
			baseOffsetX = 16 - (128 - baseOffsetX * 16 & 0xFE) >> 1;
		} else {
			baseOffsetX = -(128 - baseOffsetX * 16 >> 1);
		}
		baseOffsetY = 12;
		if ((baseOffsetY & 0x1) == 0) {
			baseOffsetY = 10 - (128 - baseOffsetY * 10 & 0xFE) >> 1;
		} else {
			baseOffsetY = -(128 - baseOffsetY * 10 >> 1);
		}
		// 英雄头像
		heroSprites = loadImage("/hero.png");
		// 选框
		selectorImage = loadImage("/sel.png");
		// Progress points 45, 55, 80 and 90 repaint the bar between loads; state 100 adds 100
		// afterwards.
		yesNoImage = loadImage("/yesno.png");
		infoImage = loadImage("/info.png");
		numberImage = loadImage("/num.png");
		fightImage = loadImage("/fight.png");
		repaintAndWait(45);
		smallNumberImage = loadImage("/snum.png");
		shadowImage = loadImage("/shadow.png");
		arrowImage = loadImage("/arrow.png");
		repaintAndWait(55);
		frameImage = loadImage("/bd.png");
		repaintAndWait(80);
		effectImage = loadImage("/e.png");
		backgroundImage = loadImage("/tback.png");
		repaintAndWait(90);
	}

	// 卸载地图图像
	private static void unloadMapImages() {
		// Releases the large map and screen images before another set is loaded.
		titleImage = null;
		cityImage = null;
		terrainImage = null;
		terrainImage2 = null;
		manSprites = null;
	}

	/**
	 * The old set is released first so two sets are not held at once.
	 */
	private static void loadMapImages() {
		unloadMapImages();
		terrainImage = loadImage("/map.png");
		terrainImage2 = loadImage("/map2.png");
		manSprites = loadImage("/man.png");
	}

	// 战斗结束后只保留我军武将
	private static void removeDeadUnits() {
		// Keeps side-0 units other than heroId 100, setting their hp to 0; initBattle places only
		// units with hp above 0.
		if (units == null)
			return;
		scanIndex = 0;
		while (scanIndex < units.size()) {
			if (unitAt(scanIndex).side != 0 || unitAt(scanIndex).heroId == 100) {
				units.removeElementAt(scanIndex);
				continue;
			}
			unitAt(scanIndex).hp = 0;
			scanIndex++;
		}
	}

	// 初始化战斗
	private void initBattle(int mode) {
		// mode 1 (loading a save) reads the map but keeps the units from the record; otherwise
		// scenario units are merged into units. Both grids are then rebuilt from the living units'
		// positions.
		loadScenario(0, chapter, mode);
		unitGrid = new byte[mapRows][mapCols];
		reachGrid = new byte[mapRows][mapCols];
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				unitGrid[row][col] = -1;
				reachGrid[row][col] = 0;
			}
		}
		for (int idx = 0; idx < units.size(); idx++) {
			if (unitAt(idx).hp > 0) {
				unitGrid[unitAt(idx).row][unitAt(idx).col] = (byte) idx;
			}
		}
		System.gc();
		inBattle = true;
		dayNumber = 1;
		mapOffsetY = 0;
		mapOffsetX = 0;
		blinkPhase = 0;
		frameCounter = 0;
		animTick = 0;
		enemyPhaseStarted = 0;
		cursorRow = 0;
		cursorCol = 0;
		keyDirection = 0;
		defeatedCount = 0;
		defeatedIndex = 0;
	}

	private static int animTick;

	// 读取本章的城市剧情脚本
	private int loadCity(int chapterArg) {
		// Reads the chapter's script from s.bin: a 4-byte header whose byte 3 is the chapter
		// count, then 16-bit file offsets where entry c is where chapter c starts and c + 1 where
		// it ends. Chapter 2 skips 4 offset bytes, reads offsets at bytes 8-11, then skips to the
		// start. Returns -1 on a bad header, an unknown chapter or an I/O error.
		listItems = null;
		scenarioName = null;
		terrainMap = null;
		winConditions = null;
		loseConditions = null;
		battleResultText = null;
		eventSpeakers = null;
		eventDays = null;
		eventTexts = null;
		unitGrid = null;
		reachGrid = null;
		scriptData = null;
		System.gc();
		byte[] header = new byte[4];
		try {
			InputStream inputStream = getClass().getResourceAsStream("/res/s.bin");
			inputStream.read(header, 0, 4);
			if (header[2] < 0) {
				inputStream.close();
				return -1;
			}
			if (header[3] <= chapterArg) {
				return -1;
			}
			if (chapterArg > 0) {
				byte[] skipped = new byte[chapterArg * 2];
				inputStream.read(skipped, 0, skipped.length);
				header = new byte[4];
			}
			inputStream.read(header, 0, 4);
			short start = MIDMain.readShort(header, 0);
			short end = MIDMain.readShort(header, 2);
			if (start > chapterArg * 2 + 8) {
				byte[] skipped = new byte[start - (chapterArg * 2 + 8)];
				inputStream.read(skipped, 0, skipped.length);
			}
			scriptData = new byte[end - start];
			inputStream.read(scriptData, 0, scriptData.length);
			inputStream.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	// 读取下一句剧情对白
	private String readMessage() {
		// Record layout: speaker code (0-255), flag byte, text length in characters, then two
		// bytes per character; a length of 10 advances scriptPos by 3 + 20 = 23.
		scriptCode = scriptData[scriptPos];
		if (scriptCode < 0) {
			scriptCode += 0x100;
		}
		scratch = scriptData[scriptPos + 1];
		// A new high nibble starts a scene fade; the low two bits give the speaker's portrait
		// slot.
		if ((scratch & 0xF0) != lastScriptFlags) {
			beginPhase(true);
			lastScriptFlags = (byte) (scratch & 0xF0);
		}
		// Narration codes 201 and 202 clear all four portraits.
		if (scriptCode != 201 && scriptCode != 202) {
			cityPortraits[scratch & 3] = (byte) scriptCode;
		} else {
			scanIndex = 0;
			while (scanIndex < 4) {
				cityPortraits[scanIndex] = 0;
				scanIndex++;
			}
		}
		int textLen = scriptData[scriptPos + 2];
		if (textLen < 0) {
			textLen += 0x100;
		}
		int textBytes = textLen << 1;
		String text = MIDMain.readUtf16(scriptData, scriptPos + 3, (scriptPos + 3 + textBytes) - 1);
		scriptPos += textBytes + 3;
		// Spoken lines get the speaker's name prefixed.
		if (scriptCode != 201 && scriptCode != 202 && text != null && text.compareTo("") != 0) {
			text = MIDMain.getHeroName(scriptCode) + ": " + text;
		}
		return text;
	}

	// 读取战场数据
	private int loadScenario(int variant, int chapterArg, int mode) {
		// Reads s<chapter>.bin: a 4-byte header with the name length in characters at byte 3; the
		// UTF-16 name; column and row counts (at most 40 each); tiles row by row; a unit count and
		// 4 bytes per unit; win and lose pairs, each list led by its count; then events of
		// speaker, day, length and text. Returns -1 on a bad count or an I/O error.
		listItems = null;
		scenarioName = null;
		terrainMap = null;
		winConditions = null;
		loseConditions = null;
		battleResultText = null;
		eventSpeakers = null;
		eventDays = null;
		eventTexts = null;
		unitGrid = null;
		reachGrid = null;
		System.gc();
		byte[] header = new byte[4];
		try {
			InputStream in = getClass().getResourceAsStream("/res/s" + chapterArg + ".bin");
			in.read(header, 0, 4);
			int nameBytes = header[3] << 1;
			if (nameBytes <= 0) {
				in.close();
				return -1;
			}
			byte[] nameData = new byte[nameBytes];
			in.read(nameData, 0, nameBytes);
			scenarioName = MIDMain.readUtf16(nameData, 0, nameData.length - 1);
			byte[] sizeData = new byte[2];
			in.read(sizeData, 0, 2);
			mapCols = sizeData[0];
			mapRows = sizeData[1];
			if (mapCols < 0 || mapCols > 40 || mapRows < 0 || mapRows > 40) {
				in.close();
				return -1;
			}
			byte[] tiles = new byte[mapCols * mapRows];
			in.read(tiles, 0, tiles.length);
			terrainMap = new byte[mapRows][mapCols];
			for (int row = 0; row < mapRows; row++) {
				System.arraycopy(tiles, row * mapCols, terrainMap[row], 0, mapCols);
			}
			in.read(tiles, 0, 1);
			byte unitCount = tiles[0];
			if (unitCount <= 0) {
				in.close();
				return -1;
			}
			byte[] unitData = new byte[4];
			for (int idx = 0; idx < unitCount; idx++) {
				in.read(unitData, 0, 4);
				if (mode != 1) {
					UnitStats unit = new UnitStats();
					unit.initFromData(unitData);
					// A listed hero already in units is refreshed in place rather than added
					// twice; heroId 100 entries are added without that search.
					if (unit.heroId != 100) {
						scratch = units.size();
						int n;
						for (n = 0; n < scratch && unit.heroId != unitAt(n).heroId; n++) {
						}
						if (n < scratch) {
							unitAt(n).refreshFrom(unitData);
							continue;
						}
					}
					units.addElement(unit);
				}
			}
			in.read(unitData, 0, 1);
			byte winCount = unitData[0];
			if (winCount <= 0) {
				in.close();
				return -1;
			}
			StringBuffer condText = new StringBuffer("胜利条件:\n");
			byte[] winData = new byte[winCount << 1];
			in.read(winData, 0, winData.length);
			winConditions = new byte[winCount][2];
			for (int idx = 0; idx < winCount; idx++) {
				for (int part = 0; part < 2; part++) {
					winConditions[idx][part] = winData[(idx << 1) + part];
				}
				// Each condition also adds a numbered line to the conditions text shown before the
				// battle and from the battle menu.
				if (winConditions[idx][0] == 1 || winConditions[idx][0] == 3 || winConditions[idx][0] == 4) {
					for (int u = 0; u < units.size(); u++) {
						if (unitAt(u).heroId == winConditions[idx][1]) {
							condText.append("  ");
							condText.append(idx + 1);
							condText.append(".");
							condText.append(MIDMain.getHeroName(unitAt(u).heroId));
							if (winConditions[idx][0] == 1) {
								condText.append("撤退\n");
								break;
							}
							if (winConditions[idx][0] == 3) {
								condText.append("到达村庄\n");
								break;
							}
							condText.append("到达桥\n");
							break;
						}
					}
				} else if (winConditions[idx][0] == 2) {
					condText.append("  ");
					condText.append(idx + 1);
					condText.append(".坚持");
					condText.append(winConditions[idx][1]);
					condText.append("回合\n");
				} else {
					condText.append("  ");
					condText.append(idx + 1);
					condText.append(".敌全灭\n");
				}
			}
			in.read(winData, 0, 1);
			byte loseCount = winData[0];
			if (loseCount <= 0) {
				in.close();
				return -1;
			}
			condText.append("失败条件:\n");
			byte[] loseData = new byte[loseCount << 1];
			in.read(loseData, 0, loseData.length);
			loseConditions = new byte[loseCount][2];
			for (int idx = 0; idx < loseCount; idx++) {
				for (int part = 0; part < 2; part++) {
					loseConditions[idx][part] = loseData[(idx << 1) + part];
				}
				if (loseConditions[idx][0] == 1) {
					for (int u = 0; u < units.size(); u++) {
						if (unitAt(u).heroId == loseConditions[idx][1]) {
							condText.append("  ");
							condText.append(idx + 1);
							condText.append(".");
							condText.append(MIDMain.getHeroName(unitAt(u).heroId));
							condText.append("撤退\n");
							break;
						}
					}
				} else if (loseConditions[idx][0] == 2) {
					condText.append("  ");
					condText.append(idx + 1);
					condText.append(".超过");
					condText.append(loseConditions[idx][1]);
					condText.append("回合\n");
				} else {
					condText.append("  ");
					condText.append(idx + 1);
					condText.append(".全军覆没\n");
				}
			}
			battleResultText = condText.toString();
			in.read(loseData, 0, 1);
			byte eventCount = loseData[0];
			if (eventCount < 0) {
				in.close();
				return -1;
			}
			eventSpeakers = new byte[eventCount];
			eventDays = new byte[eventCount];
			eventTexts = new String[eventCount];
			for (int idx = 0; idx < eventCount; idx++) {
				byte[] eventHead = new byte[3];
				in.read(eventHead, 0, 3);
				eventSpeakers[idx] = eventHead[0];
				eventDays[idx] = eventHead[1];
				byte[] textData = new byte[eventHead[2] << 1];
				in.read(textData, 0, textData.length);
				eventTexts[idx] = MIDMain.readUtf16(textData, 0, textData.length - 1);
			}
			in.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	// 确保存档有六条记录
	private static void saveRecordsInit() {
		// Pads the save store to six one-byte records; loadSaveNames reads records shorter than 5
		// bytes as empty, and slot n lives in record n + 1.
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			scratch = store.getNumRecords();
			if (scratch < 6) {
				byte[] empty = new byte[1];
				scanIndex = scratch;
				while (scanIndex < 6) {
					store.addRecord(empty, 0, 1);
					scanIndex++;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Record layout: bytes 2-5 chapter, day, columns and rows; byte 6 the name length in bytes;
	 * the UTF-16 name from byte 7; a unit count; then 20 bytes per unit from toBytes. A
	 * 4-character name and 3 units make 3 * 20 + 8 + 8 = 76 bytes.
	 */
	private static void saveGame(int slot) {
		if (slot == 0) {
			// Updates the cached label so the list shows the new save without re-reading the
			// store.
			saveSlotNames[slot] = "自." + scenarioName + "*第" + dayNumber + "日";
		} else {
			saveSlotNames[slot] = slot + "." + scenarioName + "*第" + dayNumber + "日";
		}
		int count = 0;
		for (int i = 0; i < units.size(); i++) {
			// Saved units: every living one, plus fallen side-0 units other than heroId 100, which
			// removeDeadUnits also keeps between chapters.
			if (unitAt(i).hp > 0 || unitAt(i).heroId != 100 && unitAt(i).side == 0) {
				count++;
			}
		}
		byte[] rec = new byte[count * 20 + (scenarioName.length() << 1) + 8];
		rec[1] = 0;
		rec[2] = (byte) chapter;
		rec[3] = (byte) dayNumber;
		rec[4] = (byte) mapCols;
		rec[5] = (byte) mapRows;
		rec[6] = (byte) (scenarioName.length() << 1);
		System.arraycopy(MIDMain.toUtf16Bytes(scenarioName), 0, rec, 7, rec[6]);
		int pos = rec[6] + 7;
		rec[pos++] = (byte) count;
		for (int i = 0; i < units.size(); i++) {
			if (unitAt(i).hp > 0 || unitAt(i).heroId != 100 && unitAt(i).side == 0) {
				System.arraycopy(unitAt(i).toBytes(), 0, rec, pos, 20);
				// A unit saved mid-move gets its start cell in bytes 16 and 17 of its block, so
				// loading puts it back where the move began.
				if (battleState != 0 && battleState != 25 && activeUnit == i) {
					rec[pos + 16] = (byte) moveCol;
					rec[pos + 17] = (byte) moveRow;
				}
				pos += 20;
			}
		}
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			store.setRecord(slot + 1, rec, 0, rec.length);
			store.closeRecordStore();
		} catch (Exception e) {
			// The slot names are read from the store again, so a failed save does not show.
			saveSlotNames = null;
		}
	}

	/**
	 * Rebuilds units from the record, re-reads the scenario map with mode 1, checks that its size
	 * matches, resumes the event index at the saved day and rebuilds unitGrid; any exception, such
	 * as a missing record or short data, gives false.
	 */
	private boolean loadGame(int slot) {
		System.gc();
		boolean ok;
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			byte[] rec = store.getRecord(slot + 1);
			store.closeRecordStore();
			chapter = rec[2];
			byte day = rec[3];
			byte cols = rec[4];
			byte rows = rec[5];
			units = null;
			units = new Vector();
			int pos = rec[6] + 7;
			byte count = rec[pos++];
			int i = 0;
			while (i < count) {
				UnitStats unit = new UnitStats();
				unit.loadRecord(rec, pos);
				units.addElement(unit);
				i++;
				pos += 20;
			}
			initBattle(1);
			if (mapCols != cols || mapRows != rows) {
				return false;
			}
			dayNumber = day;
			scriptIndex = 0;
			// Events for earlier days count as shown; a -1 victory event stops the skip.
			while (scriptIndex < eventTexts.length && eventDays[scriptIndex] < dayNumber && eventDays[scriptIndex] >= 0) {
				scriptIndex++;
			}
			for (int r = 0; r < mapRows; r++) {
				for (int c = 0; c < mapCols; c++) {
					unitGrid[r][c] = -1;
				}
			}
			for (int u = 0; u < units.size(); u++) {
				if (unitAt(u).hp > 0) {
					unitGrid[unitAt(u).row][unitAt(u).col] = (byte) u;
				}
			}
			relinkUnits();
			selectNextUnit();
			ok = true;
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	// 把胜负条件中的武将ID换成部队列表的序号
	private static void relinkUnits() {
		// Turns hero ids in win types 1, 3, 4 and lose type 1 into units indexes, or -1 when the
		// hero is absent; it must run once per loaded scenario, as a second run would read the
		// indexes as hero ids.
		for (int i = 0; i < winConditions.length; i++) {
			if (winConditions[i][0] == 1 || winConditions[i][0] == 3 || winConditions[i][0] == 4) {
				int j;
				for (j = 0; j < units.size(); j++) {
					if (unitAt(j).heroId == winConditions[i][1]) {
						winConditions[i][1] = (byte) j;
						break;
					}
				}
				if (j >= units.size()) {
					winConditions[i][1] = -1;
				}
			}
		}
		for (int i = 0; i < loseConditions.length; i++) {
			if (loseConditions[i][0] == 1) {
				int j;
				for (j = 0; j < units.size(); j++) {
					if (unitAt(j).heroId == loseConditions[i][1]) {
						loseConditions[i][1] = (byte) j;
						break;
					}
				}
				if (j >= units.size()) {
					loseConditions[i][1] = -1;
				}
			}
		}
	}

	private static void loadSaveNames() {
		// Returns at once when labels are cached.
		if (saveSlotNames != null)
			return;
		saveSlotNames = new String[6];
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			for (int i = 0; i < 6; i++) {
				StringBuffer buffer = new StringBuffer();
				if (i == 0) {
					buffer.append("自");
				} else {
					buffer.append(i);
				}
				byte[] rec = store.getRecord(i + 1);
				if (rec.length < 5) {
					buffer.append(".无记录");
				} else {
					byte day = rec[3];
					byte len = rec[6];
					buffer.append(".");
					// readUtf16 takes an inclusive end index, so a 12-byte name spans bytes 7 to
					// 18.
					buffer.append(MIDMain.readUtf16(rec, 7, len + 6));
					buffer.append("*第");
					buffer.append(day);
					buffer.append("日");
				}
				saveSlotNames[i] = buffer.toString();
			}
		} catch (Exception e) {
			// Slots that could not be read show as empty.
			for (int i = 0; i < 6; i++) {
				if (saveSlotNames[i] == null) {
					saveSlotNames[i] = (i == 0 ? "自" : String.valueOf(i)) + ".无记录";
				}
			}
		}
	}

	private static UnitStats unitAt(int index) {
		return (UnitStats) units.elementAt(index);
	}

	// 武将ID对应的头像列
	private static byte portraitColumn(byte id) {
		// Ids under 50 give column id - 1, ids 50-99 give id - 51 (callers take the second row for
		// ids above 50), and ids from 100 up give column 10; id 53 gives column 2.
		if (id < 50) {
			return (byte) (id - 1);
		}
		if (id < 100) {
			return (byte) (id - 51);
		}
		return 10;
	}

	// 保存游戏配置
	private static void savePrefs() {
		// Bits in byte 0 of a 9-byte record 1: 1 sound, 2 vibration, 4 hints; when record 1 is
		// missing it is added instead.
		try {
			RecordStore store = RecordStore.openRecordStore("para", true);
			byte[] rec = new byte[9];
			rec[0] = 0;
			rec[0] |= (byte) (soundOn ? 1 : 0);
			rec[0] |= (byte) (vibrationOn ? 1 : 0) << 1;
			rec[0] |= (byte) (showHints ? 1 : 0) << 2;
			try {
				store.setRecord(1, rec, 0, 9);
			} catch (InvalidRecordIDException invalidRecordID) {
				try {
					store.addRecord(rec, 0, 9);
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 读取游戏配置
	private static void loadPrefs() {
		// Reads the same bits; any failure leaves the current values as they are.
		byte[] rec = new byte[9];
		try {
			RecordStore store = RecordStore.openRecordStore("para", true);
			store.getRecord(1, rec, 0);
			store.closeRecordStore();
			soundOn = (rec[0] & 1) > 0;
			vibrationOn = (rec[0] & 2) > 0;
			showHints = (rec[0] & 4) > 0;
		} catch (Exception e) {
		}
	}

	private static void wrapText(String text) {
		// Text screens wrap to 85 px in currentFont.
		wrapLines(text, 85, currentFont);
	}

	// 按宽度把文本拆成多行
	private static void wrapLines(String text, int maxWidth, Font font) {
		// firstLineLength gives the length of the next line, and a trailing newline is
		// dropped. Whatever follows the last full line is always added as the final item.
		listItems = null;
		listItems = new Vector();
		while (true) {
			int lineLen = MIDMain.firstLineLength(text, font, maxWidth, false);
			if (lineLen == 0) {
				break;
			}
			String line;
			if (text.charAt(lineLen - 1) == '\n') {
				line = text.substring(0, lineLen - 1);
			} else {
				line = text.substring(0, lineLen);
			}
			listItems.addElement(line);
			text = text.substring(lineLen, text.length());
		}
		listItems.addElement(text);
	}

	/**
	 * Returns to the battle menu or the main menu depending on inBattle.
	 */
	private static void showHelp() {
		String help = "操作按键:\n  数字5键——显示确认，武将移动的范围和地点。\n  方向键或2,4,6,8键——控制武将移动。\n  左软键——返回菜单。\n  右软键——显示部队信息或撤消前一次操作\n";
		showMessage("游戏说明", "埃及艳后情史 v1.0\n" + help + "客服电话: \n4000000000\nEmail: \nsupport@studio.example\n" + "游戏说明:\n" + "  战棋类游戏，运用己方的人物攻击敌人，每个人物会不同的法术。\n"
			+ "  人物在战斗中可以获得经验，经验达到一定程度就会提升等级，"
			+ "同时攻击力、防御力等能力也获得提升。达到一定的等级还能学习更高级的法术。\n", -1, inBattle ? 25 : 20, false);
	}

	private static void showSkillHelp() {
		// Describes the eight skill series of three levels each; it returns the same way as
		// showHelp.
		showMessage("武将技说明",
			"武将技共分8个系列，每个系列均有三种不同级别的技术，随着武将等级的提高能学到高级别的技术。\n"
				+ "四面埋伏/六面埋伏/十面埋伏:\n"
				+ "  集合目标周围的己方部队共同攻击目标,杀伤力有提升,且十面埋伏>六面埋伏>四面埋伏,集合范围是周围8格。\n"
				+ "以一当二/以一当十/以一当百:\n"
				+ "  同时攻击周围敌人,对每个敌人的杀伤力会减少一些,杀伤范围是周围8格,且杀伤力以一当百>以一当十>以一当二。\n"
				+ "奋力斩/全力斩/夺命斩:\n"
				+ "  全力攻击敌人,杀伤力提升,但武将会减少一些生命值,攻击范围分别是周围4格/8格/12格,杀伤力夺命斩>全力斩>奋力斩。\n"
				+ "隔墙打牛/隔林打牛/隔山打牛:\n"
				+ "  远程攻击敌人,杀伤力有所降低,攻击范围分别是周围12格/24格/40格。\n"
				+ "闪雷/怒雷/晴天霹雳:\n"
				+ "  利用雷电攻击敌人。作用范围分别是周围8格/12格/20格，分别同时攻击5格/5格/9格。\n"
				+ "烈焰/无名火/三昧真火:\n"
				+ "  利用大火攻击敌人，攻击范围分别是8格/12格/20格，分别同时攻击5格/5格/9格。\n"
				+ "暴雨/洪水/冰冻三尺:\n"
				+ "  利用流水攻击敌人，攻击范围分别是8格/12格/20格，分别同时攻击5格/5格/9格。\n"
				+ "救助/救援/救命:\n"
				+ "  提升目标友军的生命值,作用范围分别是12格/12格/20格，分别同时救助5格/5格/9格，提升效果救命>救援>救助。\n",
			-1, inBattle ? 25 : 20, false);
	}

	// 显示自动滚动的文本
	private static void showMenuText(String text, int targetState) {
		// Auto-scrolling text on screen 16, which moves to targetState once it has scrolled past
		// or the right soft key is pressed.
		if (text != null && text != "") {
			wrapText(text);
			screenState = 16;
			listScroll = 0;
			returnScreen = targetState;
			return;
		}
		screenState = targetState;
	}

	// 绘制自动滚动的文本
	private static void drawBox(Graphics graphics) {
		graphics.drawImage(backgroundImage, viewX + 64, viewY + 64, 3);
		if (fadeCounter != 0)
			return;
		drawX = viewX + 24;
		graphics.setClip(drawX - 1, viewY + 9, 87, 110);
		int lineHeight = fontHeight;
		int firstLine = (listScroll - 110) / (lineHeight + 1);
		if (firstLine < 0) {
			firstLine = 0;
		}
		int lastLine = listScroll / (lineHeight + 1);
		if (lastLine >= listItems.size()) {
			lastLine = listItems.size() - 1;
		}
		drawY = viewY + 9 + 110 - listScroll + firstLine * (lineHeight + 1);
		scanIndex = firstLine;
		while (scanIndex <= lastLine) {
			drawOutlinedText(graphics, listItems.elementAt(scanIndex).toString(), drawX + 43, drawY, 0, 0xFFFF33, 0x11);
			scanIndex++;
			drawY += lineHeight + 1;
		}
		graphics.setClip(viewX + 128 - 11, viewY + 128 - 11, 11, 11);
		graphics.drawImage(yesNoImage, viewX + 128 - 11 - 13, viewY + 128 - 11, 0x14);
		graphics.setClip(0, 0, screenW, screenH);
	}

	// 全灭或撤退类胜负条件，失败返回负数，胜利返回正数
	private static int checkWinCondition() {
		// Lose conditions are checked first, so a loss outranks a win found in the same check.
		// Returns -(i + 1) for lose entry i, i + 1 for win entry i, or 0; only types 0 and 1 are
		// tested here.
		for (stepIndex = 0; stepIndex < loseConditions.length; stepIndex++) {
			if (loseConditions[stepIndex][0] == 0) {
				changedFlag = 0;
				while (changedFlag < units.size() && (unitAt(changedFlag).side != 0 || unitAt(changedFlag).hp <= 0)) {
					changedFlag++;
				}
				if (changedFlag >= units.size()) {
					return -(stepIndex + 1);
				}
			} else if (loseConditions[stepIndex][0] == 1 && unitAt(loseConditions[stepIndex][1]).hp <= 0) {
				return -(stepIndex + 1);
			}
		}
		// Win entries are scanned from the last to the first.
		for (stepIndex = winConditions.length - 1; stepIndex >= 0; stepIndex--) {
			if (winConditions[stepIndex][0] == 0) {
				changedFlag = 0;
				while (changedFlag < units.size() && (unitAt(changedFlag).side == 0 || unitAt(changedFlag).hp <= 0)) {
					changedFlag++;
				}
				if (changedFlag >= units.size()) {
					return stepIndex + 1;
				}
			} else if (winConditions[stepIndex][0] == 1 && unitAt(winConditions[stepIndex][1]).hp <= 0)
				return stepIndex + 1;
		}
		return 0;
	}

	// 回合数类胜负条件
	private static int checkLossCondition() {
		// Day-count conditions, losses first: a limit of 20 fires when battleState 20 runs with
		// dayNumber 20, after that day's enemy phase.
		for (stepIndex = 0; stepIndex < loseConditions.length; stepIndex++) {
			if (loseConditions[stepIndex][0] == 2 && dayNumber >= loseConditions[stepIndex][1]) {
				return -(stepIndex + 1);
			}
		}
		for (stepIndex = 0; stepIndex < winConditions.length; stepIndex++) {
			if (winConditions[stepIndex][0] == 2 && dayNumber >= winConditions[stepIndex][1])
				return stepIndex + 1;
		}
		return 0;
	}

	// 到达村庄或桥的胜利条件
	private static int checkSpecialTerrain() {
		// Returns the condition type, 3 or 4, rather than its index.
		for (stepIndex = 0; stepIndex < winConditions.length; stepIndex++) {
			if (winConditions[stepIndex][0] == 3 || winConditions[stepIndex][0] == 4) {
				byte terrain = terrainMap[unitAt(winConditions[stepIndex][1]).row][unitAt(winConditions[stepIndex][1]).col];
				if (winConditions[stepIndex][0] == 3 && terrain == 9) {
					return 3;
				}
				if (winConditions[stepIndex][0] == 4 && (terrain == 6 || terrain == 7)) {
					return 4;
				}
			}
		}
		return 0;
	}

	private static void drawSmallNumber(Graphics graphics, long value, int x, int y) {
		// 4x6 digits on a 5-px step, ending at x; the sign is dropped and at most three digits are
		// drawn, so 1234 shows as 234.
		if (value == 0L) {
			x -= 5;
			graphics.setClip(x, y, 4, 6);
			graphics.drawImage(smallNumberImage, x, y, 0x14);
		} else {
			int step = 5;
			if (value < 0L) {
				value = -value;
			}
			int digitCount;
			if (value >= 100L) {
				digitCount = 3;
			} else if (value >= 10L) {
				digitCount = 2;
			} else {
				digitCount = 1;
			}
			int px = x - step;
			for (int i = 0; i < digitCount; i++) {
				int digit;
				if (value == 0L) {
					digit = 0;
				} else {
					digit = (int) (value % 10L);
					value /= 10L;
				}
				graphics.setClip(px, y, 4, 6);
				graphics.drawImage(smallNumberImage, px - digit * 4, y, 0x14);
				px -= step;
			}
		}
		graphics.setClip(0, 0, screenW, screenH);
	}

	// 记录救助恢复的生命值，不超过上限
	private static int recordHeal(int unit, int amount) {
		// Stores the heal in hpDelta, trimmed at maxHp, so hp 80 of 100 healed by 35 records 20;
		// returns 1 when something is healed, else 0.
		int healed = 0;
		int newHp = unitAt(unit).hp + amount;
		unitAt(unit).hpDelta = (short) amount;
		if (newHp > unitAt(unit).maxHp()) {
			unitAt(unit).hpDelta -= newHp - unitAt(unit).maxHp();
		}
		if (unitAt(unit).hpDelta > 0) {
			healed++;
		}
		return healed;
	}

	/**
	 * Base damage grows with attack minus defence: a difference of 10 gives 40 / 2 + 4 = 24, while
	 * below -30 it falls slowly, -40 giving 2 + 1 = 3. A random step 0-6 then scales it between 90
	 * % and 110 %, so 24 becomes 21 to 26.
	 */
	private static byte computeDamage(int attacker, int victim) {
		int diff = unitAt(attacker).attackPower() - unitAt(victim).defensePower();
		int baseDmg;
		if (diff < -30) {
			baseDmg = (diff + 60) / 10 + 1;
		} else {
			baseDmg = (diff + 30) / 2 + 4;
		}
		scratch = Math.abs(rng.nextInt()) % 7;
		int damage = baseDmg * (500 + (scratch - 3) * 50 / 3) / 500;
		if (damage <= 0) {
			damage = 1;
		}
		// Skill factors: 1 and 4 halve; 2 and 5 take two thirds; 7, 8, 9 give 1.5, 2 and 2.5
		// times; 10 two thirds, 11 three quarters; 16 and 19 two thirds, 17 and 20 three quarters;
		// others keep the base.
		if (selectedSkill >= 1 && selectedSkill <= 6) {
			if (selectedSkill == 1 || selectedSkill == 4) {
				damage >>= 1;
			} else if (selectedSkill == 2 || selectedSkill == 5) {
				damage = (damage << 1) / 3;
			}
		} else if (selectedSkill >= 7 && selectedSkill <= 9) {
			if (selectedSkill == 7) {
				damage = damage * 3 >> 1;
			} else if (selectedSkill == 8) {
				damage <<= 1;
			} else {
				damage = damage * 5 >> 1;
			}
			// 斩类技能会损耗自身生命
			unitAt(attacker).hpDelta = (short) (-unitAt(attacker).maxHp() * (8 + randomInt(5)) / 100);
			// The attacker's self-damage is 8-12 % of maxHp (10 for maxHp 100 when the draw is 2),
			// capped so its hp does not go below 0.
			if (unitAt(attacker).hp + unitAt(attacker).hpDelta <= 0) {
				unitAt(attacker).hpDelta = (short) -unitAt(attacker).hp;
			}
		} else if (selectedSkill >= 10 && selectedSkill <= 12) {
			if (selectedSkill == 10) {
				damage = (damage << 1) / 3;
			} else if (selectedSkill == 11) {
				damage = damage * 3 >> 2;
			}
		} else if (selectedSkill >= 16 && selectedSkill <= 21) {
			if (selectedSkill == 16 || selectedSkill == 19) {
				damage = (damage << 1) / 3;
			} else if (selectedSkill == 17 || selectedSkill == 20) {
				damage = damage * 3 >> 2;
			}
		}
		if (damage < 1) {
			damage = 1;
		}
		// Damage adds to hpDelta, so several gathered attackers on one target accumulate;
		// battleState 34 applies the total.
		unitAt(victim).hpDelta -= (short) damage;
		// When this hit alone takes hp to 0 or below, hpDelta becomes -hp and the kill is counted.
		if (unitAt(victim).hp - damage <= 0) {
			unitAt(victim).hpDelta = (short) -unitAt(victim).hp;
			killCount++;
		}
		return 1;
	}

	/**
	 * Victory by terrain goes to 24; otherwise any ready living side-0 unit keeps the player's
	 * turn (0), and none left starts the enemy phase (20).
	 */
	private static void endPlayerTurn() {
		battleState = 0;
		if (checkSpecialTerrain() == 0) {
			stepIndex = 0;
			while (stepIndex < units.size()) {
				if (unitAt(stepIndex).side == 0 && unitAt(stepIndex).state == 0 && unitAt(stepIndex).hp > 0) {
					battleState = 0;
					return;
				}
				stepIndex++;
			}
			battleState = 20;
		} else {
			battleState = 24;
		}
	}

	// 递归标记部队可移动的范围
	private static void markZone(int nStartX, int nStartY, int nLevel, int nChar) {
		// Recursive flood of orthogonal steps. A neighbour is marked when its |mark| is below the
		// current level, so a shorter path overwrites a longer one. On passable terrain an
		// opposing unit blocks with -level, a friendly unit is passed through but marked -level,
		// and an empty cell gets +level; impassable cells get -100.
		for (int i = 1; i <= 4; i++) {
			int x = nStartX + directionOffsets[i][0];
			int y = nStartY + directionOffsets[i][1];
			if (x >= 0 && x < mapCols && y >= 0 && y < mapRows && reachGrid[y][x] > -100 && Math.abs(reachGrid[y][x]) < nLevel) {
				if (terrainMap[y][x] < 10 && terrainMap[y][x] != 8) {
					if (unitGrid[y][x] > -1 && unitAt(unitGrid[y][x]).side != nChar) {
						reachGrid[y][x] = (byte) -nLevel;
					} else {
						if (unitGrid[y][x] > -1) {
							reachGrid[y][x] = (byte) -nLevel;
						} else {
							reachGrid[y][x] = (byte) nLevel;
						}
						// Level 1 cells are the last step of a move.
						if (nLevel > 1) {
							int j;
							for (j = 1; j <= 4; j++) {
								int nx = x + directionOffsets[j][0];
								int ny = y + directionOffsets[j][1];
								if (nx >= 0 && nx < mapCols && ny >= 0 && ny < mapRows) {
									byte neighbour = unitGrid[ny][nx];
									if (neighbour > -1 && unitAt(neighbour).side != nChar) {
										break;
									}
								}
							}
							// 相邻有敌军时停止前进
							if (j > 4) {
								markZone(x, y, nLevel - 1, nChar);
							}
						}
					}
				} else {
					reachGrid[y][x] = -100;
				}
			}
		}
	}

	private static void markRange(int nStartX, int nStartY, int nLevel) {
		// Marks entries 1..nLevel around the start as 1, ignoring terrain and units; it changes
		// stepIndex, screenX and screenY.
		stepIndex = 1;
		while (stepIndex <= nLevel) {
			screenX = nStartX + directionOffsets[stepIndex][0];
			screenY = nStartY + directionOffsets[stepIndex][1];
			if (screenX >= 0 && screenX < mapCols && screenY >= 0 && screenY < mapRows) {
				reachGrid[screenY][screenX] = 1;
			}
			stepIndex++;
		}
	}

	private static int randomInt(int max) {
		// Result ranges from 0 to max - 1.
		return Math.abs(rng.nextInt()) % max;
	}

	// 战斗画面的逻辑处理
	private static void updateGame() {
		// Battle frames run every 120 ms unless a state sets sleepMs itself.
		sleepMs = 120;
		prevScreenState = 40;
		frameCounter++;
		if (frameCounter > 1073741823) {
			frameCounter = 0;
		}
		if ((frameCounter & 3) == 0) {
			blinkPhase = (short) (blinkPhase + 1 & 1);
			dirty = true;
		}
		if ((frameCounter & 1) == 0) {
			dirty = true;
		}
		// animTick wraps at 10 normally but at 5 in the animation states 30 and 33, which wait for
		// it to return to 0.
		animTick++;
		if (battleState != 30 && battleState != 33) {
			if (animTick > 9) {
				animTick = 0;
			}
		} else if (animTick > 4) {
			animTick = 0;
		} else {
			dirty = true;
		}
		// States under 10 take input: left soft opens the battle menu, right soft undoes, 5 or
		// cancel confirm through handleTurnAction, and directions move the cursor or the popup
		// selection.
		if (battleState < 10) {
			if (pendingKey == KEY_SOFT_LEFT) {
				menuCursor = 0;
				menuCount = battleMenuItems.length;
				screenState = 25;
			} else if (pendingKey != KEY_5 && pendingKey != KEY_CANCEL) {
				if (pendingKey == KEY_SOFT_RIGHT) {
					undoMove();
				} else {
					scratch = 0;
					// A fresh press moves at once; a held key moves again from its third frame on,
					// one cell per frame.
					if (keyDirectionPending != 0) {
						scratch = keyDirectionPending;
						keyDirectionPending = 0;
						keyRepeatCount = 0;
					} else if (keyDirection != 0) {
						keyRepeatCount++;
						if (keyRepeatCount > 1) {
							scratch = keyDirection;
						}
					}
					if (battleState == 2) {
						if (scratch != 0) {
							animTick = 0;
						}
						switch (scratch) {
							case -2:
							case -1:
								messageIndex--;
								if (messageIndex < 0) {
									messageIndex = messageCount - 1;
								}
								break;
							case 1:
							case 2:
								messageIndex++;
								if (messageIndex >= messageCount) {
									messageIndex = 0;
								}
								break;
							default:
								break;
						}
					} else {
						switch (scratch) {
							case -2:
								if (cursorRow > 0) {
									cursorRow--;
									// Moving above the view scrolls one row, clamped at 0.
									if (mapOffsetY + cursorRow * 10 < 0 && mapOffsetY != 0) {
										mapOffsetY += 10;
										if (mapOffsetY > 0) {
											mapOffsetY = 0;
											break;
										}
										dirty = true;
									}
								}
								break;
							case -1:
								if (cursorCol > 0) {
									cursorCol--;
									if (mapOffsetX + cursorCol * 16 < 0 && mapOffsetX != 0) {
										mapOffsetX += 16;
										if (mapOffsetX > 0) {
											mapOffsetX = 0;
											break;
										}
										dirty = true;
									}
								}
								break;
							case 1:
								if (cursorCol < mapCols - 1) {
									cursorCol++;
									// Moving past the right edge scrolls one column, clamped at
									// 128 - mapCols * 16; with 12 columns the limit is -64.
									if (mapOffsetX + (cursorCol + 1) * 16 > 128) {
										scratch = 128 - mapCols * 16;
										if (mapOffsetX != scratch) {
											mapOffsetX -= 16;
											if (mapOffsetX < scratch) {
												if (mapOffsetX / 16 + 1 != scratch / 16) {
													dirty = true;
												}
												mapOffsetX = scratch;
												break;
											}
											dirty = true;
										}
									}
								}
								break;
							case 2:
								if (cursorRow < mapRows - 1) {
									cursorRow++;
									// Rows work the same way against 92 - mapRows * 10.
									if (mapOffsetY + (cursorRow + 1) * 10 > 92) {
										scratch = 92 - mapRows * 10;
										if (mapOffsetY != scratch) {
											mapOffsetY -= 10;
											if (mapOffsetY < scratch) {
												if (mapOffsetY / 10 + 1 != scratch / 10) {
													dirty = true;
												}
												mapOffsetY = scratch;
												break;
											}
											dirty = true;
										}
									}
								}
								break;
							default:
								break;
						}
					}
				}
			} else {
				handleTurnAction();
			}
			pendingKey = 0;
		} else {
			switch (battleState) {
				// 敌军部队开始行动
				case 10: {
					// A ready living non-side-0 unit gets its movement area from markZone as side
					// 1; its own cell is set to 1 so staying put is a stop like any other. Other
					// units go straight to 13.
					sleepMs = 1;
					animTick = 0;
					targetUnit = 0;
					screenY = 0;
					screenX = 0;
					lowestWeakness = 1000;
					if (unitAt(activeUnit).side != 0 && unitAt(activeUnit).state == 0 && unitAt(activeUnit).hp > 0) {
						focusUnit(activeUnit);
						for (int r = 0; r < mapRows; r++) {
							for (int c = 0; c < mapCols; c++) {
								reachGrid[r][c] = 0;
							}
						}
						reachGrid[unitAt(activeUnit).row][unitAt(activeUnit).col] = unitAt(activeUnit).moveRange;
						markZone(unitAt(activeUnit).col, unitAt(activeUnit).row, unitAt(activeUnit).moveRange, 1);
						reachGrid[unitAt(activeUnit).row][unitAt(activeUnit).col] = 1;
						battleState = 11;
						break;
					}
					battleState = 13;
					break;
				}
				// 敌军选择移动位置和目标
				case 11: {
					// Scores every stop cell. aiType 4 looks for the target cell, within the skill
					// range, whose skill area holds the most missing hp on non-side-0 units, each
					// capped at the heal it would get (50/40/30 by distance, plus 10 % per level
					// above 1). Other types look for the side-0 unit within attack range with the
					// lowest defensePower + hp.
					sleepMs = 10;
					int healCol = 0;
					int healRow = 0;
					int fromCol = 0;
					int fromRow = 0;
					bestScore = 0;
					for (int r = 0; r < mapRows; r++) {
						for (int c = 0; c < mapCols; c++) {
							if (reachGrid[r][c] > 0) {
								if (unitAt(activeUnit).aiType == 4) {
									for (int n = 0; n <= MIDMain.getSkillRange(unitAt(activeUnit).skill); n++) {
										int ty = r + directionOffsets[n][1];
										int tx = c + directionOffsets[n][0];
										if (ty >= 0 && ty < mapRows && tx >= 0 && tx < mapCols && Math.abs(reachGrid[ty][tx]) < 50) {
											int total = 0;
											for (int m = 0; m <= MIDMain.getSkillArea(unitAt(activeUnit).skill); m++) {
												int ay = ty + directionOffsets[m][1];
												int ax = tx + directionOffsets[m][0];
												if (ay >= 0 && ay < mapRows && ax >= 0 && ax < mapCols) {
													byte id = unitGrid[ay][ax];
													if (id >= 0) {
														int lost = 0;
														if (unitAt(id).side != 0) {
															lost = unitAt(id).maxHp() - unitAt(id).hp;
														}
														if (m == 0) {
															scratch = 50;
														} else if (m <= 4) {
															scratch = 40;
														} else {
															scratch = 30;
														}
														scratch += (unitAt(activeUnit).level - 1) * scratch / 10;
														if (lost > scratch) {
															lost = scratch;
														}
														total += lost;
													}
												}
											}
											if (total > bestScore) {
												bestScore = total;
												healRow = ty;
												healCol = tx;
												fromCol = c;
												fromRow = r;
											}
											if (reachGrid[ty][tx] > 0) {
												// Adding 50 marks a target cell as scored, so later
												// stop cells skip it and the first stop cell that
												// reaches each target keeps it.
												reachGrid[ty][tx] += 50;
											} else {
												reachGrid[ty][tx] -= 50;
											}
										}
									}
								} else {
									for (int n = 1; n <= unitAt(activeUnit).attackRange; n++) {
										int ty = r + directionOffsets[n][1];
										int tx = c + directionOffsets[n][0];
										if (ty >= 0 && ty < mapRows && tx >= 0 && tx < mapCols) {
											byte id = unitGrid[ty][tx];
											if (Math.abs(reachGrid[ty][tx]) < 50 && id != -1) {
												if (unitAt(id).side == 0) {
													int weakness = unitAt(id).defensePower() + unitAt(id).hp;
													if (weakness < lowestWeakness) {
														lowestWeakness = weakness;
														targetUnit = id;
														screenY = r;
														screenX = c;
													}
												}
												if (reachGrid[ty][tx] > 0) {
													reachGrid[ty][tx] += 50;
												} else {
													reachGrid[ty][tx] -= 50;
												}
											}
										}
									}
								}
							}
						}
					}
					sleepMs = 200;
					// With nothing to do the unit just finishes; bestScore above 0 chooses the
					// heal, as skill 25 from its stop cell.
					if (bestScore <= 0 && lowestWeakness == 1000) {
						unitAt(activeUnit).state = 1;
						battleState = 13;
						break;
					}
					if (bestScore > 0) {
						targetCol = healCol;
						targetRow = healRow;
						screenX = fromCol;
						screenY = fromRow;
						selectedSkill = 25;
					} else {
						selectedSkill = 0;
						targetCol = unitAt(targetUnit).col;
						targetRow = unitAt(targetUnit).row;
					}
					// The move is instant: the unit is placed on its stop cell and the view
					// follows.
					unitGrid[unitAt(activeUnit).row][unitAt(activeUnit).col] = -1;
					unitAt(activeUnit).col = (byte) screenX;
					unitAt(activeUnit).row = (byte) screenY;
					unitGrid[screenY][screenX] = (byte) activeUnit;
					battleState = 12;
					sleepMs = 400;
					focusUnit(activeUnit);
					break;
				}
				case 12: {
					// The target becomes the cursor so the animation and the resolution centre on
					// it.
					cursorCol = targetCol;
					cursorRow = targetRow;
					animTick = 0;
					battleState = 30;
					sleepMs = 10;
					if (selectedSkill != 25) {
						hookAfterInit();
					}
					break;
				}
				case 13: {
					sleepMs = 10;
					// Finds the next ready living enemy; past the end of the list the phase ends
					// at 20.
					activeUnit++;
					while (activeUnit < units.size() && (unitAt(activeUnit).side == 0 || unitAt(activeUnit).state != 0 || unitAt(activeUnit).hp <= 0)) {
						activeUnit++;
					}
					if (activeUnit >= units.size()) {
						battleState = 20;
						break;
					}
					battleState = 10;
					break;
				}
				case 20: {
					sleepMs = 1;
					selectedSkill = 0;
					// First arrival (player finished) announces the enemy phase, whose text leads
					// to 25 (autosave) and then 10 with activeUnit 0. Second arrival (enemies
					// finished) checks day conditions, readies all units, and shows the next day's
					// banner.
					if (enemyPhaseStarted == 0) {
						activeUnit = 0;
						enemyPhaseStarted = 1;
						showTimedText("敌军行动", 1000, 25);
						break;
					}
					scratch = checkLossCondition();
					if (scratch > 0) {
						battleState = 24;
						break;
					}
					if (scratch < 0) {
						screenState = 5;
						break;
					}
					for (int n = 0; n < units.size(); n++) {
						unitAt(n).state = 0;
					}
					selectNextUnit();
					enemyPhaseStarted = 0;
					dayNumber++;
					showTimedText("第 " + dayNumber + " 日", 1000, 22);
					break;
				}
				case 21:
				case 47: {
					sleepMs = 100;
					// Timed box: any key, pending tap or timeout returns to confirmReturnState.
					if (timeoutTicks > 0) {
						timeoutTicks--;
					}
					if (pendingKey == 0 && keyDirectionPending == 0 && timeoutTicks != 0) break;
					battleState = confirmReturnState;
					pendingKey = 0;
					keyDirectionPending = 0;
					keyDirection = 0;
					break;
				}
				case 22: {
					// Shows the next event when it belongs to the day just begun (eventDays ==
					// dayNumber - 1), for days up to 100; otherwise the player's turn starts.
					if (scriptIndex < eventTexts.length && eventDays[scriptIndex] == dayNumber - 1 && dayNumber <= 100) {
						battleState = 45;
						break;
					}
					showTimedText("我军行动", 1000, 0);
					break;
				}
				case 23: {
					showTimedText("第 " + dayNumber + " 日", 1000, 22);
					break;
				}
				case 24: {
					// Victory: dayNumber 255 tells battleState 41 to play every remaining event,
					// after skipping to the first event with day -1.
					dayNumber = 255;
					while (scriptIndex < eventTexts.length && eventDays[scriptIndex] != -1) {
						scriptIndex++;
					}
					if (scriptIndex < eventTexts.length) {
						battleState = 45;
						break;
					}
					screenState = 4;
					break;
				}
				case 25: {
					sleepMs = 1;
					loadSaveNames();
					// Autosave into slot 0 between the player's and the enemy's phase, followed by
					// a 0.5 s pause.
					saveGame(0);
					battleState = 10;
					showTimedScreen(500, 40, false);
					break;
				}
				case 30:
				case 31: {
					// Waits for one animation loop (5 frames) before resolving.
					if (animTick == 0) {
						battleState = 32;
					}
					break;
				}
				// 结算攻击或救助
				case 32: {
					// Resolution clears the overlay, puts every hit or heal into hpDelta, marks
					// the actor done, then goes to 33 to show changes or 35 when there are none.
					for (int r = 0; r < mapRows; r++) {
						for (int c = 0; c < mapCols; c++) {
							reachGrid[r][c] = 0;
						}
					}
					int hits = 0;
					killCount = 0;
					// Gather skills: when exactly one fitting ally stands in the target's area it
					// becomes a plain attack by the actor; otherwise every fitting ally there hits
					// the target.
					if (selectedSkill >= 1 && selectedSkill <= 3) {
						scratch = 0;
						for (int n = 1; n <= MIDMain.getSkillArea(selectedSkill); n++) {
							int ny = cursorRow + directionOffsets[n][1];
							int nx = cursorCol + directionOffsets[n][0];
							if (ny >= 0 && ny < mapRows && nx >= 0 && nx < mapCols) {
								tmpInt = unitGrid[ny][nx];
								if (tmpInt >= 0 && unitAt(tmpInt).side == unitAt(activeUnit).side
										&& unitAt(tmpInt).state != 10 && unitAt(tmpInt).hp > 0) {
									scratch++;
								}
							}
						}
						if (scratch == 1) {
							selectedSkill = 0;
							hits += computeDamage(activeUnit, targetUnit);
						} else {
							for (int n = 1; n <= MIDMain.getSkillArea(selectedSkill); n++) {
								int ny = cursorRow + directionOffsets[n][1];
								int nx = cursorCol + directionOffsets[n][0];
								if (ny >= 0 && ny < mapRows && nx >= 0 && nx < mapCols) {
									tmpInt = unitGrid[ny][nx];
									if (tmpInt >= 0 && unitAt(tmpInt).side == unitAt(activeUnit).side
											&& unitAt(tmpInt).state != 10 && unitAt(tmpInt).hp > 0) {
										hits += computeDamage(tmpInt, targetUnit);
									}
								}
							}
						}
					} else if (selectedSkill >= 4 && selectedSkill <= 6) {
						// Skills 4-6: the actor hits every opposing unit around the cursor, which
						// is the actor's own cell.
						for (int n = 1; n <= MIDMain.getSkillArea(selectedSkill); n++) {
							int ny = cursorRow + directionOffsets[n][1];
							int nx = cursorCol + directionOffsets[n][0];
							if (ny >= 0 && ny < mapRows && nx >= 0 && nx < mapCols) {
								tmpInt = unitGrid[ny][nx];
								if (tmpInt >= 0 && unitAt(tmpInt).side != unitAt(activeUnit).side && unitAt(tmpInt).hp > 0) {
									hits += computeDamage(activeUnit, tmpInt);
								}
							}
						}
					} else {
						for (int n = 0; n <= MIDMain.getSkillArea(selectedSkill); n++) {
							int ny = cursorRow + directionOffsets[n][1];
							int nx = cursorCol + directionOffsets[n][0];
							if (ny >= 0 && ny < mapRows && nx >= 0 && nx < mapCols) {
								tmpInt = unitGrid[ny][nx];
								if (tmpInt >= 0) {
									if (selectedSkill >= 22 && selectedSkill <= 25) {
										if (unitAt(tmpInt).side == unitAt(activeUnit).side
												&& unitAt(tmpInt).state != 10 && unitAt(tmpInt).hp > 0) {
											// Heals for skills 22-24 are 35, 25 or 20 at the
											// centre, orthogonal or outer cells, plus 10 per skill
											// level; skill 25 uses 50/40/30. Then 10 % per level
											// above 1 and a random bonus up to 10 % are added, so
											// skill 23 at level 3 on the centre gives 45 + 9 = 54,
											// plus 0 to 5.
											if (selectedSkill == 25) {
												if (n == 0) {
													scratch = 50;
												} else if (n <= 4) {
													scratch = 40;
												} else {
													scratch = 30;
												}
											} else if (n == 0) {
												scratch = 35 + (selectedSkill - 22) * 10;
											} else if (n <= 4) {
												scratch = 25 + (selectedSkill - 22) * 10;
											} else {
												scratch = 20 + (selectedSkill - 22) * 10;
											}
											scratch += (unitAt(activeUnit).level - 1) * scratch / 10;
											scratch += randomInt(scratch / 10 + 1);
											hits += recordHeal(tmpInt, scratch);
										}
									} else if (unitAt(tmpInt).side != unitAt(activeUnit).side && unitAt(tmpInt).hp > 0) {
										hits += computeDamage(activeUnit, tmpInt);
									}
								}
							}
						}
					}
					unitAt(activeUnit).state = 1;
					animTick = 0;
					if (hits > 0) {
						battleState = 33;
						break;
					}
					battleState = 35;
					break;
				}
				case 33: {
					if (animTick == 0) {
						// Own units with heroId under 100 gain 24 exp when the action killed
						// something and 11 otherwise.
						if (unitAt(activeUnit).heroId < 100 && unitAt(activeUnit).side == 0) {
							if (killCount > 0) {
								unitAt(activeUnit).exp += 24;
							} else {
								unitAt(activeUnit).exp += 11;
							}
						}
						battleState = 35;
					}
					break;
				}
				case 34: {
					// Applies hpDelta to living units; those reaching 0 leave unitGrid and, unless
					// heroId is 100, are queued for defeat lines.
					int deaths = 0;
					for (int n = 0; n < units.size(); n++) {
						if (unitAt(n).hp > 0 && unitAt(n).hpDelta != 0) {
							unitAt(n).hp += unitAt(n).hpDelta;
							if (unitAt(n).hp <= 0) {
								deaths++;
								unitGrid[unitAt(n).row][unitAt(n).col] = -1;
								reachGrid[unitAt(n).row][unitAt(n).col] = 1;
								if (unitAt(n).heroId != 100) {
									defeatedUnits[defeatedCount] = unitAt(n).heroId;
									defeatedCount++;
								}
							}
							unitAt(n).hpDelta = 0;
						}
					}
					cursorCol = unitAt(activeUnit).col;
					cursorRow = unitAt(activeUnit).row;
					drawX = cursorCol * 16 + mapOffsetX;
					drawY = cursorRow * 10 + mapOffsetY;
					if (drawX < 0 || drawX + 16 > 128 || drawY < 0 || drawY + 10 > 128) {
						focusUnit(activeUnit);
					}
					sleepMs = 1;
					// Defeat lines come first (46); then, if someone fell, the conditions decide
					// between victory, defeat and carrying on, the player's phase going on through
					// endPlayerTurn and the enemy's through 13.
					if (enemyPhaseStarted == 0) {
						dirty = true;
						if (defeatedCount > 0) {
							battleState = 46;
							break;
						}
						if (deaths > 0) {
							scratch = checkWinCondition();
							if (scratch == 0) {
								endPlayerTurn();
								break;
							}
							if (scratch > 0) {
								battleState = 24;
								break;
							}
							screenState = 5;
							break;
						}
						endPlayerTurn();
						break;
					}
					if (defeatedCount > 0) {
						dirty = true;
						battleState = 46;
						break;
					}
					if (deaths > 0) {
						scratch = checkWinCondition();
						if (scratch == 0) {
							dirty = true;
							battleState = 13;
							break;
						}
						if (scratch > 0) {
							battleState = 24;
							break;
						}
						screenState = 5;
						break;
					}
					dirty = true;
					battleState = 13;
					break;
				}
				// 经验满100升级
				case 35: {
					// Each 100 exp gives a level and keeps missing mp and hp the same. Skills come
					// in series of three with (skill - 1) % 3 as the tier: level 4 allows tier 1
					// and level 8 tier 2, one step per level gained, so skill 16 becomes 17 at
					// level 4 and 18 at level 8.
					stepIndex = 0;
					changedFlag = 0;
					while (unitAt(activeUnit).exp >= 100) {
						unitAt(activeUnit).exp -= 100;
						scratch = unitAt(activeUnit).maxMp() - unitAt(activeUnit).mp;
						tmpInt = unitAt(activeUnit).maxHp() - unitAt(activeUnit).hp;
						unitAt(activeUnit).level++;
						unitAt(activeUnit).mp = (short) (unitAt(activeUnit).maxMp() - scratch);
						unitAt(activeUnit).hp = (short) (unitAt(activeUnit).maxHp() - tmpInt);
						if (unitAt(activeUnit).level >= 8) {
							if ((unitAt(activeUnit).skill - 1) % 3 < 2) {
								unitAt(activeUnit).skill++;
								changedFlag = 1;
							}
						} else if (unitAt(activeUnit).level >= 4 && (unitAt(activeUnit).skill - 1) % 3 < 1) {
							unitAt(activeUnit).skill++;
							changedFlag = 1;
						}
						stepIndex++;
					}
					if (stepIndex > 0) {
						// The level-up line shows for 1 s, then the hp changes are applied in 34.
						messageText = MIDMain.getHeroName(unitAt(activeUnit).heroId) + "成为" + unitAt(activeUnit).level + "级";
						showTimedText(messageText, 1000, 34);
						break;
					}
					battleState = 34;
					break;
				}
				case 40: {
					sleepMs = 100;
					// A dialogue page waits 40 steps (4 s) in 47, then 41 pages on or moves to the
					// next event.
					timeoutTicks = 40;
					confirmReturnState = 41;
					battleState = 47;
					break;
				}
				case 41: {
					sleepMs = 1;
					if (listItems.size() - listScroll > 2) {
						listScroll += 2;
						battleState = 40;
						break;
					}
					scriptIndex++;
					// After victory every remaining event plays; otherwise only those for the day
					// just begun.
					if (scriptIndex < eventTexts.length && (dayNumber == 255 || eventDays[scriptIndex] == dayNumber - 1)) {
						battleState = 45;
						break;
					}
					if (dayNumber == 255) {
						screenState = 4;
						break;
					}
					battleState = 22;
					break;
				}
				case 42: {
					sleepMs = 100;
					timeoutTicks = 40;
					confirmReturnState = 43;
					battleState = 47;
					break;
				}
				case 43: {
					sleepMs = 1;
					if (listItems.size() - listScroll > 2) {
						listScroll += 2;
						battleState = 42;
						break;
					}
					// After the last defeat line the conditions are checked, as in 34.
					defeatedIndex++;
					if (defeatedIndex >= defeatedCount) {
						defeatedIndex = 0;
						defeatedCount = 0;
						scratch = checkWinCondition();
						if (scratch == 0) {
							dirty = true;
							if (enemyPhaseStarted == 0) {
								endPlayerTurn();
								break;
							}
							battleState = 13;
							break;
						}
						if (scratch > 0) {
							battleState = 24;
							break;
						}
						screenState = 5;
						break;
					}
					battleState = 46;
					break;
				}
				case 45: {
					sleepMs = 1;
					listScroll = 0;
					// Event and defeat lines are wrapped to 94 px and shown two lines per page.
					wrapLines(MIDMain.getHeroName(eventSpeakers[scriptIndex]) + ": " + eventTexts[scriptIndex], 94, smallFont);
					battleState = 40;
					break;
				}
				case 46: {
					sleepMs = 1;
					listScroll = 0;
					wrapLines(MIDMain.getHeroName(defeatedUnits[defeatedIndex]) + ":" + MIDMain.getDefeatText(defeatedUnits[defeatedIndex]), 94, smallFont);
					battleState = 42;
					break;
				}
				case 48: {
					// Leaving the battle keeps only the player's carried-over units and frees the
					// map images; 6 goes on to the next chapter, 7 to the defeat ending.
					removeDeadUnits();
					unloadMapImages();
					sleepMs = 1;
					screenState = 6;
					break;
				}
				case 49: {
					removeDeadUnits();
					unloadMapImages();
					sleepMs = 1;
					screenState = 7;
					break;
				}
				default:
					break;
			}
		}
	}

	public String fetchNotice() throws IOException {
		// Reads the whole reply through Utf8Reader and returns it; any failure prints the trace
		// and returns a network-busy message instead of throwing.
		try {
			httpConn = (HttpConnection) Connector.open("http://portal.example/common/connect.jsp?gameid=YOUR_GAME_ID");
			httpIn = httpConn.openInputStream();
			reader = new Utf8Reader(httpIn, "UTF8");
			String result = reader.readAll();
			httpIn.close();
			httpConn.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "网络忙，请稍候再试!";
		}
	}
}
