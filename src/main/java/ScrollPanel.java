import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// reprezentuj¹cy panel przewijania na którym mo¿na utworzyæ liste elementów
// najczêœciej wybieranie pozycji.
public class ScrollPanel {
	// Parent canvas
	private GameCanvas canvas;
	// items
	private ListItem[] items;
	// item count
	private int itemCount;
	// metryki
	private int x, y, width, height;
	// Wysokoœæ przewijania
	private int scrollOffset;
	// Wysokoœæ list elemetnów przewijania
	private int contentHeight;
	
	public static final int TEXT_RIGHT = 4;
	public static final int TEXT_HCENTER = 1;
	public static final int ANCHOR_VCENTER = 2;
	public static final int TEXT_BOTTOM = 32;
	public static final int ANCHOR_LEFT_MIRROR = 4;
	public static final int ANCHOR_TOP = 16;
	public static final int TEXT_VCENTER = 8;
	public static final int ICON_HCENTER = 64;
	public static final int FLAG_128 = 128;
	public static final int ICON_RIGHT = 256;
	public static final int ICON_VCENTER = 512;
	public static final int FLAG_1024 = 1024;
	public static final int ICON_BOTTOM = 2048;
	// Dane drugiego (innego assoluj¹cego punktu na panelu
	// s³u¿¹ce do przewijania
	private int dragStartY;
	// Flaga przeci¹gania
	private boolean dragging;

	//*************************************************************************************
	// Konstruktor
	//*************************************************************************************
	public ScrollPanel(GameCanvas cd) {
		super();

		canvas = cd;
	}

	//*************************************************************************************
	// Uruchomienie komponentu
	//*************************************************************************************
	public void init(int amountOfItems, int x, int y, int width, int height, int mode) {
		// Utwórz tablicê z elementami
		items = new ListItem[amountOfItems];
		for (int i = 0; i < items.length; i++) {
			items[i] = new ListItem();
		}
		// Ustal bie¿¹c¹ iloœæ elementów jako 0
		itemCount = 0;
		// wysokoœæ
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Ustal przewijanie
		scrollOffset = 0;
		contentHeight = 0;
		dragStartY = 0;
		dragging = false;
	}

	public void update() {
		// pens dragging
		if (canvas.pointerDown && !canvas.pointerWasDown)
			dragging = true;
		// if da ended, as us data to defaults
		if (!canvas.pointerDown && canvas.pointerWasDown)
			dragging = false;
		// if penwas presed on list
		if (canvas.pointerDown) {
			if ((canvas.pointerX > x) && (canvas.pointerX < x + width)
					&& (canvas.pointerY > y) && (canvas.pointerY < y + height)) {
				if ((canvas.pointerDown && !canvas.pointerWasDown) || dragging) {
					dragStartY = canvas.pointerY;
					dragging = false;
				}
				if (canvas.pointerDown && canvas.pointerWasDown) {
					scrollOffset += dragStartY - canvas.pointerY;
					dragStartY = canvas.pointerY;
					if (scrollOffset > contentHeight - height) scrollOffset = contentHeight - height;
					if (scrollOffset < 0) scrollOffset = 0;
				}
			}
		}
		// scrolling
		if (canvas.downPressed || canvas.key8Pressed) {
			scrollOffset += 4;
			if (scrollOffset > contentHeight - height) scrollOffset = contentHeight - height;
			if (scrollOffset < 0) scrollOffset = 0;
		}
		if (canvas.upPressed || canvas.key2Pressed) {
			scrollOffset -= 4;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}

	public void paint(Graphics g) {
		for (int i = 0; i < items.length; i++) {
			g.setClip(x, y, width, height);
			items[i].paint(g);
		}
		if (scrollOffset >= 4 && (canvas.frameTick & 7) > 3) canvas.drawText(g,"{", x + ((width - canvas.measureText("{",0, true)) >> 1), y - 2, 0, 0, 0, 0);
		if (scrollOffset <= contentHeight - height - 4 && (canvas.frameTick & 7) > 3) canvas.drawText(g,"}", x + ((width - canvas.measureText("{",0, true)) >> 1), y + 2 + height - canvas.boldClipHeight, 0, 0, 0, 0);
	}
	
	public void release() {
		for (int i = 0; i < items.length; i++)
			items[i] = null;
		items = null;
	}

	//*************************************************************************************
	// Funkcja dodaj¹ca element do listy
	//*************************************************************************************
	public void addItem(int itemID, int offsetX, int offsetY, int width, int height, Image icon, String message, boolean scroll, int alignment, boolean blinking) {
		// Szukamy wolnego miejsca
		int place = 0;
		if (itemID == -1) {
			place = itemCount++;
		} else {
			place = itemID;
		}
		// Je¿eli zosta³ podany bie¿¹cy index
		// try to assign new data to item
		if (place >= 0 && place < items.length)
			items[place].set(offsetX, offsetY, width, height, icon, message, scroll, alignment, blinking);
		// calculate total height
		if (offsetY + height > contentHeight) {
			// if the height of item is biger than current, then use it as default
			contentHeight = offsetY + height + 5;
		}
	}

	//*************************************************************************************
	// List element
	//*************************************************************************************
	private class ListItem {
		// bie¿¹ce ikona
		private Image icon = null;
		// message text
		private String text = "";
		// tablica linii
		private String[] lines = null;
		// Wspó³rzêdne
		private int offsetX = 0;
		private int offsetY = 0;
		// wysokoœæ i szerokoœæ elementu idezenu
		private int width = 0;
		private int height = 0;
		// czy nale¿y przewijaæ tekst
		private boolean scrollable = false;
		// alignment flags
		private int alignment = 0;
		// text is drawn blinking
		private boolean blinking = false;

		//*************************************************************************************
		// Reset
		//*************************************************************************************
		public ListItem() {
		}

		//*************************************************************************************
		// Ustaw nowe wartoœci elementu po ikonie
		//*************************************************************************************
		public void set(int offsetX, int offsetY, int width, int height, Image icon, String text, boolean scrollable, int alignment, boolean blinking) {
			this.icon = icon;
			this.text = text;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.width = width;
			this.height = height;
			this.scrollable = scrollable;
			this.alignment = alignment;
			this.blinking = blinking;
			lines = canvas.wrapText(this.text, this.width, 16, 0, 3, ' ');
		}

		//*************************************************************************************
		// Rysowanie elementu
		//*************************************************************************************
		public void paint(Graphics g) {
			// Obliczamyœledzenie wspó³rzêdnych 
			int startX = x + offsetX;
			int startY = y + offsetY;
			// top edge of the view
			int beginView = y;
			// je¿eli przesuniкcie jest mo¿ebne
			if (scrollable) {
				startY -= scrollOffset;
			}
			int endX = startX + width;
			int endY = startY + height;
			// Sprawdza czy element nie jest spoza ekranu 
			if ((startY < beginView + ScrollPanel.this.height) && (endY > beginView)) {
				// Je¿eli element jest ikon¹ wy@wietl j¹
				if (icon != null) {
					// rysuj ikonь na ekranie
					int xOffset = 0;
					int yOffset = 0;
					if ((alignment & ICON_HCENTER) > 0) {
						// poш¿yeniе poziome
						xOffset = (width - icon.getWidth()) >> 1;
					}
					if ((alignment & ICON_RIGHT) > 0) {
						// poziomo na prawo
						xOffset = width - icon.getWidth();
					}
					if ((alignment & ICON_VCENTER) > 0) {
						// pionowo poza³rodku
						yOffset = (height - icon.getHeight()) >> 1;
					}
					if ((alignment & ICON_BOTTOM) > 0) {
						// bottom
						yOffset = height - icon.getHeight();
					}
					// Narysuj ikonь
					g.drawImage(icon, startX + xOffset, startY + yOffset, Graphics.LEFT | Graphics.TOP);
				}
				// if text is not empty
				if (lines != null) {
					// Oblicz obszar tekstu
					int textX = 0;
					int lineY = 0;
					int textOffset = 0;
					int textAlign = 0;
					if ((alignment & TEXT_VCENTER) > 0) {
						// przesuniкcie pionowe na œrodek
						textOffset = ((height - canvas.lineSpacing * lines.length) - ((lines.length - 1) * canvas.lineSpacing >> 1)) >> 1;
					}
					if ((alignment & TEXT_BOTTOM) > 0) {
						// pôjdŸ do do¿u wy@wietlania
						textOffset = (height - canvas.lineSpacing * lines.length) - ((lines.length - 1) * canvas.lineSpacing >> 1);
					}
					// Narysuj tekst linia po linii ³amiąc go
					if ((blinking && ((canvas.frameTick & 7) > 3)) || !blinking) {
						for (int i = 0; i < lines.length; i++) {
							// Ustal pozycjee linii tekstu
							lineY = startY + textOffset + i * (3 * canvas.lineSpacing >> 1);
							// sprawd¿ czy wy@wietlaniе jest niemo¿ebne
							boolean draw = false;
							// je¿eli nie jest poza panelem, to znaczy moимa go wy@wietliж
							if ((lineY > beginView) && (lineY + canvas.lineSpacing < beginView + ScrollPanel.this.height))
								// wy@wietl tekst
								draw = true;
							// Popraw przesuniкcie tekstu poziomo je¿еli trzeba
							textX = 0;
							if ((alignment & TEXT_HCENTER) > 0) {
								textX = (width - canvas.measureText(lines[i],  0, false)) >> 1;
							}
							if ((alignment & TEXT_RIGHT) > 0) {
								textX = width - canvas.measureText(lines[i],  0, false);
							}
							// je¿eli mo¿ebne wy@wietlimy c¹o@жw tekst œrodkowany, na lewo lub prawo
							if (draw)
								canvas.drawText(g, lines[i], startX + textX, lineY, 0, Graphics.TOP, textAlign, 0);
						}
					}
				}
			}
		}
	}//end of class ListItem

	//*************************************************************************************
	// Prze@iъ do wybranego elementu listy
	//*************************************************************************************
	public void scrollToItem(int index) {
		if ((index >= 0) && (index < items.length)) {
			scrollOffset = items[index].offsetY - ((height - items[index].height) >> 1);
			if (scrollOffset > contentHeight - height) scrollOffset = contentHeight - height;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}
}//end of class ScrollPanel
