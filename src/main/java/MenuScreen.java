/*
 * The "More games" list: item names with the selected one's description below, drawn over
 * DCGlobo's backdrop. Select hands the item's link (data resource 5, one link per line in item
 * order) to the phone; back leaves the list.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	private static String[] names;
	private static String[] descriptions;
	private static String[] links;
	private static int cursor;
	private static boolean shown;
	private static int result;

	public static void setItems(String[] itemNames, String[] itemDescriptions) {
		names = itemNames;
		descriptions = itemDescriptions;
		cursor = 0;
		shown = false;
		result = 0;
		links = ResourceLoader.readLines("/r/5");
	}

	/** 0 while the list is open, 1 after a link was handed on, 2 after back. */
	public static int update(int elapse) {
		if (!shown) {
			shown = true;
			ResourceLoader.reset();
			ResourceLoader.storeString(1, ResourceLoader.getText(13));
			ResourceLoader.storeString(5, ResourceLoader.getText(15));
			return 0;
		}
		int r = result;
		result = 0;
		if (r == 1) {
			GameMidlet.launchUrl(links[cursor]);
		}
		if (r != 0) {
			shown = false;
		}
		return r;
	}

	public static void handleKey(int key, int action) {
		if (action == 0) {
			switch (ResourceLoader.getGameAction(key)) {
			case 50:
				cursor = (cursor + names.length - 1) % names.length;
				break;
			case 56:
				cursor = (cursor + 1) % names.length;
				break;
			case 53:
				result = 1;
				break;
			}
		} else if (action == 3) {
			result = key == 1 ? 1 : 2;
		}
	}

	public static void paint(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		int w = ResourceLoader.getScreenWidth();
		int y = font.getHeight() + 8;
		for (int i = 0; i < names.length; i++) {
			if (i == cursor) {
				g.setColor(0xea5a00);
				g.fillRect(4, y - 1, w - 8, font.getHeight() + 2);
			}
			g.setColor(0xffffff);
			g.drawString(names[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight() + 4;
		}
		g.setColor(0xfff494);
		g.drawString(descriptions[cursor], w >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
	}
}
