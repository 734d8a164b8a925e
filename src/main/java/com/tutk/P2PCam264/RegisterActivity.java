/*
 * Registers an account by phone number in two steps against a remote user service. toGetVerify
 * checks the phone, posts an authentication request and, on result 1, keeps the returned code in
 * the code field and starts the button countdown. toRegist then requires the typed code to equal
 * that kept code and a non-empty password before it posts the register request. On success the
 * phone and password go back to the caller as an OK result and the activity finishes.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.Code;
import com.tutk.P2PCam264.obj.RegistResult;
import com.tutk.P2PCam264.utils.ConnectUtil;
import com.tutk.P2PCam264.utils.CountDownTimerUtil;
import com.tutk.P2PCam264.utils.OnRequestListener;
import com.tutk.P2PCam264.utils.Validator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private Button btnRegist;
	private Button getVerifyCode;
	private EditText verigyCode;
	private EditText phoneNumber;
	private EditText password;
	private CountDownTimerUtil timerUtil;
	/**
	 * Holds the verification code from the last successful authentication reply. It stays null
	 * until a reply arrives, and while it is null registration is refused.
	 */
	private String code;
	private ImageView imTpnsreg;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		// Only the custom title bar view is shown, and its back button finishes the activity.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getString(R.string.login_regist));

		imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
		imTpnsreg.setVisibility(View.GONE);

		ImageButton back_btn = (ImageButton) this.findViewById(R.id.bar_left_btn);
		back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
		setContentView(R.layout.activity_register);
		btnRegist = (Button) findViewById(R.id.btnRegist);
		getVerifyCode = (Button) findViewById(R.id.getVerifyCode);
		verigyCode = (EditText) findViewById(R.id.verigyCode);
		password = (EditText) findViewById(R.id.password);
		phoneNumber = (EditText) findViewById(R.id.phoneNumber);
		// The countdown is bound to the verify-code button and starts only after the server
		// accepts a code request.
		timerUtil = new CountDownTimerUtil(getVerifyCode);

		btnRegist.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toRegist();
			}
		});

		getVerifyCode.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toGetVerify();
			}
		});
	}

	private void toGetVerify(){
		String phone=phoneNumber.getText().toString();
		if(!Validator.isPhone(phone)){
			showToast(getString(R.string.please_input_cocrrent_phone));
		}else{
			// In the request envelope, type and action name the server handler, and data carries a
			// nested JSON object that holds the phone under recNum.
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("type","UserHandler");
			map.put("action","authentication");
			Map<String,String> data=new HashMap<String,String>();
			data.put("recNum",phone);
			JSONObject jsonObject=new JSONObject(data);
			map.put("data",jsonObject);
			ConnectUtil.request("/smart/user/authentication",map,new OnRequestListener(){

				@Override
				public void onRequestSuccess(String result) {
					// fastjson parses the reply into Code. Result 1 means the code was sent; for
					// any other value, the server's reason is shown as it stands.
					Code codeResult= com.alibaba.fastjson.JSONObject.parseObject(result,Code.class);
					if(codeResult.getResult()==1){
						showToast(getString(R.string.regist_phoncode_ishere));
						code=codeResult.getData().getCode();
						timerUtil.start();
					}else{
						showToast(codeResult.getReason());
					}

				}
			});
		}
	}


	private void toRegist(){
		// A mismatch, or no code fetched yet, stops here. The comparison is exact and
		// case-sensitive, so "1234 " does not match "1234".
		if(code==null||!verigyCode.getText().toString().equals(code)){
			showToast(getString(R.string.please_corrent_phoncode));
		}else{
			if(TextUtils.isEmpty(password.getText().toString())){
				showToast(getString(R.string.please_input_pwd));
			}else{
				Map<String,Object> requestMap=new HashMap<String,Object>();
				requestMap.put("type","UserHandler");
				requestMap.put("action","register");
				Map<String,String> data=new HashMap<String,String>();
				data.put("loginName",phoneNumber.getText().toString());
				data.put("loginPassword",password.getText().toString());
				// type is sent as an empty string, and code repeats the verification code the user
				// typed.
				data.put("type","");
				data.put("code",verigyCode.getText().toString());
				JSONObject jsonObject=new JSONObject(data);
				requestMap.put("data",jsonObject);
				ConnectUtil.request("/smart/user/register",requestMap,new OnRequestListener(){
					@Override
					public void onRequestSuccess(String result) {
						RegistResult registResult=com.alibaba.fastjson.JSONObject.parseObject(result,RegistResult.class);
						if(registResult.getResult()==1){
							showToast(getString(R.string.show_regitst_success));
							Intent intent=new Intent();
							// The caller receives the phone under userPhone and the password under
							// password, both read from the fields when the reply arrives.
							intent.putExtra("userPhone",phoneNumber.getText().toString());
							intent.putExtra("password",password.getText().toString());
							setResult(Activity.RESULT_OK,intent);
							finish();
						}else{
							showToast(registResult.getReason());
						}
					}
				});
			}
		}
	}

	/**
	 * Shows a short toast with the given text.
	 * @param s text to show
	 */
	public void showToast(String s){
		Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_SHORT).show();
	}
}
