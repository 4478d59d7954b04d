/*
 * Shows a numeric keypad overlay that unlocks when the typed digits match a stored password.
 * showPad builds the keypad on first use, clears the entry on later calls and reloads the stored
 * value from ConfigHelper. After every digit, the whole entry is digested and compared with that
 * value. On a match the pad hides and the Runnable set through setPwdCorrectRun runs. showPad must
 * run before any key can be pressed, since it creates and wires the buttons.
 */
package net.jaltatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.jaltatra.R;
import net.jaltatra.utils.ConfigHelper;

public class PwdInput extends FrameLayout implements View.OnClickListener {
	private View mView = null;

	private Button mPwdKey0;
	private Button mPwdKey1;
	private Button mPwdKey2;
	private Button mPwdKey3;
	private Button mPwdKey4;
	private Button mPwdKey5;
	private Button mPwdKey6;
	private Button mPwdKey7;
	private Button mPwdKey8;
	private Button mPwdKey9;
	private Button mPwdClear;
	private ImageView mPwdKeyBackSpace;

	private TextView mTxtInput;
	private boolean mbInit = false;
	private boolean mbIsShowing = false;

	/**
	 * Once showPad has loaded it, this holds the stored digest rather than plain text. The initial
	 * literal is replaced on every show.
	 */
	private String mCorrectPwd = "123";
	private Runnable mRunAfterCorrect = null;

	public PwdInput(Context context) {
		super(context);
	}

	public PwdInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PwdInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void showPad() {
		// Inflation and listener wiring happen only once; mbInit stays true for the life of the
		// view.
		if (!mbInit) {
			mView = inflate(getContext(), R.layout.pwd_input, null);
			addView(mView);

			mbInit = true;

			mPwdKey0 = (Button) mView.findViewById(R.id.btn_pwd_0);
			mPwdKey0.setOnClickListener(this);
			mPwdKey1 = (Button) mView.findViewById(R.id.btn_pwd_1);
			mPwdKey1.setOnClickListener(this);
			mPwdKey2 = (Button) mView.findViewById(R.id.btn_pwd_2);
			mPwdKey2.setOnClickListener(this);
			mPwdKey3 = (Button) mView.findViewById(R.id.btn_pwd_3);
			mPwdKey3.setOnClickListener(this);
			mPwdKey4 = (Button) mView.findViewById(R.id.btn_pwd_4);
			mPwdKey4.setOnClickListener(this);
			mPwdKey5 = (Button) mView.findViewById(R.id.btn_pwd_5);
			mPwdKey5.setOnClickListener(this);
			mPwdKey6 = (Button) mView.findViewById(R.id.btn_pwd_6);
			mPwdKey6.setOnClickListener(this);
			mPwdKey7 = (Button) mView.findViewById(R.id.btn_pwd_7);
			mPwdKey7.setOnClickListener(this);
			mPwdKey8 = (Button) mView.findViewById(R.id.btn_pwd_8);
			mPwdKey8.setOnClickListener(this);
			mPwdKey9 = (Button) mView.findViewById(R.id.btn_pwd_9);
			mPwdKey9.setOnClickListener(this);
			mPwdClear = (Button) mView.findViewById(R.id.btn_pwd_clear);
			mPwdClear.setOnClickListener(this);

			mTxtInput = (TextView) mView.findViewById(R.id.txt_pwd_input);
			mPwdKeyBackSpace = (ImageView) mView
					.findViewById(R.id.btn_pwd_backspace);
			mPwdKeyBackSpace.setOnClickListener(this);
			mPwdKeyBackSpace.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					mTxtInput.setText("");
					// Returning false does not consume the long press. The ordinary click can
					// still follow on release and runs backspace on the now empty entry, which
					// changes nothing.
					return false;
				}
				
			});

		} else {
			mTxtInput.setText("");
		}

		setVisibility(VISIBLE);
		Animation animation = AnimationUtils.makeInAnimation(getContext(), true);
		setAnimation(animation);

		// Read on every show, so a password changed elsewhere takes effect the next time the pad
		// opens.
		findCorrectPwdFromConfig();

		mbIsShowing = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pwd_1:
			mTxtInput.append("1");
			// There is no enter key. A stored password of 123 unlocks the moment 3 is pressed, but
			// entering 9 then 123 gives 9123 and never matches until the 9 is deleted.
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_2:
			mTxtInput.append("2");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_3:
			mTxtInput.append("3");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_4:
			mTxtInput.append("4");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_5:
			mTxtInput.append("5");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_6:
			mTxtInput.append("6");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_7:
			mTxtInput.append("7");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_8:
			mTxtInput.append("8");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_9:
			mTxtInput.append("9");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		// Clearing and deleting never trigger a check, so only a digit key can complete a match.
		case R.id.btn_pwd_clear:
			mTxtInput.setText("");
			break;
		case R.id.btn_pwd_0:
			mTxtInput.append("0");
			checkPwdCorrect(mTxtInput.getText().toString());
			break;
		case R.id.btn_pwd_backspace: {
			String strCurr = mTxtInput.getText().toString();
			if (strCurr.length() > 0) {
				strCurr = strCurr.substring(0, strCurr.length() - 1);
				mTxtInput.setText(strCurr);
			}
		}
			break;
		default:
			break;
		}
	}

	public boolean isShowing() {
		return mbIsShowing;
	}

	public void hidePad() {
		// Any initialized pad runs the out animation, even one already hidden.
		if (mbInit || mbIsShowing) {
			Animation animation = AnimationUtils.makeOutAnimation(
					getContext(), true);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view leaves the layout only after the slide-out finishes, while
					// isShowing reports false at once.
					setVisibility(GONE);
				}

			});
			startAnimation(animation);

			mbIsShowing = false;
		}
	}

	public void setPwdCorrectRun(Runnable r) {
		mRunAfterCorrect = r;
	}

	private void findCorrectPwdFromConfig() {
		mCorrectPwd = ConfigHelper.GetInstance(getContext()).loadKey(
				ConfigHelper.PWD_STRING);
	}

	private void checkPwdCorrect(String strCurr) {
		// ConfigHelper.digest turns the entry into the same form as the stored value before the
		// string comparison.
		if (mCorrectPwd.equals(ConfigHelper.digest(strCurr))) {
			hidePad();

			if (mRunAfterCorrect != null) {
				mRunAfterCorrect.run();
			}
		}

	}

}
