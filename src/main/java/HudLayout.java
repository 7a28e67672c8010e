interface HudLayout {

    /**
     * Each group of four rows repeats the same pattern, and {-1, -1} marks an entry with no
     * offsets.
     */
    final int[][] cellOffsets = {{-1, -1}, {4, 7}, {3, 6}, {2, 5},
            {-1, -1}, {4, 7}, {3, 6}, {2, 5},
            {-1, -1}, {4, 7}, {3, 6}, {2, 5}};
    int rowOffsetA = GameCanvasBase.getFrameX() - 9;
    int rowOffsetB = GameCanvasBase.getFrameX() - 111;
    int cellInset = GameCanvasBase.getFrameX() - 12;
    int cellMargin = GameCanvasBase.getFrameX() - 5;
    /**
     * This is the larger half of centerX, because the shift rounds down: for example 9 - 4 = 5.
     */
    int quarterWidth = TouchHandler.centerX - (TouchHandler.centerX >> 1);
    /**
     * Integer division; on a 360-wide screen, 800 / 249 = 3. It throws if the width is exactly
     * 111.
     */
    int cellScale = 800 / rowOffsetB;
}
