/*
 * Shared, process-wide defaults for annotation drawing. Three enums name the draw-tool modes, the
 * selectable tools and the text-box fonts. Public static fields hold the colors, border widths,
 * text size, polygon fill flag and the tool last chosen in each tool category. None of these
 * fields is final, so any code can reassign them at run time, and every later reader in the
 * process sees the new value.
 */
package udk.android.visangviewer.conf;

public class AnnotationConfig {

    /**
     * Tool categories; SelectableAnnotationTool holds the concrete tools that fall under these
     * categories.
     */
    public static enum DrawToolMode {
        SKETCH, POLYGON, ERASER, TEXTBOX, LINE, COLOR
    }

    /**
     * Concrete tools that the SELECTED_*_TYPE fields below may hold.
     */
    public static enum SelectableAnnotationTool {
        //@formatter:off
        //연필, 형광펜, 선, 직선, 타원, 삼각형, 사각형, 오각형, 육각형, TEXTBOX, TEXT, 하이라이트, 객체지우개, 전체지우개
        PEN, LIGHTPEN, ARROW, LINE, CIRCLE, TRIANGLE, RECTANGLE, PENTAGON, HEXAGON, TEXTBOX, TEXT, HIGHLIGHT, OBJECT_ERASER, ALL_ERASER
       //@formatter:on
    }

    /**
     * Fonts that can be assigned to SELECTED_TEXTFONT_TYPE.
     */
    public static enum SelectableTextBoxFont {
        //@formatter:off
        NANUM_GODIC_BOLD, NANUM_MYUNGJO_BOLD
        //@formatter:on
    }

    /*
     * 공통 색상
     */
    //@formatter:off
    public static String ANNOTATION_COLOR_01 = "#00a651";
    /**
     * The common colors are hex strings, while the per-tool colors below are packed ints, so the
     * two groups need different handling before they can be compared or used together.
     */
    public static String ANNOTATION_COLOR_02 = "#ff0000";
    public static String ANNOTATION_COLOR_03 = "#2e3192";
    public static String ANNOTATION_COLOR_04 = "#ff0090";
    public static String ANNOTATION_COLOR_05 = "#ffffff";
    public static String ANNOTATION_COLOR_06 = "#000000";
    public static String ANNOTATION_COLOR_07 = "#ffff00";
    //@formatter:on

    /*
     * Sketch Color
     */
    public static int ANNOTATION_COLOR_PEN = 0xFF348CD7;
    /**
     * ARROW and LINE hold the same value as every polygon color, so changing one of them does not
     * keep the others in step.
     */
    public static int ANNOTATION_COLOR_ARROW = 0xFF31C87C;
    public static int ANNOTATION_COLOR_LINE = 0xFF31C87C;
    /**
     * LIGHTPEN is the only color here whose top byte differs from 0xFF.
     */
    public static int ANNOTATION_COLOR_LIGHTPEN = 0x99FFFF2D;

    /*
     * Text Color
     */
    public static int ANNOTATION_COLOR_TEXTBOX = 0xFFEFB926;
    /**
     * TEXT has its own color, separate from TEXTBOX, so the two can be set independently.
     */
    public static int ANNOTATION_COLOR_TEXT = 0xFF3E3E3E;

    /*
     * Polygon Color
     */
    public static int ANNOTATION_COLOR_CIRCLE = 0xFF31C87C;
    /**
     * Each polygon shape has its own field even though all of them start equal, so one shape can
     * be recolored alone.
     */
    public static int ANNOTATION_COLOR_TRIANGLE = 0xFF31C87C;
    public static int ANNOTATION_COLOR_RECTANGLE = 0xFF31C87C;
    public static int ANNOTATION_COLOR_PENTAGON = 0xFF31C87C;
    public static int ANNOTATION_COLOR_HEXAGON = 0xFF31C87C;

    /*
     * Highlight Color
     */
    public static int ANNOTATION_COLOR_HIGHLIGHT = 0xFFFFFF2D;

    /*
     * Sketch BorderWidth
     */
    public static int ANNOTATION_BORDERWIDTH_PEN = 3;
    public static int ANNOTATION_BORDERWIDTH_ARROW = 3;
    public static int ANNOTATION_BORDERWIDTH_LINE = 3;
    /**
     * LIGHTPEN is the only border width that does not equal 3.
     */
    public static int ANNOTATION_BORDERWIDTH_LIGHTPEN = 10;

    /*
     * Polygon BorderWidth
     */
    public static int ANNOTATION_BORDERWIDTH_CIRCLE = 3;
    public static int ANNOTATION_BORDERWIDTH_TRIANGLE = 3;
    public static int ANNOTATION_BORDERWIDTH_RECTANGLE = 3;
    public static int ANNOTATION_BORDERWIDTH_PENTAGON = 3;
    public static int ANNOTATION_BORDERWIDTH_HEXAGON = 3;

    /*
     * Text TextSize
     */
    public static int ANNOTATION_TEXTSIZE_TEXTBOX = 14;

    /**
     * This is a boxed Boolean, so if it is set to null, any read that unboxes it throws
     * NullPointerException.
     */
    public static Boolean POLYGON_FILL_COLOR = false;

    /**
     * The declared type only limits these fields to SelectableAnnotationTool, so nothing here
     * stops SELECTED_POLYGON_TYPE from holding a pen or eraser value.
     */
    public static SelectableAnnotationTool SELECTED_PEN_TYPE = SelectableAnnotationTool.PEN;
    public static SelectableAnnotationTool SELECTED_POLYGON_TYPE = SelectableAnnotationTool.CIRCLE;
    public static SelectableAnnotationTool SELECTED_ERASER_TYPE = SelectableAnnotationTool.OBJECT_ERASER;
    public static SelectableAnnotationTool SELECTED_TEXTBOX_TYPE = SelectableAnnotationTool.TEXTBOX;
    public static SelectableTextBoxFont SELECTED_TEXTFONT_TYPE = SelectableTextBoxFont.NANUM_GODIC_BOLD;
}
