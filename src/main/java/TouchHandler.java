/**
 * Screen centre, fixed at first use like Strings: base* place the centred layout entries,
 * limitX/limitY split the screen when overlapping markers are spread apart.
 */
interface TouchHandler {
    int baseWidth = GameCanvasBase.getFrameX() >> 1;
    int baseHeight = GameCanvasBase.getFrameY() >> 1;
    int limitX = baseWidth;
    int limitY = baseHeight;
}
