/*
 * Helpers for the PDF viewer screens: checking file existence, writing page thumbnails as JPEG
 * files, deriving a thumbnail path from a document path, finding the left page of a two-page
 * spread, and showing a centered toast. The annotation property dialog reads edited values from an
 * AnnotationPropertiesView and calls the matching AnnotationService update only for values that
 * differ from the selected annotation. The loading dialog shows a spinner on a transparent window
 * and is handed back to the caller to dismiss.
 */
package udk.android.visangviewer.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.UnknownAnnotation;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.AnnotationPropertiesView;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.DrawUtil;
import udk.android.util.SystemUtil;

/**
 * ViewerUtils.class
 * 
 * <pre>
 *   1. 썸네일 저장, 주석 속성 다이얼로그 등 뷰어 관련 처리 
 *   </pre>
 * <br/>
 */
public class ViewerUtils {
		
	public ViewerUtils() {
	}
	
	/**
	 * Held by saveThumbnail so writes made through it run one at a time.
	 */
	private static final Object sFileCacheLock = new Object(); // 파일 접근 lock object
	
	/**
	 * A null or empty path gives false without touching the file system.
	 */
	public static boolean isExsitFile(Context p_context, String filePath) {
		boolean rtn = false;
		
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			
			rtn = file.exists();
		}
		
		return rtn;
	}
	
	/**
	 * Returns true only when compress reports success; a null bitmap, an empty path or any
	 * exception while opening or writing gives false.
	 */
	public static boolean saveThumbnail(final Context context,final Bitmap p_bitmap,final String p_filePath){

		if(p_bitmap == null)
			return false;
		
		if(!TextUtils.isEmpty(p_filePath)){
			synchronized (sFileCacheLock) {
				
				FileOutputStream fos = null;
				try {
					File file = new File(p_filePath);
					fos = new FileOutputStream(file);
					// The stream is still closed by the finally block after this return.
					return p_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (Exception e) {
						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The name is the text from the last separator up to the last dot, plus the page index and
	 * ".jpg"; for "/books/abc.pdf" and page 3 it is "/abc3.jpg", because the substring keeps the
	 * separator.
	 */
	public static String getThumbnailFilePath(Context p_context, String p_directory, int p_pageIndex){
		int index = p_directory.lastIndexOf(File.separator);
		int extIndex = p_directory.lastIndexOf(".");
		String fileName = p_directory.substring(index, extIndex) + String.valueOf(p_pageIndex) + ".jpg";
		return ContentsUtils.getThumbnailFile(p_context, fileName);
	}
	
	/**
	 * Maps a page to the left page of its spread. With a cover, odd pages step back one (5 gives
	 * 4, 4 stays 4); without a cover, even pages step back one (4 gives 3, 5 stays 5). In
	 * single-page mode the page is returned unchanged.
	 */
	public static int getLeftPagesInCurrent(PDFView pdfView, int page) {
		if (pdfView.isDoublePageViewing()) {
			if (pdfView.isDoublePageCoverExists()) {
				if (page % 2 != 0) {
					return page - 1;
				} else {
					return page;
				}
			} else {
				if (page % 2 == 0) {
					return page - 1;
				} else {
					return page;
				}
			}
		} else {
			return page;
		}
	}
	
	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
	
	public static void showToast(Context context, String message) {
		final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Open annotation property dialog.
	 * 
	 * @param context
	 * @param pdfView
	 */
	public static void openAnnotationPropertyDialog(Context context, PDFView pdfView){
		// Does nothing when no annotation is selected; otherwise the dialog edits the selected
		// annotation in place.
		final AnnotationService annotationService;
		final Annotation selected;
		
		annotationService = pdfView.getAnnotationService();
		selected = annotationService.getSelected();
		
		if (selected == null) {
			return;
		}
		
		ScrollView scrollView = new ScrollView(context);
		final AnnotationPropertiesView propertiesView = new AnnotationPropertiesView(context, selected);
		scrollView.addView(propertiesView);
		
		// The theme check decides whether the scroll area needs a white background behind the
		// properties view.
		if(SystemUtil.needWhiteBackgroundForTheme(context)){
			scrollView.setBackgroundColor(Color.WHITE);			
		}
		
		// create alert dialog
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(Message.PROPERTIES).setView(scrollView)
				.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
							// Each property is compared with the annotation's current value and
							// saved only when it differs, so unchanged fields cause no service
							// calls.
							public void onClick(DialogInterface dialog,int which) {
								// get opacity
								boolean isModifyAlpha = false;
								// isModifyAlpha records whether the alpha part of the new color
								// changed; the inner color step uses it to force an update.
								if (selected.isColorUsable()) {
									int argb = ((AnnotationPropertiesView) propertiesView).getArgb();
									int alpha = DrawUtil.getAlpha(argb);
									
									if (argb != selected.getArgb()) {
										isModifyAlpha = (alpha != selected.getAlpha());
									 	annotationService.updateAnnotationColorAndTransparency(context, selected, argb);
									}
								} else if (!(selected instanceof UnknownAnnotation)) {
									// Annotations without a usable color take opacity from a
									// separate control; UnknownAnnotation instances skip both
									// branches.
									int newOpacity = ((AnnotationPropertiesView) propertiesView).getOpacity();
									if (newOpacity != selected.getAlpha()) {
										isModifyAlpha = true;
									    annotationService.updateAnnotationTransparency(context, selected, newOpacity);
									}
								}
								
								// get subject
								String newSubject = ((AnnotationPropertiesView) propertiesView).getSubject();
								if (!newSubject.equals(selected.getSubject())) {
									annotationService.updateAnnotationSubject(selected, newSubject);
								}

								// get author
								String newAuthor = ((AnnotationPropertiesView) propertiesView).getAuthor();
								if (!newAuthor.equals(selected.getAuthor())) {
									annotationService.updateAnnotationAuthor(context, selected, newAuthor);
								}

								// get icon name
								if (selected instanceof TextAnnotation) {
									final TextAnnotation textAnnotation = (TextAnnotation) selected;
									final String newName = ((AnnotationPropertiesView) propertiesView).getIconName();
									if (!newName.equals(textAnnotation.getName())) {
										annotationService.updateTextAnnotationName(context, (TextAnnotation) textAnnotation, newName);
									}

								}

								// get border width
								if (selected.isBorderWidthUsable() || selected.isBorderStyleUsable()) {
									// The style is read back from the annotation itself, so only a
									// width change triggers this update; a property that is not
									// usable keeps its current value.
									float newBorderWidth = propertiesView.getBorderWidth();
									// TODO border style appearance
									int newBorderStyle = selected.getBorderStyle();

									if (newBorderWidth != selected.getBorderWidth() 
											|| newBorderStyle != selected.getBorderStyle()) {
										annotationService.updateAnnotationBorder(context,
												selected,
												(selected.isBorderWidthUsable() ? newBorderWidth : selected.getBorderWidth()),
												(selected.isBorderStyleUsable() ? newBorderStyle : selected.getBorderStyle()));
									}
								}

								// get inner color
								if (selected.isInnerColorUsable()) {
									boolean newHasInnerArgb = propertiesView.isHasInnerArgb();
									int newInnerArgb = propertiesView.getInnerArgb();

									// The inner color is rewritten when its flag or value changed,
									// or when alpha changed earlier, even if the inner values are
									// identical.
									if (selected.isHasInnerArgb() != newHasInnerArgb
											|| selected.getInnerArgb() != newInnerArgb
											|| isModifyAlpha) {
										annotationService.updateAnnotationInnerColor(context,
												selected, newHasInnerArgb,
												newInnerArgb);
									}
								}

								// get font size
								if (selected instanceof FreeTextAnnotation) {
									final FreeTextAnnotation freeTextAnnotation = (FreeTextAnnotation) selected;
									float newFontSize = ((AnnotationPropertiesView) propertiesView).getFontSize();
									if (newFontSize != freeTextAnnotation.getFontSize()) {
										annotationService.updateFreeTextAnnotationFontSize(context, 
												(FreeTextAnnotation) freeTextAnnotation, newFontSize);
									}
								}

								//line annotation start, end arrow 처리
								if (selected instanceof LineAnnotation) {
									final LineAnnotation lineAnnotation = (LineAnnotation) selected;
									String newStartHead = propertiesView.getStartHeadType();
									String newEndHead = propertiesView.getEndHeadType();

									// Either head type differing causes both heads to be written
									// together.
									if (!newStartHead.equals(lineAnnotation.getStartHeadType())
											|| !newEndHead.equals(lineAnnotation.getEndHeadType())) {
										annotationService.updateLineAnnotationHead(context, lineAnnotation, newStartHead, newEndHead);
									}
								}
								
								// get lock
								if (selected.isPositionAdjustable() || selected.isScaleAdjustable()) {
									// The lock flag applies only to annotations that can be moved
									// or scaled.
									boolean newLockSelected = propertiesView.isLocked();
									if (selected.isLocked() != newLockSelected) {
										annotationService.updateAnnotationLocked(context,
												selected, newLockSelected);
									}
								}
								
								return;
							}
						})
				
				
				.setNegativeButton(Message.CANCEL, new DialogInterface.OnClickListener() {
					// Cancel closes the dialog and discards every edit in the properties view.
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).create();

		alertDialog.show();
	}

	/**
	 * Returns the already shown dialog; it can be cancelled by back or an outside touch, otherwise
	 * the caller must dismiss it.
	 */
	public static ProgressDialog showLoadingProgress(Context context) {

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setGravity(Gravity.CENTER);

		ProgressBar p = new ProgressBar(context);
		p.setIndeterminate(true);
		layout.addView(p);

		ProgressDialog dialog = new ProgressDialog(context);
		// show() runs before the window background and content are set, so the transparent spinner
		// layout replaces the default content of the shown dialog.
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(layout);

		return dialog;
	}
}
