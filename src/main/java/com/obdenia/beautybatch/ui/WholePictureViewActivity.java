/*
 * Shows one remote image at its full size under a toolbar, with a progress bar that appears when
 * the load starts and disappears once Glide delivers the drawable.
 */
package com.obdenia.beautybatch.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.obdenia.beautybatch.R;
import com.obdenia.core.BaseActivity;

public class WholePictureViewActivity extends BaseActivity {

  /**
   * Both views are looked up in onCreate and then changed from the Glide callbacks below.
   */
  private ProgressBar mProgressBar = null;
  private ImageView mPicture = null;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_whole_picture_view);

    mProgressBar = findViewById(R.id.progress_bar);
    mPicture = findViewById(R.id.iv_picture);

    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("关于批号");
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(mNavigationClickListener);

    // SIZE_ORIGINAL for both sides makes Glide decode the image at its own pixel size instead of
    // scaling it to the view. A SimpleTarget is used rather than loading straight into the
    // ImageView, so the callbacks can switch the progress bar as well as set the picture.
    Glide.with(this).load("https://assets.example/system/app/img/pihaoguize.png").override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(new SimpleTarget<GlideDrawable>() {
      @Override
      public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
        // The progress bar is hidden only after the drawable is in place, so there is never a
        // moment with neither showing.
        mPicture.setImageDrawable(resource);
        mProgressBar.setVisibility(View.GONE);
      }

      @Override
      public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        mProgressBar.setVisibility(View.VISIBLE);
      }
    });

  }
}
