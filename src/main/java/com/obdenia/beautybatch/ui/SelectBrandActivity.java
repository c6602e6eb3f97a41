/*
 * Lets the user pick a brand from a server-supplied list and returns it to the caller as the
 * "brand" extra with RESULT_OK. loadData fetches "/categoryV2"; parseBrandsData turns each key of
 * its "result" object into a group of brands. The adapter flattens the groups into one row list,
 * plus a row-to-key map that drives the sticky headers and the fast-scroll section letters. Typing
 * non-empty text makes the adapter show a filtered list and removes headers and fast scroll;
 * clearing the text restores both.
 */
package com.obdenia.beautybatch.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.obdenia.beautybatch.R;
import com.obdenia.beautybatch.entity.BrandItem;
import com.obdenia.beautybatch.entity.BrandsItemJson;
import com.obdenia.core.BaseActivity;
import com.obdenia.core.http.BaseResponseListener;
import com.obdenia.core.http.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBrandActivity extends BaseActivity {

    private EditText mSearchInput;
    private FastScrollRecyclerView mRecyclerView;
    /**
     * Kept as a field so it can be removed while searching and added again on reset.
     */
    StickyRecyclerHeadersDecoration mHeadersDecoration;
    private BrandStickyAdapter mAdapter;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_brand);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("选择品牌");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(mNavigationClickListener);

        mSearchInput = findViewById(R.id.contact_search);
        mRecyclerView = findViewById(R.id.fast_recycler_brand);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new BrandStickyAdapter();
        mHeadersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(mHeadersDecoration);
        mRecyclerView.setAdapter(mAdapter);
        // Fast scroll stays off until the brand data is delivered.
        mRecyclerView.setFastScrollEnabled(false);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refilters from the full brand list; an empty box returns to the
                // grouped view.
                if (!TextUtils.isEmpty(s)) {
                    showSearchResult(s.toString());
                } else {
                    reset();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loadData();
    }

    private void loadData() {
        String url = "/categoryV2";
        HttpRequestHelper.request(new HttpRequestHelper.Builder(this, url)
                .dialog(mDialogLoadingDataView)
                .cache(60 * 60 * 24)
                .response(new BaseResponseListener() {
                    @Override
                    public void onDataDelivery(JSONObject response) {
                        try {
                            // Fast scroll is enabled before parsing, so it stays on even if
                            // parsing throws.
                            mRecyclerView.setFastScrollEnabled(true);
                            parseBrandsData(response.getJSONObject("result"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    private void parseBrandsData(JSONObject data) {
        Gson gson = new Gson();
        List<BrandsItemJson> brandsItemJsons = new ArrayList<>();
        try {
            // Each key of "result" becomes one group; groups appear in the order keys() returns
            // them.
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                BrandsItemJson itemJson = new BrandsItemJson();
                itemJson.index = key;
                JSONArray jsonArray = data.getJSONArray(key);
                List<BrandItem> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    BrandItem brandItem = gson.fromJson(item.toString(), BrandItem.class);
                    // Brands without an image URL are dropped, so a key whose brands all lack one
                    // contributes no rows.
                    if (brandItem != null && !TextUtils.isEmpty(brandItem.imgUrl)) {
                        items.add(brandItem);
                    }
                }
                itemJson.items = items;
                brandsItemJsons.add(itemJson);
            }
            mAdapter.setData(brandsItemJsons);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSearchResult(String search) {
        mRecyclerView.setFastScrollEnabled(false);
        // Headers and sections are keyed by positions in the full list, so both are turned off
        // while filtered rows are shown.
        mRecyclerView.removeItemDecoration(mHeadersDecoration);
        mAdapter.setSearchText(search);
    }

    public void reset() {
        mRecyclerView.setFastScrollEnabled(true);
        mRecyclerView.addItemDecoration(mHeadersDecoration);
        mAdapter.setSearchText("");
    }

    public void onSelectedBrand(BrandItem brandItem) {
        Intent intent = new Intent();
        // The chosen BrandItem goes back as the "brand" extra; putExtra requires it to be
        // Serializable or Parcelable.
        intent.putExtra("brand", brandItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    class BrandStickyAdapter extends RecyclerView.Adapter<BrandStickyAdapter.ViewHolder>
            implements StickyRecyclerHeadersAdapter<BrandStickyAdapter.HeaderViewHolder>, FastScroller.SectionIndexer {

        /**
         * Maps each flat row position to its group key, e.g. groups A:[x,y] and B:[z] give 0→A,
         * 1→A, 2→B.
         */
        private HashMap<Integer, String> mPositionIndex = new HashMap<>();
        private List<BrandsItemJson> mList = new ArrayList<>();
        private List<BrandItem> mRealData = new ArrayList<>();
        private List<BrandItem> mSearchBrand = new ArrayList<>();
        /**
         * Empty or null means grouped mode using mRealData; any other text means mSearchBrand is
         * shown.
         */
        private String mSearchText;

        public void setData(List<BrandsItemJson> data) {
            this.mList = data;
            mPositionIndex.clear();
            mRealData.clear();
            if (mList != null) {
                initData();
            }
            notifyDataSetChanged();
        }

        public void setSearchText(String s) {
            mSearchText = s;
            searchBrandsByKey(s);
            notifyDataSetChanged();
        }

        private void searchBrandsByKey(String key) {
            mSearchBrand.clear();
            for (BrandItem brand : mRealData) {
                // Case-insensitive substring match, e.g. "la" matches "Gala".
                if (brand.name.toLowerCase().contains(key.toLowerCase())) {
                    mSearchBrand.add(brand);
                }
            }
        }

        /**
         * Appends to mRealData and mPositionIndex, so callers clear both first, as setData does.
         */
        private void initData() {
            int count = 0;
            for (int i = 0; i < mList.size(); i++) {
                BrandsItemJson brandsItemJson = mList.get(i);
                if (brandsItemJson.items != null) {
                    for (BrandItem item : brandsItemJson.items) {
                        mPositionIndex.put(count, brandsItemJson.index);
                        mRealData.add(item);
                        count++;
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_select_brand, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            BrandItem item;
            if (TextUtils.isEmpty(mSearchText)) {
                item = mRealData.get(position);
            } else {
                item = mSearchBrand.get(position);
            }
            holder.tv.setText(item.name);
            holder.itemView.setTag(item);
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the key's first character code, so adjacent rows whose keys start
            // with the same character share one header.
            return mPositionIndex.get(position).charAt(0);
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_category_header, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
            holder.header.setText(mPositionIndex.get(position));
        }

        @Override
        public int getItemCount() {
            // The row count follows the current mode, matching the list onBindViewHolder reads
            // from.
            return TextUtils.isEmpty(mSearchText) ? mRealData.size() : mSearchBrand.size();
        }

        @Override
        public String getSectionText(int position) {
            // Gives the scroller the key's first character, or "" while searching or before any
            // data has loaded.
            return TextUtils.isEmpty(mSearchText) && mPositionIndex.size() > 0 ?
                    mPositionIndex.get(position).substring(0, 1) : "";
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView header;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                header = itemView.findViewById(R.id.text);
                itemView.setBackgroundColor(Color.parseColor("#f2f2f2"));
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tv;

            public ViewHolder(View itemView) {
                super(itemView);
                tv = itemView.findViewById(R.id.text);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is set in onBindViewHolder, so a click always delivers the item
                        // currently bound to that row.
                        Object tag = v.getTag();
                        if (tag != null) {
                            BrandItem item = (BrandItem) tag;
                            onSelectedBrand(item);
                        }
                    }
                });
            }
        }
    }
}
