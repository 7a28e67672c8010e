/**
 * Colours are stored as 0xRRGGBB integers; for example 16777215 is white and 16711680 is red.
 */
interface ColorPalette {
    int screenWidth = GameCanvasBase.getFrameX();
    int screenHeight = GameCanvasBase.getFrameY() - 0;
    int screenWidthInset = 0 + screenWidth - 15;
    int screenHeightInset = 0 + screenHeight - 80;
    /**
     * The first four entries are numbers, not colours: the top position uses
     * GameCanvasBase.offsetTop + 65, and the width comes from the current screen. After them come
     * the colour runs, each interleaved with small numbers, so any code indexing this array
     * depends on that exact order.
     */
    int[] buttonColors = new int[] {0, GameCanvasBase.offsetTop +
            5 + 60, GameCanvasBase.getFrameX(), 2,
            16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 10092561, 10092561,
            10092561, 10092561, 10092561, 10092561, 10092561, 53, 13, 254, 7, 25650,
            25650, 25650, 25650, 25643, 16711680, 16711680, 27272, 39398, 1955583,
            8644863, 8644863, 1955583, 1955583, 96, 163, 170, 7, 25650, 25650,
            25650, 25650, 25643, 16711680, 16711680, 27272, 39398, 1955583, 8644863, 8644863,
            1955583, 1955583, 95, 55, 169, 7, 25650, 25650, 25650, 25650, 25643,
            16711680, 16711680, 27272, 39398, 1955583, 8644863, 8644863, 1955583, 1955583};
    /**
     * Seven groups of seven entries each; every group repeats its 4th and 5th entries and its 6th
     * and 7th entries.
     */
    int[] textColors = new int[] {27272, 39398, 1955583, 8644863, 8644863, 1955583, 1955583,
            27272, 39398, 1955583, 8644863, 8644863, 1955583, 1955583,
            1345536, 517632, 4652829, 11534226, 11534226, 4652829, 4652829,
            9589248, 16363520, 16767809, 16771506, 16771506, 16767809, 16767809,
            11484672, 16745998, 16756534, 16763258, 16763258, 16756534, 16756534,
            8922368, 16729096, 16744494, 16753769, 16753769, 16744494, 16744494,
            8912927, 15073307, 16719194, 16745380, 16745380, 16719194, 16719194};
}
