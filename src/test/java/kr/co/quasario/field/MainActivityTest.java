/*
 * Robolectric tests that launch MainActivity fresh before each test and drive it through
 * Capacitor's WebView and its shadow: the first load and the content view's insets padding,
 * recovery from a renderer crash, copying of picked and captured files for the page's file input,
 * and downloads. The activity and webView fields are set in launch and replaced by crashRenderer
 * whenever the activity is recreated, so later checks follow the new instance. File input takes
 * two calls: show opens the chooser with chosen::set as the page's callback and returns the intent
 * that was started, then answer feeds a result back and waits until chosen leaves PENDING.
 */
package kr.co.quasario.field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // server.url of the shipped capacitor.config.json
    private static final String SERVER_URL = "http://localhost:8080";
    /**
     * Compared by identity in answer, so any array the activity delivers, even an empty one, ends
     * the wait, and so does the null a cancel gives.
     */
    private static final Uri[] PENDING = {};

    private MainActivity activity;
    private WebView webView;
    /** What the page's file input is handed. */
    private final AtomicReference<Uri[]> chosen = new AtomicReference<>(PENDING);

    @Before
    public void launch() {
        // FileProvider keeps its roots per process, while Robolectric gives each test a data folder of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity through create, start and resume, so the first load and the
        // insets listener are already in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView belongs to Capacitor's bridge; after any recreation this reference points at
        // a detached view and must be fetched again.
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsServerUrlAndPadsContentForSystemBarsCutoutAndKeyboard() {
        assertEquals(SERVER_URL, shadowOf(webView).getLastLoadedUrl());
        View content = activity.findViewById(android.R.id.content);
        // Opaque ARGB; Start prints the same colour without its alpha byte.
        assertEquals(0xFFF5F7FA, ((ColorDrawable) content.getBackground()).getColor());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), content).isAppearanceLightStatusBars());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), content).isAppearanceLightNavigationBars());

        // Each side of the expected padding is the largest inset of the three types: left 30 from
        // the cutout, top 24 from the bars, and bottom 300 from the keyboard rather than the bars'
        // 48.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build();
        // Consumed insets stop the dispatch here, so the content's children are not handed the
        // same insets again.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(content, insets).isConsumed());
        assertArrayEquals(new int[]{ 30, 24, 0, 300 }, new int[]{ content.getPaddingLeft(),
            content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom() });
    }

    @Test
    public void rendererCrashRestoresUrlUnderServerOnceOnly() {
        // A crash at a page under SERVER_URL reloads that page itself in the recreated activity.
        assertEquals(SERVER_URL + "/sites/3", crashRenderer(SERVER_URL + "/sites/3"));
        // A plain recreation after that loads SERVER_URL, so the saved page is used only once.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVER_URL, shadowOf(resumed().getBridge().getWebView()).getLastLoadedUrl());
        // A page outside SERVER_URL is not restored; the app falls back to SERVER_URL.
        assertEquals(SERVER_URL, crashRenderer("https://elsewhere.test/sites/3"));
    }

    @Test
    public void uploadCopiesPicksIntoCacheAsFileProviderUris() throws Exception {
        Picks picks = Robolectric.setupContentProvider(Picks.class, "picks");
        Uri[] picked = {
            picks.add("a/b:c*.pdf", "application/pdf", "report"),
            picks.add("", "image/png", "png"),
            picks.add("IMG_1", "image/png", "one"),
            picks.add("IMG_2", "application/x-unknown", "two"),
            picks.add("gone.jpg", "image/jpeg", null),
            Uri.parse("file:///sdcard/x.jpg"),
            Uri.parse("content://kr.co.quasario.field.fileprovider/picked/1-0/own.jpg"),
        };
        // newRawUri takes the first pick and the rest are appended, so the ClipData carries all
        // seven in order.
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        // No capture, so this is the picker path, not the camera.
        Uri[] result = answer(show(false, "*/*"), Activity.RESULT_OK, data);

        // Expected names, traced: "/", ":" and "*" each become "_"; an empty name becomes "photo"
        // plus the type's extension; a name with no extension gets one from its type, ".png"; an
        // unknown type falls back to ".jpg".
        String[] names = { "a_b_c_.pdf", "photo.png", "IMG_1.png", "IMG_2.jpg" };
        String[] bytes = { "report", "png", "one", "two" };
        for (int i = 0; i < names.length; i++) {
            // The regex strips "picked/<digits>-<i>/<name>" from the end, so each copy must sit in
            // its own folder ending in its position i, e.g. picked/<n>-0/a_b_c_.pdf for the first
            // pick.
            assertEquals("content://kr.co.quasario.field.fileprovider/picked/",
                result[i].toString().replaceAll("picked/\\d+-" + i + "/" + names[i] + "$", "picked/"));
            // Reading back through the resolver shows the copy holds the source's bytes.
            try (InputStream in = activity.getContentResolver().openInputStream(result[i])) {
                assertEquals(bytes[i], new String(in.readAllBytes()));
            }
        }
        // A pick that cannot be read, a non-content URI and this app's own provider's URI pass unchanged.
        assertEquals(Arrays.asList(picked).subList(4, 7), Arrays.asList(result).subList(4, result.length));
    }

    @Test
    public void capturedPhotoIsCopiedToGalleryPendingThenPublished() throws Exception {
        // An activity that answers ACTION_IMAGE_CAPTURE is registered so resolving the camera
        // intent finds one.
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // A cancel passes through.
        assertNull(answer(show(true, "image/*"), Activity.RESULT_CANCELED, null));

        chosen.set(PENDING);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The shadow resolver gives its first inserted row id 1, so the gallery copy's bytes land
        // in this stream.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);

        Intent started = show(true, "image/*");
        // The test plays the camera: it writes into the URI the app passed as EXTRA_OUTPUT.
        Uri photo = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            out.write("jpeg".getBytes());
        }

        // The page gets the camera's own URI while a copy goes to the gallery.
        assertArrayEquals(new Uri[]{ photo }, answer(started, Activity.RESULT_OK, null));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/가온 현장관리", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1, the bytes are written, then an update sets it to
        // 0, so the gallery shows the photo only once complete.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals("jpeg", gallery.toString());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void downloadGoesToDownloadManagerUnderContentDispositionFileName() {
        String url = SERVER_URL + "/files/7";
        // Set before the download starts, so the request can carry the WebView's cookie for that
        // URL.
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The RFC 5987 filename* form is percent-decoded; %3A and %2F give ":" and "/", which each
        // become "_" in the title 공사_1_2.pdf, and the size parameter is ignored.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA/1",
            "attachment; filename*=UTF-8''%EA%B3%B5%EC%82%AC%3A1%2F2.pdf; size=10", "application/pdf", 10);

        ShadowDownloadManager.ShadowRequest request = shadowOf(download(0));
        assertEquals(url, request.getUri().toString());
        // Cookie comes first, then the User-Agent passed to the listener.
        assertEquals("[Pair{Cookie session=abc}, Pair{User-Agent UA/1}]", request.getRequestHeaders().toString());
        assertEquals("공사_1_2.pdf", request.getTitle());
        assertEquals("가온 현장관리", request.getDescription());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/공사_1_2.pdf"));
        assertEquals("공사_1_2.pdf 받는 중 — 알림에서 확인하세요", ShadowToast.getTextOfLatestToast());

        // With no Content-Disposition, URLUtil guesses.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA/1", null, "application/pdf", 10);
        // This second request is id 1.
        assertEquals(URLUtil.guessFileName(url, null, "application/pdf"), shadowOf(download(1)).getTitle());

        // A page-made blob: export can't go to DownloadManager: the app says so and does not crash.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:" + url, "UA/1", null, "text/csv", 10);
        assertEquals("이 파일은 받을 수 없습니다", ShadowToast.getTextOfLatestToast());
    }

    /** Kills the renderer at url; the recreated activity becomes {@code activity}, and the URL it loaded is returned. */
    private String crashRenderer(String url) {
        // Makes url the WebView's current history entry, the page the crash handler restores from.
        shadowOf(webView).pushEntryToHistory(url);
        // Returning true tells the WebView the app handled the crash; the dead view is removed
        // from its parent.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        assertNull(webView.getParent());
        // Runs the recreation the handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        activity = resumed();
        webView = activity.getBridge().getWebView();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static MainActivity resumed() {
        // Assumes exactly one resumed activity; with none, next() throws NoSuchElementException.
        return (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    private DownloadManager.Request download(int id) {
        // Requests are looked up by the order they were enqueued in, from 0.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** Opens the page's file input and gives the picker's or camera's intent that Capacitor started. */
    private Intent show(boolean capture, String type) {
        // A multiple-selection chooser with one accept type; capture picks between the camera and
        // the picker.
        webView.getWebChromeClient().onShowFileChooser(webView, chosen::set, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{ type }; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        });
        // Consumes the next started intent, so each show must start exactly one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the started intent; MainActivity copies on a thread and posts what the page gets to the main looper. */
    private Uri[] answer(Intent started, int resultCode, Intent data) throws InterruptedException {
        shadowOf(activity).receiveResult(started, resultCode, data);
        // Polls for at most 500 rounds of 10 ms, idling the main looper each time so the posted
        // callback can run; on timeout PENDING is returned.
        for (int i = 0; i < 500 && chosen.get() == PENDING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return chosen.get();
    }

    /** The picker's files: a display name and a MIME type each; one given no bytes cannot be opened. */
    public static class Picks extends ContentProvider {
        /**
         * Each entry is {display name, MIME type}, found by the URI's last segment.
         */
        private final List<String[]> files = new ArrayList<>();

        Uri add(String name, String type, String bytes) throws IOException {
            Uri uri = Uri.parse("content://picks/" + files.size());
            files.add(new String[]{ name, type });
            // With null bytes no file is written, so openFile's ParcelFileDescriptor.open throws
            // FileNotFoundException and the pick cannot be read.
            if (bytes != null) Files.write(file(uri).toPath(), bytes.getBytes());
            return uri;
        }

        private File file(Uri uri) {
            return new File(getContext().getFilesDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor needs one value per column, so this works only for a one-column
            // projection, which it fills with the display name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{ files.get(Integer.parseInt(uri.getLastPathSegment()))[0] });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()))[1];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
