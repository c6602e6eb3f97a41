package com.obdenia.beautybatch;

import static com.obdenia.beautybatch.TestSupport.toast;
import static com.obdenia.beautybatch.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obdenia.beautybatch.ui.BatchSearchActivity;
import com.obdenia.beautybatch.ui.BatchSearchResultActivity;
import com.obdenia.beautybatch.ui.FeedbackActivity;
import com.obdenia.core.ui.PictureViewerActivity;
import com.obdenia.core.widget.ChoosePhotoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * The feedback screen: report, type, photos and their upload, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    static final File STUB_WORK = new File("stubs/work");

    @After
    public void tearDown() throws Exception {
        TestSupport.endProcess();
    }

    static FeedbackActivity open(Intent intent) {
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    static FeedbackActivity openChangeable() {
        return open(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
    }

    /** Commits with a contact and waits until the screen closes; returns what the stand-in stored. */
    static JSONObject commit(FeedbackActivity feedback) throws Exception {
        ((EditText) feedback.findViewById(R.id.et_feedback_photo)).setText("13800000000");
        feedback.findViewById(R.id.tv_feedback_commit).performClick();
        waitUntil(feedback::isFinishing);
        assertEquals("提交成功", toast());
        List<String> stored = Files.readAllLines(new File(STUB_WORK, "feedback.jsonl").toPath(), StandardCharsets.UTF_8);
        return new JSONObject(stored.get(stored.size() - 1));
    }

    static RecyclerView grid(FeedbackActivity feedback) {
        RecyclerView grid = feedback.findViewById(R.id.cpv_choose_photo).findViewById(com.obdenia.core.R.id.recycler);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    /** Taps the add tile and the sheet's entry (album or camera), then grants what is asked. */
    static void addTileThen(FeedbackActivity feedback, int entry, String permission) {
        RecyclerView grid = grid(feedback);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(entry).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(feedback).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        answer(feedback, asked, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the system's permission prompt the way the system does, through the activity result. */
    static void answer(Activity activity, ShadowActivity.PermissionsRequest asked, int result) {
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    /** The next screen the activity started for a result, past the system's permission prompts. */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    /** Picks a picture from the album, as the gallery answers with a content uri. */
    static void pickFromAlbum(FeedbackActivity feedback, byte[] picture) {
        addTileThen(feedback, com.obdenia.core.R.id.sales_forward_type_picture_tv, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = nextStarted(feedback);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Takes a photo: the camera app writes it through the uri it was handed, then answers. */
    static Uri shootWithCamera(FeedbackActivity feedback, byte[] photo) throws Exception {
        addTileThen(feedback, com.obdenia.core.R.id.sales_forward_type_camera_tv, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult shot = nextStarted(feedback);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.obdenia.beautybatch.fileProvider", output.getAuthority());
        try (OutputStream out = feedback.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(feedback).receiveResult(shot.intent, Activity.RESULT_OK, null);
        return output;
    }

    static byte[] picture() throws Exception {
        return Files.readAllBytes(new File("stubs/data/pihaoguize.png").toPath());
    }

    @Test
    public void reportWrongResult() throws Exception {
        BatchSearchActivity searchScreen = SearchTest.launch();
        SearchTest.chooseBrand(searchScreen, "Clinique");
        BatchSearchResultActivity result = SearchTest.search(searchScreen, "ZZ99");
        waitUntil(() -> result.findViewById(R.id.ll_no_result).getVisibility() == View.VISIBLE);
        result.findViewById(R.id.tv_feedback).performClick();
        FeedbackActivity feedback = open(shadowOf(result).getNextStartedActivity());

        String hint = "批号不对：\"Clinique\",批号：ZZ99";
        assertEquals("批号校正", SearchTest.text(feedback, R.id.tv_feedback_type));
        assertEquals(View.GONE, feedback.findViewById(R.id.iv_choose_type).getVisibility());
        assertEquals(hint, SearchTest.text(feedback, R.id.et_feedback_content));
        feedback.findViewById(R.id.tv_feedback_type).performClick();
        assertNull("the type can't change", ShadowAlertDialog.getLatestAlertDialog());

        feedback.findViewById(R.id.tv_feedback_commit).performClick();
        assertEquals("请填写联系方式", toast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("");
        JSONObject stored = commit(feedback);
        assertEquals("lotno_correct", stored.getString("feedbackType"));
        assertEquals("an empty content sends the prefilled one", hint, stored.getString("feedbackContent"));
        assertEquals("13800000000", stored.getString("contact"));
        assertEquals("", stored.getString("pictures"));
    }

    @Test
    public void chosenTypeIsShownAndSent() throws Exception {
        FeedbackActivity feedback = openChangeable();
        assertEquals("功能建议", SearchTest.text(feedback, R.id.tv_feedback_type));
        feedback.findViewById(R.id.iv_choose_type).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, shadowOf(types).getItems().length);
        shadowOf(types).clickOnItem(1);
        assertEquals("问题反馈", SearchTest.text(feedback, R.id.tv_feedback_type));
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("闪退");
        assertEquals("a plain type sends its label", "问题反馈", commit(feedback).getString("feedbackType"));

        FeedbackActivity another = openChangeable();
        another.findViewById(R.id.tv_feedback_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("新产品", SearchTest.text(another, R.id.tv_feedback_type));
        JSONObject stored = commit(another);
        assertEquals("search_product", stored.getString("feedbackType"));
        assertFalse("no content and no prefill sends none", stored.has("feedbackContent") && !stored.isNull("feedbackContent"));
    }

    @Test
    public void photosFromAlbumAndCamera() throws Exception {
        FeedbackActivity feedback = openChangeable();
        ChoosePhotoView photos = feedback.findViewById(R.id.cpv_choose_photo);
        pickFromAlbum(feedback, picture());
        assertEquals(1, photos.getPhotos().size());
        assertArrayEquals(picture(), Files.readAllBytes(new File(photos.getPhotos().get(0)).toPath()));

        Uri output = shootWithCamera(feedback, picture());
        assertEquals(2, photos.getPhotos().size());
        assertTrue(photos.getPhotos().get(1).endsWith("Sephome/" + output.getLastPathSegment()));
        assertArrayEquals(picture(), Files.readAllBytes(new File(photos.getPhotos().get(1)).toPath()));

        RecyclerView grid = grid(feedback);
        assertEquals("two photos and the add tile", 3, grid.getChildCount());
        waitUntil(() -> ((ImageView) grid.getChildAt(0)).getDrawable() != null && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        grid.getChildAt(0).performClick();
        Intent viewer = shadowOf(feedback).getNextStartedActivity();
        assertEquals(PictureViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photos.getPhotos(), viewer.getSerializableExtra("pictures"));
        assertEquals(0, viewer.getIntExtra("position", -1));

        grid.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, photos.getPhotos().size());
    }

    @Test
    public void refusedPermissionShowsDialog() {
        FeedbackActivity feedback = openChangeable();
        RecyclerView grid = grid(feedback);
        grid.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.obdenia.core.R.id.sales_forward_type_camera_tv).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(feedback).getLastRequestedPermission();
        answer(feedback, asked, PackageManager.PERMISSION_DENIED);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused instanceof android.support.v7.app.AlertDialog && refused.isShowing());
        TextView message = refused.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("访问照相机"));
        assertNull("no camera without the permission", nextStarted(feedback));
    }

    @Test
    public void photosUploadedWithFeedback() throws Exception {
        FeedbackActivity feedback = openChangeable();
        pickFromAlbum(feedback, picture());
        shootWithCamera(feedback, "second".getBytes(StandardCharsets.UTF_8));
        JSONObject stored = commit(feedback);
        TextView label = ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.tv_dialog_content))
                .filter(v -> v != null).findFirst().get();
        assertEquals("progress is scaled to 90%", "正在上传 90.0%", label.getText().toString());
        String[] keys = stored.getString("pictures").split(";");
        assertEquals(2, keys.length);
        assertTrue(keys[0].matches("\\d{5,6}/[0-9A-F]{32}\\.jpg"));
        assertArrayEquals(picture(), Files.readAllBytes(new File(STUB_WORK, "oss/example-ugc/" + keys[0]).toPath()));
        assertEquals("second", Files.readString(new File(STUB_WORK, "oss/example-ugc/" + keys[1]).toPath()));

        FeedbackActivity failing = openChangeable();
        ((ChoosePhotoView) failing.findViewById(R.id.cpv_choose_photo)).addPhoto(new File(STUB_WORK, "gone.jpg").getPath());
        ((EditText) failing.findViewById(R.id.et_feedback_photo)).setText("13800000000");
        failing.findViewById(R.id.tv_feedback_commit).performClick();
        waitUntil(() -> "上传图片失败，请稍后再试".equals(toast()));
        assertFalse("a failed upload closes the progress dialog", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(failing.isFinishing());
    }

    @Test
    public void photoCellShowsOnlyItsOwnPhoto() throws Exception {
        File small = new File(Files.createTempDirectory("cells").toFile(), "small.png");
        File large = new File(small.getParentFile(), "large.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", small);
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", large);
        FeedbackActivity feedback = openChangeable();
        ChoosePhotoView photos = feedback.findViewById(R.id.cpv_choose_photo);
        photos.addPhoto(large.getPath());
        waitUntil(() -> cellWidth(grid(feedback)) == 30);

        photos.removePhoto(large.getPath());
        photos.addPhoto(small.getPath());
        grid(feedback);
        photos.removePhoto(small.getPath());
        photos.addPhoto(large.getPath());
        assertEquals("the cell shows the cached large photo at once", 30, cellWidth(grid(feedback)));
        AtomicBoolean smallLoaded = new AtomicBoolean();
        Glide.with(feedback).load(small.getPath()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                smallLoaded.set(true);
            }
        });
        waitUntil(smallLoaded::get);
        assertEquals("the late small photo stays out of the rebound cell", 30, cellWidth(grid(feedback)));
    }

    static int cellWidth(RecyclerView grid) {
        Drawable shown = ((ImageView) grid.getChildAt(0)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
    }
}
