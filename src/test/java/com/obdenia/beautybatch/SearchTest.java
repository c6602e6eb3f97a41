/*
 * Exercises the batch-search flow end to end under Robolectric, covering the search screen, the
 * brand picker and the result screen, with their requests answered over the network layer.
 * Robolectric only records the activities a screen starts, so each helper takes the recorded
 * intent and builds the next activity itself. start waits for the session and clock sync.
 * openBrandList and chooseBrand drive the picker and hand its result back, search types a batch
 * and opens the result screen, and rows and fastScrollLetter read what the brand list shows.
 * PictureTest reuses launch to reach the search screen.
 */
package com.obdenia.beautybatch;

import static com.obdenia.beautybatch.TestSupport.toast;
import static com.obdenia.beautybatch.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdenia.beautybatch.entity.BrandItem;
import com.obdenia.beautybatch.ui.BatchSearchActivity;
import com.obdenia.beautybatch.ui.BatchSearchResultActivity;
import com.obdenia.beautybatch.ui.SelectBrandActivity;
import com.obdenia.core.helper.TimeSychronizeHelper;
import com.obdenia.core.http.CookieHelper;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen, the brand list and the result screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.endProcess();
    }

    /**
     * Runs the manifest's launcher through the full lifecycle and returns the controller, so a
     * test can pause and resume the screen later.
     */
    static ActivityController<BatchSearchActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<BatchSearchActivity> controller = Robolectric.buildActivity(BatchSearchActivity.class, launch).setup();
        // the first answers bring the session that later requests carry
        waitUntil(() -> !CookieHelper.getInstance().getSessionId().isEmpty() && TimeSychronizeHelper.getInstance().isSynchronized());
        return controller;
    }

    static BatchSearchActivity launch() {
        return start().get();
    }

    static SelectBrandActivity openBrandList(BatchSearchActivity search) {
        // The picker is started for a result; peeking leaves the recorded intent in place for
        // chooseBrand to consume with getNextStartedActivityForResult.
        search.findViewById(R.id.tv_choose_brand).performClick();
        Intent pick = shadowOf(search).peekNextStartedActivityForResult().intent;
        assertEquals(SelectBrandActivity.class.getName(), pick.getComponent().getClassName());
        SelectBrandActivity select = Robolectric.buildActivity(SelectBrandActivity.class, pick).setup().get();
        RecyclerView list = select.findViewById(R.id.fast_recycler_brand);
        // Brands load asynchronously, so the helper waits until the adapter has items and at least
        // one row is laid out.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return select;
    }

    static List<String> rows(RecyclerView list) {
        // Nothing gives the list a real size, so it is measured and laid out at 1080 by 4000 px.
        // Only the rows bound within that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /** Drags along the list's right edge and reads the section letter drawn beside it, if any. */
    static String fastScrollLetter(RecyclerView list, float y) {
        // An x of width minus 4 lands on the fast-scroll bar at the right edge, and the y chooses
        // the section being dragged to.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 4, y, 0));
        // The list is drawn while the finger is still down, so any section letter shown beside the
        // bar is drawn before the finger lifts.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        list.draw(canvas);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, list.getWidth() - 4, y, 0));
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The canvas shadow records every text draw; the first one on the right half is taken as
        // the letter, and null means no such text was drawn.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (drawn.getDrawnTextEvent(i).x > list.getWidth() / 2) {
                return drawn.getDrawnTextEvent(i).text;
            }
        }
        return null;
    }

    /** Chooses the brand through the brand list, as a user does, and hands it back to the search screen. */
    static void chooseBrand(BatchSearchActivity search, String name) {
        // Filtering by the exact name must put that brand first before its row is clicked and the
        // picker finishes.
        SelectBrandActivity select = openBrandList(search);
        ((EditText) select.findViewById(R.id.contact_search)).setText(name);
        RecyclerView list = select.findViewById(R.id.fast_recycler_brand);
        assertEquals(name, rows(list).get(0));
        list.getChildAt(0).performClick();
        assertTrue(select.isFinishing());
        // Consumes the picker intent that openBrandList left in place. The next line also drains
        // the next plain start, so later getNextStartedActivity calls see only what follows.
        ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
        shadowOf(search).getNextStartedActivity();
        // Delivers the picker's result code and intent to the search screen as its activity
        // result.
        shadowOf(search).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Types the batch, taps search and opens the result screen it starts. */
    static BatchSearchResultActivity search(BatchSearchActivity search, String batch) {
        ((EditText) search.findViewById(R.id.et_batch)).setText(batch);
        // A valid brand and batch must start the result screen; the class check fails at once if
        // anything else was started.
        search.findViewById(R.id.tv_commit_search).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(BatchSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BatchSearchResultActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseBrand() {
        BatchSearchActivity search = launch();
        SelectBrandActivity select = openBrandList(search);
        RecyclerView list = select.findViewById(R.id.fast_recycler_brand);
        List<String> all = rows(list);
        // The full list is sorted by name, and brands without a picture are left out.
        assertEquals("Avène", all.get(0));
        assertTrue(all.contains("Anna Sui"));
        assertFalse("a brand without a picture is left out", all.contains("Bobbi Brown"));
        // The adapter also supplies sticky headers; a header id is the first letter as a number,
        // so 'A' compares as 65.
        StickyRecyclerHeadersAdapter<?> headers = (StickyRecyclerHeadersAdapter<?>) list.getAdapter();
        assertEquals('A', headers.getHeaderId(all.indexOf("Aesop")));
        assertEquals('B', headers.getHeaderId(all.indexOf("Benefit")));
        // The single item decoration is the sticky-header one; dragging at the top shows the first
        // section letter and dragging at the bottom pixel shows the last.
        assertEquals(1, list.getItemDecorationCount());
        assertEquals("A", fastScrollLetter(list, 0));
        assertEquals("Y", fastScrollLetter(list, list.getHeight() - 1));

        ((EditText) select.findViewById(R.id.contact_search)).setText("la");
        // A query keeps the names that contain it, regardless of case, in list order. While
        // filtering, the header decoration is removed and no fast-scroll letter is drawn.
        assertEquals(List.of("Clarins", "Estée Lauder", "Lancôme", "La Mer"), rows(list));
        assertEquals("no sticky headers while searching", 0, list.getItemDecorationCount());
        assertNull(fastScrollLetter(list, 0));
        ((EditText) select.findViewById(R.id.contact_search)).setText("");
        // Clearing the query restores the full list and its header decoration.
        assertEquals(all, rows(list));
        assertEquals(1, list.getItemDecorationCount());

        ((EditText) select.findViewById(R.id.contact_search)).setText("Lancôme");
        assertEquals(List.of("Lancôme"), rows(list));
        list.getChildAt(0).performClick();
        // The picked brand comes back in the "brand" extra as a serializable BrandItem carrying
        // its id.
        BrandItem brand = (BrandItem) shadowOf(select).getResultIntent().getSerializableExtra("brand");
        assertEquals("1201", brand.brandId);
        ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
        shadowOf(search).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The chosen name appears on the brand field, and once a batch is typed the search control
        // is enabled.
        assertEquals("Lancôme", text(search, R.id.tv_choose_brand));
        ((EditText) search.findViewById(R.id.et_batch)).setText("x");
        assertTrue(search.findViewById(R.id.tv_commit_search).isEnabled());
    }

    @Test
    public void searchShowsFoundLot() {
        BatchSearchActivity searchScreen = launch();
        chooseBrand(searchScreen, "Lancôme");
        BatchSearchResultActivity result = search(searchScreen, "34F201");
        // The lot loads asynchronously, so the test waits until the brand name is filled before
        // reading the labelled batch and date fields.
        waitUntil(() -> !text(result, R.id.tv_brand_name).isEmpty());
        assertEquals("Lancôme", text(result, R.id.tv_brand_name));
        assertEquals("批号：34F201", text(result, R.id.tv_batch_number));
        assertEquals("生产日期：2024-12-01", text(result, R.id.tv_create_time));
        assertEquals(View.GONE, result.findViewById(R.id.ll_no_result).getVisibility());
    }

    @Test
    public void unknownLotShowsNoResultBox() {
        BatchSearchActivity searchScreen = launch();
        chooseBrand(searchScreen, "Clinique");
        BatchSearchResultActivity result = search(searchScreen, "ZZ99");
        // For an unknown lot, the no-result box shows a message joining brand and batch, and the
        // production-date line is hidden.
        waitUntil(() -> result.findViewById(R.id.ll_no_result).getVisibility() == View.VISIBLE);
        assertEquals("未查到Clinique批号ZZ99的信息", text(result, R.id.tv_error_message));
        assertEquals("批号：ZZ99", text(result, R.id.tv_batch_number));
        assertEquals(View.GONE, result.findViewById(R.id.tv_create_time).getVisibility());
    }

    @Test
    public void missingBrandOrBatchToasts() {
        BatchSearchActivity searchScreen = launch();
        // Without a brand, search only toasts. With a brand but an empty batch it toasts
        // differently, and neither case starts an activity.
        searchScreen.findViewById(R.id.tv_commit_search).performClick();
        assertEquals("请先选择品牌", toast());
        chooseBrand(searchScreen, "Dior");
        ((EditText) searchScreen.findViewById(R.id.et_batch)).setText("");
        searchScreen.findViewById(R.id.tv_commit_search).performClick();
        assertEquals("请输入查询的批号", toast());
        assertEquals(null, shadowOf(searchScreen).getNextStartedActivity());
    }

    @Test
    public void historyLinkAndRows() {
        ActivityController<BatchSearchActivity> controller = start();
        BatchSearchActivity searchScreen = controller.get();
        // The history link stays hidden until a search has been stored.
        assertEquals("no history yet", View.GONE, searchScreen.findViewById(R.id.tv_history).getVisibility());
        chooseBrand(searchScreen, "Avène");
        BatchSearchResultActivity first = search(searchScreen, "3A01");
        waitUntil(() -> !text(first, R.id.tv_create_time).isEmpty());
        chooseBrand(searchScreen, "Shiseido");
        BatchSearchResultActivity second = search(searchScreen, "5218");
        waitUntil(() -> !text(second, R.id.tv_create_time).isEmpty());

        // Pausing and resuming makes the search screen check history again, which shows the link
        // after the two searches.
        controller.pause().resume();
        waitUntil(() -> searchScreen.findViewById(R.id.tv_history).getVisibility() == View.VISIBLE);
        searchScreen.findViewById(R.id.tv_history).performClick();
        // The history screen opens on the newest entry and lists one row per search, newest first,
        // each row reading brand, full-width colon, batch.
        BatchSearchResultActivity history = Robolectric.buildActivity(BatchSearchResultActivity.class, shadowOf(searchScreen).getNextStartedActivity()).setup().get();
        assertEquals("the newest entry first", "Shiseido", text(history, R.id.tv_brand_name));
        LinearLayout rows = history.findViewById(R.id.ll_history_container);
        assertEquals(2, rows.getChildCount());
        TextView older = rows.getChildAt(1).findViewById(R.id.text);
        assertEquals("Avène：3A01", older.getText().toString());

        // Tapping an older row shows that entry's lot on the same screen, and the close icon
        // finishes it.
        older.performClick();
        assertEquals("Avène", text(history, R.id.tv_brand_name));
        assertEquals("生产日期：2023-01-15", text(history, R.id.tv_create_time));
        history.findViewById(R.id.iv_close).performClick();
        assertTrue(history.isFinishing());
    }
}
