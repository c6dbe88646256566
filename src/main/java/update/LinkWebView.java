package update;

import android.webkit.WebView;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function1;

/**
 * The page of the saved settings link. SettingsWebViewClient keeps it on the link's base and
 * hands page errors to listener (null when a reload starts).
 */
public final class LinkWebView extends WebView {
    public final LinkValidator link;
    public final Function1 listener;
    // User-tapped https links off the base go to the phone's browser (MainActionHandler 18).
    public final MainActionHandler externalLinkHandler;

    public LinkWebView(MainActivity activity, LinkValidator link, Function1 listener) {
        super(activity);
        this.link = link;
        this.listener = listener;
        this.externalLinkHandler = new MainActionHandler(activity, 18);
        // The TV's settings page is a script page, and SettingsWebViewClient injects its style
        // with a script too.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new SettingsWebViewClient(this));
    }

    public final LinkValidator getLink() {
        return link;
    }
}
