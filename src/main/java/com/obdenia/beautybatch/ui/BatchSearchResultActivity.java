/*
 * Shows the outcome of one batch lookup together with the list of earlier lookups. initData reads
 * the "history" extra first, then posts brand and batch to lot/queryLot when both extras are
 * present, otherwise shows the first history entry, or closes when there is neither. A successful
 * reply is merged with the searched brand and batch into a BatchResultData and drawn by
 * updateBatchResult; a failed one shows the server message through updateNoResult. Tapping a
 * history row redraws the same result card from that row's data, and the feedback link opens
 * FeedbackActivity with the searched brand and batch.
 */
package com.obdenia.beautybatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obdenia.beautybatch.R;
import com.obdenia.beautybatch.entity.BatchResultData;
import com.obdenia.beautybatch.entity.BrandItem;
import com.obdenia.core.BaseActivity;
import com.obdenia.core.http.HttpRequestHelper;

import java.util.List;

import org.json.JSONObject;

public class BatchSearchResultActivity extends BaseActivity {

    private ImageView mClose;
    private TextView mBrandName, mCreateTime, mBatchNumber, mErrorMessage, mFeedback;
    /**
     * Set only when the screen was opened with brand and batch extras; updateNoResult and the
     * feedback hint read these two fields.
     */
    private BrandItem mSearchBrandData = null;
    private String mSearchBatchNumber = null;
    /**
     * Past lookups from the caller; null when no "history" extra was passed.
     */
    private List<BatchResultData> mHistory;
    private View mHistoryTitle;
    private LinearLayout mHistoryContainer;
    private View mNoResultContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_search_result);

        // Views must be found before listeners are attached and before initData draws into them.
        initUI();
        initListener();
        initData();
    }

    private void initUI() {
        mClose = findViewById(R.id.iv_close);
        mBrandName = findViewById(R.id.tv_brand_name);
        mCreateTime = findViewById(R.id.tv_create_time);
        mBatchNumber = findViewById(R.id.tv_batch_number);

        mNoResultContainer = findViewById(R.id.ll_no_result);
        mErrorMessage = findViewById(R.id.tv_error_message);
        mFeedback = findViewById(R.id.tv_feedback);

        mHistoryTitle = findViewById(R.id.ll_history_title);
        mHistoryContainer = findViewById(R.id.ll_history_container);
    }

    private void initListener() {
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FeedbackActivity.class);
                // Passes the batch-correction type with canChangeType false, plus a hint holding
                // the searched brand name and batch number.
                intent.putExtra("feedbackType", FeedbackActivity.FEEDBACK_TYPE_BATCH_CORRECT);
                intent.putExtra("contentHint",String.format("批号不对：\"%s\",批号：%s", mSearchBrandData.name, mSearchBatchNumber));
                intent.putExtra("canChangeType",false);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent.hasExtra("history")) {
            mHistory = (List<BatchResultData>) intent.getSerializableExtra("history");
        }
        // The history is drawn before the search, so it is already visible while the request is
        // pending.
        updateHistory();
        if (intent.hasExtra("brand") && intent.hasExtra("batch")) {
            mSearchBrandData = (BrandItem) intent.getSerializableExtra("brand");
            mSearchBatchNumber = intent.getStringExtra("batch");
            startSearch();
        } else {
            if (mHistory != null) {
                // Opened from the history link: the first entry is shown as the current result.
                updateBatchResult(mHistory.get(0));
            } else {
                // With neither a search nor a history to show, the screen closes at once.
                finish();
            }
        }
    }

    private void startSearch() {

        String url = "lot/queryLot";

        JSONObject jsonObject = new JSONObject();
        try {
            // brandId is a string on BrandItem but sent as a number; a non-numeric id throws here,
            // the exception is caught, and the request goes out with an empty body because the
            // later puts never run.
            jsonObject.put("brandId", Integer.parseInt(mSearchBrandData.brandId));
            jsonObject.put("lotNo", mSearchBatchNumber);
            jsonObject.put("brandName", mSearchBrandData.name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequestHelper.request(new HttpRequestHelper.Builder(this, url)
                .method(Request.Method.POST)
                .dialog(mDialogLoadingDataView)
                .data(jsonObject)
                .response(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                JSONObject dataJson = response.getJSONObject("data");
                                // Only lotDate and periodType come from the reply; brand and lot
                                // number are copied from the search inputs, so the card shows what
                                // the user typed.
                                BatchResultData data = new BatchResultData();
                                data.brandId = Integer.parseInt(mSearchBrandData.brandId);
                                data.brandName = mSearchBrandData.name;
                                data.lotNo = mSearchBatchNumber;
                                data.lotDate = dataJson.getString("lotDate");
                                data.periodType = dataJson.getString("periodType");

                                updateBatchResult(data);
                            } else {
                                String msg = response.getString("msg");
                                updateNoResult(msg);
                            }
                        } catch (Exception e) {
                            // Missing fields or a non-numeric brandId are only logged, leaving the
                            // screen as it was.
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Shows the failure panel, hides the date line, and still labels the card with the searched
     * brand and batch.
     */
    private void updateNoResult(String msg) {
        mNoResultContainer.setVisibility(View.VISIBLE);
        mCreateTime.setVisibility(View.GONE);
        mErrorMessage.setText(msg);
        mBrandName.setText(mSearchBrandData.name);
        mBatchNumber.setText(String.format("批号：%s", mSearchBatchNumber));
    }

    /**
     * Hides the failure panel and fills the card; for example, lotNo "AB12" shows as 批号：AB12, and
     * the date line reads periodType, a full-width colon, then lotDate.
     */
    private void updateBatchResult(BatchResultData data) {

        mNoResultContainer.setVisibility(View.GONE);
        mCreateTime.setVisibility(View.VISIBLE);

        mCreateTime.setText(String.format("%s：%s", data.periodType, data.lotDate));
        mBrandName.setText(data.brandName);
        mBatchNumber.setText(String.format("批号：%s", data.lotNo));
    }

    private void updateHistory() {
        // A null or empty history hides both the title and the container.
        if (mHistory == null || mHistory.size() == 0) {
            mHistoryTitle.setVisibility(View.GONE);
            mHistoryContainer.setVisibility(View.GONE);
        } else {
            mHistoryTitle.setVisibility(View.VISIBLE);
            mHistoryContainer.setVisibility(View.VISIBLE);

            // Clearing first keeps rows from doubling if this runs again.
            mHistoryContainer.removeAllViews();

            for (BatchResultData d : mHistory) {
                mHistoryContainer.addView(createHistoryItem(d));
            }
        }
    }

    private View createHistoryItem(BatchResultData data) {
        // With a null parent, the layout_ attributes on the row's root are not applied, so the
        // container's default layout parameters are used.
        View v = LayoutInflater.from(this).inflate(R.layout.item_batch_search_history, null);
        TextView tv = v.findViewById(R.id.text);
        tv.setText(String.format("%s：%s", data.brandName, data.lotNo));
        // The row's data rides in the view's tag, and the listener reads it back from the clicked
        // view.
        tv.setTag(data);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatchResultData d = (BatchResultData) v.getTag();
                if (d != null) {
                    // Redraws only the result card; the searched brand and batch fields stay as
                    // they were, so the feedback hint still refers to the original search.
                    updateBatchResult(d);
                }
            }
        });
        return v;
    }
}
