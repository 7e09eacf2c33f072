/*
 * Tests the gallery view of MainActivity and its FileScanner over files that GalleryFiles creates
 * in the gallery folder. setUp resets that folder and joins Wi-Fi. Each UI test writes its files
 * first and then calls openGallery, which opens the gallery tab and waits until the no-file notice
 * is gone, so it needs at least one file. names and collect read the grid's item_date texts to see
 * what is listed. The tests cover listing, folder navigation, deletion, scanner grouping and
 * order, and the rules the share action enforces on a selection.
 */
package com.zentatia.vpai.gallery;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatia.common.share.ShareModeDialog;
import com.zentatia.vpai.CameraTestSupport;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class GalleryTest {
    private File mDir;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private GalleryView mGallery;

    @Before
    public void setUp() throws Exception {
        // folder() deletes and recreates the gallery folder, so each test starts with it empty.
        mDir = GalleryFiles.folder();
        CameraTestSupport.joinWifi();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Waits for the empty notice to go away; with no files it never goes and the wait fails.
     */
    private void openGallery() throws InterruptedException {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.my_gallery).performClick();
        mGallery = mActivity.findViewById(R.id.local_files_view);
        waitFor("the listing", 10, () -> mGallery.findViewById(R.id.phone_no_file).getVisibility() != View.VISIBLE);
    }

    /**
     * Returns the grid's item date texts in view-tree order, for example 12:00:00 for the video.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        collect(mGallery.findViewById(R.id.gridview), R.id.item_date, names);
        return names;
    }

    /**
     * Depth-first walk that adds the text of every TextView with the given id, visiting all
     * children.
     */
    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    @Test
    public void listsByDateOpensFoldersAndDeletesTheSelection() throws Exception {
        GalleryFiles.photo(mDir, "P2026_01_02_10_00_00.jpg", 2);
        GalleryFiles.photo(mDir, "P2026_01_03_09_00_00.jpg", 3);
        GalleryFiles.video(mDir, "V2026_01_03_12_00_00.mp4", 3);
        File trip = new File(mDir, "trip");
        trip.mkdirs();
        GalleryFiles.photo(trip, "P2026_01_01_08_00_00.jpg", 1);
        // The folder's modification time is set after its photo is written, because writing inside
        // the folder would change it.
        trip.setLastModified(GalleryFiles.january(4));
        openGallery();

        // The times come from the file names, not from the modification times, which are noon for
        // every file.
        assertTrue(names().toString(), names().containsAll(List.of("12:00:00", "09:00:00", "10:00:00")));

        // Position 0 is the trip folder, which is listed first; clicking it shows its photo, and
        // position 0 inside is the entry that leads back up.
        mGallery.onItemClick(null, null, 0, 0);
        waitFor("the folder", 10, () -> names().contains("08:00:00"));
        mGallery.onItemClick(null, null, 0, 0);
        waitFor("back up", 10, () -> names().contains("12:00:00"));

        // Multiple mode shows the select bar; id_select then marks everything, and the deletion
        // must empty the folder, including the trip folder, and report the removed video path to
        // the media scanner.
        mGallery.onOptionsItemSelected(new RoboMenuItem(R.id.multiple));
        assertTrue(mGallery.findViewById(R.id.id_selected_bar).isShown());
        mGallery.findViewById(R.id.id_select).performClick();
        mGallery.findViewById(R.id.id_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", 10, () -> mActivity.getString(R.string.tip_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[0], mDir.list());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(mDir, "V2026_01_03_12_00_00.mp4").getPath()));
        waitFor("the empty gallery", 10, () -> mGallery.findViewById(R.id.phone_no_file).isShown());
    }

    @Test
    public void scannerGroupsByDayWithFoldersFirstAndUpOnlyBelowTheGallery() throws Exception {
        GalleryFiles.photo(mDir, "a.jpg", 2);
        GalleryFiles.photo(mDir, "b.jpg", 3);
        GalleryFiles.video(mDir, "c.mp4", 3);
        GalleryFiles.video(mDir, "notes.txt", 3);
        File sub = new File(mDir, "sub");
        sub.mkdirs();
        // generateHeaderId is called on an anonymous FileScanner whose callbacks do nothing, only
        // to set the header ids of the scanned list.
        List<FileInfo> list = FileScanner.scan(mDir.getPath(), false);
        new FileScanner() {
            public void onResult(int type, String path, java.util.ArrayList<FileInfo> l) {
            }

            public void onResultList(List<FileInfo> l) {
            }
        }.generateHeaderId(list);
        // Folders come first, then newer days first; notes.txt is left out, and the two files of
        // the same day share one header id.
        assertEquals(List.of("sub", "b.jpg", "c.mp4", "a.jpg"), list.stream().map(f -> f.name).collect(java.util.stream.Collectors.toList()));
        // A folder gets header id 0, and files get non-zero ids by day.
        assertEquals(0, list.get(0).getHeaderId());
        assertEquals(20260103L, list.get(1).getHeaderId());
        assertEquals(list.get(1).getHeaderId(), list.get(2).getHeaderId());
        assertEquals(20260102L, list.get(3).getHeaderId());
        // fileType 2 marks the video.
        assertEquals(2, list.get(2).fileType);

        List<FileInfo> below = FileScanner.scan(sub.getPath(), false);
        // Below the gallery folder the first entry is ".." to go up; the gallery folder's own
        // listing above has none.
        assertEquals("..", below.get(0).name);
    }

    @Test
    public void shareKeepsItsLimits() throws Exception {
        for (int i = 1; i <= 7; i++) {
            GalleryFiles.photo(mDir, "P2026_01_0" + i + "_10_00_00.jpg", i);
        }
        GalleryFiles.video(mDir, "V2026_01_09_12_00_00.mp4", 9);
        GalleryFiles.video(mDir, "V2026_01_09_13_00_00.mp4", 9);
        openGallery();
        // newest first: two videos, then photos from the 7th back to the 1st

        mGallery.onItemLongClick(null, null, 2, 2);
        // The long click selects position 2, and these clicks add positions 3 to 8, giving all
        // seven photos, one more than the limit of six.
        for (int i = 3; i < 9; i++) {
            mGallery.onItemClick(null, null, i, i);
        }
        mGallery.findViewById(R.id.id_share).performClick();
        assertEquals(mActivity.getString(R.string.msg_input_photo_limit_count6), ShadowToast.getTextOfLatestToast());

        // Dropping position 8 leaves six photos, and adding the video at position 0 mixes the
        // types, which share refuses.
        mGallery.onItemClick(null, null, 8, 8);
        mGallery.onItemClick(null, null, 0, 0);
        mGallery.findViewById(R.id.id_share).performClick();
        assertEquals(mActivity.getString(R.string.share_file_mimetype_not_supported), ShadowToast.getTextOfLatestToast());

        mGallery.quitSelectionMode();
        // Two videos, at positions 0 and 1, are refused as well.
        mGallery.onItemLongClick(null, null, 0, 0);
        mGallery.onItemClick(null, null, 1, 1);
        mGallery.findViewById(R.id.id_share).performClick();
        assertEquals(mActivity.getString(R.string.share_file_mimetype_not_supported), ShadowToast.getTextOfLatestToast());

        // Deselecting position 1 leaves one video; with no active network, share stops at the
        // network error.
        mGallery.onItemClick(null, null, 1, 1);
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        mGallery.findViewById(R.id.id_share).performClick();
        assertEquals(mActivity.getString(R.string.error_network_not_available), ShadowToast.getTextOfLatestToast());

        CameraTestSupport.joinWifi();
        mGallery.findViewById(R.id.id_share).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertFalse(mGallery.findViewById(R.id.id_selected_bar).isShown());

        // Two photos are shared together through ACTION_SEND_MULTIPLE carrying both URIs.
        mGallery.onItemLongClick(null, null, 2, 2);
        mGallery.onItemClick(null, null, 3, 3);
        mGallery.findViewById(R.id.id_share).performClick();
        send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A single photo starts no activity and opens the ShareModeDialog under the tag ModeDialog
        // instead.
        mGallery.onItemLongClick(null, null, 2, 2);
        mGallery.findViewById(R.id.id_share).performClick();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        waitFor("the share mode dialog", 5, () -> mActivity.getFragmentManager().findFragmentByTag("ModeDialog") instanceof ShareModeDialog);

        // Leaving the gallery in select mode takes the select bar away and brings the tabs back.
        mGallery.onItemLongClick(null, null, 3, 3);
        assertTrue(mGallery.findViewById(R.id.id_selected_bar).isShown());
        mActivity.findViewById(R.id.cloud).performClick();
        assertEquals(View.GONE, mGallery.findViewById(R.id.id_selected_bar).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.navi_bar).getVisibility());
    }
}
