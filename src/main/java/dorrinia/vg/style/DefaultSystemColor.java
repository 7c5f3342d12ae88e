/*
 * Maps CSS system color keywords to fixed 0xRRGGBB values, which Colors.parseCssColor tries when a
 * name is not found among CSSNamedColor; constants are lower case so the lower-cased input matches
 * them.
 */
package dorrinia.vg.style;

public enum DefaultSystemColor {
	activeborder(0xB4B4B4),
	activecaption(0x99B4D1),
	appworkspace(0xABABAB),
	background(0x787878),
	buttonface(0xf0f0f0),
	buttonhighlight(0xffffff),
	buttonshadow(0xa0a0a0),
	buttontext(0x000000),
	captiontext(0x000000),
	graytext(0x6D6D6D),
	highlight(0x3399ff),
	highlighttext(0xffffff),
	inactiveborder(0xf4f7fc),
	inactivecaption(0xbfcddb),
	inactivecaptiontext(0x434e54),
	infobackground(0xffffe1),
	infotext(0x000000),
	menu(0xf0f0f0),
	menutext(0x000000),
	scrollbar(0xC8C8C8),
	threeddarkshadow(0x696969),
	threedface(0xf0f0f0),
	threedhighlight(0xffffff),
	threedlightshadow(0xe3e3e3),
	threedshadow(0xa0a0a0),
	window(0xffffff),
	windowframe(0x646464),
	windowtext(0x000000);

	private int rgb;

	DefaultSystemColor(int value) {
		this.rgb = value;
	}

	public int toRGB() {
		return rgb;
	}
}
