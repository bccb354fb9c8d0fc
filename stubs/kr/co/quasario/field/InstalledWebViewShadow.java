// Stand-in for the phone's installed WebView package, which Robolectric does not have: Capacitor's
// Bridge.isMinimumWebViewInstalled reads its version at launch. Named in robolectric.properties.
package kr.co.quasario.field;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class InstalledWebViewShadow extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Fixed package and version, unlike Android, which reports the installed WebView provider.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.135";
        return info;
    }
}
