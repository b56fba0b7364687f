/*
 * Maps the integer mode constants to new draw model instances and reads a display name back from a
 * model. NONE has no model behind it.
 */
package udk.android.visangviewer.view.annotation.draw;

public class DrawMode {
    public static final int NONE = 0;
    public static final int SKETCH = 1;
    public static final int ERASER = 2;
    public static final int SELECTOR = 3;

    /**
     * 각 객체별 DrawModel 인스턴스 반환
     */
    public static DrawModel getDrawObject(int drawModel) {
        // Stays null for NONE or any unlisted number, so callers must check the result before use.
        DrawModel result = null;

        if (drawModel == SKETCH) {
            result = new Sketch();
        } else if (drawModel == ERASER) {
            result = new Eraser();
        } else if (drawModel == SELECTOR) {
            result = new Selector();
        }

        return result;
    }

    /**
     * 각 객체별 DrawModel Object 별 이름 반환 (Sketch는 빈 문자열)
     */
    public static String getDrawModelName(DrawModel drawObject) {
        String result = "";

        // The switch reads the modelNo field declared on DrawModel, while each cast reads the
        // subclass's own modelName field. A null argument throws here.
        switch (drawObject.modelNo) {
            case SKETCH:
                break;
            case ERASER:
                result = ((Eraser) drawObject).modelName;
                break;
            case SELECTOR:
                result = ((Selector) drawObject).modelName;
                break;
        }
        return result;
    }
}
