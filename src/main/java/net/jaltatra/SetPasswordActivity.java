/*
 * A screen that turns password protection on or off and sets, changes or clears the stored
 * password, which ConfigHelper keeps under PWD_PROTECT and PWD_STRING. The enable checkbox flips
 * only the PWD_PROTECT flag, and the password is saved only as ConfigHelper.digest of the typed
 * text. resetPwdView shows one of three panels: an input form when no password is stored, a change
 * link when one is, and a change form opened from that link. The two validation methods pass an
 * accepted password to onClick through mSecretPwd. onStop removes the enable flag whenever no
 * password is stored.
 */
package net.jaltatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.jaltatra.utils.ConfigHelper;

public class SetPasswordActivity extends Activity implements View.OnClickListener
{
    /**
     * Panel states for resetPwdView: 1 is the first-time input form, 2 is the change link alone,
     * and 3 is the change form.
     */
    private static final int TYPE_INPUT_PWD = 1;
    private static final int TYPE_CLICK_CHANGE = 2;
    private static final int TYPE_CHANGE_PWD = 3;
    private CheckBox mChkEnablePwd;
    private Button mBtnPwdInputOK;
    private Button mBtnPwdInputCancel;
    private Button mBtnPwdChangeOK;
    private Button mBtnPwdChangeCancel;
    private EditText mTxtPwdInput;
    private EditText mTxtPwdConfirm;
    private EditText mTxtPwdRaw;
    private EditText mTxtPwdNew;
    private EditText mTxtPwdConfirmNew;
    private TextView mLayoutClickChange;
    private ViewGroup mLayoutPwdViewMask;
    private ViewGroup mLayoutInputPwd;
    private ViewGroup mLayoutChangePwd;
    /**
     * Holds the last password accepted by checkPwdInputOK or checkChangePwdInputOK. onClick
     * digests and saves it right after a true return, so it is only read in that window.
     */
    private String mSecretPwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.option_set_pwd);
        mChkEnablePwd = (CheckBox)findViewById(R.id.chk_enable_pwd);
        mChkEnablePwd.setOnClickListener(this);
        mLayoutPwdViewMask = (ViewGroup)findViewById(R.id.contain_set_pwd_opt);

        String strEnabled = ConfigHelper.GetInstance(this)
                .loadKey(ConfigHelper.PWD_PROTECT);
        // The mask is hidden while protection is enabled and shown while it is not.
        if (ConfigHelper.PWD_PROTECT_ENABLED.equals(strEnabled))
        {
            mChkEnablePwd.setChecked(true);
            mLayoutPwdViewMask.setVisibility(View.GONE);
        }
        else
        {
            mChkEnablePwd.setChecked(false);
            mLayoutPwdViewMask.setVisibility(View.VISIBLE);
        }

        mLayoutInputPwd = (ViewGroup)findViewById(R.id.opt_pwd_layout_input);
        mLayoutClickChange = (TextView)findViewById(R.id.opt_btn_change_pwd);
        mLayoutClickChange.setOnClickListener(this);
        mLayoutChangePwd = (ViewGroup)findViewById(R.id.opt_pwd_layout_change);

        //input pwd
        mBtnPwdInputOK = (Button)findViewById(R.id.btn_input_pwd_ok);
        mBtnPwdInputOK.setOnClickListener(this);
        mBtnPwdInputCancel = (Button)findViewById(R.id.btn_input_pwd_cancel);
        mBtnPwdInputCancel.setOnClickListener(this);
        // change pwd
        mBtnPwdChangeOK = (Button)findViewById(R.id.btn_change_pwd_ok);
        mBtnPwdChangeOK.setOnClickListener(this);
        mBtnPwdChangeCancel = (Button)findViewById(R.id.btn_change_pwd_cancel);
        mBtnPwdChangeCancel.setOnClickListener(this);
        // find text view
        mTxtPwdInput = (EditText)findViewById(R.id.txt_input_pwd);
        mTxtPwdConfirm = (EditText)findViewById(R.id.txt_confirm_pwd);
        mTxtPwdRaw = (EditText)findViewById(R.id.txt_raw_pwd);
        mTxtPwdNew = (EditText)findViewById(R.id.txt_new_pwd);
        mTxtPwdConfirmNew = (EditText)findViewById(R.id.txt_confirm_new_pwd);
        // check view type and reset the view
        resetPwdView(checkPwdViewType());

    }

    /**
     * Runs on every stop, not only when the activity finishes. An empty stored password removes
     * the protection flag, so leaving with the checkbox ticked but no password set does not keep
     * protection on.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        String strPwd = ConfigHelper.GetInstance(this).loadKey(
                ConfigHelper.PWD_STRING);
        if ("".equals(strPwd))
        {
            ConfigHelper.GetInstance(this).removeKey(ConfigHelper.PWD_PROTECT);
            ConfigHelper.GetInstance(this).commit();
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.chk_enable_pwd:
                // The checkbox already holds its new state here. Only the flag changes; the stored
                // password is left as it is.
                if (mChkEnablePwd.isChecked())
                {
                    mLayoutPwdViewMask.setVisibility(View.GONE);
                    ConfigHelper.GetInstance(this).saveKey(
                            ConfigHelper.PWD_PROTECT,
                            ConfigHelper.PWD_PROTECT_ENABLED);
                }
                else
                {
                    mLayoutPwdViewMask.setVisibility(View.VISIBLE);
                    ConfigHelper.GetInstance(this).removeKey(
                            ConfigHelper.PWD_PROTECT);
                }
                ConfigHelper.GetInstance(this).commit();
                break;
            case R.id.btn_input_pwd_ok:
                // checkPwdInputOK sets mSecretPwd only when it returns true, so the digest is
                // always taken of the value just accepted. After saving, the view moves to the
                // change link.
                if (checkPwdInputOK())
                {
                    ConfigHelper.GetInstance(this).saveKey(
                            ConfigHelper.PWD_STRING, ConfigHelper.digest(mSecretPwd));
                    ConfigHelper.GetInstance(this).commit();
                    resetPwdView(TYPE_CLICK_CHANGE);
                }
                break;
            case R.id.btn_input_pwd_cancel:
                finish();
                break;
            case R.id.opt_btn_change_pwd:
                resetPwdView(TYPE_CHANGE_PWD);
                break;
            // An empty new password makes checkChangePwdInputOK clear the stored password and show
            // the input form itself while returning false, so nothing is saved here in that case.
            case R.id.btn_change_pwd_ok:
                if (checkChangePwdInputOK())
                {
                    ConfigHelper.GetInstance(this).saveKey(
                            ConfigHelper.PWD_STRING, ConfigHelper.digest(mSecretPwd));
                    ConfigHelper.GetInstance(this).commit();
                    resetPwdView(TYPE_CLICK_CHANGE);
                }
                break;
            case R.id.btn_change_pwd_cancel:
                resetPwdView(TYPE_CLICK_CHANGE);
                break;
        }
    }

    /**
     * An empty password is rejected with no error shown, and a mismatch puts the error on the
     * confirm field. For example, "abc" and "abd" return false with that error, while "abc" twice
     * returns true and leaves mSecretPwd as "abc".
     */
    private boolean checkPwdInputOK()
    {
        boolean bOK = false;

        String strPwd = mTxtPwdInput.getText().toString();
        String strPwdConfirm = mTxtPwdConfirm.getText().toString();
        if ("".equals(strPwd))
        {
            // an empty password is not accepted
        }
        else if (strPwd.equals(strPwdConfirm))
        {
            bOK = true;
            mSecretPwd = strPwd;
        }
        else
        {
            mTxtPwdConfirm.setError("password not equal");
        }
        return bOK;
    }

    /**
     * Checks the old password by digesting the typed text and comparing it with the stored digest.
     * If it matches, an empty new password clears the stored password, a new password equal to its
     * confirmation returns true, and any other case flags the confirm field. If the old password
     * does not match, the error goes on the raw field.
     */
    private boolean checkChangePwdInputOK()
    {
        boolean bPass = false;

        String strRawPwd = mTxtPwdRaw.getText().toString();
        String strNewPwd = mTxtPwdNew.getText().toString();
        String strNewPwdConfirm = mTxtPwdConfirmNew.getText().toString();
        String strPwd = ConfigHelper.GetInstance(this).loadKey(
                ConfigHelper.PWD_STRING);
        if (strPwd.equals(ConfigHelper.digest(strRawPwd)))
        {
            if ("".equals(strNewPwd))
            {
                // reset
                ConfigHelper.GetInstance(this).removeKey(ConfigHelper.PWD_STRING);
                ConfigHelper.GetInstance(this).commit();
                resetPwdView(TYPE_INPUT_PWD);                
            }
            else if (strNewPwd.equals(strNewPwdConfirm))
            {
                // set password
                bPass = true;
                mSecretPwd = strNewPwd;
            }
            else
            {
                mTxtPwdConfirmNew.setError("password not equal");
            }
        }
        else
        {
            mTxtPwdRaw.setError("raw pwd error");
        }
        return bPass;
    }

    /**
     * An empty stored value means no password, so the input form is shown. A null value does not
     * equal "" and therefore selects the change link.
     */
    private int checkPwdViewType()
    {
        int nViewType;
        String strPwd = ConfigHelper.GetInstance(this).loadKey(
                ConfigHelper.PWD_STRING);
        nViewType = "".equals(strPwd) ? TYPE_INPUT_PWD : TYPE_CLICK_CHANGE;
        return nViewType;
    }

    /**
     * For each known type exactly one panel ends up visible. The input and change forms clear
     * their fields when shown, so text typed earlier does not carry over. An unknown type changes
     * nothing.
     */
    private void resetPwdView(int nType)
    {
        switch (nType)
        {
            case TYPE_INPUT_PWD:
                mLayoutInputPwd.setVisibility(View.VISIBLE);
                mTxtPwdInput.setText("");
                mTxtPwdConfirm.setText("");
                mLayoutClickChange.setVisibility(View.GONE);
                mLayoutChangePwd.setVisibility(View.GONE);
                break;
            case TYPE_CLICK_CHANGE:
                mLayoutInputPwd.setVisibility(View.GONE);
                mLayoutClickChange.setVisibility(View.VISIBLE);
                mLayoutChangePwd.setVisibility(View.GONE);
                break;
            case TYPE_CHANGE_PWD:
                mLayoutInputPwd.setVisibility(View.GONE);
                mLayoutClickChange.setVisibility(View.GONE);
                mLayoutChangePwd.setVisibility(View.VISIBLE);
                mTxtPwdRaw.setText("");
                mTxtPwdNew.setText("");
                mTxtPwdConfirmNew.setText("");
                break;
            default:
                break;
        }
    }

}
