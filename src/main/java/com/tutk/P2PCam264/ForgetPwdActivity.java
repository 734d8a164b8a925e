/*
 * Resets an account password by phone number in two server round trips through
 * ConnectUtil.request. toGetVerify checks the phone format and posts to the user-check endpoint; a
 * result of 1 stores the returned code and starts a countdown on the verify button. toReset then
 * requires the typed code to equal that stored code, a valid phone and a non-empty password before
 * posting the change. On a result of 1 it returns the phone and password to the caller and
 * finishes. code stays null until toGetVerify succeeds, so toReset refuses every attempt before
 * that.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.Code;
import com.tutk.P2PCam264.utils.ConnectUtil;
import com.tutk.P2PCam264.utils.CountDownTimerUtil;
import com.tutk.P2PCam264.utils.OnRequestListener;
import com.tutk.P2PCam264.utils.Validator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPwdActivity extends Activity {

    /**
     * Verification code returned by the server; null until a check reply with result 1 arrives,
     * and replaced by each later successful request.
     */
    private String code;
    private Button btnReset;
    private Button getVerifyCode;
    private EditText verigyCode, password, phoneNumber;
    private CountDownTimerUtil timerUtil;
    private ImageView imTpnsreg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title bar is set before the content view, and its add icon is hidden on this
        // screen.
        this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getActionBar().setCustomView(R.layout.titlebar);
        TextView tv = (TextView) findViewById(R.id.bar_text);
        tv.setText(getString(R.string.login_forget_pwd));
        imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
        imTpnsreg.setVisibility(View.GONE);
        ImageButton back_btn = (ImageButton) findViewById(R.id.bar_left_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        setContentView(R.layout.activity_forgetpwd);
        btnReset = (Button) findViewById(R.id.btnReset);
        getVerifyCode = (Button) findViewById(R.id.getVerifyCode);
        verigyCode = (EditText) findViewById(R.id.verigyCode);
        password = (EditText) findViewById(R.id.password);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);

        // The countdown is tied to the verify button and started only after the server confirms
        // that a code was sent.
        timerUtil = new CountDownTimerUtil(getVerifyCode);

        getVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toGetVerify();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toReset();
            }
        });
    }

    private void toGetVerify() {
        String phone = phoneNumber.getText().toString();
        // An invalid phone number stops the request before anything is sent.
        if (!Validator.isPhone(phone)) {
            Toast.makeText(ForgetPwdActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            // The body has the shape type/action/data, with data holding recNum as a nested
            // JSONObject; the editPassword request below uses the same shape.
            Map<String, Object> map = new HashMap<>();
            map.put("type", "UserHandler");
            map.put("action", "UsercheckExist");

            Map<String, String> data = new HashMap<>();
            data.put("recNum", phone);
            JSONObject jsonObject = new JSONObject(data);
            map.put("data", jsonObject);
            ConnectUtil.request("/smart/user/userCheckExist", map, new OnRequestListener() {
                @Override
                public void onRequestSuccess(String response) {
                    Log.i("authentication", response);
                    Code jsonResult = com.alibaba.fastjson.JSONObject.parseObject(response, Code.class);
                    // Result 1 means the code was sent. Any other value shows the server's reason
                    // joined with the returned code.
                    if (jsonResult.getResult() == 1) {
                        Toast.makeText(ForgetPwdActivity.this, "验证码已发送至您的手机", Toast.LENGTH_SHORT).show();
                        code = jsonResult.getData().getCode();
                        timerUtil.start();
                    } else {
                        Toast.makeText(ForgetPwdActivity.this, jsonResult.getReason() + jsonResult.getData().getCode(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void toReset() {
        // Checks run in order, code first, so a missing or mismatched code is reported before
        // phone or password. The comparison is exact, and the typed code is also sent to the
        // server.
        if ((code == null) || (!verigyCode.getText().toString().equals(code))) {
            Toast.makeText(ForgetPwdActivity.this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
        } else if (!Validator.isPhone(phoneNumber.getText().toString())) {
            Toast.makeText(ForgetPwdActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            Toast.makeText(ForgetPwdActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("type", "UserHandler");
            requestMap.put("action", "changepwd");

            Map<String, String> data = new HashMap<>();
            data.put("loginName", phoneNumber.getText().toString());
            data.put("loginPassword", password.getText().toString());
            data.put("code", verigyCode.getText().toString());
            JSONObject jsonObject = new JSONObject(data);
            requestMap.put("data", jsonObject);
            ConnectUtil.request("/smart/user/editPassword", requestMap, new OnRequestListener() {
                @Override
                public void onRequestSuccess(String response) {
                    Log.i("editPassword", response);
                    Code jsonResult = com.alibaba.fastjson.JSONObject.parseObject(response, Code.class);
                    // Any result other than 1 shows the server's reason and keeps the screen open,
                    // so the user can try again.
                    if (jsonResult.getResult() != 1) {
                        Toast.makeText(ForgetPwdActivity.this, jsonResult.getReason(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Hands back the phone under "userPhone" and the new password under "password"
                    // with RESULT_OK, for the activity that started this one.
                    Intent intent = new Intent();
                    intent.putExtra("userPhone", phoneNumber.getText().toString());
                    intent.putExtra("password", password.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }


}
