/*
 * Lazily created singleton that builds the choice icon used inside linear layouts.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.res.bitmap.BitmapService;
import udk.android.util.SystemUtil;

public class PDFViewIconFactory {
	
	private static PDFViewIconFactory instance;
	public static PDFViewIconFactory getInstance() {
		if(instance == null) {
			instance = new PDFViewIconFactory();
		}
		return instance;
	}
	
	private PDFViewIconFactory() {
		super();
	}
	
	/**
	 * Loads the choice bitmap and sizes it square to SIZE_DIP_ICON_CHOICE converted to pixels;
	 * weight 0 keeps that fixed size inside a weighted LinearLayout.
	 */
	public View getChoiceIconInLinearLayout(Context context) {
		ImageView choiceImage = new ImageView(context);
		choiceImage.setImageBitmap(BitmapService.getInstance().getIcon("choice"));
		LinearLayout.LayoutParams camHeightParam = new LinearLayout.LayoutParams(
				SystemUtil.dipToPixel(context, LibConfiguration.SIZE_DIP_ICON_CHOICE),
				SystemUtil.dipToPixel(context, LibConfiguration.SIZE_DIP_ICON_CHOICE)
			);
		camHeightParam.weight = 0f;
		choiceImage.setLayoutParams(camHeightParam);
		return choiceImage;
	}
	
}
