/*
 * Builds one thumbnail cell for the navigation lists: a fixed 40 by 50 dp image with a rectangle
 * background, a text label of the same size stacked over it, and a bookmark ribbon that starts
 * hidden. Each child gets an ID from PDFUIViewEnvironment, so it can be found with findViewById to
 * fill the image and text or show the ribbon.
 */
package udk.android.reader.view.pdf.ui.navigation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.res.bitmap.BitmapService;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;
import udk.android.util.LayoutUtil;

public class Page extends RelativeLayout {
    public Page(final Context context) {
        super(context);

        // FIXME fixed size
        int bookMarkIconMargin = (int) LayoutUtil.convertDpToPixel(context, 2);
        int imageWidth = (int) LayoutUtil.convertDpToPixel(context, 40);
        int imageHeight = (int) LayoutUtil.convertDpToPixel(context, 50);

        // ------------------------------------------------------------
        // thumbnail
        final ImageView thumbnailView = new ImageView(context);
        thumbnailView.setId(PDFUIViewEnvironment.ID_NAV_PAGE_THUMBNAIL);
        // The background is a rectangle drawable built from the two ARGB colors and a 1 dp stroke
        // width; the padding below insets the image 2 dp inside it.
        thumbnailView.setBackground(DrawingResourceService.getInstance().createGetFillAndStrokeRectShapeDrawable(
                0xffffffff, 0xffeeeeee, (int) LayoutUtil.convertDpToPixel(context, 1)));
        thumbnailView.setPadding(bookMarkIconMargin, bookMarkIconMargin, bookMarkIconMargin, bookMarkIconMargin);
        addView(thumbnailView, new LayoutParams(imageWidth, imageHeight));

        // ------------------------------------------------------------
        // thumb label
        final TextView descriptionTextView = new TextView(context);
        descriptionTextView.setId(PDFUIViewEnvironment.ID_NAV_PAGE_DESC);
        descriptionTextView.setGravity(Gravity.CENTER);
        // Added without layout rules, so it sits at the top left over the image at the same size,
        // with its text centred.
        addView(descriptionTextView, new LayoutParams(imageWidth, imageHeight));

        // ------------------------------------------------------------
        // for bookmark ICON
        ImageView bookmarkIcon = new ImageView(context);
        bookmarkIcon.setId(PDFUIViewEnvironment.ID_NAV_PAGE_BOOKMARK_RIBON);
        bookmarkIcon.setImageBitmap(BitmapService.getInstance().getIcon("thum_icon_bookmark"));
        bookmarkIcon.setScaleType(ImageView.ScaleType.FIT_START);
        bookmarkIcon.setPadding(bookMarkIconMargin, 0, 0, 0);
        bookmarkIcon.setVisibility(View.GONE);

        // left top
        LayoutParams param = new LayoutParams((int) (imageWidth * 0.5F), (int) (imageHeight * 0.5F));
        // Half the cell's pixel size in each direction, pinned to the top left corner; it stays
        // GONE until made visible.
        param.addRule(ALIGN_PARENT_LEFT);
        param.addRule(ALIGN_PARENT_TOP);
        addView(bookmarkIcon, param);
    }

}
