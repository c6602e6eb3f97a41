/*
 * Shows the pictures passed in the launching intent as a full-screen, swipeable pager and lets the
 * user save them to the gallery. onCreate finds the views first, because getIntentValue then reads
 * the extras and wires the pager to those views. Each page loads its picture through Glide into a
 * zoomable PhotoView. Tapping a page closes the activity. A long press or the save button starts
 * SavePictureTask, which downloads the full-size bitmap off the main thread and reports the result
 * in a toast. The save button hides while a save runs and comes back when another page is
 * selected.
 */
package com.obdenia.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.R;
import com.obdenia.core.utils.PictureUilt;
import com.obdenia.core.utils.ToastUtils;
import com.obdenia.core.widget.HackyViewPager;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片查看activity
 */
public class PictureViewerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private HackyViewPager mViewPager;

    private PictureAdapter mPictureAdapter;

    /**
     * Filled from the PICTURES extra. The adapter reads its size, so the extra is required, and
     * the adapter holds this same list object.
     */
    private List<String> picPaths;

    private View mSavePhoto;

    /**
     * Intent extra keys. POSITION is the first page shown (default 0), and PICTURES is a
     * serializable list of paths. IMAGE_DOMAIN is the prefix for relative paths, and CAN_DOWNLOAD
     * says whether saving is offered (default true).
     */
    public static final String POSITION = "position";

    public static final String PICTURES = "pictures";

    public static final String IMAGE_DOMAIN = "imageDomain";

    public static final String CAN_DOWNLOAD = "canDownload";

    private String imageDomain;

    private boolean canDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picture_viewer);

        initUI();
        getIntentValue();
    }

    private void initUI() {
        mViewPager = findViewById(R.id.viewpager);

        mSavePhoto = findViewById(R.id.iv_save_photo);

        mSavePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = mViewPager.getCurrentItem();
                // When the list is shorter than the pager index, the save is skipped and the
                // button stays visible.
                if (picPaths != null && picPaths.size() > index) {
                    // Stays hidden until onPageSelected shows it again. Finishing the save does
                    // not restore it.
                    mSavePhoto.setVisibility(View.GONE);
                    // Saves the address the page loaded, as the long-click handler does.
                    new SavePictureTask().execute(addressOf(picPaths.get(index)));
                }
            }
        });
    }

    /**
     * The address a picture is loaded from. Relative paths get the domain prefix. Anything starting
     * with "http", including https, is used as given, and a null domain leaves every path unchanged.
     */
    private String addressOf(String imagePath) {
        if (imageDomain != null && !imagePath.startsWith("http")) {
            imagePath = imageDomain + "/" + imagePath;
        }
        return imagePath;
    }

    @SuppressWarnings("unchecked")
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent.hasExtra(PICTURES)) {
            picPaths = (List<String>) intent.getSerializableExtra(PICTURES);
        }
        int position = intent.getIntExtra(POSITION, 0);
        imageDomain = intent.getStringExtra(IMAGE_DOMAIN);
        canDownload = intent.getBooleanExtra(CAN_DOWNLOAD, true);
        mPictureAdapter = new PictureAdapter(this, picPaths);
        mViewPager.setAdapter(mPictureAdapter);
        // Keeps one page built on each side of the current one, so neighbours are already loaded
        // when swiped to.
        mViewPager.setOffscreenPageLimit(1);
        // The adapter is set first, since setCurrentItem has no pages to move to without one.
        mViewPager.setCurrentItem(position);
        mViewPager.setOnPageChangeListener(this);
        if (canDownload) {
            mSavePhoto.setVisibility(View.VISIBLE);
        } else {
            mSavePhoto.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only restores the button when downloads are allowed, so CAN_DOWNLOAD false keeps it
        // hidden on every page.
        if (canDownload && mSavePhoto.getVisibility() == View.GONE) {
            mSavePhoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds one page view per path on demand, and each page is keyed by its own root view.
     */
    public class PictureAdapter extends PagerAdapter {
        private Context mContext;
        private int mDeviceWidth;
        private List<String> picPaths;

        public PictureAdapter(Context context, List<String> picPaths) {
            this.mContext = context;
            this.picPaths = picPaths;
            this.mDeviceWidth = GlobalInfo.getInstance().loadDeviceWindowSize().x;
        }

        /**
         * Removes from the list shared with the activity. Because getItemPosition returns
         * POSITION_NONE, every live page is rebuilt after the change.
         */
        public void remove(int position) {
            picPaths.remove(position);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return picPaths.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.picture_viewer_item, container, false);

            final PhotoView photoView = view.findViewById(R.id.photoview);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // The adapter is constructed with the activity as its context, and this cast
                    // depends on that.
                    if (mContext != null) {
                        ((PictureViewerActivity) mContext).finish();
                    }
                }
            });

            final FrameLayout tagsLayout = view.findViewById(R.id.layout_tag);
            tagsLayout.removeAllViews();
            photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {

                    // The tag overlay is shown only at scale 1.0, that is, when the picture is not
                    // zoomed.
                    if (photoView.getScale() == 1.0f) {
                        tagsLayout.setVisibility(View.VISIBLE);
                    } else {
                        tagsLayout.setVisibility(View.GONE);
                    }
                }
            });

            final ProgressBar progressBar = view.findViewById(R.id.progressbar_loading);
            // The same address is stored as a view tag, so the long-press handler saves exactly
            // the URL this page loaded.
            String imagePath = addressOf(picPaths.get(position));
            progressBar.setVisibility(View.VISIBLE);
            photoView.setTag(R.id.image_tag, imagePath);
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String path = (String) v.getTag(R.id.image_tag);
                    if (!TextUtils.isEmpty(path)) {
                        showSavePictureDialog(path);
                    }
                    return false;
                }
            });
            // Both listener methods return false, so Glide still handles the result itself, and
            // the listener only hides the spinner.
            Glide.with(mContext).load(imagePath).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    ToastUtils.showToastShort(mContext, "保存失败");
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

            }).into(photoView);
            container.addView(view, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        private void showSavePictureDialog(final String path) {
            // Only the first item acts. Picking the second just closes the dialog, as list dialogs
            // do on any choice.
            final String[] items = {"保存", "取消"};
            new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            new SavePictureTask().execute(path);
                            break;
                    }
                }
            }).show();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Downloads the picture at the given address at full size and saves it to the gallery. The
     * result is the saved file name, or null when the path is empty, the bitmap is null or any
     * step throws.
     */
    private class SavePictureTask extends AsyncTask<String, Void, String> {
        private String path;

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                path = params[0];

                if (!TextUtils.isEmpty(path)) {
                    // get() blocks until Glide finishes, which is why this runs in doInBackground.
                    // SIZE_ORIGINAL asks for the source resolution.
                    Bitmap bt = Glide.with(PictureViewerActivity.this).load(path).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                    if (bt != null) {
                        result = PictureUilt.saveImageToGallery(GlobalInfo.getInstance().getContext(), bt);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String fileName) {

            // An empty or null name, from any failure in doInBackground, shows the failure toast.
            if (TextUtils.isEmpty(fileName)) {
                ToastUtils.showToastLong(PictureViewerActivity.this, "保存失败");
            } else {
                ToastUtils.showToastLong(PictureViewerActivity.this, "保存成功");
            }
        }
    }
}
