/*
 * Fills the guard-permission confirmation sheet, either for granting (guarded true) or for
 * revoking. An optional preinstall block comes first. It is followed by an intro line, then one
 * card group with a list row per InstallItem, then an amber warning that appears only when
 * revoking, and finally a closing note. Per-item descriptions appear only when granting. The
 * Edition value affects the preinstall title and the revoke warning.
 */
package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;

public final class GuardSheet implements Function1 {
    public final MainActivity activity;
    public final Edition edition;
    public final ApkIdentity identity;
    public final ArrayList items;
    public final boolean guarded;
    public final String preinstall;
    public final String source;

    public GuardSheet(String preinstall, MainActivity activity, Edition edition, String source, ApkIdentity identity, boolean guarded, ArrayList items) {
        this.preinstall = preinstall;
        this.activity = activity;
        this.edition = edition;
        this.source = source;
        this.identity = identity;
        this.guarded = guarded;
        this.items = items;
    }

    @Override
    public final Object invoke(Object obj) {
        LinearLayout linearLayout = (LinearLayout) obj;
        P.f_2.e(linearLayout, "$this$sheet");

        ColorTheme color = ColorTheme.NEUTRAL;
        String text = this.preinstall;
        MainActivity mainActivityFacade = this.activity;
        Edition e = this.edition;
        // Install, source and identity rows appear only when preinstall is set, i.e. when CyteBex
        // is installed before the permissions are applied.
        if (text != null) {
            ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.buildKeyValueRow("先安装", "CyteBex " + text + " " + e.label), 0, 0, 14);
            String source = this.source;
            // The source line is optional even when preinstall is set. The identity block is still
            // added without it.
            if (source != null) {
                ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.toneTextView("来源 · ".concat(source), color), 0, 5, 10);
            }
            mainActivityFacade.addApkIdentity(linearLayout, this.identity);
        }
        boolean guarded = this.guarded;
        // The intro's top spacing is 8 only if rows were already added, so without the preinstall
        // block the intro sits flush at the top.
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, ThemedActivity.makeTextViewDefault(mainActivityFacade, guarded ? "确认后，助手会通过已连接的 ADB 为这台电视上的 CyteBex 配置以下项目。" : "确认后，助手会通过 ADB 解除下列授权，包括您此前手动开启的项目。", 13.5f, mainActivityFacade.C_SUBTEXT, 8), 0, linearLayout.getChildCount() > 0 ? 8 : 0, 10);
        ArrayList<InstallItem> items = this.items;
        Collection<InstallItem> iterable = items;
        // Capacity equals the item count because items is a Collection. The default of 10 applies
        // only to non-collections.
        ArrayList<LinearLayout> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (InstallItem item : iterable) {
            String label = MainActivity.itemLabel(item);

            String description;
            // When revoking, the rows show labels only, and the null description leaves the second
            // line empty.
            if (guarded == false) {
                description = null;
            } else {
                // Descriptions are keyed on InstallItem declaration order, so reordering the
                // constants moves the texts to other items. Any ordinal above 6 throws
                // NoWhenBranchMatchedException.
                switch (item.ordinal()) {
                    case 0:
                        description = "识别窗口和 Home 操作，帮助返回桌面。";
                        break;
                    case 1:
                        description = "开启自动恢复并允许写入系统安全设置，可更改其他安全设置。";
                        break;
                    case 2:
                        description = "读取电视通知，用于待机恢复和音乐灵动岛。";
                        break;
                    case 3:
                        description = "允许显示在其他应用上层，帮助从后台拉起。";
                        break;
                    case 4:
                        description = "读取应用使用记录，辅助判断前台应用。";
                        break;
                    case 5:
                        description = "允许后台运行，单用户电视可申请电池优化豁免。";
                        break;
                    case 6:
                        description = "检查厂商是否提供开关，可能需遥控器确认。";
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            }
            arrayList.add(ThemedActivity.buildListItem(mainActivityFacade, label, description, null, null, null, false, false, null, 1916));
        }
        // All rows go into a single card group, in the same order as items.
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.buildCardGroup((LinearLayout[]) arrayList.toArray(new LinearLayout[0])), 0, 8, 10);
        if (!guarded) {
            // For LITE, the warning ends by mentioning child reminders only. Every other edition
            // also names the music island.
            String concat = "将限制后台运行，并移除您添加的电池优化豁免。可能影响 Home 返回、待机恢复、".concat(e == Edition.LITE ? "儿童提醒。" : "音乐灵动岛与儿童提醒。");
            ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.toneTextView(concat, ColorTheme.AMBER), 0, 8, 10);
        }
        // Granting warns about remote confirmation. Removal states that CyteBex, personal data and
        // the default launcher choice are kept.
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.toneTextView(guarded ? "部分设置需要用遥控器确认。完成后可逐项查看已核实、失败和待处理项目。" : "CyteBex、个人数据和系统默认桌面的选择会保留。厂商专有开关可能需要手动关闭。", color), 0, 7, 10);
        return F.e_2.c;
    }
}
