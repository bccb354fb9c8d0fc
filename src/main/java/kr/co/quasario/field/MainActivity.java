package kr.co.quasario.field;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 엣지투엣지: 시스템바·노치·키보드(IME) 영역만큼 content에 패딩을 줘서 WebView가 그 아래로 들어가지 않게 함.
        // 배경은 #F5F7FA 단색.
        android.view.View content = findViewById(android.R.id.content);
        content.setBackgroundColor(0xFFF5F7FA);
        // 밝은 배경이므로 시스템바 아이콘은 어둡게.
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, wi) -> {
            // Including the IME makes the bottom padding grow while the keyboard is open, keeping
            // focused inputs above it.
            Insets bars = wi.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets stops child views like the WebView from applying them again,
            // which would double the padding.
            return WindowInsetsCompat.CONSUMED;
        });

        // 렌더러 프로세스가 죽으면 현재 URL을 기억해 두고 Activity를 재생성 — 새 onCreate에서 그 주소로 복원.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView webView, android.webkit.RenderProcessGoneDetail detail) {
                // Kept in a static field because recreate() discards this instance, and the next
                // onCreate reads the URL back from it.
                urlBeforeRendererDeath = webView.getUrl();
                // 죽은 WebView를 부모에서 떼어냄.
                android.view.ViewParent parent = webView.getParent();
                if (parent instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) parent).removeView(webView);
                }
                recreate();
                // Returning true tells WebView the crash was handled; returning false would let
                // the system kill the whole app process.
                return true;
            }
        });

        bridge.getWebView().setWebChromeClient(new PickedFileCopyingChromeClient(bridge));
        // 이전에 쌓인 picked/ 캐시를 백그라운드에서 한 번 청소.
        if (!pickedCleaned) {
            // The flag is set before the thread starts, so a recreated Activity in the same
            // process never starts a second cleanup.
            pickedCleaned = true;
            java.io.File picked = new java.io.File(getCacheDir(), PICKED_DIR);
            new Thread(() -> deleteRecursively(picked)).start();
        }
        final String savedUrl = urlBeforeRendererDeath;
        // Cleared at once so a later recreation, such as a rotation, does not reload a stale URL.
        urlBeforeRendererDeath = null;
        final String appOrigin = bridge.getServerUrl();
        // 저장된 URL이 앱 서버 주소로 시작할 때만 복원.
        if (savedUrl != null && appOrigin != null && savedUrl.startsWith(appOrigin)) {
            bridge.getWebView().loadUrl(savedUrl);
        }

        // 다운로드는 Content-Disposition의 파일명으로 DownloadManager에 맡긴다.
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // DownloadManager는 http(s)만 받으므로, 페이지가 만든 blob:/data: 주소는 크래시 대신 안내만.
            if (!URLUtil.isNetworkUrl(url)) {
                Toast.makeText(MainActivity.this, "이 파일은 받을 수 없습니다", Toast.LENGTH_LONG).show();
                return;
            }
            String filename = fileNameOf(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                // DownloadManager는 WebView 쿠키를 쓰지 않으므로 인증 쿠키를 헤더로 직접 넘김.
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(filename)
                .setDescription("가온 현장관리")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(MainActivity.this, filename + " 받는 중 — 알림에서 확인하세요", Toast.LENGTH_LONG).show();
        });
    }

    // Content-Disposition의 RFC 5987 형식(filename*=UTF-8''…)이 있으면 그 파일명을 디코딩해 쓰고,
    // 없으면 URLUtil.guessFileName으로 폴백.
    private static String fileNameOf(String url, String contentDisposition, String mimeType) {
        if (contentDisposition != null) {
            // The group stops at the first ';'. For example, "attachment;
            // filename*=UTF-8''a%20b.pdf" captures "a%20b.pdf", which decodes to "a b.pdf".
            Matcher m = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
            if (m.find()) {
                try {
                    String decoded = URLDecoder.decode(m.group(1).trim(), "UTF-8");
                    // Path separators and reserved characters become '_', so "x/y.pdf" stays a
                    // single file "x_y.pdf" inside Downloads.
                    return decoded.replaceAll("[\\\\/:*?\"<>|]", "_");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8은 항상 존재하므로 실제 발생 안 함 — 발생하면 아래 폴백으로.
                }
            }
        }
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    private static final String PICKED_DIR = "picked";
    // 프로세스당 onCreate 비동기 청소 1회만(회전 등 Activity 재생성 때마다 다시 돌리지 않음).
    private static boolean pickedCleaned = false;

    // 파일 선택 결과를 캐시(picked/)로 복사해 FileProvider URI로 넘기고, 촬영 요청이면 갤러리에도 저장.
    private static class PickedFileCopyingChromeClient extends BridgeWebChromeClient {
        private final Bridge bridge;

        PickedFileCopyingChromeClient(Bridge bridge) {
            super(bridge);
            this.bridge = bridge;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            final boolean capture = fileChooserParams.isCaptureEnabled();
            return super.onShowFileChooser(webView, uris -> {
                // 선택·촬영 취소: 받은 값을 그대로 넘김.
                if (uris == null || uris.length == 0) {
                    filePathCallback.onReceiveValue(uris);
                    return;
                }
                Context context = bridge.getContext();
                // The copying is file I/O, so it runs off the UI thread. The result is posted back
                // to the UI thread.
                new Thread(() -> {
                    // 촬영(capture=true)한 사진은 갤러리에도 저장.
                    if (capture) {
                        for (Uri uri : uris) {
                            saveToGallery(context, uri);
                        }
                    }
                    // The result has the same length and order as uris. An entry whose copy fails
                    // keeps its original URI.
                    Uri[] copied = new Uri[uris.length];
                    for (int i = 0; i < uris.length; i++) {
                        copied[i] = copyToCache(context, uris[i], i);
                    }
                    bridge.getActivity().runOnUiThread(() -> filePathCallback.onReceiveValue(copied));
                }).start();
            }, fileChooserParams);
        }
    }

    // 사진을 MediaStore(Pictures/가온 현장관리)에 저장 — Android 10(Q)+ 전용, 백그라운드 스레드에서 호출.
    // is_pending으로 복사 완료 전엔 숨겼다가 끝나면 공개. 복사 실패 시 만든 항목을 지움.
    private static void saveToGallery(Context context, Uri uri) {
        // RELATIVE_PATH and IS_PENDING need Q or later, so older devices skip the gallery copy.
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        ContentResolver cr = context.getContentResolver();
        String mime = cr.getType(uri);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayNameOf(cr, uri));
        cv.put(MediaStore.Images.Media.MIME_TYPE, mime != null ? mime : "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/가온 현장관리");
        // While pending, the item stays hidden from other apps until the update at the end sets it
        // back to 0.
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri target;
        try {
            target = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (target == null) return;
        } catch (Exception ignored) {
            return;
        }
        try (java.io.InputStream in = cr.openInputStream(uri);
             java.io.OutputStream out = cr.openOutputStream(target)) {
            if (in == null || out == null) throw new java.io.IOException("no stream");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception ignored) {
            // Removes the half-written pending row so no empty image is left in the gallery.
            cr.delete(target, null, null);
            return;
        }
        // The same ContentValues is reused, so it is cleared first and the update changes only
        // IS_PENDING.
        cv.clear();
        cv.put(MediaStore.Images.Media.IS_PENDING, 0);
        cr.update(target, cv, null, null);
    }

    // 외부 content URI를 cacheDir/picked/ 아래로 복사해 앱의 FileProvider URI(<패키지>.fileprovider)로 변환.
    // 이미 그 FileProvider의 URI거나 content 스킴이 아니면 그대로 돌려줌.
    private static Uri copyToCache(Context context, Uri uri, int index) {
        String authority = context.getPackageName() + ".fileprovider";
        // Null URIs, non-content schemes and URIs already under this app's provider pass through
        // unchanged. This avoids copying a file onto itself.
        if (uri == null || !"content".equals(uri.getScheme()) || authority.equals(uri.getAuthority())) {
            return uri;
        }
        ContentResolver contentResolver = context.getContentResolver();
        java.io.File pickedRoot = new java.io.File(context.getCacheDir(), PICKED_DIR);
        // A new directory per file keeps equal display names apart. Two "photo.jpg" picks in one
        // batch land in "<nanos>-0" and "<nanos>-1".
        java.io.File dir = new java.io.File(pickedRoot, System.nanoTime() + "-" + index);
        java.io.File dest = new java.io.File(dir, displayNameOf(contentResolver, uri));
        try (java.io.InputStream in = contentResolver.openInputStream(uri)) {
            // mkdirs returns false if the directory already exists or cannot be made. In both
            // cases the original URI is used.
            if (in == null || !dir.mkdirs()) {
                return uri;
            }
            try (java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return androidx.core.content.FileProvider.getUriForFile(context, authority, dest);
        } catch (Exception e) {
            // 실패 시 만들다 만 디렉터리를 지우고 원래 URI로.
            deleteRecursively(dir);
            return uri;
        }
    }

    // 표시 이름을 읽고, 비어있으면 "photo", 확장자가 없으면 MIME 타입에서 보충(기본 jpg).
    private static String displayNameOf(ContentResolver contentResolver, Uri uri) {
        String name = null;
        try (android.database.Cursor cursor = contentResolver.query(uri, new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        if (name == null || name.isEmpty()) {
            name = "photo";
        }
        // 파일명으로 쓰이므로 경로 분리자/금지 문자 제거.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Any dot counts as an extension. For example, "IMG_1" with image/png becomes "IMG_1.png",
        // and with an unknown type it becomes "IMG_1.jpg".
        if (!name.contains(".")) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
            name = name + "." + (ext != null ? ext : "jpg");
        }
        return name;
    }

    /**
     * listFiles returns null for plain files and missing paths, so recursion stops there. A failed
     * delete is ignored.
     */
    private static void deleteRecursively(java.io.File f) {
        java.io.File[] kids = f.listFiles();
        if (kids != null) for (java.io.File k : kids) deleteRecursively(k);
        f.delete();
    }

    // 렌더러 사망 시의 URL을 재생성된 Activity의 onCreate로 넘기는 정적 변수.
    private static String urlBeforeRendererDeath;
}
