/*
 * Copies localized strings from the Android resource table into the static text fields of the
 * reader library's Message class, so that code reading those fields shows this app's wording. A
 * caller passes a Context to init, which raises a static flag and then fills each field from
 * context.getString in one straight pass with no branches. isInited lets callers check whether
 * that pass has been entered. The fields are static and shared across the process, so the Context
 * that last ran init decides the text every later reader of Message sees. Until init runs, those
 * fields keep whatever values Message itself gives them.
 */
package udk.android.visangviewer.conf;

import android.content.Context;

import com.visang.smart_teaching.R;

import udk.android.reader.res.Message;

/**
 * Both members are static and no instance state exists, so callers reach everything through the
 * class name and nothing here depends on which object calls it.
 */
public class PDFReaderViewMessage {

	/**
	 * Starts false when the class loads and is only ever set to true in this class; nothing here
	 * clears it, so after the first init it stays true for the rest of the process.
	 */
	private static boolean inited = false;
	
	/**
	 * Lets a caller skip a second init. init itself never reads this flag, so calling init again
	 * still reloads every field rather than returning early.
	 */
	public static boolean isInited()
	{
		return inited;
	}
	
	/**
	 * Each getString call resolves its resource against the given Context's configuration at the
	 * moment of the call, so the text matches whatever locale that Context reports then. A second
	 * call after a configuration change overwrites every field below with freshly resolved
	 * strings, and the last caller's locale wins for all later readers of Message.
	 */
	public static void init(Context context)
	{
		// The flag is raised before the first lookup, so it records that init was entered rather
		// than that every field below was filled; if any getString call threw, the flag would stay
		// true with only the earlier fields updated.
		inited = true;
		
		// Search option - 어플리케이션에서 사용하는 검색 옵션의 문자열을 설정합니다.
		// Specify search option strings for application
		Message.CASE_SENSITIVE					= context.getString(R.string.검색_대소문자구분);
		Message.WHOLE_WORD_ONLY					= context.getString(R.string.검색_전체단어일치);
		Message.MULTI_WORDS						= context.getString(R.string.검색_여러단어처리);
		Message.EXACTLY							= context.getString(R.string.검색_정확히);	
		Message.OR	 							= context.getString(R.string.검색_OR);	
		Message.AND								= context.getString(R.string.검색_AND);	
		Message.DIRECTION						= context.getString(R.string.검색_진행방향);
		Message.NORMAL							= context.getString(R.string.검색_정방향);
		Message.REVERSE							= context.getString(R.string.검색_역방향);
		Message.START_FROM						= context.getString(R.string.검색_시작위치);
		Message.FIRST_PAGE						= context.getString(R.string.검색_첫페이지);
		Message.LAST_PAGE						= context.getString(R.string.검색_마지막페이지);		
		Message.ENTER_A_WORD					= context.getString(R.string.검색어를입력해주세요);
		Message.EXECUTE_LINK					= context.getString(R.string.링크실행);
		Message.COLLAPSE_ITEM					= context.getString(R.string.항목접기);
		Message.EXPAND_ITEM						= context.getString(R.string.항목펼치기);

		// A blank line separates groups of assignments, but the order does not matter. Each line
		// is an independent store, and no later line reads a field set earlier.
		Message.NO_OUTLINES_INCLUDED				= context.getString(R.string.문서에목차정보가포함되어있지않습니다);
		Message.OUTLINES						= context.getString(R.string.목차);
		
		// The next assignment spans two lines: the field name sits on one line and its getString
		// call on the following one, forming a single statement that ends at the semicolon.
		Message.DOCUMENT_HAS_BEEN_MODIFIED_SAVE_IT	= context.getString(R.string.문서가변경되었습니다_저장하시겠습니까);
		Message.THIS_DOCUMENT_HAS_BEEN_OPENED_FROM_DATA_STREAM_CHANGE_CANNOT_BE_SAVED
													= context.getString(R.string.이문서는스트림으로부터열렸습니다_변경사항은저장되지않습니다);
		
		Message.MENU							= context.getString(R.string.메뉴);
		Message.TOOLBAR							= context.getString(R.string.툴바);
		Message.NAVIGATION						= context.getString(R.string.네비게이션);
		
		// context menu
		Message.SCRAP							= context.getString(R.string.스크랩);
		Message.VOICE_READING					= context.getString(R.string.컨텍스트메뉴_음성낭독);
		Message.WEB								= context.getString(R.string.컨텍스트메뉴_웹검색);
		
		// Every field from here on follows the same pattern: one getString(int) call per field,
		// with no fallback and no format arguments. If a resource holds placeholders, they reach
		// Message unformatted and are left for whoever reads the field to fill.
		Message.SELECTED_TEXT_IS_SUCCESSFULLY_COPIED				= context.getString(R.string.선택한텍스트가클립보드에복사되었습니다);
		Message.TARGET_PAGE_IS_DISPLAYED_BY_THIS_HYPERTEXT_LINK		= context.getString(R.string.링크를통해대상페이지로이동합니다);
		Message.SELECTED_TEXT_IS_SEARCHED_ON_THE_WEB				= context.getString(R.string.선택한텍스트에대한정보를검색합니다);
		Message.INCORRECT_URI_FORMAT								= context.getString(R.string.처리할수없는URI형식입니다);
		// The long field name again wraps onto a second line; the getString call below belongs to
		// this assignment, not to a separate statement.
		Message.DATA_COMMUNICATION_CAN_BE_CHARGED_IF_MOBILE_CONNECTION_IS_USED_INSTEAD_OF_WIFI
																	= context.getString(R.string.데이터통신을위해3g를사용하는경우데이터요금이청구될수있습니다);
		Message.ACTION_OF_THE_FOLLOWING_URL_IS_ACTIVATED			= context.getString(R.string.링크를통해다음웹페이지를탐색합니다);
		Message.LAUNCH_THE_FOLLOWING_APPLICATION_THAT_IS_DEFINED_IN_THE_URL_LINK
																	= context.getString(R.string.링크에정의된다음어플리케이션을실행합니다);
		Message.VOICE_READING_WILL_BE_STARTED_WITH_FOLLOWING_LANGUAGE
																	= context.getString(R.string.다음언어로낭독을시작합니다);
		Message.LANGUAGE_CHANGE										= context.getString(R.string.언어변경);
		Message.THERE_IS_NO_LANGUAGE_DATA_FOR_VOICE_READING_IN_THIS_DEVICE
																	= context.getString(R.string.낭독에사용할수있는언어데이터가없습니다);
		Message.IGNORE												= context.getString(R.string.무시);
		Message.SEARCH_DATA											= context.getString(R.string.데이터검색);
		Message.THERE_IS_NO_TEXT_IN_THIS_PAGE						= context.getString(R.string.텍스트가존재하지않는페이지입니다);
		Message.THERE_IS_NO_TEXT_IN_THIS_COLUMN						= context.getString(R.string.텍스트가존재하지않는컬럼입니다);
		Message.PLEASE_INPUT_PAGE_TO_GO								= context.getString(R.string.이동할페이지를입력해주세요);
		Message.PLEASE_INPUT_DESCRIPTION							= context.getString(R.string.설명을입력해주세요);
		Message.BOOKMARK_IS_ADDED									= context.getString(R.string.북마크하였습니다);
		Message.BOOKMARK_IS_DELETED								= context.getString(R.string.북마크를삭제하였습니다);
		Message.ARE_YOU_SURE_YOU_WANT_TO_DELETE					= context.getString(R.string.삭제하시겠습니까);
		
		// These resource keys match the field names, but the text still comes from the resource
		// files, so each locale's resources may word these entries differently.
		Message.A4													= context.getString(R.string.A4);
		Message.A3													= context.getString(R.string.A3);
		Message.LETTER												= context.getString(R.string.LETTER);
		Message.LEGAL												= context.getString(R.string.LEGAL);
		Message.CUSTOM												= context.getString(R.string.사용자정의);
		Message.THIS_PAGE_HAS_NO_TEXT								= context.getString(R.string.이페이지에는텍스트가없습니다);
		
		Message.TYPE_WRITER											= context.getString(R.string.타이프라이터);
		Message.AUDIO_RECORDING										= context.getString(R.string.음성녹음);
		Message.NOW_RECORDING										= context.getString(R.string.녹음중입니다);
		Message.WOULDYOU_INSERT_CREATED_MEDIA_DATA_INTO_THE_DOCUMENT
																	= context.getString(R.string.생성된미디어데이터를문서에삽입하시겠습니까);
		
		Message.PUNCH												= context.getString(R.string.구멍뚫기);
		Message.DELETE_CONTENTS_IN_THE_SELECTED_AREA				= context.getString(R.string.선택영역의내용을지웁니다);
		Message.SCRAP_ORTHOGONAL_POLYGON							= context.getString(R.string.스크랩_직각다각형);
		Message.SCRAP_FREE											= context.getString(R.string.스크랩_자유);
		
		Message.WOULDYOU_DELETE_THIS_PAGE							= context.getString(R.string.이페이지를삭제하시겠습니까);
		Message.YOU_CAN_REMOVE_ONLY_ADDED_PAGE						= context.getString(R.string.사용자가추가한페이지만삭제할수있습니다);
		
		Message.SIGNATURE											= context.getString(R.string.서명);
		Message.CERTIFICATE											= context.getString(R.string.인증서);
		Message.NEXT												= context.getString(R.string.다음);
		Message.IMPORT_EXISTING_CERTIFICATE							= context.getString(R.string.인증서가져오기);
		Message.CREATE_NEW_SELFSIGNED_CERTIFICATE					= context.getString(R.string.새셀프사인드인증서만들기);	
		Message.INVALID_CERTIFICATE_OR_WRONG_PASSWORD				= context.getString(R.string.인증서가올바르지않거나패스워드가잘못되었습니다);
		Message.INVALID_FILE_PATH									= context.getString(R.string.파일경로가잘못되었습니다);
		Message.SIGNATURE_IS_VALID									= context.getString(R.string.서명이유효합니다);
		Message.SIGNATURE_IS_INVALID								= context.getString(R.string.서명이유효하지않습니다);
		Message.DOCUMENT_HAS_BEEN_ALTERED_OR_CORRUPTED_OR_RESIGNED_SINCE_IT_WAS_SIGNED
																	= context.getString(R.string.문서가서명된이후변경되거나손상되거나재서명되었습니다);
		Message.DOCUMENT_HAS_NOT_BEEN_MODIFIED_SINCE_THIS_SIGNATURE_WAS_APPLIED
																	= context.getString(R.string.문서가서명된이후수정되지않았습니다);
		
		// EXPAND and COLLAPSE read different resources from EXPAND_ITEM and COLLAPSE_ITEM earlier
		// in this method, so the two pairs can carry different wording even though their names are
		// alike.
		Message.EXPAND												= context.getString(R.string.펴기);
		Message.COLLAPSE											= context.getString(R.string.접기);
		Message.NO_TITLE											= context.getString(R.string.제목없음);
		Message.COMPACTION 											= context.getString(R.string.컴팩션);
		Message.SAVE												= context.getString(R.string.저장);		
		Message.OPTIMIZATION										= context.getString(R.string.최적화);		
		Message.PAGE_LAYOUT											= context.getString(R.string.페이지레이아웃);
		Message.PAGE_LAYOUT_SINGLE_PAGE 							= context.getString(R.string.페이지레이아웃_단면보기);
		Message.PAGE_LAYOUT_DOUBLE_PAGE_COVER						= context.getString(R.string.페이지레이아웃_양면보기_표지있음);
		Message.PAGE_LAYOUT_DOUBLE_PAGE_NO_COVER					= context.getString(R.string.페이지레이아웃_양면보기_표지없음);

		// From here on several assignments drop the column alignment used above; the formatting
		// has no effect on the values stored.
		Message.FILE_ATTACHMENT = context.getString(R.string.파일첨부);
		Message.OPEN_THE_ATTACHED_FILE_ONLY_IF_YOU_ARE_SURE_IT_IS_SAFE = context.getString(R.string.첨부된파일이안전하다고확신할수있는경우에만기능을사용하십시오);
		
		Message.ANNOTATION = context.getString(R.string.주석);
		
		Message.FORMFIELD = context.getString(R.string.폼필드);
		Message.CONTINUOUS = context.getString(R.string.연속);
		Message.DRAWING = context.getString(R.string.그리기);
		
		Message.FLASH_IS_NOT_SUPPORTED										= context.getString(R.string.플래시는지원되지않습니다);
		
		Message.UNSYNCRONIZED_DATA_EXIST_WOULD_YOU_SYNCRONIZE_THIS_DOCUMENT	= context.getString(R.string.동기화되지않은데이터가존재합니다_이문서를동기화하시겠습니까);
		
		// SEND and SEND_TO, on the next line, both read the same resource key, so the two fields
		// always hold identical text, and changing that one resource changes both.
		Message.SEND = context.getString(R.string.보내기);
		Message.SEND_TO = context.getString(R.string.보내기);
		Message.SAVE_AS_FILE = context.getString(R.string.파일로저장);
		Message.SAVE_AS = context.getString(R.string.다른이름으로저장);
		Message.EXPORT = context.getString(R.string.내보내기);
		Message.IMPORT = context.getString(R.string.가져오기);
		Message.WOULDYOU_CLEAR_ALL_FORM_FIELD_DATA = context.getString(R.string.모든서식데이터를클리어하시겠습니까);
		Message.IT_IS_IMPOSSIBLE_TO_RESTORE_FLATTENED_ANNOTATION_ABORIGINALLY_LATER = context.getString(R.string.플래튼된주석은이후에원래의상태로복구될수없습니다);
		Message.SELECT_ALL = context.getString(R.string.전체선택);
		Message.NO_ITEM_IS_SELECTED = context.getString(R.string.선택된항목이없습니다);
		
		// The space before the dot in context .getString is legal Java whitespace and calls the
		// same method as the other lines.
		Message.TYPE = context .getString(R.string.타입);
		Message.SEARCH = context .getString(R.string.검색);
		Message.REPLY = context.getString(R.string.답글);
		Message.CLOSE = context.getString(R.string.닫기);
		Message.NOTIFY = context.getString(R.string.알림);
		Message.CONFIRM = context.getString(R.string.확인);
		Message.CANCEL = context.getString(R.string.취소);
		Message.YES = context.getString(R.string.예);
		Message.NO = context.getString(R.string.아니오);
		Message.PROPERTIES = context.getString(R.string.속성);
		Message.DELETE = context.getString(R.string.삭제);
		Message.FLATTEN = context.getString(R.string.플래튼);
		Message.OPEN = context.getString(R.string.열기);
		Message.PREVIEW = context.getString(R.string.미리보기);
		Message.ADD = context.getString(R.string.추가);
		Message.EDIT = context.getString(R.string.편집);
		Message.ANNOTATION_LIST = context.getString(R.string.주석목록);
		Message.WOULDYOU_CREATE_ANNOTATION_COPY = context.getString(R.string.주석을위한복사본을생성하시겠습니까);
		
		Message.WOULDYOU_DELETE_THIS_ANNOTATION = context.getString(R.string.이주석을삭제하시겠습니까);
		Message.WOULDYOU_DELETE_THIS_FILE = context.getString(R.string.선택한파일을삭제하시겠습니까);
		Message.SELECTED_FILE_ALREADY_EXISTS_WOULDYOU_OVERWRITE_THIS_FILE
												= context.getString(R.string.선택한파일은이미존재합니다_덮어쓰시겠습니까);
		// Message - Progress
		Message.INITIALIZING = context.getString(R.string.초기화중입니다);
		Message.PROCESSING = context.getString(R.string.처리중입니다);
		// Message - Result
		Message.PROCESS_COMPLETED = context.getString(R.string.처리되었습니다);
		
		// Message - Error
		Message.ERROR_OCCURRED = context.getString(R.string.오류가발생하였습니다);
		Message.ERROR_INCORRECT_FILEPATH = context.getString(R.string.오류_잘못된파일경로입니다);
		Message.ERROR_CANT_OPEN_THIS_DOCUMENT = context.getString(R.string.오류_문서를열수없습니다);
		Message.ERROR_CANT_SAVE_THIS_DOCUMENT = context.getString(R.string.오류_문서를저장할수없습니다);
		Message.ERROR_SDCARD_ACCESS_FAILURE = context.getString(R.string.오류_SD카드에접근할수없습니다);

		// The resource key differs from the field name in wording, so a maintainer tracing where
		// this text appears should search for the field, not for the key.
		Message.PLEASE_REGISTER_SKIPPED_WITH_LINE_DELIMITER 	=  context.getString(R.string.생략하고읽지않을기호나단어문장들을줄바꿈으로구분하여등록해주요);
		
		Message.NOTE 											=  context.getString(R.string.컨텍스트메뉴_노트);
		Message.FREEHAND										=  context.getString(R.string.컨텍스트메뉴_필기);
		Message.FIGURE 											=  context.getString(R.string.컨텍스트메뉴_도형);
		Message.RECTANGLE 										=  context.getString(R.string.컨텍스트메뉴_사각형);
		Message.OVAL 											=  context.getString(R.string.컨텍스트메뉴_타원);
		Message.LINE 											=  context.getString(R.string.컨텍스트메뉴_선);
		Message.ARROW											=  context.getString(R.string.컨텍스트메뉴_화살표);
		Message.TEXT_BOX 										=  context.getString(R.string.컨텍스트메뉴_텍스트상자);
		Message.IMAGE 											=  context.getString(R.string.컨텍스트메뉴_이미지);
		Message.HIGHLIGHT 										=  context.getString(R.string.컨텍스트메뉴_강조);
		Message.STRIKEOUT										=  context.getString(R.string.컨텍스트메뉴_취소선);
		Message.UNDERLINE										=  context.getString(R.string.컨텍스트메뉴_밑줄);
		Message.ADD_ANNOTATION 									=  context.getString(R.string.컨텍스트메뉴_주석달기);
		
		Message.CHOOSE_COLOR									=  context.getString(R.string.색상선택);
		Message.RECENT_CHOSEN									=  context.getString(R.string.최근선택);
		Message.RED												=  context.getString(R.string.빨강);
		Message.GREEN											=  context.getString(R.string.초록);
		Message.BLUE											=  context.getString(R.string.파랑);
		Message.SATURATION										=  context.getString(R.string.채도);
		Message.BRIGHTNESS										=  context.getString(R.string.명도);
		Message.FONT_SIZE										=  context.getString(R.string.폰트사이즈);
		Message.OPACITY											=  context.getString(R.string.불투명도);
		Message.COLOR											=  context.getString(R.string.색상);
		Message.INNER_COLOR										=  context.getString(R.string.채우기색상);
		Message.NONE											=  context.getString(R.string.없음);
		
		Message.SUBJECT											=  context.getString(R.string.주제);
		Message.AUTHOR											=  context.getString(R.string.작성자);
		Message.ICON											=  context.getString(R.string.아이콘);
		
		Message.BORDER_WIDTH 									=  context.getString(R.string.선두께);
		Message.START											=  context.getString(R.string.시작);
		Message.END												=  context.getString(R.string.끝);
		
		Message.HEAD_TYPE_NONE 									=  context.getString(R.string.헤드타입_없음);
		Message.HEAD_TYPE_SQUARE 								=  context.getString(R.string.헤드타입_사각형);
		Message.HEAD_TYPE_CIRCLE 								=  context.getString(R.string.헤드타입_원형);
		Message.HEAD_TYPE_OPEN_ARROW 							=  context.getString(R.string.헤드타입_열린화살표);
		
		Message.LOCK 											=  context.getString(R.string.잠금);
		Message.LOCK_POSITION_AND_SCALE 						= context.getString(R.string.위치와크기잠금);
		
		// These keys are lowercase while the fields are uppercase. The lookup goes through the
		// generated R id, so only the key in the resource XML has to match R.string.undo and
		// R.string.redo.
		Message.UNDO 											= context.getString(R.string.undo);
		Message.REDO 											= context.getString(R.string.redo);
		
		Message.DRAG_TEXT_ON_THE_SCREEN 						= context.getString(R.string.화면상의텍스트를드래그하세요);
		Message.DRAW_ON_THE_SCREEN 								= context.getString(R.string.화면에그리세요);
		// The field name below wraps onto a second line. Its resource key is much shorter than the
		// field name and does not mirror it, so the key and the field cannot be matched by name
		// alone.
		Message.ONE_FINGER_DRAG_FOR_DRAW_TWO_FINGER_DRAG_FOR_SCROLL_WITHIN_CURRENT_PAGE
																= context.getString(R.string.필기_설명);
		Message.ONE_FINGER_DRAG_FOR_SELECT_TEXT_TWO_FINGER_DRAG_FOR_SCROLL_WITHIN_CURRENT_PAGE	
																= context.getString(R.string.연속마크업_설명);
		Message.TAP_THE_SCREEN 									= context.getString(R.string.화면을탭하세요);
		
		Message.CREATED_DATE									= context.getString(R.string.생성날짜);
		Message.MODIFIED_DATE									= context.getString(R.string.수정날짜);
		
		Message.THERE_IS_NO_CONTENT								= context.getString(R.string.내용없음);
		Message.PLEASE_INPUT_CONTENTS							= context.getString(R.string.내용을입력하세요);
		
		// Reads the same resource key as ENTER_A_WORD near the top of this method, so both fields
		// always hold identical text, and editing that one string changes both.
		Message.PLEASE_INPUT_WORD_FOR_SEARCH					= context.getString(R.string.검색어를입력해주세요);
		
		Message.PLAY											= context.getString(R.string.재생);
		Message.PAUSE											= context.getString(R.string.일시정지);
		Message.STOP											= context.getString(R.string.중지);
		Message.FULLSCREEN										= context.getString(R.string.전체화면);
		Message.PLAYLIST										= context.getString(R.string.플레이리스트);
		
    	// Tools
		Message.BRUSH = context.getString(R.string.브러시);
		// The mixed tab and space indentation in this group does not affect the assignments; each
		// line still stores one string into one field.
		Message.PEN = context.getString(R.string.펜);
    	Message.AIR_BRUSH = context.getString(R.string.에어브러시);
    	Message.SPRAY = context.getString(R.string.스프레이);
		Message.ERASER = context.getString(R.string.지우개);
		
		Message.DEGREE = context.getString(R.string.각도);
		
		// Rotate/Crop
		Message.RANGE_OF_APPLICATION = context.getString(R.string.적용범위);
		// The next entries are loaded independently, like the rest; nothing here links them to the
		// RANGE_OF_APPLICATION text assigned just above.
		Message.ENTIRE_DOCUMENT = context.getString(R.string.문서전체);
		Message.PARTS_OF_DOCUMENT = context.getString(R.string.특정범위);
		Message.CURRENT_PAGE = context.getString(R.string.현재페이지);
		Message.ALL_ODD_PAGES = context.getString(R.string.모든홀수페이지);
		Message.ALL_EVEN_PAGES = context.getString(R.string.모든짝수페이지);
		Message.ROTATE_PAGE = context.getString(R.string.페이지회전);
		Message.CROP_PAGE = context.getString(R.string.페이지잘라내기);
		Message.CHOOSE_AREA = context.getString(R.string.영역을선택하세요);
		
		// Permission
		Message.DRM_NO_PERMISION_FOR_TEXTCOPY	= context.getString(R.string.DRM_텍스트복사를금지하도록권한설정이되어있는파일입니다);
		// This is the last assignment. Any Message field not assigned in this method keeps
		// Message's own value after init, so a new text field needs its own getString line added
		// here.
		Message.DRM_NO_PERMISION_FOR_ANNOTATION	= context.getString(R.string.DRM_주석작성을금지하도록권한설정이되어있는파일입니다);
	}
}
