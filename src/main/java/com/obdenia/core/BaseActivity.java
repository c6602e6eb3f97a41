package com.obdenia.core;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.obdenia.core.widget.ILoadingDataView;
import com.obdenia.core.widget.LoadingDataView;

/**
 * Base of the app's screens: the screen itself, a Gson, a loading dialog and a toolbar back
 * listener that closes the screen.
 */
public class BaseActivity extends AppCompatActivity {

    protected FragmentActivity mActivity;
    protected Gson mGson = new Gson();
    protected ILoadingDataView mDialogLoadingDataView;

    protected View.OnClickListener mNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mDialogLoadingDataView = new LoadingDataView(this);
    }
}
