/*
 * Draws a minimap for a PDFView: a scaled thumbnail of the current page, a bright rectangle over
 * the part on screen, and a strip above with the page label and zoom as a percentage of a
 * baseline. The host calls setPDFView first, onOpenPageComplete once a page opens to record the
 * baseline and size the map, updateZoom after zoom changes, and onFrameRendered to refresh page
 * bounds and screen size. Layout, alignment and thumbnail requests go through a Handler;
 * thumbnails render on a worker thread and are swapped in through a volatile field, and onDraw
 * recomputes both rectangles on every draw.
 */
package udk.android.visangviewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.conf.LayoutConfig;

/**
 * UDK:MapView<br>
 * PDFView 축소 및 이동을 위한 미니맵<br>
 */
public class MapView extends View{

    private static final int BACKGROUND_COLOR = 0xFF007DC5; // 외부 바탕 색
    private static final int MAP_AREA_COLOR = 0xFF444444; // Map 색
    
    private static final int MAP_NAVI_COLOR = 0xFFFFFFFF; // Map Area 안쪽 색
    
    
    
    /**
     * Zoom recorded when a page opens or the page view changes; it is the 100% baseline, so
     * _progressZoom = current / default * 100, e.g. 1.2 / 0.8 gives 150.
     */
    private float _defaultZoom = 0.0f;
    private float _currentZoom = 0.0f;
    private int   _progressZoom = 0;
    
    /**
     * Map pixels per page pixel; setMapViewSize sets it from the bounds at the baseline zoom, then
     * makeMapData overwrites it on every draw from the current bounds.
     */
    private float _mapViewRatio = 0.0f;
    private float _mapViewWidth = 0.0f;
    private float _mapViewHeight = 0.0f;
    
    /**
     * PDFView size, refreshed only in onFrameRendered; makeNaviData needs it to place the right
     * and bottom edges of the visible rectangle.
     */
    private int _screenWidth = 0;
    private int _screenHeight = 0;
    
    private RectF _mapArea = null; // 전체 맵
    private RectF _naviArea = null; // 현재 위치 표시
    /**
     * Page rectangle in PDFView coordinates; it moves and grows with scrolling and zoom, which is
     * what makeNaviData turns into the visible rectangle.
     */
    private RectF _pdfPageBounds = null; // 현재 PDF 페이지 위치 정보
    
    private PDFView _pdfView = null;
    
    /**
     * Written by the thumbnail worker thread and read by onDraw and the handler; onDraw copies it
     * to a local so one draw uses a single bitmap.
     */
    private volatile Bitmap _thumbnail = null;
    private Context _context = null;
    
    private String _pdfPageNum = null;
    private int _pdfpageIndex = 0;
    
    private Paint _backgroundPaint = null;
    private Paint _naviPaint = null;
    private Paint _pageNumberPaint = null;
    
    private boolean doublePageMode = false; // 현재 2모드(1식) 보기 여부
    private boolean defaultAlignLeft = true; // 기본 정렬이 왼쪽 인가 오른 쪽 인가 유무
    private int viewPaddingValue = 3; // px. default 3 dp
    private int pageNumViewHeight = 21; // px. default 21 dp
    private float pageNumFontSize = 14.5f; // px. default 14.5 dp
    
    private static final float PAGE_NUM_FONT_SIZE = 14.5f; // dp
    private static final int PAGE_NUM_FONT_COLOR = Color.WHITE; // rgb
    
    private static final int PAGE_NUM_VIEW_HEIGHT = 21; // dp
    private static final int VIEW_PADDING_VALUE = 3; // dp
    public static final float VIEW_ALPHA = 0.7f; // 70%
    
    

    public MapView(Context context) {
        super(context);
        initView(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    private void initView(Context context) {
        _context = context;
        // 바탕 배경 색 지정
        setBackgroundColor(BACKGROUND_COLOR);
        
        // Padding Value
        viewPaddingValue = LayoutConfig.getDipToPixel(context, VIEW_PADDING_VALUE);
        pageNumViewHeight = LayoutConfig.getDipToPixel(context, PAGE_NUM_VIEW_HEIGHT);
        pageNumFontSize = LayoutConfig.getDipToPixel(context, PAGE_NUM_FONT_SIZE);
        
        _mapArea = new RectF();
        _naviArea = new RectF();
        
        // Paint Initailizing
        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(MAP_AREA_COLOR);
        _backgroundPaint.setStyle(Paint.Style.FILL);
        // Paint.setColor also replaces the alpha with the colour's own, so the alpha must be set
        // after it, as here; 255 * 0.7 truncates to 178.
        _backgroundPaint.setAlpha((int)(255*VIEW_ALPHA));
        
        _naviPaint = new Paint();
        _naviPaint.setColor(MAP_NAVI_COLOR);
        _naviPaint.setAlpha((int)(255*VIEW_ALPHA));
        _naviPaint.setStyle(Paint.Style.FILL);
        
        _pageNumberPaint = new Paint();
        _pageNumberPaint.setAntiAlias(true);
        _pageNumberPaint.setAlpha((int)(255*VIEW_ALPHA));
        _pageNumberPaint.setColor(PAGE_NUM_FONT_COLOR);
        _pageNumberPaint.setTextSize(pageNumFontSize);
        _pageNumberPaint.setFakeBoldText(true);
    }
    
    /**
     * Ignores the parent's measure specs: the size is the map size plus the label strip, or 50 x
     * 50 plus the strip before any map size is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int width = (int) _mapViewWidth;
        int height = (int) _mapViewHeight;
        
        if(_mapViewWidth <= 0 || _mapViewHeight <= 0){
            width = 50;
            height = 50;
        }
        
        setMeasuredDimension(width, height + pageNumViewHeight);
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Both rectangles are rebuilt from the latest page bounds before drawing, so scroll and
        // zoom changes only need an invalidate.
        makeMapData(_pdfPageBounds);
        makeNaviData(_pdfPageBounds);
        
        if(isEmptyArea(_mapArea)){
            return;
        }
        
        Bitmap thumbnail = _thumbnail;
        if(thumbnail != null){
            // The thumbnail is drawn at 70% alpha and then covered by the translucent dark fill,
            // dimming the whole map; the clipped pass below redraws the visible part at full
            // opacity, or fills it with translucent white when there is no thumbnail.
            canvas.drawBitmap(thumbnail, null, _mapArea, _backgroundPaint);
        }
        
        canvas.drawRect(_mapArea, _backgroundPaint); // Map 그리및 색상 지정
        
        if(!isEmptyArea(_naviArea)){
            canvas.save();
            canvas.clipRect(_naviArea);
            if(thumbnail != null){
                canvas.drawBitmap(thumbnail, null, _mapArea, null);
            }else{
                canvas.drawRect(_mapArea, _naviPaint); // Navi 그리및 색상 지정
            }
            canvas.restore();
        }
        
        // The label is set by the thumbnail worker, so no text appears until a thumbnail pass
        // completes. With a 21 dp strip and 3 dp padding the baseline is 18 dp from the top,
        // inside the strip above the map, whose top is at 24 dp.
        if(!TextUtils.isEmpty(_pdfPageNum)){
            // 왼쪽 상단에 Page 텍스트 그리기
            float pageX = _mapArea.left + viewPaddingValue;
            float pageY = pageNumViewHeight - viewPaddingValue;
            
            _pageNumberPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(_pdfPageNum, pageX, pageY, _pageNumberPaint);
            
            // 오른쪽 상단에 Zoom 퍼센트 표시
            String zoomText = String.valueOf(_progressZoom) + "%";
            pageX = _mapArea.right - viewPaddingValue;
            
            _pageNumberPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(zoomText, pageX, pageY, _pageNumberPaint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        
        if(visibility == VISIBLE){
            setMapViewSize(_pdfPageBounds); // 맵용 뷰가 사용될 사이즈 지정
            updateThumbnail();
        }
    }


    public void setPDFView(PDFView pdfview){
        _pdfView = pdfview;
    }
    
    
    public void updateThumbnail(){
        _handler.sendEmptyMessage(MSG_UPDATE_THUMBNAIL);
    }
    
    /**
     * Requires setPDFView and a baseline zoom. A change of double-page mode is handled first so
     * the percentage uses the new baseline: with baseline 0.8, zoom 1.2 gives 150 and shows the
     * map, zoom 0.8 gives 100 and hides it.
     */
    public void updateZoom(){
        
        // PageView가 변경이 되었는지 검사, 변경이 되었다면 다시 구성
        if(_pdfView.isDoublePageViewing() != doublePageMode){
            onPageViewChanged();
        }
        
        _currentZoom = _pdfView.getZoom();
        _progressZoom = (int) ((_currentZoom / _defaultZoom)*100.0f); // 100 이면 1.0
        
        
        if(_progressZoom <= 100){
            // 초기 화면 보다 확대되지 않았을 때는 Map View 를 안보여준다.
            this.setVisibility(GONE);
        }else{
            this.setVisibility(VISIBLE);
        }
        
        if(isShown()){
            postInvalidate();
        }
        
    }
    
    /**
     * Message codes for _handler; the public update methods only queue them, so the work runs on
     * the handler's thread in the order queued.
     */
    private static final int MSG_UPDATE_THUMBNAIL = 101;
    private static final int MSG_UPDATE_MESURE = 102;
    private static final int MSG_UPDATE_ALIGN_LEFT = 103;
    private static final int MSG_UPDATE_ALIGN_RIGHT = 104;
    private void updateLayout(){
        _handler.sendEmptyMessage(MSG_UPDATE_MESURE);
    }
    public void updateAlignLeft(){
        _handler.sendEmptyMessage(MSG_UPDATE_ALIGN_LEFT);
    }
    public void updateAlignRight(){
        _handler.sendEmptyMessage(MSG_UPDATE_ALIGN_RIGHT);
    }
    

    /**
     * Bounds are read before setMapViewSize, which needs them; the thumbnail, measure and
     * alignment messages are then handled in that order.
     */
    public void onOpenPageComplete() {
        _defaultZoom = _pdfView.getZoom();
        _currentZoom = _defaultZoom;
        _pdfPageBounds = _pdfView.getPageBounds();
        setMapViewSize(_pdfPageBounds); // 맵용 뷰가 사용될 사이즈 지정
        
        updateThumbnail();
        updateLayout();
        
        // 기본 정렬에 따른 위치 지정
        if(defaultAlignLeft){
            updateAlignLeft();
        }else{
            updateAlignRight();
        }
    }

    /**
     * Recycling and clearing the thumbnail makes the next thumbnail message render even though the
     * page number is unchanged, since its cache check needs a non-null bitmap.
     */
    public void onPageViewChanged() {
        
        if(_thumbnail != null){
            _thumbnail.recycle();
            _thumbnail = null;
        }
        
        doublePageMode = _pdfView.isDoublePageViewing();
        
        _defaultZoom = _pdfView.getZoom();
        _currentZoom = _defaultZoom;
        _pdfPageBounds = _pdfView.getPageBounds();
        setMapViewSize(_pdfPageBounds); // 맵용 뷰가 사용될 사이즈 지정
        
        updateThumbnail();
        updateLayout();
        
        // 사용자가 MapView 를 옮기지 않은 경우에만 기본 위치로 정렬
        String tag = (String) getTag();
        if(tag == null || !tag.equals("moved")){
            if(defaultAlignLeft){
                updateAlignLeft();
            }else{
                updateAlignRight();
            }
        }
        
    }
    
    /**
     * Values are stored even while hidden; the percentage and redraw are updated only while the
     * view is shown.
     */
    public void onFrameRendered() {
        
        if(_pdfView != null){
            _currentZoom = _pdfView.getZooming();
            _pdfPageBounds = _pdfView.getPageBounds();
            _screenWidth = _pdfView.getWidth();
            _screenHeight = _pdfView.getHeight();
        }
        

        if(isShown()){
            _progressZoom = (int) ((_currentZoom / _defaultZoom)*100.0f); // 100 이면 1.0
            postInvalidate();
        }
        
    }


    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructed the
     * view.
     */
    @SuppressLint("HandlerLeak")
    private Handler _handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
            switch(msg.what){
                case MSG_UPDATE_MESURE:
                    // The sizes are passed straight as measure specs; onMeasure ignores specs, so
                    // this only triggers a measure pass with the current map size.
                    measure((int)_mapViewWidth, (int)_mapViewHeight + pageNumViewHeight);
                    break;
                case MSG_UPDATE_THUMBNAIL:
                    
                    if(_pdfView == null){
                        return;
                    }
                    
                    // The worker compares against this captured page so a render for a page the
                    // reader has left is dropped, leaving thumbnail, label and cached index
                    // untouched.
                    final int workPage = _pdfView.getPage();

                    // A bitmap already cached for the current page makes this request a no-op.
                    if(_thumbnail != null && _pdfpageIndex == workPage){
                        return;
                    }
                    
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                // The previous bitmap is held so it can be recycled once the new
                                // one is in place.
                                final Bitmap _recycle = _thumbnail;
                                Bitmap thumb = null;
                                int _try = 0;
                                
                                // Up to six attempts with a 200 ms pause after each failure, about
                                // 1.2 s in all, since _try reaches 5 only after the sixth pause.
                                // While _mapViewWidth is not positive no render is tried, but the
                                // pauses still run and thumb stays null.
                                while(true){
                                    if(workPage != _pdfView.getPage()){
                                        // 이미 다른 페이지로 넘어갔음. 처리 중단
                                        return;
                                    }
                                    
                                    if(_mapViewWidth > 0){
                                        thumb = _pdfView.thumbnail(workPage, (int) _mapViewWidth);
                                    }
                                    if(thumb != null){
                                        break;
                                    }
                                    Thread.sleep(200); // 200 msec
                                    if(_try++ >= 5){
                                        break;
                                    }
                                }
                                // Assigned even when every attempt failed, so the map can lose its
                                // thumbnail and fall back to the plain fill.
                                _thumbnail = thumb;
                                _pdfPageNum = _pdfView.getPageLabel(workPage) + " / " + _pdfView.getPageLabel(_pdfView.getPageCount());


                                _currentZoom = _pdfView.getZoom();
                                _progressZoom = (int) ((_currentZoom / _defaultZoom)*100.0f); // 100 이면 1.0
                                if(_recycle != null){
                                    // Recycling is posted to the handler so it runs on that thread
                                    // after the swap rather than on this worker.
                                    _handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            _recycle.recycle();
                                        }
                                    });
                                }
                            }catch(Exception e){
                            }
                            
                            _pdfpageIndex = workPage;
                            
                            if(isShown()){
                                postInvalidate();
                            }
                        }
                    }).start();  
                    break;
                case MSG_UPDATE_ALIGN_LEFT:
                    setDefaultAlignMapView(true);
                    break;
                case MSG_UPDATE_ALIGN_RIGHT:
                    setDefaultAlignMapView(false);
                    break;
                default:break;
            }
        }
    };
    
    
    /**
     * 맵용 뷰가 사용될 사이즈 지정<br>
     * 맵뷰의 최대 사이즈 지정<br>
     * 넘어온 pageBounds(문서의 실제 사이즈 비율)에 따라서 최대 사이즈 지정<br>
     */
    private void setMapViewSize(RectF pageBounds) {
        
        // Null or empty bounds keep the previous size.
        if(pageBounds == null || pageBounds.isEmpty()){
            return;
        }
        
        setDefaultMapViewSize();
    
        float pdfWidth = pageBounds.width();
        float pdfHeight = pageBounds.height();
        
        // Example: a 1600 x 1000 display in single-page mode gives 400 x 250; width is larger, so
        // ratio = 250 / 1200 for an 800 x 1200 page and width becomes 800 * 0.208, about 167.
        if(_mapViewWidth > _mapViewHeight){
            // 가로 보기
            _mapViewRatio = _mapViewHeight / pdfHeight;
            _mapViewWidth = pdfWidth * _mapViewRatio;
            
        }else{
            // 세로 보기
            _mapViewRatio = _mapViewWidth / pdfWidth;
            _mapViewHeight = pdfHeight * _mapViewRatio;
        }
        
        
    }
    
    
    /**
     * Uses the display size, not the PDFView size, divided by 4.75 in double-page mode and 4
     * otherwise; needs _context and _pdfView set.
     */
    private void setDefaultMapViewSize(){
        
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        
        float divisionScale;
        if(_pdfView.isDoublePageViewing()){
            divisionScale = 4.75f;
        }else{
            divisionScale = 4.0f;
        }
        
        _mapViewWidth = dm.widthPixels / divisionScale;
        _mapViewHeight = dm.heightPixels / divisionScale;
        
    }


    /**
     * 전체 맵영역 사각형 구하기 함수<br>
     * 끝부분에 있는 값/실제 파일크기 값 = ratio<br>
     */
    private void makeMapData(RectF pageBounds) {
        
        // Empty bounds clear the map area, after which onDraw draws only the view background.
        if(isEmptyArea(pageBounds)){
            _mapArea.setEmpty();
            return;
        }
        
        float pdfWidth = pageBounds.width();
        float pdfHeight = pageBounds.height();
        
        float mapWidth = _mapViewWidth;
        float mapHeight = _mapViewHeight;
        
        float areaLeft = 0.0f;
        float areaTop = 0.0f;
        
        
        // The page is fitted along its longer side and centred along the shorter one. For a square
        // page, the map is fitted along its width.
        if(pdfHeight > pdfWidth){
            // 세로 보기
            _mapViewRatio = mapHeight / pdfHeight;
            // The ratio just set comes from the current, zoomed bounds, so it converts on-screen
            // page pixels to map pixels as makeNaviData needs; the leftover width is split to
            // centre the page.
            areaLeft = (mapWidth - (pdfWidth * _mapViewRatio)) / 2.0f;
            mapWidth -= areaLeft;
        }else if(pdfWidth > pdfHeight){
            // 가로 보기
            _mapViewRatio = mapWidth / pdfWidth;
            areaTop = (mapHeight - (pdfHeight * _mapViewRatio)) / 2.0f;
            mapHeight -= areaTop;
        }else{
            // 동등 보기
            _mapViewRatio = mapWidth / pdfWidth;
        }
        // Example with 3 px padding, a 21 px strip, a 200 x 250 map and an 800 x 1200 page: ratio
        // 0.208, areaLeft 16.7, mapWidth 183.3, giving left 19.7, top 24, right 180.3, bottom 268.
        _mapArea.set(viewPaddingValue + areaLeft, pageNumViewHeight + viewPaddingValue + areaTop, mapWidth - viewPaddingValue, pageNumViewHeight + mapHeight - viewPaddingValue);
    }

    
    /**
     * 현재 위치 표시 사각형 영역 구하기
     */
    private void makeNaviData(RectF pageBounds) {
        
        if(isEmptyArea(pageBounds) || isEmptyArea(_mapArea)){
            _naviArea.setEmpty();
            return;
        }
        
        if(_mapViewRatio <= 0){
            _naviArea.setEmpty();
            return;
        }
        
        // pageBounds 값은 확대비율에 따라 달라짐
        // _screenWidth, _screenHeight 값은 PDFView 의 크기
        // 화면에 보이는 영역을 맵 비율로 환산한 것이 Navi 영역
        
        float naviLeft = _mapArea.left - (pageBounds.left * _mapViewRatio);
        float naviTop = _mapArea.top - (pageBounds.top * _mapViewRatio);
        float naviRight = _mapArea.right + ((_screenWidth - pageBounds.right) * _mapViewRatio);
        float naviBottom = _mapArea.bottom + ((_screenHeight - pageBounds.bottom) * _mapViewRatio);
        
        // Each edge is the map edge shifted by the off-screen part of the page: page left -400 px
        // at ratio 0.1 moves the left edge 40 px right; page right 1600 px on a 1000 px screen
        // moves the right edge 60 px left.
        _naviArea.set(naviLeft, naviTop, naviRight, naviBottom);
    }
    
    
    /**
     * Null counts as empty, so callers need no separate null check.
     */
    private boolean isEmptyArea(RectF area) {
        if(area == null){
            return true;
        }
        if(area.isEmpty()){
            return true;
        }
        if(area.height() <= 0.0f){
            return true;
        }
        if(area.width() <= 0.0f){
            return true;
        }
        return false;
    }
    
    
    public void release() {
        
        setVisibility(GONE);
        
        if(_thumbnail != null){
            _thumbnail.recycle();
            _thumbnail = null;
        }
        
    }
    
    
    /**
     * PDFView의 크기에 따라 Map의 위치 지정
     */
    private void setDefaultAlignMapView(boolean alignLeft) {
        // 맵뷰 초기 위치 지정
        
        FrameLayout.LayoutParams params;
        // Requires FrameLayout.LayoutParams. Left alignment offsets by the map width plus 30 dp;
        // right alignment leaves 30 dp to the right edge, e.g. a 1000 px PDFView, 250 px map and
        // 30 dp = 60 px give leftMargin 690. Top margins subtract 150 dp and 160 dp respectively.
        if(alignLeft){
            // 맵뷰 위치 Left
         params = (FrameLayout.LayoutParams) getLayoutParams();
            params.leftMargin = (int)_mapViewWidth + LayoutConfig.getDipToPixel(getContext(), 30);
            params.topMargin = _pdfView.getHeight() - (int)_mapViewHeight - LayoutConfig.getDipToPixel(getContext(), 150);
            setLayoutParams(params);
        }else{
            // 맵뷰 위치 Right
            params = (FrameLayout.LayoutParams) getLayoutParams();
            params.leftMargin = _pdfView.getWidth() - (int)_mapViewWidth - LayoutConfig.getDipToPixel(getContext(), 30);
            params.topMargin = _pdfView.getHeight() - (int)_mapViewHeight - LayoutConfig.getDipToPixel(getContext(), 160);
            setLayoutParams(params);
        }
    }

    /**
     * doublePageMode 설정값을 가져오기
     */
    public boolean isDoublePageMode() {
        return doublePageMode;
    }
    
    /**
     * doublePageMode 설정값을 지정하기
     */
    public void setDoublePageMode(boolean doublePageMode) {
        // updateZoom compares this with the PDFView's mode, so a value that differs forces a
        // rebuild on the next call.
        this.doublePageMode = doublePageMode;
    }

    /**
     * 기본 정렬이 Left 인가 Right 인가 판별
     */
    public boolean isDefaultAlignLeft() {
        return defaultAlignLeft;
    }

    /**
     * 기본 정렬이 Left 인가 Right 인가 설정
     */
    public void setDefaultAlignLeft(boolean defaultAlignLeft) {
        // Read only by onOpenPageComplete and onPageViewChanged, so a change applies from the next
        // of those calls.
        this.defaultAlignLeft = defaultAlignLeft;
    }
    
}
