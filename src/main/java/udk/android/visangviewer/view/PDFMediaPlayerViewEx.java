/*
 * Shows the page slider's preview: the page number, the table-of-contents title covering that
 * page, and a thumbnail image. setPage drives everything and does nothing until setPDFView has
 * been called; it also reads ebookInfo and tocStore, so those are set before the first page. The
 * outline list is built once, on the first setPage, and then reused. Thumbnails come from the
 * e-book's prebuilt folder when enabled, otherwise from a cache file or a background render. The
 * image view's tag holds the last requested page so late results for other pages are dropped.
 */
package udk.android.visangviewer.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.pdf.media.player.service.PMMediaControlServices;
import com.android.pdf.media.player.util.LogUtil;
import com.android.pdf.media.player.view.PMPlayerView;

import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.visangviewer.activity.SelectGradeActivity;
import udk.android.visangviewer.conf.LayoutConfig;

/**
 * <pre>
 * udk.android.reader.view 
 *   |_ PDFMediaPlayerViewEx.java
 * 
 * 미디어 플레이어 뷰
 * PMPlayerView를 감싸서 PDFMediaPlayerView로 사용한다.
 * </pre>
 */

public class PDFMediaPlayerViewEx extends PDFMediaPlayerView implements View.OnDragListener, View.OnLongClickListener, View.OnClickListener, PMMediaControlServices.StatusChangeListener {
	/**
	 * Kept only for the dip-to-pixel conversions in getMinimumViewRect and updateViewPosition;
	 * assigned once in initView.
	 */
	private Context Context;
	private PMPlayerView pmpv;
	
	private boolean hasController;
	private int controllerType;
	private int controllerStyle;
	/**
	 * Once non-null, setControllerSetting stretches the player to fill this view, and
	 * getMinimumViewRect keeps resizing it to a fixed 475x160 box at its own left/top.
	 */
	private RectF orignalControllerPosition;
	
	private Uri uri;
	/**
	 * Start value handed to pmpv.init together with the uri and the video flag.
	 */
	private int from;
	private int repeatCount;
	
	private boolean isVideo;
	private OnClickListener onClickListener;
	/**
	 * Cleared on DRAG_STARTED and set by any location event over the PDF view or its parent; the
	 * drop only moves the toolbar if it is set or the drop lands on another view.
	 */
	private boolean isControllerPositionMoved = false;
	
	public PDFMediaPlayerViewEx(Context context) {
		super(context);
		initView(context);
	}
	

	/**
	 * The two flags set first are static, so they take effect for the whole process, not just this
	 * instance.
	 */
	private void initView(Context context) {
		// 디버깅 활성화
		LogUtil.USE_DEBUG = true;
		
		// 전체 비디오 크기에 동영상을 맞추기
		PMPlayerView.USE_VIDEO_FITTING = true;

		pmpv = new PMPlayerView(context);
		// The player fills this view, so its size follows whatever layout params
		// setControllerSetting applies.
		addView(pmpv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// This registration is what makes onPlayerStart, onPlayerEnd and onPlayerStatusChanged
		// relay events to the PDF side.
		pmpv.addStatusChangeListener(this);
		Context = context;
	}

	@Override
	public void setControllerSetting(boolean hasController, int controllerType, int controllerStyle, RectF orignalControllerPosition) {
		this.hasController = hasController;
		this.controllerType = controllerType;
		this.controllerStyle = controllerStyle;
		this.orignalControllerPosition = orignalControllerPosition;
		
		// Only hides the toolbar; passing true later does not show it again.
		if(!hasController)
			pmpv.setControlToolbarVisibility(false);
		
		// For audio the player switches between MATCH_PARENT (original position given) and
		// WRAP_CONTENT; requestLayout is posted so the new params are applied on the next pass
		// rather than mid-layout.
		if(!isVideo()){
			setControllerLayoutParams(pmpv, orignalControllerPosition != null ? true : false);
			post(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				});
			
		}
		
	}
	
	/**
	 * Edits the existing params object in place without calling setLayoutParams, which is why the
	 * caller posts requestLayout; pmpv was added with params in initView, so lp exists.
	 */
	private void setControllerLayoutParams(View view, boolean isFillParent) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(isFillParent) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT; 
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	@Override
	public boolean isRepeat() {
		if(pmpv == null) return false;
		return pmpv.isRepeat();
	}

	@Override
	public boolean isMediaActivated() {
		if(pmpv == null) return false;
		return pmpv.isPlayerActivated();
	}

	@Override
	public boolean isPlaying() {
		if(pmpv == null) return false;
		return pmpv.isPlaying();
	}

	@Override
	public boolean isMediaInFadeOut() {
		return false;
	}

	@Override
	public boolean isMediaUseFadeOut() {
		return false;
	}

	@Override
	public int getDuration() {
		if(pmpv == null) return 0;
		return pmpv.getDuration();
	}

	@Override
	public Uri getCurrentMedia() {
		return uri;
	}

	@Override
	public int getCurrentPosition() {
		if(pmpv == null) return 0;
		return pmpv.getCurrentPosition();
	}

	@Override
	public int getControllerType() {
		return controllerType;
	}

	@Override
	public RectF getMinimumViewRect() {
		// Video returns null, so updateViewPosition keeps the parent's or the given size instead.
		if(!isVideo()) { //audio일 경우에 option에 따라 minimum을 처리
			
			if(orignalControllerPosition != null){
				float left = orignalControllerPosition.left;
				float top = orignalControllerPosition.top;
				float w = 475;
				float h = 160;
				// Side effect on the stored position: left 100, top 50 becomes (100, 50, 575, 210)
				// on every audio call.
				orignalControllerPosition.set(left, top, left + w, top + h);
			}
			// view 크기
			if(SelectGradeActivity.checkTabletDeviceWithProperties()) {
				return new RectF(0, 0, LayoutConfig.getDipToPixel(Context, 270), LayoutConfig.getDipToPixel(Context, 40));
			} else {
				return new RectF(0, 0, LayoutConfig.getDipToPixel(Context, 270), LayoutConfig.getDipToPixel(Context, 35));
			}
		}
		return null;
	}

	@Override
	public void setRepeat(boolean isRepeat) {
		if(pmpv == null) return;
		pmpv.setRepeat(isRepeat);
	}

	@Override
	public void setPreventTouch(boolean preventTouch){
	}

	@Override
	public void setEffectUseFadeIn(boolean useFadeIn) {
	}

	@Override
	public void setEffectUseFadeOut(boolean useFadeOut) {
	}

	@Override
	public void setEffectFadeDuration(int millisec) {
	}

	@Override
	public void seekBy(int value) {
		if(pmpv == null) return;
		pmpv.seekBy(value);
	}

	@Override
	public boolean seekTo(int msec) {
		if(pmpv == null) return false;
		return pmpv.seekTo(msec);
	}

	@Override
	public void initResource(Uri uri, boolean isVideo, int from, int repeatCount) {
		this.uri = uri;
		this.isVideo = isVideo;
		this.from = from;
		this.repeatCount = repeatCount;
		if(pmpv != null)
			pmpv.init(uri, isVideo, from);
		// Passing false attaches the drag listeners; it reads controllerType, so dragging is
		// enabled only when setControllerSetting has already set type 1.
		setOnToolbarListener(false);
	}

	@Override
	public void play() {
		if(pmpv == null) return;
		// Skips the call while already playing so playback is not restarted.
		if(!isPlaying())
			pmpv.play();
		}

	@Override
	public void pause() {
		if(pmpv == null) return;
		pmpv.pause();
	}

	@Override
	public void resume() {
		if(pmpv == null) return;
		pmpv.resume();
	}

	@Override
	public void stop() {
		// Stop disposes the player outright and fires the deactivated event, rather than pausing.
		dispose(true);
	}

	@Override
	public boolean dispose() {
		return dispose(true);
	}

	@Override
	public boolean isPlayCompletion() {
		return true;
	}

	@Override
	public boolean dispose(boolean enableCallEvent) {
		// pmpv is not cleared here, so each call disposes again, returns true and, when enabled,
		// fires deactivated again.
		if(pmpv != null) {
			pmpv.dispose();
			if(enableCallEvent) {
				fireDeactivated();
			}
			return true;
		}
		return false;
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Keeps the caller's listener in a field and registers this view as the click listener, so
		// clicks arrive at onClick below.
		this.onClickListener = onClickListener;
		super.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	private void setOnToolbarListener(boolean isDispose){
		// 컨트롤러 타입 1: 드래그로 이동 가능한 오디오 툴바
		if(!isVideo() && controllerType == 1) {
			
			// When nested, the listener goes on the outer PDF view, the same view whose size
			// setToolbarPosition and updateViewPosition clamp against.
			View v = isInParentView() ? getPDFView().getParentPDFView() : getPDFView();
			v.setOnDragListener(isDispose ? null : this);
			setOnLongClickListener(isDispose ? null : this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The label and text only identify the drag; the useful payload is the local state, this
		// view, which setToolbarPosition reads back.
		ClipData.Item item = new ClipData.Item("PDFMediaPlayerViewDefault");
		String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
		ClipData dragData = new ClipData("PDFMediaPlayerViewDefault",clipDescription,item);
		
		View.DragShadowBuilder myShadow = new View.DragShadowBuilder(this);
		
		// Flags 0 keep the drag inside this window, with a shadow drawn from this view.
		startDrag(dragData,myShadow,this,0);
		return true;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			// The view hides while the shadow moves and is shown again on DRAG_ENDED, whether or
			// not a drop happened.
			this.isControllerPositionMoved = false;
			if(v != null)
				setVisibility(INVISIBLE); 
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			// Movement counts only for location events over the PDF view or its direct parent.
			if(v != null && (v.equals(getPDFView()) || v.equals(getPDFView().getParent())))
				this.isControllerPositionMoved = true;
			break;
		case DragEvent.ACTION_DROP:
			// A drop on a view other than the PDF view, such as the parent PDF view, moves the
			// toolbar even without a recorded location event.
			if(this.isControllerPositionMoved || getPDFView() != v)
				setToolbarPosition(event); 
			break; 
		case DragEvent.ACTION_DRAG_ENDED:
			setVisibility(VISIBLE);
			break;
		default:
			break;
		}
		return true;
	}
	
	private void setToolbarPosition(DragEvent event ) {
		View view = (View) event.getLocalState();
		if(view != null) {
			// Centres the toolbar on the drop point, then clamps it: a drop at (300, 200) with a
			// 270x40 toolbar gives (165, 180), and a 400px-wide host pulls x back to 130.
			float x = event.getX() - (getWidth() / 2);
			float y = event.getY() - (getHeight() / 2);
			if(x < 0)
				x = 0;
			if(y < 0)
				y = 0;
			View v = isInParentView() ? getPDFView().getParentPDFView() : getPDFView();
			if(v != null) {
				if((x + getWidth()) > v.getWidth())
					x = v.getWidth() - getWidth();
				if((y + getHeight()) > v.getHeight())
					y = v.getHeight() - getHeight();
			}
			setViewPosition(x , y);
		}
	}

	@Override
	public RectF updateViewPosition(View parentView, RectF viewPosition){
		// Video keeps the incoming rectangle unchanged.
		if(isVideo)
			return viewPosition;
		
		View v = isInParentView() ? getPDFView().getParentPDFView() : getPDFView();
		int parentW = v.getWidth();
		int parentH = v.getHeight();
		
		RectF rect = new RectF(viewPosition);
		float w = viewPosition.width();
		float h = viewPosition.height();
		boolean isExistValue = true;
		// The parent's size is used once it is laid out; if not, isExistValue stays false and type
		// 1 keeps the incoming origin.
		if(parentView.getWidth() > 0 && parentView.getHeight() > 0){
			w = parentView.getWidth();
			h = parentView.getHeight();
		} else
			isExistValue = false;
		
		// For audio the fixed minimum size overrides both the parent size and the incoming size.
		RectF minimumRect = getMinimumViewRect();
		if(minimumRect != null){
			w = minimumRect.width();
			h = minimumRect.height();
		}
		
		final int controllerType = getControllerType();
		switch (controllerType) {
		// Type 0 moves up 20dp and resizes to w by h from the incoming left/top.
		case 0:
			rect.top -= LayoutConfig.getDipToPixel(Context, 20);
			rect.right  = rect.left + w;
			rect.bottom = rect.top + h;
			break;
		// Type 1 takes the parent's current x/y when laid out, which replaces the 20dp shift and
		// keeps a dragged toolbar where it was dropped.
		case 1:
			rect.top -= LayoutConfig.getDipToPixel(Context, 20);
			if(isExistValue){
				rect.left = parentView.getX();
				rect.top = parentView.getY();
			}
			rect.right = rect.left + w;
			rect.bottom = rect.top + h;
			
			
			break;
		// Type 2 only moves up 20dp and keeps the incoming size, while the clamping below still
		// uses w and h.
		case 2:
			rect.top -= LayoutConfig.getDipToPixel(Context, 20);
			break;
		// The default places the box directly above the given point (offset by -h), pinned to top
		// 0 if it would leave the screen.
		default://device에서 들어오는 위치에서 결정.
			rect.offset(0, -h);
			if(rect.top < 0)
				rect.offsetTo(rect.left, 0);
			
			rect.right  = rect.left + w;
			rect.bottom = rect.top + h;
			break;
		}
		
		// Clamps into the host: with parentW 800, left 600 and w 270, left becomes 530. The upper
		// bound runs after the zero bound, so a box larger than the host ends with a negative
		// coordinate.
		float top = rect.top;
		float left = rect.left;
		
		if(top < 0) top = 0;
		if(left < 0) left = 0;
			
		if((top + h) > parentH)
			top = parentH - h;
		if((left + w) > parentW)
			left = parentW - w;
		
		if(top != rect.top || left != rect.left)
			rect.offsetTo(left , top);
		return rect;
	}
	
	//============================================
	//area for StatusChangeListener override method
	@Override
	public void onPlayerStart() {
		// Player start is reported as activation.
		fireActivated();
	}
	
	@Override
	public void onPlayerEnd(boolean isCompletion) {
		// Deactivation fires whether or not playback completed.
		fireDeactivated();
	}
	
	@Override
	public void onPlayerStatusChanged() {
		// Any player status change is forwarded unchanged.
		firePlayStatusChanged();
	}
	
	public void setFullScreen(ViewGroup parentView){
		pmpv.setFullScreen(parentView);
	}
	
}
