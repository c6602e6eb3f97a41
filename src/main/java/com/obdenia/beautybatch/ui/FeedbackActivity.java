/*
 * Collects a feedback form (type, contact, free text and optional photos) and posts it as JSON to
 * the "feedback" endpoint. Intent extras preset the type, prefill the text and decide whether the
 * type can be changed. Photos come from the gallery or the camera through onActivityResult. On
 * commit, any chosen photos are uploaded first through UploadRequest. Their returned paths are
 * then joined into one string for commitData; with no photos, commitData gets an empty string
 * straight away. A single progress dialog spans the upload and the post, and is closed on upload
 * failure or on a delivered response, after which the screen finishes.
 */
package com.obdenia.beautybatch.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.obdenia.beautybatch.R;
import com.obdenia.core.BaseActivity;
import com.obdenia.core.entity.ImageItem;
import com.obdenia.core.http.BaseResponseListener;
import com.obdenia.core.http.HttpRequestHelper;
import com.obdenia.core.http.UploadRequest;
import com.obdenia.core.ui.PictureViewerActivity;
import com.obdenia.core.utils.DialogUtil;
import com.obdenia.core.utils.ImageUtils;
import com.obdenia.core.utils.PermissionManager;
import com.obdenia.core.utils.PictureUilt;
import com.obdenia.core.utils.ToastUtils;
import com.obdenia.core.widget.ChoosePhotoView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 反馈。
 */
public class FeedbackActivity extends BaseActivity {

	/**
	 * Type codes double as indexes into the R.array.feedback_type strings, both for the label and
	 * for the value sent in commitData.
	 */
	public static final int FEEDBACK_TYPE_FUNCTION = 0;
	public static final int FEEDBACK_TYPE_PROBLEM = 1;
	public static final int FEEDBACK_TYPE_NEW_REQUIRE = 2;
	// 新产品
	public static final int FEEDBACK_TYPE_NEW_PRODUCT = 3;
	// 批次校正
	public static final int FEEDBACK_TYPE_BATCH_CORRECT = 4;

	/**
	 * Currently selected type code, seeded from the "feedbackType" extra and replaced by the type
	 * picker.
	 */
	private int mDefaultFeedbackType = FEEDBACK_TYPE_FUNCTION;
	/**
	 * Shown as the initial text of the content box and sent as the content if the user leaves the
	 * box empty.
	 */
	private String mDefaultContentHint = "";
	/**
	 * When false, the arrow is hidden and both click listeners ignore taps, so the type stays as
	 * passed in.
	 */
	private boolean mCanChangeType = true;

	private TextView mFeedbackType;
	private String[] mFeedbackTypeValues;
	private ImageView mArrow;
	private EditText mPhone, mContent;
	private ChoosePhotoView mChoosePhotoView;
	private Dialog mUploadDialog;
	private TextView mUploadProgress;
	private TextView mCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		Intent dataIntent = getIntent();
		mDefaultFeedbackType = dataIntent.getIntExtra("feedbackType", FEEDBACK_TYPE_FUNCTION);
		mDefaultContentHint = dataIntent.getStringExtra("contentHint");
		mCanChangeType = dataIntent.getBooleanExtra("canChangeType", true);
		
		initUI();
		initListener();
	}

	private void initUI() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("意见反馈");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(mNavigationClickListener);

		mFeedbackType = findViewById(R.id.tv_feedback_type);
		mArrow = findViewById(R.id.iv_choose_type);
		if (mCanChangeType) {
			mArrow.setVisibility(View.VISIBLE);
		} else {
			mArrow.setVisibility(View.GONE);
		}
		mPhone = findViewById(R.id.et_feedback_photo);
		mContent = findViewById(R.id.et_feedback_content);
		ViewCompat.setNestedScrollingEnabled(mContent, false);
		mChoosePhotoView = findViewById(R.id.cpv_choose_photo);

		mCommit = findViewById(R.id.tv_feedback_commit);
		
		
		mFeedbackTypeValues = getResources().getStringArray(R.array.feedback_type);
		// The type code indexes the array directly, so an extra outside the array's range throws
		// here.
		mFeedbackType.setText(mFeedbackTypeValues[mDefaultFeedbackType]);
		mContent.setText(mDefaultContentHint);
		
		
		// The upload dialog reuses a login-progress layout; its text view is kept in
		// mUploadProgress so upload callbacks can rewrite the message.
		mUploadDialog = new Dialog(this);
		mUploadDialog.setContentView(R.layout.dialog_wechat_login_logining);
		mUploadDialog.setCanceledOnTouchOutside(false);
		mUploadDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		mUploadProgress = mUploadDialog.getWindow().getDecorView().findViewById(R.id.tv_dialog_content);
		mUploadProgress.setText("正在上传...");
	}

	private void initListener() {
		mArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCanChangeType) {
					showChooseFeedbackTypeDialog();
				}
			}
		});

		mFeedbackType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mCanChangeType) {
					showChooseFeedbackTypeDialog();
				}
			}
		});

		mChoosePhotoView.setOnAddImageClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicture();
			}
		});

		mChoosePhotoView.setOnItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<String> all = mChoosePhotoView.getPhotos();
				String current = (String) v.getTag(R.id.image_tag);
				// The tapped tile's path tag is looked up in the full photo list so the viewer
				// opens at that picture.
				int index = all.indexOf(current);
				if (TextUtils.isEmpty(current) || all == null || index < 0) {
					return;
				}
				Intent intent = new Intent(v.getContext(), PictureViewerActivity.class);
				// The list is passed as a Serializable extra together with the start position;
				// downloading is switched off in the viewer.
				intent.putExtra("pictures", (Serializable) all);
				intent.putExtra("position", index);
				intent.putExtra("canDownload", false);
				startActivity(intent);
			}
		});

		mChoosePhotoView.setOnItemLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String path = (String) v.getTag(R.id.image_tag);
				// Only tiles carrying a path tag offer deletion; returning false for others leaves
				// the long press unconsumed.
				if (!TextUtils.isEmpty(path)) {
					showDeleteDialog(path);
					return true;
				} else {
					return false;
				}
			}
		});

		mCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the contact field is validated; photos are uploaded before the form itself
				// is sent.
				if (checkedData()) {
					uploadAllImages();
				}
			}
		});
	}

	private void uploadAllImages() {
		List<String> images = mChoosePhotoView.getPhotos();
		if (images == null || images.size() == 0) {
			commitData("");
			return;
		}

		List<ImageItem> uploadData = new ArrayList<ImageItem>();
		for (String path : images) {
			ImageItem item = new ImageItem();
			item.setImageLocalPath(path);
			uploadData.add(item);
		}

		mUploadProgress.setText("正在上传...");
		showProgress();
		
		UploadRequest uploadRequest = new UploadRequest();
		uploadRequest.uploadImageByMultiThread(uploadData, new UploadRequest.IUploadImagesCallback() {

			@Override
			public void onSuccess(List<UploadRequest.UploadImage> images) {
				// Paths are joined with ";" and the trailing separator removed, e.g. a.jpg and
				// b.jpg become "a.jpg;b.jpg"; an empty result list gives "".
				StringBuffer pictures = new StringBuffer("");
				if (images != null && images.size() > 0) {
					for (UploadRequest.UploadImage image : images) {
						pictures.append(image.imgPath);
						pictures.append(";");
					}
					if (pictures.length() > 0) {
						pictures.deleteCharAt(pictures.length() - 1);
					}
				}
				commitData(pictures.toString());
			}

			@Override
			public void onProgress(float progress) {
				// progress is scaled to 90 percent of the shown value, e.g. 0.5 displays "正在上传
				// 45.0%" and a finished upload displays 90.0%.
				mUploadProgress.setText(String.format("正在上传 %.1f%%", progress * 0.9 * 100));
			}

			@Override
			public void onFail() {
				// On failure nothing is posted and the form keeps its input, so the user can tap
				// commit again.
				hideProgress();
				ToastUtils.showToastLong(mActivity, "上传图片失败，请稍后再试");
			}
		});
	}

	private boolean checkedData() {
		if (TextUtils.isEmpty(mPhone.getText().toString())) {
			ToastUtils.showToastShort(this, "请填写联系方式");
			return false;
		}

		return true;
	}

	private void commitData(final String pictures) {
		JSONObject jsonObject = new JSONObject();
		try {
			String feedbackType = mFeedbackTypeValues[mDefaultFeedbackType];
			
			// Types 3 and 4 are sent as fixed keys instead of their display strings.
			if (mDefaultFeedbackType == FEEDBACK_TYPE_NEW_PRODUCT) {
				feedbackType = "search_product";
			} else if (mDefaultFeedbackType == FEEDBACK_TYPE_BATCH_CORRECT) {
				feedbackType = "lotno_correct";
			}
			
			//意见类型
			jsonObject.put("feedbackType", feedbackType);

			//意见内容
			String content = mContent.getText().toString();
			// An empty box falls back to the prefilled hint text.
			if (TextUtils.isEmpty(content)) {
				content = mDefaultContentHint;
			}
			jsonObject.put("feedbackContent", content);
			//联系方式
			jsonObject.put("contact", mPhone.getText().toString());
			//图片
			jsonObject.put("pictures", pictures);
		} catch (Exception e) {
			// A failed put is only logged; the request is still sent with whatever fields were
			// already set.
			e.printStackTrace();
		}
		
		HttpRequestHelper.request(new HttpRequestHelper.Builder(this, "feedback")
				.data(jsonObject)
				.method(Request.Method.POST)
				.response(new BaseResponseListener() {

					@Override
					public void onDataDelivery(JSONObject response) {
						// The dialog is closed and the screen finished only when the response is
						// delivered to this listener.
						hideProgress();
						ToastUtils.showToastLong(mActivity, "提交成功");
						finish();
					}
				}));
	}
	
	private void showProgress() {
		try {
			// Skips showing while the activity is finishing or when the dialog is already up, so
			// repeated calls do not stack dialogs.
			if (mUploadDialog != null && !isFinishing() && !mUploadDialog.isShowing()) {
				mUploadDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void hideProgress() {
		try {
			if (mUploadDialog != null && !isFinishing() && mUploadDialog.isShowing()) {
				mUploadDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showChooseFeedbackTypeDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("反馈类型").setItems(mFeedbackTypeValues, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list items are the same array as the labels, so the tapped index is the new
				// type code.
				mDefaultFeedbackType = which;
				mFeedbackType.setText(mFeedbackTypeValues[mDefaultFeedbackType]);
			}
		}).create();

		dialog.show();
	}

	private void choosePicture() {
		DialogUtil.getCameraDialog(this, new DialogUtil.CameraDialogListener() {

			@Override
			public void onOpenPicture() {
				// The gallery picker is launched only from the grant callback, after storage read
				// permission is granted.
				String[] permission = { Manifest.permission.READ_EXTERNAL_STORAGE };
				PermissionManager.getInstance().requestPermission(mActivity, permission, PermissionManager.getPermissionDesc(permission), new PermissionManager.PermissionGrantCallBack() {

					@Override
					public void grant(String[] permission) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_CODE_PHOTO);
					}
				});
			}

			@Override
			public void onOpenCamera() {
				// mTmpFile must be set before the camera starts, because the REQUEST_CODE_CAMERA
				// result reads its path.
				mTmpFile = createFile(getApplicationContext());
				ImageUtils.takeCameraPhoto(mActivity, mTmpFile, REQUEST_CODE_CAMERA);
			}

			@Override
			public void onOther() {

			}
		});
	}
	
	private File mTmpFile;
	/**
	 * Request codes used to tell camera and gallery results apart in onActivityResult.
	 */
	public static final int REQUEST_CODE_CAMERA = 0;
	public static final int REQUEST_CODE_PHOTO = 1;

	/**
	 * Builds a path named with the current millisecond time under "Sephome", on external storage
	 * when mounted, otherwise in the app cache dir. The folder is created; the file is not.
	 */
	public static File createFile(Context context) {
		File file;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String timeStamp = String.valueOf(new Date().getTime());
			file = new File(Environment.getExternalStorageDirectory() + "/Sephome" + File.separator + timeStamp + ".jpg");
		} else {
			File cacheDir = context.getCacheDir();
			String timeStamp = String.valueOf(new Date().getTime());
			file = new File(cacheDir + "/Sephome", timeStamp + ".jpg");
		}
		file.getParentFile().mkdirs();

		return file;
	}

	private void showDeleteDialog(final String path) {
		String[] items = new String[] { "删除" };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog has a single item, so index 0 is the delete action.
				if (which == 0) {
					mChoosePhotoView.removePhoto(path);
				}
			}
		}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks are ignored; errors while resolving a path are logged and no photo is
		// added.
		if (resultCode == Activity.RESULT_OK) {
			String photo_path;
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				try {
					photo_path = mTmpFile.getAbsolutePath();
					mChoosePhotoView.addPhoto(photo_path);
				} catch (Exception e) {
					e.printStackTrace();

				}
				break;

			case REQUEST_CODE_PHOTO:
				try {
					// The gallery returns a content Uri, which PictureUilt converts to a file path
					// before it is added.
					photo_path = PictureUilt.getPath(getApplicationContext(), data.getData());
					mChoosePhotoView.addPhoto(photo_path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

}
