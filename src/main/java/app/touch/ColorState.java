package app.touch;

public class ColorState {
    /**
     * Hex color without '#'; the next CurveRenderer built reads it, then resets it to empty.
     */
    public static String pendingColor="";//待处理的颜色
}
