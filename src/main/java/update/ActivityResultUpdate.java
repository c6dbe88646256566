package update;

import app.cytebex.assistant.MainActivity;
import kotlin.Result;

/** The end of a payment-image save, on the UI thread: the page leaves its saving state and tells how it went. */
public final class ActivityResultUpdate implements Runnable {
    public final MainActivity activity;
    // kotlin.Unit after a save, a Result.Failure otherwise.
    public final Object result;
    public final boolean wechat;

    public ActivityResultUpdate(MainActivity activity, Object result, boolean wechat) {
        this.activity = activity;
        this.result = result;
        this.wechat = wechat;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String name = wechat ? "微信收款码" : "支付宝收款码";
        activity.saving = false;
        activity.updateUi();
        if (result instanceof Result.Failure) {
            activity.showMessage("未能保存" + name, "请确认手机存储空间充足后重试。", ColorTheme.AMBER);
        } else {
            activity.showMessage("已保存" + name, "图片已保存到手机，可在相册中找到。", ColorTheme.MINT);
        }
    }
}
