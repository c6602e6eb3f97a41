/*
 * Shows the chosen photo paths as a grid of square cells, ending in an "add" cell while there is
 * room for more. The view and its ImageAdapter share one list, mFilesPath, so addPhoto and
 * removePhoto change it in place and then call notifyDataSetChanged to redraw. The ADD_TYPE marker
 * in that list stands for the add cell: getItemViewType maps it to type 0 and every other entry to
 * type 1, which Glide loads as a bitmap. Cell clicks go to the listeners set by the caller, and
 * getPhotos hands back a copy of the list without the marker.
 */
package com.obdenia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obdenia.core.R;
import com.obdenia.core.utils.DensityUtil;
import com.obdenia.core.utils.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片的GridView
 */
public class ChoosePhotoView extends FrameLayout {

	/**
	 * Marker entry kept in mFilesPath for the add cell; it is kept last, at most once, and
	 * getPhotos strips it.
	 */
	private static final String ADD_TYPE = "#add#";

	private RecyclerView mRecyclerView;

	private View.OnClickListener mAddClickListener;
	private View.OnClickListener mItemClickListener;
	private View.OnLongClickListener mOnLongClickListener;

	/**
	 * These defaults apply when the view is built in code; init replaces them from XML attributes
	 * when any are given.
	 */
	private int mAddImageResource = R.drawable.icon_add_image;
	private int mMaxCount = 9;
	private int mColumnCount = 3;
	/**
	 * Pixel gap between cells, used both by the grid decoration and by getImageSize, so the two
	 * agree on spacing.
	 */
	private int mItemDivider = 20;

	/**
	 * The adapter receives this same list object in init, so every change made here is visible to
	 * it once notified.
	 */
	private List<String> mFilesPath = new ArrayList<>();
	private ImageAdapter mImageAdapter;

	private Context mContext;

	/**
	 * selected image max width
	 */
	private int mItemWidth = -1;

	public ChoosePhotoView(@NonNull Context context) {
		super(context);
		init(context, null, 0);
	}

	public ChoosePhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	public ChoosePhotoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		mContext = context;

		if (attrs != null) {
			TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.ChoosePhotoView, defStyleAttr, 0);

			mAddImageResource = typedArray.getResourceId(R.styleable.ChoosePhotoView_add_image_icon, R.drawable.icon_add_image);
			mMaxCount = typedArray.getInteger(R.styleable.ChoosePhotoView_max_image_count, 9);
			mColumnCount = typedArray.getInteger(R.styleable.ChoosePhotoView_image_column_count, 3);
			mItemDivider = typedArray.getDimensionPixelSize(R.styleable.ChoosePhotoView_image_item_divider, 20);

			typedArray.recycle();
		}

		LayoutInflater.from(getContext()).inflate(R.layout.view_choose_photo_widget, this);
		this.mRecyclerView = findViewById(R.id.recycler);
		this.mRecyclerView.setNestedScrollingEnabled(false);

		mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mColumnCount, mItemDivider, false));

		// Seeds the list with the marker so an empty grid still shows the add cell.
		mFilesPath.add(ADD_TYPE);

		mImageAdapter = new ImageAdapter(mFilesPath, mColumnCount);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
		mRecyclerView.setAdapter(mImageAdapter);
	}

	/**
	 * 添加图片
	 *
	 * @param path bitmap path
	 * @return 添加成功返回true，否则false
	 */
	public boolean addPhoto(String path) {

		// Full only when the list holds mMaxCount real paths and no marker. With mMaxCount 9,
		// eight photos plus the marker make size 9, so this call goes on; the ninth photo then
		// gets no marker back, and the next call returns false.
		if (mFilesPath.size() == mMaxCount && !mFilesPath.contains(ADD_TYPE)) {
			/*file array size == max count and array not include ADD TYPE*/
			return false;
		}

		// The marker is dropped and re-added after the new path so that it stays the last cell.
		mFilesPath.remove(ADD_TYPE);
		mFilesPath.add(path);

		if (mFilesPath.size() < mMaxCount) {
			mFilesPath.add(ADD_TYPE);
		}

		mImageAdapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * Removes the first entry equal to path and returns false if there is none; passing ADD_TYPE
	 * itself hides the add cell without bringing it back.
	 */
	public boolean removePhoto(String path) {
		if (mFilesPath.contains(path)) {
			mFilesPath.remove(path);
		} else {
			return false;
		}

		// bring the add button back once there is room again
		if (!ADD_TYPE.equals(path) && !mFilesPath.contains(ADD_TYPE) && mFilesPath.size() < mMaxCount) {
			mFilesPath.add(ADD_TYPE);
		}

		mImageAdapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * Returns a copy, so the caller's changes never reach the grid's own list.
	 */
	public List<String> getPhotos() {
		List<String> files = new ArrayList<>(mFilesPath);

		files.remove(ADD_TYPE);

		return files;
	}

	/**
	 * Listeners are read from these fields at click time, so they can be set before or after the
	 * cells exist.
	 */
	public void setOnAddImageClickListener(OnClickListener mAddClickListener) {
		this.mAddClickListener = mAddClickListener;
	}

	public void setOnItemClickListener(OnClickListener itemClickListener) {
		this.mItemClickListener = itemClickListener;
	}

	public void setOnItemLongClickListener(OnLongClickListener onLongClickListener) {
		this.mOnLongClickListener = onLongClickListener;
	}

	/**
	 * Starts from the first value of DensityUtil.getDisplayMetrics and subtracts the margins when
	 * the layout params are margin params; null or other params throw, are caught, and leave the
	 * width unchanged.
	 */
	private int getImageSize(int columnCont) {
		int width = DensityUtil.getDisplayMetrics(getContext())[0];

		try {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();

			width = width - params.leftMargin - params.rightMargin;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Computed once and cached, so later changes to margins, padding or width are not picked
		// up.
		if (mItemWidth <= 0) {
			// Example: width 1080, no padding, 3 columns, divider 20 gives (1080 - 40) / 3 = 346,
			// with integer division dropping the remainder.
			mItemWidth = (width - getPaddingLeft() - getPaddingRight() - ((columnCont - 1) * mItemDivider)) / columnCont;
		}

		return mItemWidth;
	}

	class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<String> filesPath;
		private int columnCount;

		public ImageAdapter(List<String> paths, int columnCount) {
			this.filesPath = paths;
			this.columnCount = columnCount;
		}

		@Override
		@NonNull
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
			// Cells are plain ImageViews built in code; viewType chooses whether an add holder or
			// a photo holder wraps one.
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

			RecyclerView.ViewHolder holder;
			if (viewType == 0) {
				iv.setImageResource(mAddImageResource);
				holder = new AddHolder(iv);
			} else {
				holder = new ViewHolder(iv);
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

			int type = getItemViewType(position);

			int size = getImageSize(columnCount);
			// Every bound cell gets square params of the cached size, whatever its type.
			viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(size, size));

			if (type == 0) {
				AddHolder holder = (AddHolder) viewHolder;
				holder.iv.setImageResource(mAddImageResource);
			} else if (type == 1) {
				final ViewHolder holder = (ViewHolder) viewHolder;
				// The path is stored under R.id.image_tag so click listeners, which only receive
				// the view, can tell which photo was tapped; a load that ends after the holder was
				// bound to another photo leaves the cell alone.
				final String path = mFilesPath.get(position);
				holder.iv.setTag(R.id.image_tag, path);

				Glide.with(getContext()).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						if (resource != null && path.equals(holder.iv.getTag(R.id.image_tag))) {
							holder.iv.setImageBitmap(resource);
						}
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position) {
			String path = filesPath.get(position);
			// Matching ignores case here, while addPhoto and removePhoto compare the marker
			// exactly.
			return ADD_TYPE.equalsIgnoreCase(path) ? 0 : 1;
		}

		@Override
		public int getItemCount() {
			// An adapter built with a null list reports no items instead of throwing.
			return filesPath == null ? 0 : filesPath.size();
		}

		/**
		 * Holder for the add cell; a tap passes the cell's view to the add listener, and nothing
		 * happens when no listener is set.
		 */
		class AddHolder extends RecyclerView.ViewHolder {

			ImageView iv;

			public AddHolder(@NonNull View itemView) {
				super(itemView);
				this.iv = (ImageView) itemView;

				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						if (mAddClickListener != null) {
							mAddClickListener.onClick(view);
						}
					}
				});
			}
		}

		/**
		 * Holder for a photo cell; the listeners receive the ImageView, whose R.id.image_tag holds
		 * the path bound in onBindViewHolder.
		 */
		class ViewHolder extends RecyclerView.ViewHolder {

			ImageView iv;

			public ViewHolder(@NonNull View itemView) {
				super(itemView);
				this.iv = (ImageView) itemView;

				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						if (mItemClickListener != null) {
							mItemClickListener.onClick(view);
						}
					}
				});

				itemView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// With no long-click listener this returns false, so the long press is not
						// consumed.
						return mOnLongClickListener != null && mOnLongClickListener.onLongClick(view);
					}
				});
			}
		}
	}
}
