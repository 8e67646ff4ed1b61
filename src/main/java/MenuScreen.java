/*
 * Runs the game's menu: startup splash images, a key-polling loop, menu navigation, option toggles
 * and scrolling help, credits and intro texts. The canvas calls press() and release(), which store
 * the key in keyCode; run() repeats it with delays counted in 3 ms steps and passes it to
 * processKey, which hands it to handleKey or, while a text is open, to handleHelpKey. openMenu
 * picks the items from GameScreen.texts rows, and paint() draws the splash, the text view
 * (paintHelp) or the menu box from the current state. Settings and level live in GameData, which
 * is reloaded before each save. The loop ends when running is cleared, and cheat flags set in the
 * credits are then copied into GameScreen and the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/** Высота экрана */
	static int screenHeight = 128;
	/** Половина высоты экрана */
	static int halfHeight = 64;
	/** Ширина экрана */
	static int screenWidth = 128;
	/** Половина ширины экрана */
	static int halfWidth = 64;
	/**
	 * Shared by the static helpers newGame, repaintNow and updateScreenSize, so these need a
	 * constructed MenuScreen first.
	 */
	static GameScreen canvas;
	/** Цвет заливки фона, -1 - без заливки */
	int bgColor;
	/** Цвет фона до открытия текста */
	int savedBgColor;
	/** Флаг работы цикла меню */
	boolean running;
	/** Буфер для полупрозрачной заливки */
	static int[] alphaBuffer;
	/**
	 * Created by init(); paint, paintHelp and drawLoading call it without a null check, so init
	 * must run before any drawing.
	 */
	static TextRenderer font;
	static Font systemFont;
	static int textColor = 0;
	/** Открыть титры при входе в меню */
	static boolean openCredits = false;
	/** Состояние отрисовки игры до открытия текста */
	boolean savedDrawGame;
	/** Высота всех пунктов меню */
	int menuHeight;
	/** Предельная высота области текста */
	int helpHeight;
	/** Высота полосы прокрутки */
	int trackHeight;
	/** Минимальная высота бегунка */
	int minThumbHeight;
	/** Фоновая картинка меню */
	Image bg;
	/** Заголовок текста */
	Image head;
	/** Открытые секретные коды */
	boolean cheatOne;
	boolean cheatSeven;
	/**
	 * These flags are copied into the game only after the menu loop ends: cheatEight into
	 * GameScreen.enemyFrozen and cheatNine into canvas.showAllBars.
	 */
	boolean cheatEight;
	boolean cheatNine;
	/** Был нажат '#' для ввода секретного кода */
	boolean secretArmed;
	/** Код нажатой клавиши */
	int keyCode;
	/** Нажатие уже обработано */
	boolean keyHandled;
	/** Клавиша отпущена до обработки */
	boolean releasePending;
	/** Первое срабатывание после нажатия */
	boolean firstRepeat;
	/** Весь оставшийся текст уже на экране */
	boolean textEnd;
	/** Нужно перерисовать заголовок текста */
	boolean redrawHead;
	/** Показывается текст вместо меню */
	boolean showHelp;
	/** Подложка при первом старте игры */
	static boolean firstRun = true;
	/** Файлы текстов */
	private String[] textFiles = {"HELP", "CREDITS", "INTRO", ""};
	/** Картинка на весь экран */
	Image splash;
	/** Номер выбранного пункта */
	int selected;
	/** Выбранный пункт предыдущего меню */
	int savedSelected;
	/** Маркер выделения ниже видимой части */
	int bottomMarker;
	/** Строки текста */
	String[] lines;
	/** Пункты меню */
	String[] items;
	/** Нужно пересчитать размеры меню */
	boolean layoutDirty;
	/** Ширина меню */
	int menuWidth;
	/** Номер отображаемого меню */
	int menuType;
	/** Номер предыдущего меню */
	int previousType;
	/** Номер текста: 0 - помощь, 1 - титры, 2 - вступление */
	int topic = 0;
	/** Номер выделения среди видимых пунктов */
	int visibleSelected;
	/** Курсор */
	Image cursorImage;
	/** Задержки в шагах по 3 мс */
	long keyDelay;
	/**
	 * At 3 ms per step the first auto-repeat comes after 70 steps (about 210 ms) and later repeats
	 * every 20 steps (about 60 ms).
	 */
	long firstRepeatDelay;
	long repeatDelay;
	/** Высота заголовка текста */
	int headHeight;
	/** Первая видимая строка текста */
	int firstLine;
	/** Отступ текста */
	int textMargin;
	/** Прокрутка меню в пунктах */
	int scrollOffset;
	/** Режим выбора любого уровня */
	static boolean levelSelectMode = false;
	/** Меню готово к отрисовке */
	boolean ready;
	/** Ширина полосы прокрутки */
	int scrollBarWidth;
	/** Положение пунктов по X */
	int itemX;
	/** Отступ полосы прокрутки от края */
	int scrollBarMargin;
	/** Длина хода бегунка */
	int trackLength;

	/**
	 * Sets defaults, stores the canvas and then reads its size; the canvas must be assigned before
	 * updateScreenSize, which calls canvas.getWidth().
	 */
	public MenuScreen(GameScreen screen) {
		showHelp = false;
		layoutDirty = true;
		// 100 is a marker value, not a row index: paint stores it in visibleSelected when the
		// selection is the last visible row, and handleKey then scrolls on DOWN.
		bottomMarker = 100;
		visibleSelected = 0;
		scrollOffset = 0;
		ready = false;
		bgColor = -1;
		menuWidth = 10;
		itemX = halfWidth;
		menuHeight = 10;
		scrollBarMargin = 1;
		headHeight = 0;
		helpHeight = screenHeight;
		scrollBarWidth = 4;
		textMargin = 4;
		firstLine = 1;
		textEnd = false;
		redrawHead = true;
		minThumbHeight = 2;
		trackHeight = 100;
		trackLength = 100;
		cheatOne = false;
		cheatSeven = false;
		cheatEight = false;
		cheatNine = false;
		secretArmed = false;
		menuType = 0;
		selected = 0;
		savedSelected = 0;
		// Type 3 is the sound choice menu, so Back from the first submenu returns there until
		// openMenu records a real previous type.
		previousType = 3;
		// A zero delay would make the first press act at once; press() resets it to 0 anyway.
		keyDelay = 7L;
		firstRepeatDelay = 70L;
		repeatDelay = 20L;
		running = false;
		keyHandled = false;
		releasePending = false;
		firstRepeat = false;
		canvas = screen;
		updateScreenSize();
		GameScreen.menuPending = false;
	}

	/** Выход из меню в игру */
	private final void leave() {
		running = false;
		GameData.load();
		items = null;
	}

	/**
	 * Draws a translucent rectangle by packing alpha into the top byte of an ARGB pixel, e.g.
	 * alpha 145 and color 0 give 145<<24, and blitting a buffer of that pixel with drawRGB. The
	 * buffer is cached in alphaBuffer and rebuilt only when its size or first pixel differs. If
	 * the display reports two or fewer alpha levels, or drawRGB throws, an opaque fillRect in the
	 * same color is drawn instead.
	 */
	static final void fillAlphaRect(Graphics g, int x, int y, int width,
			int height, int color, int alpha) {
		boolean fallback = true;
		try {
			int argb = alpha << 24 | color & 16777215;
			if (Display.getDisplay(GameMidlet.instance).numAlphaLevels() > 2) {
				if (alphaBuffer == null || alphaBuffer.length != width * height
						|| alphaBuffer[0] != argb) {
					alphaBuffer = new int[width * height];
					for (int n = 0; n < alphaBuffer.length; n++) {
						alphaBuffer[n] = argb;
					}
				}
				g.drawRGB(alphaBuffer, 0, 0, x, y, width, height, true);
				fallback = false;
			}
		} catch (Exception e) {
			// Dropping the cache forces a rebuild on the next call; fallback is still true, so the
			// opaque fill below is drawn.
			alphaBuffer = null;
		}
		if (fallback) {
			try {
				g.setColor(color);
				g.fillRect(x, y, width, height);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void fillTranslucent(Graphics g, int x, int y, int width,
			int height) {
		// Uses the current graphics color, so callers must set it first, as paint does with black
		// before the menu box.
		fillAlphaRect(g, x, y, width, height, g.getColor(), 145);
	}

	public static final void init() {
		font = TextRenderer.create();
		systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * A zero delay lets run() handle the key on its next pass, and firstRepeat makes the following
	 * wait the longer first-repeat delay.
	 */
	protected final void press(int keyCode) {
		this.keyCode = keyCode;
		keyHandled = false;
		keyDelay = 0L;
		firstRepeat = true;
	}

	/**
	 * If the press was already processed, clearing keyCode stops auto-repeat; otherwise
	 * releasePending makes processKey handle the press once and then clear it, so a short tap is
	 * not lost.
	 */
	protected final void release() {
		if (keyHandled) {
			keyCode = 0;
		} else {
			releasePending = true;
		}
		keyDelay = 0L;
		firstRepeat = false;
	}

	/** Обработка клавиши в меню */
	private void handleKey() {
		keyHandled = true;
		if (showHelp) {
			handleHelpKey();
			return;
		}
		if (items == null) {
			return;
		}
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
			// scrollOffset moves up only when the selection was already on the top visible row
			// (visibleSelected is set by paint).
			if (selected > 0) {
				selected--;
				if (visibleSelected == 0) {
					scrollOffset--;
				}
			} else {
				selected = items.length - 1;
			}
			// Applied after the wrap: DOWN from 0 lands on 1 and moves on to 2; UP from 2 lands on
			// 1 and moves back to 0.
			if (selected == 1 && menuType == 0 && !canContinue()) {
				selected--;
			}
			// In menu type 4 the arrows also change the level within 1..levelCount and return
			// early.
			if (menuType == 4 && GameData.level > 1) {
				GameData.level--;
				return;
			}
			break;
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			if (selected < items.length - 1) {
				selected++;
				if (visibleSelected == bottomMarker) {
					scrollOffset++;
				}
			} else {
				selected = 0;
			}
			if (selected == 1 && menuType == 0 && !canContinue()) {
				selected++;
			}
			if (menuType == 4 && GameData.level < GameScreen.levelCount) {
				GameData.level++;
				return;
			}
			break;
		case 20:
		case 21:
		case Canvas.KEY_NUM5:
			switch (menuType) {
			// After starting a new game, selected is set to 1 and the break falls through to the
			// switch on selected below, whose case 1 calls leave() and enters the game.
			case -1:
			case 4:
				newGame();
				selected = 1;
				break;
			case 0:
				break;
			case 2:
				switch (selected) {
				case 0:
					GameData.soundOn = !GameData.soundOn;
					saveSettings();
					if (GameData.soundOn) {
						playMusic();
						break;
					}
					GameScreen.stopSound();
					break;
				case 1:
					GameData.vibrationOn = !GameData.vibrationOn;
					saveSettings();
					break;
				case 2:
					// openMenu overwrites selected with its first item, so the selection saved
					// before the call is restored afterwards.
					int back = savedSelected;
					openMenu(previousType);
					selected = back;
					break;
				default:
					break;
				}
				return;
			case 3:
				switch (selected) {
				case 0:
					GameData.soundOn = true;
					playMusic();
					startIntro();
					return;
				case 1:
					GameData.soundOn = false;
					GameScreen.stopSound();
					startIntro();
					return;
				default:
					return;
				}
			// Row n of the level list means level n+1. levelSelectMode is forced on for newGame so
			// it keeps that level and leaves saveData from index 10 intact, then restored.
			case 5:
				{
					GameData.level = selected + 1;
					boolean savedMode = levelSelectMode;
					levelSelectMode = true;
					newGame();
					levelSelectMode = savedMode;
					leave();
					return;
				}
			default:
				return;
			}
			// Main menu actions by row: 0 new game (level chooser in level-select mode), 1
			// continue, 2 level list, 3 options, 4 and 5 texts, 6 quit.
			switch (selected) {
			case 0:
				if (levelSelectMode) {
					openMenu(4);
					if (GameData.level < 1) {
						GameData.level = 1;
					}
					break;
				}
				openMenu(-1);
				break;
			case 1:
				leave();
				break;
			case 2:
				openMenu(5);
				break;
			case 3:
				openMenu(2);
				break;
			case 4:
			case 5:
				// Row 4 opens topic 0 (help) and row 5 topic 1 (credits).
				topic = selected - 4;
				openText();
				break;
			case 6:
				canvas.quit();
				break;
			default:
				break;
			}
			return;
		case 22:
		// Back returns to the previous menu with its saved selection; in the main menu it quits
		// instead.
		case Canvas.KEY_POUND:
			if (menuType != 0) {
				int back = savedSelected;
				openMenu(previousType);
				selected = back;
				return;
			}
			canvas.quit();
			return;
		default:
			break;
		}
	}

	/**
	 * Confirm and back keys are cleared after one handling so they never auto-repeat; arrow keys
	 * stay in keyCode and repeat from run().
	 */
	private final void processKey() {
		handleKey();
		switch (keyCode) {
		case 20:
		case 21:
		case 22:
		case Canvas.KEY_POUND:
		case Canvas.KEY_NUM5:
			keyCode = 0;
			break;
		default:
			break;
		}
		// The key was released before this pass handled it, so it is dropped after this single
		// handling and the delay is reset.
		if (releasePending) {
			keyCode = 0;
			releasePending = false;
			keyDelay = 0L;
		}
	}

	/** Обработка клавиши при показе текста */
	private final void handleHelpKey() {
		// Секретные коды в титрах: '#' и цифра
		if (topic == 1 && keyCode != 0) {
			// A digit counts only right after '#', and any other key disarms, e.g. '#' then '2'
			// turns on levelSelectMode, while '#', '3', '2' does nothing.
			switch (keyCode) {
			case Canvas.KEY_POUND:
				secretArmed = true;
				break;
			case Canvas.KEY_NUM1:
				if (secretArmed) {
					cheatOne = true;
				}
				secretArmed = false;
				break;
			case Canvas.KEY_NUM2:
				if (secretArmed) {
					levelSelectMode = true;
				}
				secretArmed = false;
				break;
			case Canvas.KEY_NUM7:
				if (secretArmed) {
					cheatSeven = true;
				}
				secretArmed = false;
				break;
			case Canvas.KEY_NUM8:
				if (secretArmed) {
					cheatEight = true;
				}
				secretArmed = false;
				break;
			case Canvas.KEY_NUM9:
				if (secretArmed) {
					cheatNine = true;
				}
				secretArmed = false;
				break;
			default:
				secretArmed = false;
				break;
			}
		}
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			// The limit is 1, not 0, because lines[0] is the title drawn in the top panel.
			if (firstLine > 1) {
				firstLine--;
				return;
			}
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			// textEnd is set by paintHelp once the last line fits, so scrolling down stops there.
			if (!textEnd) {
				firstLine++;
				return;
			}
			break;
		case Canvas.KEY_POUND:
			// In the credits '#' only arms a secret code and must not close the text.
			if (topic == 1) {
				return;
			}
			// в остальных текстах '#' закрывает текст
		case 20:
		case 21:
		case 22:
		case Canvas.KEY_NUM5:
			closeText();
			break;
		default:
			break;
		}
	}

	/** Показ вступления после выбора звука */
	private final void startIntro() {
		saveSettings();
		openMenu(0);
		topic = 2;
		openText();
		selected = 0;
		if (canContinue()) {
			selected = 1;
		}
		previousType = menuType;
		savedSelected = selected;
	}

	/**
	 * Records the current menu and selection first, then builds the new list: type 5 is a
	 * generated list of numbered levels, other types read GameScreen.texts[10 + type], e.g. type
	 * -1 reads row 9. On a null or empty list or an exception the old items remain, but
	 * previousType and savedSelected are already overwritten.
	 */
	private final void openMenu(int type) {
		int first = 0;
		previousType = menuType;
		savedSelected = selected;
		try {
			String[] list;
			if (type == 5) {
				int level;
				// With no level in memory, the stored level is read through GameData.load and the
				// in-memory level is put back, so only the list cursor uses the stored value.
				if ((level = GameData.level) < 1) {
					int current = GameData.level;
					GameData.load();
					level = GameData.level;
					GameData.level = current;
				}
				if (level < 1) {
					level = 1;
				}
				// The list holds the unlocked levels (maxLevel), or all levelCount levels in
				// level-select mode; first = level - 1 puts the cursor on the current level, e.g.
				// level 3 gives row 2.
				int count = GameData.maxLevel;
				if (levelSelectMode) {
					count = GameScreen.levelCount;
				}
				if (count < 1) {
					return;
				}
				list = new String[count];
				for (int n = 0; n < count; n++) {
					list[n] = new StringBuffer().append(GameScreen.texts[14][0])
							.append(String.valueOf(n + 1)).toString();
				}
				first = level - 1;
			} else {
				list = GameScreen.texts[10 + type];
			}
			if (list == null) {
				return;
			}
			if (list.length < 1) {
				return;
			}
			items = list;
			menuType = type;
			selected = first;
			scrollOffset = 0;
			layoutDirty = true;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clears the screen to black and draws text at the top-left. Without withLevel it stops there
	 * unless GameScreen.showLogo is set. The centred image falls back to a second resource if the
	 * first fails to load. With withLevel the text is drawn with a second line built from
	 * texts[1][1] and the current level one step below.
	 */
	public static final void drawLoading(Graphics g, String text,
			boolean withLevel) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(systemFont);
		if (!withLevel) {
			font.draw(g, text, 2, 2, Graphics.TOP | Graphics.LEFT);
			if (!GameScreen.showLogo) {
				return;
			}
		}
		int lineStep;
		// Screens 80 pixels tall or less use a 10-pixel line step, taller ones 15.
		if (screenHeight < 81) {
			lineStep = 10;
		} else {
			lineStep = 15;
		}
		int y = 2;
		try {
			Image image = null;
			try {
				image = Image.createImage("/iwn.png");
			} catch (Exception e) {
			}
			if (image == null) {
				image = Image.createImage("/or_f.png");
			}
			g.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
		}
		if (withLevel) {
			for (int n = 0; n < 2; n++) {
				if (n == 1) {
					y += lineStep;
					text = new StringBuffer().append(GameScreen.texts[1][1])
							.append(String.valueOf(GameData.level)).toString();
				}
				if (withLevel || n < 1) {
					font.draw(g, text, 2, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			return;
		}
	}

	public static final void drawLoadingScreen(Graphics g) {
		drawLoading(g, GameScreen.texts[1][0], true);
	}

	/**
	 * The player is created on first use, and only when sound is enabled.
	 */
	static final void playMusic() {
		if (GameData.soundOn) {
			if (SoundPlayer.player == null) {
				SoundPlayer.init(GameMidlet.canvas);
			}
			SoundPlayer.play(GameScreen.menuMusic);
		}
	}

	/**
	 * Resets the game, then reloads stored data and keeps the chosen level only in level-select
	 * mode (otherwise level 1). It clears the saved-game markers and, outside level-select mode,
	 * zeroes saveData from index 10 onwards, then saves.
	 */
	private static void newGame() {
		canvas.resetGame();
		canvas.playing = false;
		int level = GameData.level;
		GameData.load();
		GameData.level = level;
		if (!levelSelectMode || GameData.level < 1) {
			GameData.level = 1;
		}
		GameData.savedGame = 0;
		GameData.savedLevel = 0;
		GameScreen.levelState = 0;
		if (!levelSelectMode) {
			for (int n = 10; n < GameData.saveData.length; n++) {
				GameData.saveData[n] = 0;
			}
		}
		GameData.save();
	}

	/**
	 * Draw order: optional background fill, then a splash image that hides everything else, then
	 * nothing until ready, then the text view or the menu. Any exception skips the rest of the
	 * frame.
	 */
	public final void paint(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (bgColor >= 0) {
				g.setColor(bgColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (splash != null) {
				g.drawImage(splash, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			if (!ready) {
				return;
			}
			g.setFont(systemFont);
			if (showHelp) {
				paintHelp(g);
				return;
			}
			if (items == null) {
				return;
			}
			// Rows are itemHeight - 5 = font height + 1 apart, starting at 7 minus scrollOffset
			// rows, e.g. font height 10 and scrollOffset 2 give a step of 11 and y = -15.
			int itemHeight = font.getHeight() + 6;
			int y = 7 - scrollOffset * (itemHeight - 5);
			String[] values = null;
			int cursorWidth = 0;
			if (cursorImage != null) {
				cursorWidth = cursorImage.getWidth();
			}
			// Option values come from texts[8], index 0 when a flag is on and 1 when it is off;
			// the last item gets no value.
			if (menuType == 2) {
				values = new String[2];
				int soundIndex = 1;
				if (GameData.soundOn) {
					soundIndex = 0;
				}
				values[0] = GameScreen.texts[8][soundIndex];
				int vibrationIndex = 1;
				if (GameData.vibrationOn) {
					vibrationIndex = 0;
				}
				values[1] = GameScreen.texts[8][vibrationIndex];
			}
			// Size is measured only when layoutDirty is set (openMenu sets it): the widest item
			// plus 6 and the cursor width, with one extra glyph width in the options menu, and the
			// height is the number of rows times the row step.
			if (layoutDirty) {
				int width = 1;
				int bottom = y;
				for (int n = 0; n < items.length; n++) {
					String s = items[n];
					if (menuType == 2 && n < items.length - 1) {
						s = new StringBuffer().append(s).append(values[n]).toString();
					}
					if (menuType == 4) {
						s = new StringBuffer().append(s).append(GameData.level).toString();
					}
					int itemWidth = font.stringWidth(s) + 6 + cursorWidth;
					if (menuType == 2) {
						itemWidth += font.stringWidth("\u042b");
					}
					if (width < itemWidth) {
						width = itemWidth;
					}
					bottom += itemHeight - 5;
				}
				this.menuHeight = bottom - y;
				menuWidth = width;
				layoutDirty = false;
			}
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (this.bg != null) {
				g.drawImage(this.bg, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
			int visible = 0;
			visibleSelected = -1;
			int width;
			int halfMenu = (width = menuWidth) >> 1;
			itemX = halfWidth;
			// The menu is centred on one third of the screen width, e.g. width 128 gives 85 >> 1 =
			// 42, and left is clamped to at least 1.
			itemX = screenWidth * 2 / 3 >> 1;
			int left;
			if ((left = itemX - halfMenu) < 1) {
				left = 1;
			}
			itemX = left + halfMenu;
			int border;
			int pad;
			// Отступ рамки - четверть толщины границы с округлением вверх
			if ((pad = (border = GameScreen.cornerRadius) >> 2) << 2 < border) {
				pad++;
			}
			int boxHeight = this.menuHeight - 5 + 3 + 3 + 2 + pad + pad;
			int boxWidth = width + pad + pad;
			int boxX;
			// If the padded box would start left of the screen edge, it is moved to 0 and the
			// items are moved right by pad.
			if ((boxX = left - pad) < 0) {
				boxX = 0;
				left = 0 + pad;
				itemX = left + halfMenu;
			}
			int boxY = y + 3 - 1 - pad;
			// Items finally start 3 pixels right of the box edge, replacing the centred position
			// computed above.
			itemX = left + 3;
			g.setColor(0);
			fillTranslucent(g, boxX, boxY, boxWidth, boxHeight);
			g.setColor(250, 255, 180);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			for (int n = 0; n < items.length; n++) {
				String s = items[n];
				if (menuType == 2 && n < items.length - 1) {
					s = new StringBuffer().append(s).append(values[n]).toString();
				}
				if (menuType == 4) {
					s = new StringBuffer().append(s).append(GameData.level).toString();
				}
				// Rows that fit above the footer are drawn with colors and the highlight, and
				// visibleSelected records the selection's index among these rows.
				if (y >= 0 && y + 3 < screenHeight - itemHeight - font.getHeight() + 3) {
					g.setColor(58623);
					if (n == 1 && menuType == 0 && !canContinue()) {
						g.setColor(15000804);
					}
					if (cursorWidth > 0) {
						g.drawImage(cursorImage, itemX, y + 3
								+ (itemHeight - 5 - cursorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
					}
					if (n == selected) {
						g.setColor(32896);
						visibleSelected = visible;
					}
					if (n == selected) {
						g.fillRect(left + 1 + cursorWidth, y + 3, width - 2
								- cursorWidth, itemHeight - 3 - 3 + 2);
					}
					g.setColor(textColor);
					font.draw(g, s, itemX + cursorWidth, y + 3, Graphics.TOP | Graphics.LEFT);
					visible++;
				} else {
					// Rows outside the area are drawn without highlight while still on screen. If
					// the selection is among them, scrollOffset moves one row per frame toward it,
					// so later paints bring it into view.
					if (y + 3 >= 0 && y + 3 < screenHeight) {
						if (cursorWidth > 0) {
							g.drawImage(cursorImage, itemX, y + 3
									+ (itemHeight - 5 - cursorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
						}
						font.draw(g, s, itemX + cursorWidth, y + 3, Graphics.TOP | Graphics.LEFT);
					}
					// Выделен последний видимый пункт
					if (visible > 0 && visibleSelected == visible - 1) {
						visibleSelected = bottomMarker;
					}
					if (n == selected) {
						if (y <= 0) {
							scrollOffset--;
						} else {
							scrollOffset++;
						}
					}
				}
				y += itemHeight - 5;
			}
			// Footer: the left label is texts[11][0], the right label texts[11][1], or
			// texts[11][5] in the main menu. The sound choice menu (type 3) has no right label.
			int lineHeight = font.getHeight() + 1;
			int footerHeight = lineHeight + 2;
			int footerY = screenHeight - footerHeight + 1;
			g.setColor(0);
			boolean showRight = menuType != 3;
			g.fillRect(0, screenHeight - footerHeight - 2,
					font.stringWidth(GameScreen.texts[11][0]) + 3 + 2, footerHeight + 2);
			String rightLabel = GameScreen.texts[11][1];
			if (menuType == 0) {
				rightLabel = GameScreen.texts[11][5];
			}
			int rightWidth = font.stringWidth(rightLabel) + 3;
			if (showRight) {
				g.fillRect(screenWidth - rightWidth - 2, screenHeight - footerHeight - 2,
						rightWidth + 2, footerHeight + 2);
			}
			g.setColor(250, 255, 180);
			g.drawRect(0, screenHeight - footerHeight - 2,
					font.stringWidth(GameScreen.texts[11][0]) + 3 - 1 + 2, footerHeight - 1 + 2);
			if (showRight) {
				g.drawRect(screenWidth - rightWidth - 2, screenHeight - footerHeight - 2,
						rightWidth - 1 + 2, footerHeight - 1 + 2);
			}
			g.setColor(textColor);
			font.draw(g, GameScreen.texts[11][0], 3, footerY - 1, Graphics.TOP | Graphics.LEFT);
			if (showRight) {
				font.draw(g, rightLabel, screenWidth - 1 - 1, footerY - 1, Graphics.TOP | Graphics.RIGHT);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Вывод текста помощи с полосой прокрутки
	 * 
	 * @param g
	 *            графика
	 */
	private final void paintHelp(Graphics g) {
		if (head != null) {
			headHeight = head.getHeight();
			if (redrawHead) {
				if (head.getWidth() < screenWidth) {
					g.setColor(6684514);
					g.fillRect(0, 0, screenWidth, headHeight);
				}
				g.drawImage(head, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
			}
			redrawHead = false;
		}
		g.translate(-g.getTranslateX(), headHeight - g.getTranslateY());
		try {
			int areaHeight;
			// The text area is the screen below the header, capped by helpHeight.
			if ((areaHeight = screenHeight - headHeight) > helpHeight) {
				areaHeight = helpHeight;
			}
			int height = areaHeight;
			int width = screenWidth;
			int lineHeight;
			int barHeight;
			// Text starts below the top panel, e.g. font height 10 gives lineHeight 11, panel bar
			// 13 and textY 15.
			int textY = (barHeight = (lineHeight = font.getHeight() + 1) + 2) + 2;
			int textBottom = height - textY;
			textEnd = true;
			int shown = 0;
			int total = lines.length - 1;
			int barArea = barHeight + 1;
			trackHeight = height - barArea - barArea;
			trackLength = trackHeight;
			int panelHeight = barArea - 1;
			if (g != null) {
				g.setColor(5067866);
				g.fillRect(0, 0, screenWidth, height);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, panelHeight);
				if (cursorImage != null) {
					g.drawImage(cursorImage, 1, panelHeight - cursorImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				}
				g.fillRect(0, height - panelHeight, screenWidth, panelHeight);
				g.setColor(0, 234, 234);
				g.drawLine(0, panelHeight - 1, screenWidth - 1, panelHeight - 1);
				g.drawLine(0, height - panelHeight, screenWidth - 1, height - panelHeight);
				g.setColor(textColor);
				int textOffset = panelHeight - font.getHeight() >> 1;
				font.draw(g, lines[0], halfWidth, textOffset, Graphics.TOP | Graphics.HCENTER);
				// The right label is texts[11][3], or texts[11][4] for the intro.
				int rightLabel = 3;
				if (topic == 2) {
					rightLabel++;
				}
				int labelY = height - panelHeight + textOffset + 1;
				font.draw(g, GameScreen.texts[11][2], 1, labelY, Graphics.TOP | Graphics.LEFT);
				font.draw(g, GameScreen.texts[11][rightLabel], screenWidth - 1, labelY, Graphics.TOP | Graphics.RIGHT);
			}
			int trackY = panelHeight + 1;
			// Lines are drawn from firstLine; when the next line would pass textBottom -
			// lineHeight the loop stops and clears textEnd, which lets DOWN keep scrolling.
			for (int n = firstLine; n < lines.length; n++) {
				int x = textMargin;
				if (g != null) {
					char first = '\0';
					try {
						first = lines[n].charAt(0);
					} catch (Exception e) {
					}
					int align = Graphics.LEFT;
					boolean plain = true;
					// '/' - выравнивание вправо, '|' - по центру
					switch (first) {
					case '/':
						align = Graphics.RIGHT;
						x = width - 1;
						plain = false;
						break;
					case '|':
						align = Graphics.HCENTER;
						x = (width - textMargin >> 1) + textMargin;
						plain = false;
						break;
					default:
						break;
					}
					if (plain) {
						font.draw(g, lines[n], x, textY, Graphics.TOP | Graphics.LEFT);
					} else {
						// A marked line is drawn from index 1 with length - 1 characters, so the
						// marker itself is not shown.
						font.drawSubstring(g, lines[n], 1, lines[n].length() - 1, x,
								textY, align | Graphics.TOP);
					}
				}
				shown++;
				if ((textY += lineHeight) > textBottom - lineHeight) {
					textEnd = false;
					break;
				}
			}
			if (textY <= textBottom - lineHeight) {
				shown++;
			}
			// Thumb size is trackHeight * shown / total, clamped to [minThumbHeight, trackHeight];
			// position is (trackLength - thumb) * scrolled / rest. E.g. track 80, 5 shown of 20:
			// thumb 20, rest 15, and firstLine 4 gives 60 * 3 / 15 = 12.
			int scrolled = firstLine - 1;
			boolean full = false;
			// A text with only its title line, or with every line visible, gets a full-length
			// thumb at the top, and the divisors are kept at 1 instead of 0.
			if (total <= 0) {
				total = 1;
				full = true;
			}
			int thumb;
			if ((thumb = trackHeight * shown / total) < minThumbHeight) {
				thumb = minThumbHeight;
			}
			if (thumb > trackHeight) {
				thumb = trackHeight;
			}
			int rest;
			if ((rest = total - shown) <= 0) {
				rest = 1;
				full = true;
			}
			int free;
			int thumbY = (free = trackLength - thumb) * scrolled / rest;
			if (full) {
				thumb = trackHeight;
				thumbY = 0;
			}
			if (thumbY < 0) {
				thumbY = 0;
			}
			if (thumbY > free) {
				thumbY = free;
			}
			g.setColor(0);
			g.fillRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY,
					scrollBarWidth - 1, trackHeight - 1);
			g.setColor(65535);
			g.fillRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY + thumbY + 1,
					scrollBarWidth, thumb - 2);
			g.setColor(4144959);
			g.drawRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY,
					scrollBarWidth - 1, trackHeight - 1);
		} catch (Exception e) {
		}
		// Resets the origin moved above so later drawing uses screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	/** Открыть текст с номером topic */
	final void openText() {
		boolean failed = false;
		String text = null;
		try {
			if ((text = GameData.resources.readText(textFiles[topic])) == null) {
				failed = true;
			} else if (text.length() < 1) {
				failed = true;
			}
		} catch (Exception e) {
			failed = true;
		}
		if (failed) {
			return;
		}
		redrawHead = true;
		lines = GameData.wrapText(text, font, screenWidth - 2 * textMargin
				- scrollBarWidth - scrollBarMargin - 1, true);
		firstLine = 1;
		showHelp = true;
		keyCode = 0;
		savedDrawGame = canvas.playing;
		savedBgColor = bgColor;
		canvas.playing = false;
		bgColor = -1;
		headHeight = 0;
		helpHeight = screenHeight;
		head = null;
		// The intro gets a header image; if it fails to load, game drawing is restored and the
		// text is limited to the top half of the screen.
		if (topic == 2) {
			headHeight = screenHeight >> 1;
			try {
				head = Image.createImage("/il.png");
				headHeight = head.getHeight();
				return;
			} catch (Exception e) {
				canvas.playing = savedDrawGame;
				headHeight = 0;
				helpHeight = screenHeight >> 1;
				return;
			}
		}
	}

	/**
	 * Undoes openText: restores the saved game-drawing flag and background color and clears
	 * keyCode, so the closing key does not reach the menu.
	 */
	private void closeText() {
		head = null;
		lines = null;
		showHelp = false;
		keyCode = 0;
		canvas.playing = savedDrawGame;
		bgColor = savedBgColor;
	}

	/**
	 * serviceRepaints waits until the paint is done, so each splash is on screen before the
	 * following sleep.
	 */
	private static void repaintNow() {
		if (canvas != null) {
			try {
				canvas.repaint();
				canvas.serviceRepaints();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/** Показ заставок и цикл меню */
	public final void run() {
		ready = false;
		// Kept in a local because firstRun is cleared below, before the first menu is chosen.
		boolean firstStart = firstRun;
		if (firstRun) {
			canvas.playing = false;
			try {
				bgColor = 0;
				splash = Image.createImage("/lp.png");
				repaintNow();
				Thread.sleep(1500L);
			} catch (Exception e) {
			}
			try {
				splash = null;
				boolean loading = true;
				String name = "lz";
				while (loading) {
					try {
						// The first two header bytes give an offset added after the 3-byte header,
						// and the third byte minus 3 is the length read; the image is decoded from
						// the data after its first 3 bytes.
						byte[] header = GameData.resources.readBytes(name, 3);
						byte[] data = GameData.resources.readRange(name,
								3 + GameScreen.readUnsignedShort(header[0], header[1]), header[2] - 3);
						splash = Image.createImage(data, 3, data.length - 3);
						loading = false;
					} catch (Exception e) {
						// Only "lz" and then "lza" are tried; after that the exception from the
						// division reaches the outer catch, which stops the menu and the canvas.
						if (name.length() < 3) {
							name = new StringBuffer().append(name).append("a").toString();
							continue;
						}
						// Деление на ноль прерывает запуск
						textColor = screenWidth / 0;
					}
				}
				bgColor = 16777215;
				repaintNow();
				Thread.sleep(2500L);
			} catch (Exception e) {
				running = false;
				canvas.alive = false;
				return;
			}
			// Sound stays off until the player chooses in the sound menu.
			canvas.playing = false;
			GameData.soundOn = false;
		} else {
			playMusic();
		}
		try {
			splash = null;
			bgColor = 0;
			// The background is built in an off-screen image shown as the splash while it is
			// drawn; on the first start two more images are shown for a second each before the
			// final ones are drawn over them.
			splash = Image.createImage(screenWidth, screenHeight);
			Graphics g = splash.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (firstRun) {
				try {
					g.drawImage(Image.createImage("/or_f.png"), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
					repaintNow();
					Thread.sleep(1000L);
					g.drawImage(Image.createImage("/or1.png"), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
					repaintNow();
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
			g.drawImage(Image.createImage("/or.png"), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(Image.createImage("/or_f.png"), halfWidth, screenHeight
					- font.getHeight() - 7, Graphics.BOTTOM | Graphics.HCENTER);
			repaintNow();
		} catch (Exception e) {
		}
		bgColor = -1;
		this.bg = splash;
		splash = null;
		firstRun = false;
		if (cursorImage == null) {
			try {
				cursorImage = Image.createImage("/p.png");
			} catch (Exception e) {
			}
		}
		// The first start opens the sound choice menu; later starts open the main menu with the
		// continue row selected.
		int type = 0;
		if (firstStart) {
			type = 3;
		}
		openMenu(type);
		previousType = type;
		if (!firstStart) {
			selected = 1;
		}
		this.keyCode = 0;
		running = true;
		ready = true;
		// openCredits lets the caller open the credits at once when the menu is entered.
		if (openCredits) {
			topic = 1;
			openText();
			openCredits = false;
		}
		long lastTime = 0L;
		while (running) {
			try {
				if (this.keyCode != 0) {
					long elapsed;
					// The time since the last handling is taken off the wait, e.g. keyDelay 20 (60
					// ms) with 15 ms elapsed leaves (60 - 15) / 3 = 15 steps.
					if ((elapsed = System.currentTimeMillis() - lastTime) >= keyDelay * 3L) {
						keyDelay = 0L;
					} else {
						keyDelay = (keyDelay * 3L - elapsed) / 3L;
					}
					for (int n = 0; n < keyDelay; n++) {
						try {
							Thread.sleep(3L);
						} catch (Exception e) {
						}
						// The wait ends early when the key is released (keyCode 0) or a new press
						// arrives (firstRepeat set again).
						if (this.keyCode == 0 || firstRepeat) {
							break;
						}
					}
					if (this.keyCode != 0) {
						processKey();
					}
					// The next wait is the normal repeat delay, or the longer first-repeat delay
					// right after a new press.
					keyDelay = repeatDelay;
					if (firstRepeat) {
						firstRepeat = false;
						keyDelay = firstRepeatDelay;
					}
					lastTime = System.currentTimeMillis();
				}
				repaintNow();
				Thread.sleep(3L);
			} catch (Exception e) {
			}
		}
		// Cheats take effect only once the player leaves the menu for the game.
		if (cheatOne) {
			GameScreen.godMode = true;
		}
		if (cheatEight) {
			GameScreen.enemyFrozen = true;
		}
		if (cheatNine) {
			canvas.showAllBars = true;
		}
		lines = null;
		items = null;
		splash = null;
		this.bg = null;
		alphaBuffer = null;
		canvas.releaseResources();
		alphaBuffer = null;
	}

	/** Сохранить настройки, не меняя текущий уровень */
	private static void saveSettings() {
		boolean sound = GameData.soundOn;
		boolean vibration = GameData.vibrationOn;
		boolean option = GameData.extraOption;
		int level = GameData.level;
		GameData.load();
		GameData.soundOn = sound;
		GameData.vibrationOn = vibration;
		GameData.extraOption = option;
		GameData.save();
		GameData.level = level;
	}

	static void updateScreenSize() {
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
	}

	/** Есть ли сохраненная игра */
	private static boolean canContinue() {
		if (GameData.level <= 1 && GameData.savedGame == 0) {
			return false;
		}
		return true;
	}
}
