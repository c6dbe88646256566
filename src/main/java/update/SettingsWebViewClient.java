/*
 * Confines a LinkWebView to its settings link and reports load failures. Each request is checked
 * with the link's matchesBase: matching requests and data URLs load normally, and all others get
 * an empty text/plain response. Navigations outside the base are cancelled, with user-tapped https
 * links handed to externalLinkHandler. Main-frame network and HTTP errors become messages sent
 * through the view's listener, and a finished page inside the base gets a style injected.
 */
package update;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import kotlin.text.StringsKt;

public final class SettingsWebViewClient extends WebViewClient {
    public final LinkWebView webView;

    public SettingsWebViewClient(LinkWebView webView) {
        this.webView = webView;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String str) {
        P.f_2.e(webView, "view");
        P.f_2.e(str, "url");
        // Runs only when the finished URL is the one the view is showing and lies inside the base.
        // The script returns early when there is no head or the style id already exists, so
        // repeated finishes add it once.
        if (str.equals(webView.getUrl()) && this.webView.getLink().matchesBase(str)) {
            // Injects a style that centers the TV preview.
            webView.evaluateJavascript("\n            (() => {\n                if (!document.head || document.getElementById('cytebex-assistant-preview-style')) return;\n                const style = document.createElement('style');\n                style.id = 'cytebex-assistant-preview-style';\n                style.textContent = `\n                    .halo-home-preview .halo-preview-area { display: grid; place-items: center; }\n                    .halo-home-preview .halo-preview-area > .halo-tv-preview {\n                        position: relative;\n                        inset: auto;\n                        margin: 0;\n                    }\n                `;\n                document.head.appendChild(style);\n            })();\n        ", null);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        P.f_2.e(webView, "view");
        P.f_2.e(webResourceRequest, "request");
        P.f_2.e(webResourceError, "error");
        // Subresource errors are ignored. Only a main-frame failure sends a message through the
        // listener.
        if (webResourceRequest.isForMainFrame()) {
            this.webView.listener.invoke("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u7535\u89c6\u8bbe\u7f6e\u3002\u8bf7\u786e\u8ba4\u7535\u89c6\u5df2\u6253\u5f00 CyteBex\uff0c\u5e76\u548c\u624b\u673a\u8fde\u63a5\u540c\u4e00\u5bb6\u5ead\u7f51\u7edc\u3002");
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        String str;
        P.f_2.e(webView, "view");
        P.f_2.e(webResourceRequest, "request");
        P.f_2.e(webResourceResponse, "response");
        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        // Status 401, 403 or 404 tells the user the link has expired and to copy the current one
        // from the TV. Any other status asks the user to wake the TV and retry.
        if (webResourceResponse.getStatusCode() == 401 || webResourceResponse.getStatusCode() == 403 || webResourceResponse.getStatusCode() == 404) {
            str = "这条电视设置链接已失效。请在电视打开「手机扫码设置」，复制当前链接。";
        } else {
            str = "电视设置暂时打不开。请唤醒电视并重试。";
        }
        this.webView.listener.invoke(str);
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        P.f_2.e(webView, "view");
        P.f_2.e(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        LinkValidator link = this.webView.getLink();
        String uri = url.toString();
        P.f_2.d(uri, "toString(...)");
        // Returning null lets the WebView load the request itself; this happens only for URLs
        // inside the base and data URLs.
        if (link.matchesBase(uri)) {
            return null;
        }
        if (P.f_2.a(url.getScheme(), "data")) {
            return null;
        }
        // Any other request gets an empty body produced locally, so nothing outside the base is
        // fetched.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        P.f_2.e(webView, "view");
        P.f_2.e(webResourceRequest, "request");
        LinkWebView linkWebView = this.webView;
        LinkValidator link = linkWebView.getLink();
        String uri = webResourceRequest.getUrl().toString();
        P.f_2.d(uri, "toString(...)");
        // Returning false lets the WebView follow a link inside the base in place.
        if (link.matchesBase(uri)) {
            return false;
        }
        // Only user-tapped, main-frame https links with a host that passes the isBlank check and
        // no user info go to externalLinkHandler.
        if (webResourceRequest.isForMainFrame() && webResourceRequest.hasGesture() && P.f_2.a(webResourceRequest.getUrl().getScheme(), "https")) {
            String host = webResourceRequest.getUrl().getHost();
            if (host != null && !StringsKt.isBlank(host) && webResourceRequest.getUrl().getUserInfo() == null) {
                MainActionHandler handler = linkWebView.externalLinkHandler;
                Uri url = webResourceRequest.getUrl();
                P.f_2.d(url, "getUrl(...)");
                handler.invoke(url);
            }
        }
        // Returning true cancels in-view navigation for every URL outside the base, whether or not
        // it was handed off.
        return true;
    }
}
