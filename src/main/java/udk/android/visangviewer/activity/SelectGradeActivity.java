/*
 * Lets the user pick school levels and subjects, saves them, and opens the library screen. On
 * creation it chooses screen orientation by device type, wires every checkbox to one change
 * listener, and restores earlier choices from the "school" and "class" preference files. If both
 * are already saved and the launch extra is not "change", it forwards straight to the library. The
 * change listener keeps the subject boxes and the OK button consistent with the level boxes. The
 * click handler writes the current choices back as space-separated word lists, which onCreate
 * later matches by substring.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.io.InputStream;

import udk.android.util.CloseUtil;

public class SelectGradeActivity extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener
{
	/**
	 * Intent extra key read in onCreate; the value "change" stops the automatic forward, so a user
	 * with saved choices can still edit them.
	 */
	public static final String CHANGE_GRADE = "CHANGE_GRADE";

	static final String[] SCHOOL_MENU = new String[] { "초등학교", "중학교", "고등학교" };
	static final String[] ELEMENTERY_CLASS_MENU = new String[]{"음악", "미술", "체육"};
	static final String[] MEDLE_CLASS_MENU = new String[]{"a", "b", "c"};
	static final String[] HIGH_CLASS_MENU = new String[]{"국어교과군", "영어교과군", "수학교과군", "사회교과군", "과학교과군", "기술,가정교과군", "예술교과군", "체육교과군", "한문교과군", "교양교과군"};
	
	ListView listview = null;
	ScrollView scroll_listview = null;

	/**
	 * Space-terminated list of checked school levels, built in onClick and stored under key
	 * "school".
	 */
	private String school_name;
	/**
	 * Space-terminated list of checked subjects, built in onClick and stored under key "class".
	 */
	private String class_name;
	TextView bottomtext = null;

	private Button btn_ok;

	private CheckBox checkBox_Elementary;
	private CheckBox checkBox_Middle;
	private CheckBox checkBox_High;

	//과목
	private CheckBox checkBox_Language; //국어
	private CheckBox checkBox_English;  //영어
	private CheckBox checkBox_Math;  //수학
	private CheckBox checkBox_Social;  //사회
	private CheckBox checkBox_Science;  //과학
	private CheckBox checkBox_History;  //역사
	private CheckBox checkBox_Morals;  //도덕
	private CheckBox checkBox_Skillhome;  //기술, 가정
	private CheckBox checkBox_Music;  //음악
	private CheckBox checkBox_Art;  //미술
	private CheckBox checkBox_Sport;  //체육
	private CheckBox checkBox_Chinese;  //한문
	private CheckBox checkBox_Information;  //정보
	private CheckBox checkBox_Carrer;  //진로와 직업
	private CheckBox checkBox_Elementary_group;  //초등교과군

	private PopupWindow classPopWindow;
	private View listpopupview;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The tablet check spawns a getprop process, so orientation is decided before the layout
		// is inflated.
		if (checkTabletDeviceWithProperties())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_selectgrade);

		btn_ok = (Button)findViewById(R.id.selectgrade_ok_button);
		btn_ok.setOnClickListener(this);

		checkBox_Elementary = (CheckBox)findViewById(R.id.selectgrade_elementary_btn); //초등
		checkBox_Middle = (CheckBox)findViewById(R.id.selectgrade_middle_btn); //중등
		checkBox_High = (CheckBox)findViewById(R.id.selectgrade_high_btn); //고등

		checkBox_Language = (CheckBox)findViewById(R.id.subject_language);
		checkBox_English = (CheckBox)findViewById(R.id.subject_english);
		checkBox_Math = (CheckBox)findViewById(R.id.subject_math);
		checkBox_Social = (CheckBox)findViewById(R.id.subject_social);
		checkBox_Science = (CheckBox)findViewById(R.id.subject_science);
		checkBox_History = (CheckBox)findViewById(R.id.subject_history);
		checkBox_Morals = (CheckBox)findViewById(R.id.subject_morals);
		checkBox_Skillhome = (CheckBox)findViewById(R.id.subject_skillhome);
		checkBox_Music = (CheckBox)findViewById(R.id.subject_music);
		checkBox_Art = (CheckBox)findViewById(R.id.subject_art);
		checkBox_Sport = (CheckBox)findViewById(R.id.subject_sport);
		checkBox_Chinese = (CheckBox)findViewById(R.id.subject_chinese);
		checkBox_Information = (CheckBox)findViewById(R.id.subject_information);
		checkBox_Carrer = (CheckBox)findViewById(R.id.subject_career);
		checkBox_Elementary_group = (CheckBox)findViewById(R.id.subject_elementary);



		// Listeners are attached before saved choices are restored below, so each restoring
		// setChecked also runs onCheckedChanged and updates enabled states and the OK button.
		checkBox_Elementary.setOnCheckedChangeListener(this);
		checkBox_Middle.setOnCheckedChangeListener(this);
		checkBox_High.setOnCheckedChangeListener(this);

		checkBox_Language.setOnCheckedChangeListener(this);
		checkBox_English.setOnCheckedChangeListener(this);
		checkBox_Math.setOnCheckedChangeListener(this);
		checkBox_Social.setOnCheckedChangeListener(this);
		checkBox_Science.setOnCheckedChangeListener(this);
		checkBox_History.setOnCheckedChangeListener(this);
		checkBox_Morals.setOnCheckedChangeListener(this);
		checkBox_Skillhome.setOnCheckedChangeListener(this);
		checkBox_Music.setOnCheckedChangeListener(this);
		checkBox_Art.setOnCheckedChangeListener(this);
		checkBox_Sport.setOnCheckedChangeListener(this);
		checkBox_Chinese.setOnCheckedChangeListener(this);
		checkBox_Information.setOnCheckedChangeListener(this);
		checkBox_Carrer.setOnCheckedChangeListener(this);
		checkBox_Elementary_group.setOnCheckedChangeListener(this);

		initSystemUi();
		initClassMenu();

		Intent myIntent = getIntent();
		// getExtras is used without a fallback, so the launching intent must carry extras holding
		// CHANGE_GRADE.
		String change = myIntent.getExtras().getString(CHANGE_GRADE);

		SharedPreferences school_prefs_name = getSharedPreferences("school", MODE_PRIVATE);
		SharedPreferences class_prefs_name = getSharedPreferences("class", MODE_PRIVATE);

		// Both saved strings must be non-empty for the forward; finish() does not end this method,
		// so the restore steps below still run on the closing activity.
		if (!school_prefs_name.getString("school", "").isEmpty() && !class_prefs_name.getString("class", "").isEmpty()) {
			if (!change.equals("change")) {
				Intent intent = new Intent(SelectGradeActivity.this, LibraryActivity.class);
				startActivity(intent);
				finish();
			}
		}

		// Levels are restored before subjects so the subject boxes are enabled first. For a saved
		// "중등 고등 ", checking Middle runs while High is still unchecked, so Chinese is unchecked
		// and disabled; checking High then enables it.
		if (school_prefs_name.getString("school", "").contains("초등"))
			checkBox_Elementary.setChecked(true);
		if (school_prefs_name.getString("school", "").contains("중등"))
			checkBox_Middle.setChecked(true);
		if (school_prefs_name.getString("school", "").contains("고등"))
			checkBox_High.setChecked(true);

		// Matching is by substring of the saved word list, so a value like "국어 수학 " checks exactly
		// the Language and Math boxes.
		if (class_prefs_name.getString("class", "").contains("국어"))
			checkBox_Language.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("영어"))
			checkBox_English.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("수학"))
			checkBox_Math.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("사회"))
			checkBox_Social.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("과학"))
			checkBox_Science.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("역사"))
			checkBox_History.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("도덕"))
			checkBox_Morals.setChecked(true);
		// The token must match the one written in onClick, including its middle-dot separator, or
		// this box is never restored.
		if (class_prefs_name.getString("class", "").contains("기술·가정"))
			checkBox_Skillhome.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("음악"))
			checkBox_Music.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("미술"))
			checkBox_Art.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("체육"))
			checkBox_Sport.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("한문"))
			checkBox_Chinese.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("정보"))
			checkBox_Information.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("진로와 직업"))
			checkBox_Carrer.setChecked(true);
		if (class_prefs_name.getString("class", "").contains("초등교과군"))
			checkBox_Elementary_group.setChecked(true);



	}

	private void initSystemUi() {
		// Immersive sticky mode needs API 19, so older devices keep the default system bars.
		if (Build.VERSION.SDK_INT >= 19) {
			final View decorView = getWindow().getDecorView();
			// The flags are computed once here, combining the visibility current at setup with
			// hide-navigation and sticky immersive.
			final int flags = getWindow().getDecorView().getSystemUiVisibility() |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(flags);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// When the system clears the hide-navigation bit, for example after a swipe
					// shows the bar, the saved flags are applied again to hide it.
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						decorView.setSystemUiVisibility(flags);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{

			case R.id.selectgrade_ok_button:
				// Tokens are added in a fixed order, each followed by a space. For example,
				// Elementary plus High gives "초등 고등 ", and no level checked gives an empty string.
				StringBuilder school = new StringBuilder();
				if (checkBox_Elementary.isChecked()) school.append("초등 ");
				if (checkBox_Middle.isChecked()) school.append("중등 ");
				if (checkBox_High.isChecked()) school.append("고등 ");
				school_name = school.toString();

				StringBuilder classes = new StringBuilder();
				if (checkBox_Language.isChecked()) classes.append("국어 ");
				if (checkBox_English.isChecked()) classes.append("영어 ");
				if (checkBox_Math.isChecked()) classes.append("수학 ");
				if (checkBox_Social.isChecked()) classes.append("사회 ");
				if (checkBox_Science.isChecked()) classes.append("과학 ");
				if (checkBox_History.isChecked()) classes.append("역사 ");
				if (checkBox_Morals.isChecked()) classes.append("도덕 ");
				if (checkBox_Skillhome.isChecked()) classes.append("기술·가정 ");
				if (checkBox_Music.isChecked()) classes.append("음악 ");
				if (checkBox_Art.isChecked()) classes.append("미술 ");
				if (checkBox_Sport.isChecked()) classes.append("체육 ");
				if (checkBox_Chinese.isChecked()) classes.append("한문 ");
				if (checkBox_Information.isChecked()) classes.append("정보 ");
				if (checkBox_Carrer.isChecked()) classes.append("진로와 직업 ");
				if (checkBox_Elementary_group.isChecked()) classes.append("초등교과군 ");

				class_name = classes.toString();

				SharedPreferences school_prefs = getSharedPreferences("school", MODE_PRIVATE);
				SharedPreferences.Editor school_editor = school_prefs.edit();
				// Each file is cleared and committed before the new value is put and committed
				// again; commit writes synchronously, so the values are on disk before the library
				// starts.
				school_editor.clear().commit();
				school_editor.putString("school", school_name).commit();

				SharedPreferences classs = getSharedPreferences("class", MODE_PRIVATE);
				SharedPreferences.Editor class_editor = classs.edit();
				class_editor.clear().commit();
				class_editor.putString("class", class_name).commit();

				Intent intent = new Intent(SelectGradeActivity.this, LibraryActivity.class);
				// Marks the library launch as coming from this selection screen rather than from
				// the automatic forward in onCreate.
				intent.putExtra("selectgrade", true);
				startActivity(intent);
				finish();
				break;

		}

	}

	/**
	 * Static and independent of activity state, so it can be called before setContentView. It
	 * reports a tablet only when the output of the ro.build.characteristics property contains
	 * "tablet", ignoring case.
	 */
	public static boolean checkTabletDeviceWithProperties()
	{
		String cmd = "getprop ro.build.characteristics";
		InputStream is = null;
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmd);
			is = p.getInputStream();
			// Only one read of at most 1024 bytes is made; unfilled bytes decode as NUL
			// characters, which do not affect the contains check.
			byte[] buf = new byte[1024];
			is.read(buf);
			is.close();
			String devType = new String(buf);
			return devType.toLowerCase().contains("tablet");
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on both success and failure, releasing the stream and ending the getprop
			// process even if the read threw.
			CloseUtil.close(is);
			if (p != null) p.destroy();
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
			// The Elementary level drives only the elementary subject group: checking it enables
			// and checks that box, and unchecking clears and then disables it. Each change in turn
			// runs the subject case below and re-evaluates the OK button.
			case R.id.selectgrade_elementary_btn://초등
				if(isChecked)
				{
					checkBox_Elementary_group.setEnabled(true);
					checkBox_Elementary_group.setChecked(true);
				}
				else
				{
					checkBox_Elementary_group.setChecked(false);
					checkBox_Elementary_group.setEnabled(false);
				}
				break;

			case R.id.selectgrade_middle_btn://중등
			case R.id.selectgrade_high_btn://고등
				//둘 다 체크취소 되면, subjectList를 모두 체크해제
				if(isChecked || checkBox_Middle.isChecked() || checkBox_High.isChecked()){
					checkBox_Language.setEnabled(true);
					checkBox_English.setEnabled(true);
					checkBox_Math.setEnabled(true);
					checkBox_Social.setEnabled(true);
					checkBox_Science.setEnabled(true);
					checkBox_Morals.setEnabled(true);
					checkBox_Skillhome.setEnabled(true);
					checkBox_Music.setEnabled(true);
					checkBox_Art.setEnabled(true);
					checkBox_Sport.setEnabled(true);
					checkBox_History.setEnabled(true);
					// Chinese is offered only with High. With just Middle checked, it is unchecked
					// before being disabled, so a hidden selection cannot be saved.
					if(checkBox_High.isChecked())
						checkBox_Chinese.setEnabled(true);
					else{
						checkBox_Chinese.setChecked(false);
						checkBox_Chinese.setEnabled(false);
					}

					checkBox_Information.setEnabled(true);
					checkBox_Carrer.setEnabled(true);
					 }
				else
				{
					// Each setChecked(false) here fires the subject case below, so the OK button
					// is recomputed once the last subject is cleared. The elementary group box is
					// left alone, since only Elementary controls it.
					checkBox_Language.setChecked(false);
					checkBox_English.setChecked(false);
					checkBox_Math.setChecked(false);
					checkBox_Social.setChecked(false);
					checkBox_Science.setChecked(false);
					checkBox_History.setChecked(false);
					checkBox_Morals.setChecked(false);
					checkBox_Skillhome.setChecked(false);
					checkBox_Music.setChecked(false);
					checkBox_Art.setChecked(false);
					checkBox_Sport.setChecked(false);
					checkBox_Chinese.setChecked(false);
					checkBox_Information.setChecked(false);
					checkBox_Carrer.setChecked(false);

					checkBox_Language.setEnabled(false);
					checkBox_English.setEnabled(false);
					checkBox_Math.setEnabled(false);
					checkBox_Social.setEnabled(false);
					checkBox_Science.setEnabled(false);
					checkBox_History.setEnabled(false);
					checkBox_Morals.setEnabled(false);
					checkBox_Skillhome.setEnabled(false);
					checkBox_Music.setEnabled(false);
					checkBox_Art.setEnabled(false);
					checkBox_Sport.setEnabled(false);
					checkBox_Chinese.setEnabled(false);
					checkBox_Information.setEnabled(false);
					checkBox_Carrer.setEnabled(false);
				}

				break;
			//과목
			case R.id.subject_elementary:
			case R.id.subject_language:
			case R.id.subject_english:
			case R.id.subject_math:
			case R.id.subject_social:
			case R.id.subject_science:
			case R.id.subject_history:
			case R.id.subject_morals:
			case R.id.subject_skillhome:
			case R.id.subject_music:
			case R.id.subject_art:
			case R.id.subject_sport:
			case R.id.subject_chinese:
			case R.id.subject_information:
			// The OK button is enabled exactly when at least one of the 15 subject boxes, the
			// elementary group included, is checked.
			case R.id.subject_career:{
				//하나라도 선택되어야만 활성화 되는 버튼!
				if (checkBox_Language.isChecked() || checkBox_English.isChecked() || checkBox_Math.isChecked() || checkBox_Social.isChecked() || checkBox_Science.isChecked() || checkBox_History.isChecked() || checkBox_Morals.isChecked()
						|| checkBox_Skillhome.isChecked() || checkBox_Music.isChecked() || checkBox_Art.isChecked() || checkBox_Sport.isChecked() || checkBox_Chinese.isChecked() || checkBox_Information.isChecked()
						|| checkBox_Carrer.isChecked() || checkBox_Elementary_group.isChecked())
					btn_ok.setEnabled(true);
				else
					btn_ok.setEnabled(false);
			}
		}
	}

	private void initClassMenu()
	{
	}

}
