/*
 * Gates the privacy space behind a password and then opens the five private category screens. On
 * creation it starts GuardService and checks for a hash stored under "privacy_passwd" in the
 * package-named preferences. If there is none, it inflates the new-password view. After that
 * password is saved, it inflates the recovery question view. Otherwise it inflates the
 * check-password view, whose forget button leads to a question dialog and then a reset dialog.
 * Every successful path ends in showMain, which reveals the hidden category grid and the header's
 * settings button. One onClick dispatches all view clicks by id, and Back asks for confirmation
 * before finishing.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.version.stat.utils.CheckVersionUtil;
import com.version.stat.utils.InstallSataUtil;
import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.service.GuardService;
import com.talvirio.privacyprotection.ui.main.BaseActivity;
import com.talvirio.privacyprotection.ui.widget.CustomDialog;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;

public class PrivacyMainActivity extends BaseActivity implements View.OnClickListener
{

	private LinearLayout mNewPwdView;
	private LinearLayout mFindPwdView;
	private LinearLayout mCheckPwdLayout;
	private RelativeLayout mLauncherMain;
	private RelativeLayout downloadApp;
	private HeaderView headerView;
	private InputMethodManager mInputMethodManager;

	private EditText mFirstET, mSecondET;
	private EditText mCheckPwdEt;
	private EditText mResetFET, mResetSET;
	private EditText mQueFindET, mAnwFindET;
	private EditText mGetAnwET;
	private TextView mGetQueTV;
	
	public String softdownPath = "http://sc.hiapk.com/Download.aspx?aid=209&sc=1";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_launcher);
		// The service is started on every creation, before any password has been entered.
		this.startService(new Intent(this, GuardService.class));
		/**
		 *  初始化控件
		 */
		initViews();

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		downloadApp = (RelativeLayout)findViewById(R.id.downloadmore);
		// The download entry is hidden on creation; when visible, a tap hands softdownPath to
		// ACTION_VIEW and lets the system choose the app.
		downloadApp.setVisibility(View.GONE);
		
		downloadApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri contentUrl = Uri.parse(softdownPath);
				intent.setData(contentUrl);
				startActivity(intent);
			}
		});
		
		// 检测版本更新
		new CheckVersionUtil(PrivacyMainActivity.this).checkVersion();
		
		// Each statistics call builds its own InstallSataUtil instance.
		new InstallSataUtil(this).serverStat();
		
		// 定时保存启动信息
		new InstallSataUtil(this).startTimerRecord();
		
	}

	/**
	 * 初始化控件
	 */
	private void initViews()
	{

		mLauncherMain = (RelativeLayout) findViewById(R.id.privacy_launcher_main);
		// The category grid stays hidden until showMain runs after a verified password or after
		// first-time setup completes.
		mLauncherMain.setVisibility(View.GONE);

		LinearLayout msgLayout = (LinearLayout) findViewById(R.id.privacy_launcher_msg);
		msgLayout.setOnClickListener(this);

		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.privacy_launcher_image);
		imageLayout.setOnClickListener(this);

		LinearLayout audioLayout = (LinearLayout) findViewById(R.id.privacy_launcher_audio);
		audioLayout.setOnClickListener(this);

		LinearLayout videoLayout = (LinearLayout) findViewById(R.id.privacy_launcher_video);
		videoLayout.setOnClickListener(this);

		LinearLayout fileLayout = (LinearLayout) findViewById(R.id.privacy_launcher_file);
		fileLayout.setOnClickListener(this);

		// 标题栏
		headerView = (HeaderView) findViewById(R.id.header);
		// The settings entry is hidden while the space is locked; showMain turns it back on, so
		// PrivacySetting can only be opened after the gate is passed.
		headerView.setRightShown(false);
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener()
		{
			@Override
			public void OnHeaderClick(View v, int option)
			{
				switch (option)
				{
					// 隐私设置
					case HeaderView.HEADER_SETTING:
					{
						Intent intent = new Intent(PrivacyMainActivity.this,
								PrivacySetting.class);
						PrivacyMainActivity.this.startActivity(intent);
					}
						break;

					default:
						break;
				}
			}
		});

		// The choice is made once per creation, so exactly one of the two stubs is inflated here;
		// the other is never inflated in that run.
		if (isPwdNull())
		{
			initNewPwdViews();
		}
		else
		{
			initCheckPwdViews();
		}
	}

	/**
	 * 初始化新密码设置界面
	 */
	private void initNewPwdViews()
	{
		ViewStub stub = (ViewStub) findViewById(R.id.privacy_newpwd_layout_stub);
		// A ViewStub can be inflated only once, because it leaves the hierarchy, so each
		// init*Views method that inflates a stub must run at most once per activity instance.
		stub.inflate();

		// These lookups must follow inflate(), because the stub's views do not exist before it.
		mNewPwdView = (LinearLayout) findViewById(R.id.privacy_newpwd_layout);

		mFirstET = (EditText) findViewById(R.id.privacy_newpwd_input_first);
		mSecondET = (EditText) findViewById(R.id.privacy_newpwd_input_second);
		DataMethod.setKeyboard(mFirstET);
		DataMethod.setKeyboard(mSecondET);

		Button okBtn = (Button) findViewById(R.id.privacy_newpwd_ok);
		okBtn.setOnClickListener(this);
	}

	/**
	 * 初始化密码验证界面
	 */
	private void initCheckPwdViews()
	{
		ViewStub stub = (ViewStub) findViewById(R.id.privacy_checkpwd_layout_stub);
		stub.inflate();

		mCheckPwdLayout = (LinearLayout) findViewById(R.id.privacy_checkpwd_input_layout);

		mCheckPwdEt = (EditText) findViewById(R.id.privacy_checkpwd_input);
		DataMethod.setKeyboard(mCheckPwdEt);

		Button checkOkBtn = (Button) findViewById(R.id.privacy_checkpwd_ok);
		checkOkBtn.setOnClickListener(this);

		Button forgetBtn = (Button) findViewById(R.id.privacy_checkpwd_forget);
		forgetBtn.setOnClickListener(this);
	}

	/**
	 * 初始化密码找回界面
	 */
	private void initFindPwdViews()
	{
		ViewStub stub = (ViewStub) findViewById(R.id.privacy_findpwd_layout_stub);
		// This is reached only from setPassword's success path, so the recovery form appears right
		// after the first password is created.
		stub.inflate();

		mFindPwdView = (LinearLayout) findViewById(R.id.privacy_findpwd_layout);

		mQueFindET = (EditText) findViewById(R.id.privacy_findpwd_question);
		mAnwFindET = (EditText) findViewById(R.id.privacy_findqwd_anwser);

		Button okBtn = (Button) findViewById(R.id.privacy_findpwd_ok);
		okBtn.setOnClickListener(this);
	}

	/**
	 * 提供回答密码找回问题的弹出框
	 */
	private void initGetPwdViewsDialog()
	{
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.privacy_getpwd, null);
		// The fields are reassigned to the new dialog's views each time it opens; getFindPassword
		// reads mGetAnwET from the most recent one.
		mGetAnwET = (EditText) view.findViewById(R.id.privacy_getpwd_input);

		mGetQueTV = (TextView) view.findViewById(R.id.privacy_question_get);
		String question = SharedPreferenceUtil.getStringPref(this,
				"privacy_pwd_question", "");
		// The saved question is inserted into a formatted string resource, so the user sees the
		// question they entered in setFindPassword.
		mGetQueTV.setText(DataMethod.getString(this, R.string.privacy_question_get, question));

		customBuilder
				.setTitle(getString(R.string.password_forget_pwd))
				.setContentView(view)
				.setDisappear(false)
				.setPositiveButton(getString(R.string.password_reset_pwd),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// getFindPassword cancels the dialog itself, and only when the
								// answer matches; a wrong answer clears the field instead.
								getFindPassword(dialog);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	/**
	 * 提供修改密码的弹出框
	 */
	private void initResetPwdViewsDialog()
	{
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.privacy_resetpwd, null);
		// These fields belong to the dialog's own view, which is rebuilt each time the dialog
		// opens, so resetPassword always reads the current dialog.
		mResetFET = (EditText) view.findViewById(R.id.privacy_resetpwd_input_first);
		mResetSET = (EditText) view.findViewById(R.id.privacy_resetpwd_input_second);
		DataMethod.setKeyboard(mResetFET);
		DataMethod.setKeyboard(mResetSET);
		customBuilder
				.setTitle(getString(R.string.privacy_resetpwd))
				.setContentView(view)
				.setDisappear(false)
				.setPositiveButton(getString(R.string.password_reset_pwd),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								resetPassword(dialog);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	@Override
	public void onClick(View view)
	{
		// One handler serves the five category tiles and the buttons of whichever password view or
		// stub was inflated.
		switch (view.getId())
		{
			case R.id.privacy_launcher_msg:
			{
				Intent intent = new Intent(PrivacyMainActivity.this, PrivacyMsgMain.class);
				// All five category screens are started with the same request code 0.
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.privacy_launcher_image:
			{
				Intent intent = new Intent(PrivacyMainActivity.this, PrivacyImage.class);
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.privacy_launcher_audio:
			{
				Intent intent = new Intent(PrivacyMainActivity.this, PrivacyAudio.class);
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.privacy_launcher_video:
			{
				Intent intent = new Intent(PrivacyMainActivity.this, PrivacyVideo.class);
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.privacy_launcher_file:
			{
				Intent intent = new Intent(PrivacyMainActivity.this, PrivacyFile.class);
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.privacy_newpwd_ok:
			{
				setPassword();
				break;
			}

			case R.id.privacy_findpwd_ok:
			{
				setFindPassword();
				break;
			}

			case R.id.privacy_checkpwd_ok:
			{
				checkPassword();
				break;
			}
			case R.id.privacy_checkpwd_forget:
			{
				initGetPwdViewsDialog();
				break;
			}

			default:
				break;
		}

		// After any click, the window's soft input mode is set so the keyboard stays hidden.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * 新建私密空间密码
	 */
	private void setPassword()
	{
		// The checks run in a fixed order: first entry empty, then its length (6 to 8 characters
		// after trim), then second entry empty, then mismatch. For example, "12345" fails the
		// minimum and "123456789" fails the maximum. "123456" against "123457" clears both fields.
		// The second entry's length is limited only through its equality with the first.
		String firstInput = mFirstET.getText().toString().trim();
		String secondInput = mSecondET.getText().toString().trim();
		if (firstInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else if (firstInput.length() < 6)
		{
			DataMethod.showShortToast(R.string.password_lengthlimit_min, this);
			return;
		}
		else if (firstInput.length() > 8)
		{
			DataMethod.showShortToast(R.string.password_lengthlimit_max, this);
			return;
		}
		else if (secondInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else if (!firstInput.equals(secondInput))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_different, this);
			mFirstET.setText("");
			mSecondET.setText("");
			return;
		}
		else
		{
			SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
			SharedPreferences.Editor ed = prefs.edit();
			// Only the hash from DataMethod.hashPassword is kept. checkPassword later compares
			// typed input against it through DataMethod.checkPassword. commit writes
			// synchronously, so isPwdNull sees the value on the next creation.
			ed.putString("privacy_passwd", DataMethod.hashPassword(firstInput));
			ed.commit();
			hideKeyboard(mFirstET);
			hideKeyboard(mSecondET);

			// The main grid is not shown yet; the user must first save a recovery question in the
			// view inflated next.
			mNewPwdView.setVisibility(View.GONE);
			initFindPwdViews();
		}

	}

	/**
	 * 重置新密码
	 */
	private void resetPassword(DialogInterface dialog)
	{
		// These checks use the same order and 6-to-8 length limits as setPassword, applied to the
		// reset dialog's fields.
		String firstInput = mResetFET.getText().toString().trim();
		String secondInput = mResetSET.getText().toString().trim();
		if (firstInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else if (firstInput.length() < 6)
		{
			DataMethod.showShortToast(R.string.password_lengthlimit_min, this);
			return;
		}
		else if (firstInput.length() > 8)
		{
			DataMethod.showShortToast(R.string.password_lengthlimit_max, this);
			return;
		}
		else if (secondInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else if (!firstInput.equals(secondInput))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_different, this);
			mResetFET.setText("");
			mResetSET.setText("");
			return;
		}
		else
		{
			SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("privacy_passwd", DataMethod.hashPassword(firstInput));
			ed.commit();

			hideKeyboard(mResetFET);
			hideKeyboard(mResetSET);
			// After the new hash is stored, the dialog closes and the check view is removed. The
			// space then opens directly, without asking for the new password, because the recovery
			// answer was already verified.
			dialog.cancel();
			mCheckPwdLayout.setVisibility(View.GONE);
			showMain();

			DataMethod.showShortToast(R.string.privacy_resetpwd_sucess, this);
		}
	}

	/**
	 * 设置密码找回验证数据
	 */
	private void setFindPassword()
	{
		// Both question and answer are trimmed before the empty checks and before they are saved,
		// and either one being empty blocks saving.
		String queInput = mQueFindET.getText().toString().trim();
		String anwInput = mAnwFindET.getText().toString().trim();
		if (queInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else if (anwInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else
		{
			// These keys are read back by initGetPwdViewsDialog for the question and by
			// getFindPassword for the answer.
			SharedPreferenceUtil.setStringPref(this, "privacy_pwd_question",
					queInput);
			SharedPreferenceUtil.setStringPref(this, "privacy_pwd_anwser", anwInput);

			hideKeyboard(mQueFindET);
			hideKeyboard(mAnwFindET);

			mFindPwdView.setVisibility(View.GONE);
			showMain();
			DataMethod.showShortToast(R.string.privacy_findpwd_sucess, this);
		}
	}

	/**
	 * 密码验证
	 */
	private void checkPassword()
	{
		String input = mCheckPwdEt.getText().toString().trim();
		if (input.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else
		{
			// The stored hash is read here; this view is only inflated when isPwdNull was false at
			// creation. A wrong entry clears the field so the user can retype it.
			String passwd = getSharedPreferences(getPackageName(), 0).getString(
					"privacy_passwd", null);
			if (DataMethod.checkPassword(input, passwd))
			{
				hideKeyboard(mCheckPwdEt);
				mCheckPwdLayout.setVisibility(View.GONE);
				showMain();
			}
			else
			{
				DataMethod.showShortToast(R.string.privacy_launcher_wrong_pwd, this);
				mCheckPwdEt.setText("");
			}
		}
	}

	/**
	 * 密码忘记
	 */
	private void getFindPassword(DialogInterface dialog)
	{
		// The answer is taken as typed, without trimming, and compared exactly with the saved
		// answer, case included.
		String getAnwInput = mGetAnwET.getText().toString();
		if (getAnwInput.equals(""))
		{
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			return;
		}
		else
		{
			String realAnswer = SharedPreferenceUtil.getStringPref(this,
					"privacy_pwd_anwser", "");
			if (getAnwInput.equals(realAnswer))
			{
				hideKeyboard(mGetAnwET);
				dialog.cancel();
				// The question dialog is cancelled before the reset dialog opens, so only one of
				// the two is shown at a time.
				initResetPwdViewsDialog();
				DataMethod.showShortToast(R.string.privacy_getpwd_success, this);
			}
			else
			{
				DataMethod.showShortToast(R.string.privacy_getpwd_wrong, this);
				mGetAnwET.setText("");
			}
		}
	}

	/**
	 * Shows a confirmation dialog; only its positive button finishes the activity, and cancel
	 * leaves it running.
	 */
	public void exit(String title, String content)
	{
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

		customBuilder
				.setTitle(title)
				.setMessage(content)
				.setNegativeButton(DataMethod.getString(this, R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						})
				.setPositiveButton(DataMethod.getString(this, R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});

		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first down event opens the dialog, so holding Back does not stack several
		// confirmation dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			exit(DataMethod.getString(this, R.string.exit),
					DataMethod.getString(this, R.string.exit_des));
		}
		// Back is always reported as handled, so the default finish never runs and only the dialog
		// can close the screen; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示主界面
	 */
	private void showMain()
	{
		// This is the single place that unlocks the UI, and each successful password, recovery or
		// reset path calls it after hiding its own input view.
		headerView.setRightShown(true);
		mLauncherMain.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏虚拟键盘
	 */
	private void hideKeyboard(EditText editText)
	{
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
		mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 判断密码是否已经存在
	 */
	private boolean isPwdNull()
	{
		// An absent key, not an empty value, means no password has been set. setPassword always
		// stores a hash, so once set this stays false.
		return getSharedPreferences(getPackageName(), 0).getString(
				"privacy_passwd", null) == null;
	}
}
