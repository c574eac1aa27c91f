/*
 * Robolectric tests for the Soundboard activity. Background loading is held on a paused executor,
 * so each test first sees the loading dialog and then calls finishLoading before it touches the
 * buttons. Taps and long presses go through the real views and the shadowed MediaPlayer, dialogs,
 * toasts, broadcasts and content resolver. Saves write real files under the sdcard directories,
 * which the teardown deletes afterwards.
 */
package com.draberen.dukenukemsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * File name the activity must produce when it saves the letsrock sound, whichever of the three
     * directories it goes to.
     */
    private static final String SAVED_NAME = "Let's Rock - DukeNukem.ogg";
    /**
     * The first three entries line up with the ringtone, notification and alarm menu options by
     * index. The rest are their parents, listed deepest first so teardown deletes children before
     * parents, because File.delete fails on a non-empty directory.
     */
    private static final String[] DIRS = {"/sdcard/media/audio/ringtones", "/sdcard/media/audio/notifications",
            "/sdcard/media/audio/alarms", "/sdcard/media/audio", "/sdcard/media", "/sdcard"};
    /**
     * Only directories that were absent before launch are kept here, so teardown never removes a
     * directory that already existed.
     */
    private final List<File> madeByTest = new ArrayList<>();
    /**
     * AsyncTask work queues here and does not run until runAll, which keeps the activity in its
     * loading state for as long as a test needs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Soundboard> controller;
    private Soundboard activity;

    @Before
    public void launch() {
        for (String dir : DIRS) {
            // Checked before setup, because a save can create these directories and they would
            // then look pre-existing.
            if (!new File(dir).exists()) madeByTest.add(new File(dir));
        }
        // Must come before buildActivity, because setup already starts the loading task.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The host's part: every sound is known to the media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(400, 0));
        // setup drives create, start and resume, so the options menu and the loading dialog exist
        // once it returns.
        controller = Robolectric.buildActivity(Soundboard.class).setup();
        activity = controller.get();
    }

    @After
    public void removeWhatWasSaved() {
        // Only the first three directories ever receive a save. A directory left by
        // aSoundThatCannotBeWrittenIsReported is empty, so delete removes it too.
        for (int k = 0; k < 3; k++) new File(DIRS[k], SAVED_NAME).delete();
        madeByTest.forEach(File::delete);
    }

    private void finishLoading() {
        // The background work must run first, so that its results are posted to the main looper
        // before idle delivers them.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Button> soundButtons() {
        // Every sound button is a sibling of aaahhh. The cast throws ClassCastException if that
        // parent ever holds a view that is not a Button.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.aaahhh).getParent();
        List<Button> buttons = new ArrayList<>();
        for (int k = 0; k < list.getChildCount(); k++) buttons.add((Button) list.getChildAt(k));
        return buttons;
    }

    @Test
    public void launchShowsLoadingWhileEveryButtonGetsItsSoundListenerAndMenu() {
        // At this point the latest dialog is the loading one, because the queued task has not run
        // yet.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading....", shadowOf(loading).getMessage());
        // Tags are assigned only once loading finishes, so the first button has none yet.
        assertNull(soundButtons().get(0).getTag());

        finishLoading();
        assertFalse(loading.isShowing());
        List<Button> buttons = soundButtons();
        assertEquals(88, buttons.size());
        for (Button button : buttons) {
            // Each button's tag must be the id of the raw resource that shares its entry name, as
            // a string: for example, button letsrock should carry String.valueOf(R.raw.letsrock).
            String name = activity.getResources().getResourceEntryName(button.getId());
            int sound = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
            assertEquals(name, String.valueOf(sound), button.getTag());
            assertTrue(name, button.hasOnClickListeners());
            assertTrue(name, button.isLongClickable());
        }
    }

    @Test
    public void tappingAButtonPlaysItsOwnSoundAndReleasesThePreviousPlayerAndTheLastOneAtTheEnd() {
        finishLoading();
        activity.findViewById(R.id.letsrock).performClick();
        MediaPlayer first = activity.mp;
        assertEquals(R.raw.letsrock, shadowOf(first).getSourceResId());
        assertEquals(State.STARTED, shadowOf(first).getState());

        activity.findViewById(R.id.whoa).performClick();
        // A second tap releases the earlier player, which moves it to END, before it builds a new
        // one.
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(R.raw.whoa, shadowOf(activity.mp).getSourceResId());
        assertEquals(State.STARTED, shadowOf(activity.mp).getState());

        MediaPlayer last = activity.mp;
        // Destroying the activity must release whichever player was current.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(last).getState());
    }

    @Test
    public void tappingTheMainImageStopsTheSoundAndDoesNothingBeforeAnyPlayed() {
        finishLoading();
        View mainImage = activity.findViewById(R.id.mainImage);
        // No sound has played, so mp is still null, and the click must neither throw nor create a
        // player.
        mainImage.performClick();
        assertNull(activity.mp);

        activity.findViewById(R.id.letsrock).performClick();
        mainImage.performClick();
        assertEquals(State.STOPPED, shadowOf(activity.mp).getState());
    }

    /**
     * Finds the long-press menu item by its label and clicks it by position. An AssertionError
     * names any label that is missing.
     */
    private void longPressAndPick(int buttonId, String option) {
        activity.findViewById(buttonId).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int k = 0; k < items.getCount(); k++) {
            if (items.getItem(k).toString().equals(option)) {
                shadowOf(menu).clickOnItem(k);
                return;
            }
        }
        throw new AssertionError("no menu item " + option);
    }

    @Test
    public void savingWritesTheSoundAnnouncesItAndAddsItToTheMediaStore() throws Exception {
        finishLoading();
        // Reference bytes: the saved file must equal the raw resource exactly.
        byte[] sound = activity.getResources().openRawResource(R.raw.letsrock).readAllBytes();
        String[] options = {"Save as Ringtone", "Save as Notification", "Save as Alarm"};
        ShadowContentResolver mediaStore = shadowOf(activity.getContentResolver());
        // k indexes both options and DIRS. Each save adds exactly one insert, so insert statement
        // k belongs to save k.
        for (int k = 0; k < 3; k++) {
            longPressAndPick(R.id.letsrock, options[k]);
            File saved = new File(DIRS[k], SAVED_NAME);
            assertArrayEquals(options[k], sound, Files.readAllBytes(saved.toPath()));
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The scan request is expected to be the most recent broadcast after each save.
            Intent scan = broadcasts.get(broadcasts.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.parse("file://" + saved.getPath()), scan.getData());
            ContentValues values = mediaStore.getInsertStatements().get(k).getContentValues();
            assertEquals(saved.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("DukeNukem", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("DukeNukem", values.getAsString(MediaStore.Audio.Media.ARTIST));
            assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // All three flags are set whichever option was picked; only IS_MUSIC is false.
            assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
            assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
            assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
            assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            assertEquals("Sound saved.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aSoundThatCannotBeWrittenIsReported() {
        finishLoading();
        // A directory where the file should go: the file cannot be opened for writing.
        assertTrue(new File(DIRS[0], SAVED_NAME).mkdirs());
        longPressAndPick(R.id.letsrock, "Save as Ringtone");
        assertEquals("Sound could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelSavesNothing() {
        finishLoading();
        longPressAndPick(R.id.letsrock, "Cancel");
        assertFalse(new File(DIRS[0], SAVED_NAME).exists());
        // Cancel must leave no file, no media store row and no toast.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Looks up the options menu item by title and triggers it by id with flags 0. An
     * AssertionError names any title that is missing.
     */
    private void pickOption(String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(k).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    @Test
    public void helpShowsTheHelpTextUntilClosed() {
        // Menu options do not depend on the loading task, so these tests skip finishLoading.
        pickOption("Help");
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals("Help", shadowOf(help).getTitle());
        assertEquals(activity.getString(R.string.helpText), ((TextView) help.findViewById(R.id.helpText)).getText().toString());
        help.findViewById(R.id.cancelButton).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void moreAppsSearchesThePublisherInTheMarket() {
        pickOption("More Apps");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // More Apps must open a market search URI for the quoted publisher name.
        assertEquals(Uri.parse("market://search?q=pub:\"Sample Publisher\""), view.getData());
    }

    @Test
    public void postReviewOpensTheAppInTheMarket() {
        pickOption("Post Review");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The details URI carries the app's package name.
        assertEquals(Uri.parse("market://details?id=com.draberen.dukenukemsoundboard"), view.getData());
    }

    @Test
    public void quitFinishesTheActivity() {
        pickOption("Quit");
        // Quit only needs to mark the activity finishing; it is not destroyed here.
        assertTrue(activity.isFinishing());
    }
}
