package com.obdenia.core.widget;

/**
 * Used for showing loading UI
 */
public interface ILoadingDataView {

	/**
	 * show loading view
	 */
	void show();

	/**
	 * hide loading view
	 */
	void hide();
}
