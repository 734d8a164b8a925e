/*
 * Test screen that inflates activity_test and, each time showAnim runs with any view, calls
 * scrollBy(50, 150) on the ScrollerRelativeLayout, so the offsets add up across calls.
 */
package com.tutk;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tutk.Novatek.R;

public class TestActivity extends Activity {
    private ScrollerRelativeLayout relativeLayout;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        relativeLayout = (ScrollerRelativeLayout) findViewById(R.id.relativeLayout);
    }

    public void showAnim(View view){
        relativeLayout.scrollBy(50,150);

    }
}
