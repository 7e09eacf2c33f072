/*
 * Shows one screen that toggles between login and registration, turning form input into
 * LoginHelper calls and reacting to the EventBus flags those calls post. Registration mode reveals
 * the SMS-code row. A successful code request starts a 60-second countdown on the send button, and
 * a successful registration switches back to login and submits the same phone and password. A
 * successful login closes the screen. The activity joins the bus in onCreate and leaves it in
 * onDestroy, which also cancels the timer.
 */
package com.zentatia.vpai.account;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.vpai.R;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.event.EventBean;
import com.zentatia.vpai.event.EventBusHelper;
import com.zentatia.vpai.event.EventFlag;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录注册界面
 *
 */
public class LoginRegistActivity extends BaseActivity implements View.OnClickListener {

  /**
   * MODE_LOGIN:登录模式
   */
  private static final int MODE_LOGIN = 1;
  /**
   * MODE_REGIST:注册模式
   */
  private static final int MODE_REGIST = 2;

  private TextView mTvHint;
  private EditText mEdPhone;
  private EditText mEdPwd;
  private View mLlSmsCode;
  private EditText mEdSmsCode;
  private Button mBtnSendCode;
  private Button mBtnConfirm;
  private TextView mTvRegist;
  /**
   * 记录当前模式
   */
  private int mMode = MODE_LOGIN;

  /**
   * Counts down 60000 ms in 1000 ms steps, keeping the send button disabled with the whole seconds
   * left. For example, 42500 ms left shows 42s, because integer division drops the fraction. It
   * starts only on the SMS-success event, and onFinish restores the plain label and re-enables the
   * button.
   */
  private CountDownTimer mTimer = new CountDownTimer(60 * 1000, 1000) {

    @Override
    public void onTick(long millisUntilFinished) {
      mBtnSendCode.setEnabled(false);
      mBtnSendCode.setText(getString(R.string.send_smscode) + "（" + millisUntilFinished / 1000 + "s）");
    }

    @Override
    public void onFinish() {
      mBtnSendCode.setEnabled(true);
      mBtnSendCode.setText(R.string.send_smscode);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_resgist);
    // Registered before the user can act, so the success flags posted by LoginHelper reach
    // getEventMessage.
    EventBusHelper.getInstance().regist(this);
    initView();
  }

  private void initView() {
    // set up action bar
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar));
      actionBar.setDisplayHomeAsUpEnabled(true);
      // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up arrow.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        actionBar.setHomeAsUpIndicator(R.drawable.back);
      }
      actionBar.setTitle(R.string.back);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
      // The screen title is a custom centered view, because the action bar's own title slot shows
      // the back text.
      TextView textview = new TextView(this);
      textview.setText(R.string.title_login_regist);
      textview.setTextColor(Color.WHITE);
      textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
      actionBar.setCustomView(textview, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
              Gravity.CENTER));
      actionBar.setDisplayShowCustomEnabled(true);
    }

    mTvHint = (TextView) findViewById(R.id.tv_login_regist_hint);
    mEdPhone = (EditText) findViewById(R.id.ed_input_phone);
    mEdPwd = (EditText) findViewById(R.id.ed_input_pwd);
    mLlSmsCode = findViewById(R.id.ll_send_smscode);
    mEdSmsCode = (EditText) findViewById(R.id.ed_input_smscode);
    mBtnSendCode = (Button) findViewById(R.id.btn_resend_smscode);
    mBtnConfirm = (Button) findViewById(R.id.btn_login_regist_confirm);
    mTvRegist = (TextView) findViewById(R.id.tv_regist_now);

    mBtnSendCode.setOnClickListener(this);
    mBtnConfirm.setOnClickListener(this);
    mTvRegist.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_resend_smscode:
        getSmsCode();
        break;
      case R.id.btn_login_regist_confirm:
        doConfirm();
        break;
      case R.id.tv_regist_now:
        changeMode();
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    // Returns true for every item, so no menu item falls through to default handling.
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBusHelper.getInstance().unregist(this);
    if (mTimer != null) {
      mTimer.cancel();
    }
  }

  /**
   * Delivered on the main thread because each branch touches views, the timer or the activity's
   * lifecycle.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void getEventMessage(EventBean bean) {
    switch (bean.getFlag()) {
      case EventFlag.LOGIN_SUCCESS:
        // 登录成功
        finish();
        break;
      case EventFlag.REGIST_SUCCESS:
        // 注册成功
        changeMode();
        mBtnConfirm.performClick();
        break;
      case EventFlag.SEND_SMSCODE_SUCCESS:
        // 发送验证码成功
        mTimer.start();
        break;
      default:
        break;
    }
  }

  /**
   * The password is checked too, though only the phone is sent, so the user must fill both fields
   * before a code is requested.
   */
  private void getSmsCode() {
    // 获取验证码
    String phone = mEdPhone.getText().toString().trim();
    String pwd = mEdPwd.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      Toast.makeText(this, R.string.warning_input_phone_empty, Toast.LENGTH_SHORT).show();
    } else if (TextUtils.isEmpty(pwd)) {
      Toast.makeText(this, R.string.warning_input_pwd_empty, Toast.LENGTH_SHORT).show();
    } else {
      LoginHelper.getInstance().getSmsCode(this, phone);
    }
  }

  /**
   * Phone and password are trimmed and checked in that order, so only the first empty field is
   * reported. The SMS code is checked only in registration mode.
   */
  private void doConfirm() {
    String phone = mEdPhone.getText().toString().trim();
    String pwd = mEdPwd.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      Toast.makeText(this, R.string.warning_input_phone_empty, Toast.LENGTH_SHORT).show();
    } else if (TextUtils.isEmpty(pwd)) {
      Toast.makeText(this, R.string.warning_input_pwd_empty, Toast.LENGTH_SHORT).show();
    } else {
      if (mMode == MODE_LOGIN) {
        // do log in
        LoginHelper.getInstance().doLogin(this, phone, pwd);
      } else {
        // do regist
        String smsCode = mEdSmsCode.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
          Toast.makeText(this, R.string.warning_input_smscode_empty, Toast.LENGTH_SHORT).show();
        } else {
          LoginHelper.getInstance().doRegist(this, phone, pwd, smsCode);
        }
      }
    }
  }

  /**
   * Each call flips the mode and swaps all four texts. In login mode the SMS row becomes INVISIBLE
   * rather than GONE, so it keeps its space in the layout.
   */
  private void changeMode() {
    if (mMode == MODE_LOGIN) {
      mLlSmsCode.setVisibility(View.VISIBLE);
      mTvHint.setText(R.string.hint_regist_account);
      mBtnConfirm.setText(R.string.btn_start_regist);
      mTvRegist.setText(R.string.tv_back_to_login);
      mMode = MODE_REGIST;
    } else {
      mLlSmsCode.setVisibility(View.INVISIBLE);
      mTvHint.setText(R.string.hint_login_desc);
      mBtnConfirm.setText(R.string.btn_start_login);
      mTvRegist.setText(R.string.tv_regist_now);
      mMode = MODE_LOGIN;
    }
  }
}
