/*
 * Lets the user pick a brand and type a batch number, then opens BatchSearchResultActivity to show
 * the lookup. The brand comes back from SelectBrandActivity through onActivityResult under
 * REQUEST_BRAND, and the commit button is enabled only while a brand is set and the batch text is
 * non-empty. Each onResume posts to lot/queryHistory and parses the list into mSearchHistory,
 * which shows or hides the history link. That list is forwarded as the "history" extra so the
 * result screen can list past lookups, and brand and batch travel as the "brand" and "batch"
 * extras.
 */
package com.obdenia.beautybatch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.obdenia.beautybatch.R;
import com.obdenia.beautybatch.entity.BatchResultData;
import com.obdenia.beautybatch.entity.BrandItem;
import com.obdenia.core.BaseActivity;
import com.obdenia.core.http.BaseResponseListener;
import com.obdenia.core.http.HttpRequestHelper;
import com.obdenia.core.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchSearchActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to recognize the reply from SelectBrandActivity.
     */
    public static final int REQUEST_BRAND = 1;
    private TextView mChooseBrand;
    private EditText mBatchNumber;
    private TextView mCommit;
    /**
     * Null until a brand is returned; both isEnableCommit and the commit click check it.
     */
    private BrandItem mSelectedBrand = null;
    private TextView mHistory;
    /**
     * Last history parsed by loadHistory; null before the first successful response.
     */
    private ArrayList<BatchResultData> mSearchHistory;
    private ImageView mHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_search);
        mChooseBrand = findViewById(R.id.tv_choose_brand);
        mBatchNumber = findViewById(R.id.et_batch);
        mCommit = findViewById(R.id.tv_commit_search);
        mHistory = findViewById(R.id.tv_history);
        mHelp = findViewById(R.id.iv_batch_help);
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so the history is fetched again each time the
        // user comes back to this screen.
        loadHistory();
    }

    private void initListener() {
        mChooseBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SelectBrandActivity.class);
                startActivityForResult(intent, REQUEST_BRAND);
            }
        });

        mBatchNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on each edit, so clearing the field disables the button again.
                isEnableCommit();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String batch = mBatchNumber.getText().toString();
                // Checked here as well as through the button's enabled state, so a click without a
                // brand or batch text shows a toast and starts nothing.
                if (mSelectedBrand == null) {
                    ToastUtils.showToastShort(v.getContext(), "请先选择品牌");
                    return;
                }
                if (TextUtils.isEmpty(batch)) {
                    ToastUtils.showToastShort(v.getContext(), "请输入查询的批号");
                    return;
                }
                Intent intent = new Intent(v.getContext(), BatchSearchResultActivity.class);
                // The history extra is attached only when a list was loaded; the brand and batch
                // extras are what make the result screen run a new search.
                if (mSearchHistory != null) {
                    intent.putExtra("history", mSearchHistory);
                }
                intent.putExtra("brand", mSelectedBrand);
                intent.putExtra("batch", batch);
                startActivity(intent);
            }
        });

        mHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BatchSearchResultActivity.class);
                // Without brand and batch extras the result screen shows the first history entry
                // instead of searching.
                intent.putExtra("history", mSearchHistory);
                startActivity(intent);
            }
        });

        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), WholePictureViewActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Enables the commit button only when a brand is chosen and the batch text is non-empty; for
     * example, brand set and text "" gives a disabled button.
     */
    private void isEnableCommit() {
        if (mSelectedBrand != null && !TextUtils.isEmpty(mBatchNumber.getText().toString())) {
            mCommit.setEnabled(true);
        } else {
            mCommit.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous brand and button state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_BRAND) {
                // A reply without the extra sets the brand to null, so the label keeps its old
                // text while isEnableCommit disables the button.
                mSelectedBrand = (BrandItem) data.getSerializableExtra("brand");
                if (mSelectedBrand != null) {
                    mChooseBrand.setText(mSelectedBrand.name);
                }
                isEnableCommit();
            }
        }
    }

    /**
     * Posts to lot/queryHistory without setting a data payload here; the listener updates the view
     * once the response arrives.
     */
    private void loadHistory() {
        String url = "lot/queryHistory";
        HttpRequestHelper.request(new HttpRequestHelper.Builder(this, url)
                .method(Request.Method.POST)
                .response(new BaseResponseListener() {
                    @Override
                    public void onDataDelivery(JSONObject response) {
                        try {
                            // A missing or JSON-null list hides the history link; mSearchHistory
                            // keeps whatever it held before.
                            if (response.isNull("list")) {
                                mHistory.setVisibility(View.GONE);
                            } else {
                                JSONArray array = response.getJSONArray("list");
                                // The TypeToken supplies the generic list type, which is erased at
                                // runtime, so Gson can build BatchResultData elements by field
                                // name.
                                Type type = new TypeToken<List<BatchResultData>>() {
                                }.getType();
                                mSearchHistory = mGson.fromJson(array.toString(), type);
                                // An empty array hides the link just as a missing one does.
                                if (mSearchHistory != null && mSearchHistory.size() > 0) {
                                    mHistory.setVisibility(View.VISIBLE);
                                } else {
                                    mHistory.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure is only logged, leaving the link's visibility as it
                            // was.
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
