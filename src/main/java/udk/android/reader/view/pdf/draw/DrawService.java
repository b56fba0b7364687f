package udk.android.reader.view.pdf.draw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.LogUtil;

/**
 * Puts a drawing view (DrawView, SCanvasDrawView, AudioDrawView) over a PDFView's pages and ends
 * it: confirming a drawing gives its bitmap, a finished recording is offered to the document.
 */
public class DrawService {

	/** A recording: its data, the file holding it and the file's format (AudioCapture). */
	public static class AudioRecord {
		public byte[] audioData;
		public String audioDataRef;
		public int format;
	}

	private final PDFView pdfView;
	private View drawView;

	public DrawService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	/**
	 * Shows a new view of type over the pages, ending any other; false when one of that type is
	 * already shown (it stays, with what it holds).
	 */
	public boolean uiStart(Class<? extends View> type) {
		if(drawView != null && drawView.getClass() == type) return false;
		uiEnd();
		try {
			drawView = type.getConstructor(android.content.Context.class).newInstance(pdfView.getContext());
		} catch(Exception e) {
			LogUtil.e(e);
			return false;
		}
		FrameLayout.LayoutParams params = drawView instanceof DrawView
			? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
			: new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		pdfView.getViewContainer().addView(drawView, params);
		return true;
	}

	/** The view shown, or null. */
	public View getDrawViewSpec() {
		return drawView;
	}

	/** Ends the view shown; what was drawn on a DrawView comes back as a bitmap of the view's size, else null. */
	public Bitmap uiEndConfirm() {
		Bitmap bitmap = drawView instanceof DrawView ? ((DrawView) drawView).getDrawnBitmap() : null;
		uiEnd();
		return bitmap;
	}

	/**
	 * Takes a finished recording: the audio view ends, and when the user agrees the recording's
	 * file is put into the document as a file attachment where the user taps next.
	 */
	public void setAudioRecord(final AudioRecord audioRecord) {
		uiEnd();
		if(audioRecord.audioDataRef == null) return;
		new AlertDialog.Builder(pdfView.getContext())
			.setMessage(Message.WOULDYOU_INSERT_CREATED_MEDIA_DATA_INTO_THE_DOCUMENT)
			.setPositiveButton(Message.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pdfView.addAnnotationFileAttachmentStart(audioRecord.audioDataRef);
				}
			})
			.setNegativeButton(Message.NO, null)
			.show();
	}

	private void uiEnd() {
		if(drawView == null) return;
		if(drawView instanceof AudioDrawView && ((AudioDrawView) drawView).isRecordingInProgress()) ((AudioDrawView) drawView).stopRecording();
		pdfView.getViewContainer().removeView(drawView);
		drawView = null;
	}
}
