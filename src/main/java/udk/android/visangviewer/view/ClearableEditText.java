/*
 * Combines an EditText and a clear button, inflated from a layout, into one view. initViews, run
 * by every constructor, wires two handlers. The text watcher shows the clear button only while
 * there is text and forwards each change to an optional listener. The editor-action handler drops
 * focus and calls an optional action listener. Most public setters pass straight through to the
 * inner EditText.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

public class ClearableEditText extends RelativeLayout {
	private EditText _editText = null;
	private ImageView _btnClear = null;
	private TextChangedListener _textChangeListener = null;
	private OnClickListener _onActionListener = null;

	public ClearableEditText(Context context) {
		super(context);

		initViews();
	}

	public  ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	/**
	 * 편집창의 텍스트가 변경되면 전달할 리스너 정의
	 */
	public interface TextChangedListener{
		public abstract void onTextChanged(CharSequence s);
	}

	void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.clearable_edit_text, this, true);

		_btnClear = (ImageView) findViewById(R.id.clearable_button_clear);

		// 텍스트 첫 입력의 여백 값 설정
		_editText = (EditText) findViewById(R.id.clearable_edit);
		_editText.setSingleLine();

		int dLeft = LayoutConfig.getDipToPixel(getContext(), 10);
		int dRight = LayoutConfig.getDipToPixel(getContext(), 40);

		_editText.setPadding(dLeft, 0, dRight, 0);

		// 키보드 DONE 버튼 클릭시 처리를 위한 리스너 등록
		_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Focus is cleared on every editor action, with or without a listener; returning
				// false when none is set leaves the action to the default handling.
				_editText.clearFocus();

				if(_onActionListener != null) {
					_onActionListener.onClick(v);
					return true;
				}

				return false;
			}
		});

		// 텍스트 변경 리스너 등록 : 클리어 버튼을 위해 사용됨
		_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The listener gets the whole current text after each change, before the button's
				// visibility is updated.
				if(_textChangeListener != null) {
					_textChangeListener.onTextChanged(s);
				}

				if(s.length() > 0) {
					_btnClear.setVisibility(View.VISIBLE);
				}
				else {
					_btnClear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Clear 텍스트가 한번도 입력되지 않았다면, 지우기 버튼을 투명 모드로 등록
		_btnClear.setVisibility(View.INVISIBLE);
		_btnClear.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through setText, so the text watcher hides the button and notifies
				// the change listener with empty text.
				_editText.setText("");
			}
		} );
	}

	/**
	 * Returns the inner field's live Editable, so editing it changes the displayed text.
	 */
	public Editable getText() {
		return _editText.getText();
	}

	public void setHint(String hint) {
		_editText.setHint(hint);
	}

	public void setTextColor(int color) {
		_editText.setTextColor(color);
	}

	public void setTextSize(int unit, float size) {
		_editText.setTextSize(unit, size);
	}

	public void setText(String str) {
		_editText.setText(str);
	}

	public void setEtBackgroundColor(int color) {
		_editText.setBackgroundColor(color);
	}

	public void setHintTextColor(int color) {
		_editText.setHintTextColor(color);
	}

	/**
	 * Applies gravity to the text of the inner field; super is not called, so this layout's own
	 * gravity stays unchanged.
	 */
	@Override
	public void setGravity(int gravity) {
		_editText.setGravity(gravity);
	}

	public void setTypeface(Typeface typeface) {
		_editText.setTypeface(typeface);
	}

	public void setPaintFlags(int flags) {
		_editText.setPaintFlags(flags);
	}

	public int getPaintFlags() {
        return _editText.getPaintFlags();
    }

	public void setInputType(int inputType) {
		_editText.setInputType(inputType);
	}

	/**
	 * Replaces every existing input filter with one length limit, so filters set earlier are
	 * dropped.
	 */
	public void setMaxLength(int max) {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(max);
		_editText.setFilters(FilterArray);
	}

	/**
	 * 텍스트 변경 리스너를 등록
	 * @param listener
	 */
	public void setTextChangeListener(TextChangedListener listener) {
		_textChangeListener = listener;
	}

	/**
	 * 완료 버튼 동작 리스너 등록
	 * @param listener
	 */
	public void setOnActionListener(OnClickListener listener) {
		this._onActionListener = listener;
	}

	/**
	 * Padding goes to the inner field, not to this layout, and replaces the 10dp/40dp padding set
	 * in initViews.
	 */
	@Override
	public void setPadding(int l, int t, int r, int b) {
		_editText.setPadding(l, t, r, b);
	}

	public EditText getEditText() {
		return _editText;
	}
}
