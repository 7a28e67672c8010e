/**
 * Layout positions computed once, when the interface is first used, from the screen size reported
 * at that moment; a later change in screen size does not update them.
 */
interface Strings {
	/**
	 * Horizontal start that centres a block 297 pixels wide, for example (360 - 297) >> 1 = 31 on
	 * a 360-wide screen; it goes negative on screens narrower than 297.
	 */
	int centerOffset = (GameCanvasBase.getFrameX() - 297) >> 1;
	int offset1 = centerOffset;
	int offset2 = centerOffset;
	int offset3 = centerOffset;
	int offset4 = centerOffset;
	int offset5 = centerOffset;
	int offset6 = centerOffset;
	int offset7 = centerOffset;
	int offset8 = centerOffset;
	int offset9 = centerOffset;
	int offset10 = centerOffset;
	int offset11 = centerOffset;
	int offset12 = centerOffset;
	int offset13 = centerOffset;
	int offset14 = centerOffset;
	int offset15 = centerOffset;
	int offset16 = centerOffset;
	int offset17 = centerOffset;
	int offset18 = centerOffset;
	int offset19 = centerOffset;
	/**
	 * This is the only entry in the run that does not use centerOffset; it is based on
	 * TouchHandler.centerX instead.
	 */
	int offset20 = 2 * TouchHandler.centerX -56;
	int offset21 = centerOffset;
	int offset22 = centerOffset;
	int offset23 = centerOffset;
	int offset24 = centerOffset;
	int offset25 = centerOffset;
	int offset26 = centerOffset;
	int offset27 = centerOffset;
	int offset28 = centerOffset;
	int offset29 = centerOffset;
	int offset30 = centerOffset;
	int offset31 = centerOffset;
	int offset32 = centerOffset;
	int offset33 = centerOffset;
	int offset34 = centerOffset;
	int offset35 = centerOffset;
	int offset36 = centerOffset;
	int offset37 = centerOffset;
	int offset38 = centerOffset;
	int offset39 = centerOffset;
	int offset40 = centerOffset;
	/**
	 * Measured 70 pixels up from the bottom edge, for example 640 - 70 = 570 on a 640-high screen.
	 */
	int backButtonY = GameCanvasBase.getFrameY() - 70;
	int nextButtonX = GameCanvasBase.getFrameX() - 81;
	int nextButtonY = backButtonY;
	int offset42 = (GameCanvasBase.getFrameX() - 91) / 2;
	int offset43 = offset42;
	/**
	 * Widths of the three command rows in battle; each is the full screen width.
	 */
	int firstCommandWidth = GameCanvasBase.getFrameX();
	int secondCommandWidth = firstCommandWidth;
	int thirdCommandWidth = firstCommandWidth;
	int offset46 = (GameCanvasBase.getFrameX() - 91) / 2;
	/**
	 * This sits 60 pixels above backButtonY, for example 640 - 130 = 510.
	 */
	int battleCancelY = GameCanvasBase.getFrameY() - 70 - 60;
	int offset48 = GameCanvasBase.getFrameX() - 105;
	/**
	 * On screens shorter than 380 pixels this goes negative.
	 */
	int offset49 = GameCanvasBase.getFrameY() - 380;
	int offset50 = GameCanvasBase.getFrameY() - 393;
	int offset51 = GameCanvasBase.getFrameY() - 130;
	int offset52 = GameCanvasBase.getFrameY() - 222;
	int offset53 = TouchHandler.centerX;
	int offset54 = TouchHandler.centerY;
	int offset55 = TouchHandler.centerX +8;
	int offset56 = TouchHandler.centerY;
	int offset57 = GameCanvasBase.getFrameY() - 78;
	int offset58 = TouchHandler.centerY;
	/**
	 * Placed 80 pixels to the right of offset55, which gives centerX + 88.
	 */
	int offset59 = offset55 +80;
	int offset60 = TouchHandler.centerY;
	int offset61 = TouchHandler.centerX;
	int offset62 = TouchHandler.centerY;
	int offset63 = TouchHandler.centerX;
	int offset64 = TouchHandler.centerY;
	int offset65 = TouchHandler.centerX;
	int offset66 = GameCanvasBase.getFrameX() - 42;
	/**
	 * Eight values, each 3 more than the one before it.
	 */
	int[] offset67 = { 1051, 1054, 1057, 1060, 1063, 1066, 1069, 1072 };
	int offset68 = GameCanvasBase.getFrameX();
	int offset69 = GameCanvasBase.getFrameX() - 50;
	int offset70 = offset69;
	/**
	 * 16 pixels left of the 65-wide touch box over the HUD gauge drawn at width - 70.
	 */
	int gaugeBaseX = GameCanvasBase.getFrameX() - 86;
}
