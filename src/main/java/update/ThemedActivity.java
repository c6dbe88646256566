/*
 * Builds a dark, themed Android UI entirely in code, so screens need no layout XML.
 * buildRootLayout sets up the window, system bars and layered background, and later builders fill
 * that root with headers, cards, list items, tags, buttons and scroll pages. These builders share
 * a few helpers: dp for pixel conversion, roundedBox and gradientBox for backgrounds, makeLabel
 * for text, and addWithTopMargin or addWithStartMargin for layout params. Static helpers whose
 * names end in "Default" take a bit mask, and each set bit replaces an argument with a fixed
 * value. At most one bottom-sheet dialog is tracked in the dialog field; showDialog replaces it
 * and onDestroy dismisses it.
 */
package update;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.collect.TaggedFunction;
import app.cytebex.assistant.MainActivity;
import app.io.ResultMapper;
import app.security.SecurityKt;
import app.security.SystemBarsController;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import compat.SystemBarsControllerApi30;
import compat.SystemBarsControllerApi35;
import compat.SystemBarsControllerLegacy;
import compat.TextViewSupport;
import compat.ViewListeners;
import compat.ViewRequests;
import compat.ViewSupport;
import compat.WindowLayout;
import platform.WindowApi29;
import app.security2.SecurityUtils;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.text.StringsKt;

/**
 * Subclasses inherit these builders and call buildRootLayout first, because it calls
 * setContentView and returns the root that later builders fill.
 */
public abstract class ThemedActivity extends Activity {

    public static final int EMPTY_FLAG;
    /**
     * Fixed ARGB palette shared by every builder, so the colour scheme can only change here.
     */
    public final int C_TEXT = -854789;
    public final int C_SUBTEXT = -5326642;
    public final int C_BLUE = -7026689;
    public final int C_SURFACE = -15393751;
    public final int C_STROKE = -13287083;
    public final int C_ROOT = -15986661;
    /**
     * The sheet most recently opened by showDialog, kept so that a new sheet, dismissDialog or
     * onDestroy can close it.
     */
    public Dialog dialog;

    /**
     * Sets edge-to-edge window flags, hands system bars to a controller picked by API level,
     * paints the layered background, attaches the insets listener and installs the root as the
     * content view.
     */
    public final LinearLayout buildRootLayout() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 35) {
            WindowLayout.applyApi35(window);
        } else if (Build.VERSION.SDK_INT >= 30) {
            WindowLayout.applyApi30(window);
        } else {
            View decorView = window.getDecorView();
            @SuppressWarnings("deprecation")
            int flags = decorView.getSystemUiVisibility();
            // Stable, hide-navigation and fullscreen layout flags.
            @SuppressWarnings("deprecation")
            int visibility = flags | 0x700;
            decorView.setSystemUiVisibility(visibility);
        }

        final Window contentWindow = getWindow();
        final View decor = contentWindow.getDecorView();
        // Picks the controller for the newest API the device supports: 35 or higher, then 30 or
        // higher, otherwise the legacy one.
        SystemBarsController insetsController = Build.VERSION.SDK_INT >= 35
                ? new SystemBarsControllerApi35(contentWindow)
                : (Build.VERSION.SDK_INT >= 30
                ? new SystemBarsControllerApi30(contentWindow)
                : new SystemBarsControllerLegacy(contentWindow));
        insetsController.applyStatusBars();
        insetsController.applyNavigationBars();
        getWindow().setNavigationBarColor(C_ROOT);
        if (Build.VERSION.SDK_INT >= 29) {
            WindowApi29.apply(getWindow());
        }

        LinearLayout root = verticalLayout();
        Drawable background = new ColorDrawable(C_ROOT);
        // Radial glows are centred by fractions of the bounds, so (1, 1) puts this one at the
        // bottom-right corner and the next one near the top-left; radii are in dp.
        Drawable deepFuschia = radialGradient(-15591128, 1f, 1f, 330);
        Drawable purple = radialGradient(-15394007, 0.08f, 0f, 340);
        // The layer order is the draw order, so the solid colour must come first or it would hide
        // both glows.
        Drawable[] layers = new Drawable[]{background, deepFuschia, purple};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        root.setBackground(layerDrawable);
        // Lets the root take focus in touch mode, so focus has a place to rest that is not an
        // input view.
        root.setFocusableInTouchMode(true);

        // With clipToPadding off, children can draw into padding that the insets listener may add.
        root.setClipToPadding(false);
        TaggedFunction insetsListener = new TaggedFunction(9, this);
        ViewListeners.attach(root, insetsListener);
        setContentView(root);
        ViewRequests.send(root);
        return root;
    }

    /**
     * Title at 27sp on compact screens and 29sp otherwise; the subtitle row is added only for
     * non-null, non-blank text.
     */
    public final LinearLayout buildHeader(String title, String subtitle) {
        LinearLayout linearLayout = verticalLayout();
        TextView textView = makeTextViewDefault(this, title, isCompactScreen() ? 27.0f : 29.0f, 0, 4);
        ViewSupport.styleTitle(textView);
        textView.setLetterSpacing(-0.025f);
        addWithTopMargin(this, linearLayout, textView, 0, 0, 14);
        if (subtitle != null && !(StringsKt.isBlank(subtitle))) {
            addWithTopMargin(this, linearLayout, makeTextViewDefault(this, subtitle, 13.5f, C_SUBTEXT, 8), 0, 5, 10);
        }
        return linearLayout;
    }

    /**
     * NEUTRAL uses the shared subtext colour, and any other tone uses that tone's background
     * colour as the text colour.
     */
    public final TextView toneTextView(String str, ColorTheme colorTheme) {
        return makeTextViewDefault(this, str, 12.5f, colorTheme == ColorTheme.NEUTRAL ? C_SUBTEXT : colorTheme.background, 8);
    }

    /**
     * Pill-shaped tag filled with tone.foreground; the optional 6dp dot and the label are both
     * tinted with tone.background.
     */
    public final LinearLayout buildTag(String name, ColorTheme tone, boolean z) {
        int i = tone.background;
        LinearLayout horizontalRow = horizontalRow();
        horizontalRow.setBackground(roundedBox(tone.foreground, 30, null));
        setPaddingDp(horizontalRow, 7, 4);
        if (z) {
            View view = new View(this);
            view.setBackground(roundedBox(i, 20, null));
            ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(dp(6), dp(6));
            marginLayoutParams.setMarginEnd(dp(5));
            horizontalRow.addView(view, marginLayoutParams);
        }
        horizontalRow.addView(makeLabel(name, 11.0f, i, true));
        return horizontalRow;
    }

    /**
     * Bits of i2: 2 clears the subtitle, 4 uses a fixed icon resource, 8 uses BLUE, 16 turns the
     * progress bar off and 32 drops the progress value. For example, i2 = 48 gives a card with no
     * progress bar.
     */
    public static LinearLayout buildBadgeWithDefaults(ThemedActivity themedActivity, String str, String str2, int i, ColorTheme colorTheme, Integer num, int i2) {
        if ((i2 & 2) != 0) {
            str2 = null;
        }
        if ((i2 & 4) != 0) {
            i = 2130968592;
        }
        if ((i2 & 8) != 0) {
            colorTheme = ColorTheme.BLUE;
        }
        return themedActivity.buildCard(str, str2, i, colorTheme, (i2 & 16) == 0, (i2 & 32) != 0 ? null : num);
    }

    /**
     * Status card: a tinted icon, a title, an optional subtitle and an optional progress bar, on a
     * fill colour chosen by the tone's ordinal.
     */
    public final LinearLayout buildCard(String name, String subtitle, int i, ColorTheme tone, boolean progressEnabled, Integer num) {
        LinearLayout horizontalRow = horizontalRow();
        // Gravity 48 is TOP, so the icon stays next to the first text line when the subtitle
        // wraps.
        horizontalRow.setGravity(48);
        int ordinal = tone.ordinal();
        // Ordinals 1, 2 and 3 each get their own fill, and every other ordinal falls to the first
        // constant. The long literals are narrowed to int, which keeps their ARGB bits.
        int fillColor = (int) (ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? 4279510587L : 4281540909L : 4281148701L : 4279511849L);
        Drawable background = roundedBox(fillColor, 14, tone.foreground);
        horizontalRow.setBackground(background);
        setPaddingDp(horizontalRow, 10, 9);
        ImageView icon = makeIcon(i, tone.background);
        ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(dp(17), dp(17));
        // The 1dp top margin lines the 17dp icon up with the title text.
        marginLayoutParams.topMargin = dp(1);
        horizontalRow.addView(icon, marginLayoutParams);
        LinearLayout verticalLayout = verticalLayout();
        addWithTopMargin(this, verticalLayout, makeTextViewDefault(this, name, 14.0f, 0, 4), 0, 0, 14);
        if (subtitle != null && !(StringsKt.isBlank(subtitle))) {
            addWithTopMargin(this, verticalLayout, toneTextView(subtitle, ColorTheme.NEUTRAL), 0, 3, 10);
        }
        if (progressEnabled) {
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setProgressTintList(ColorStateList.valueOf(C_BLUE));
            int trackColor = -13811624;
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(C_BLUE));
            // A null num gives an indeterminate bar. Otherwise num passes through
            // SecurityKt.coerceInRange with bounds 0 and 100 before it is shown against a max of
            // 100.
            progressBar.setIndeterminate(num == null);
            progressBar.setMax(100);
            if (num != null) {
                progressBar.setProgress(SecurityKt.coerceInRange(num.intValue(), 0, 100));
            }
            // Flag 8 keeps both the explicit 5dp height and the 8dp top margin.
            addWithTopMargin(this, verticalLayout, progressBar, 5, 8, 8);
        }
        addWithStartMargin(horizontalRow, verticalLayout, 8);
        // Live region 1 is polite, so accessibility services announce changes to this card without
        // interrupting.
        horizontalRow.setAccessibilityLiveRegion(1);
        return horizontalRow;
    }

    public final LinearLayout horizontalRow() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        return linearLayout;
    }

    /**
     * Row builder used for settings-like lists. dense is on unless bit 128 is set, showChevron
     * needs bit 256, large is on unless bit 512 is set, and bit 1024 drops the action. With flags
     * = 0 the row is large: 44dp icon box, 68dp minimum height, 17sp title.
     */
    public static LinearLayout buildListItem(ThemedActivity activity, String name, String subtitle, Integer icon, ColorTheme tone, View accessory, boolean selected, boolean enabled, Function0 action, int flags) {
        // Each set bit of flags replaces the matching argument with its default value.
        Function0 clickAction = null;
        if ((flags & 2) != 0) {
            subtitle = null;
        }

        if ((flags & 4) != 0) {
            icon = null;
        }

        ColorTheme iconTone = (flags & 8) != 0 ? ColorTheme.BLUE : tone;

        if ((flags & 16) != 0) {
            accessory = null;
        }

        if ((flags & 32) != 0) {
            selected = false;
        }

        if ((flags & 64) != 0) {
            enabled = true;
        }

        boolean dense = (flags & 128) == 0;
        boolean showChevron = (flags & 256) != 0;
        boolean large = (flags & 512) == 0;

        if ((flags & 1024) == 0) {
            clickAction = action;
        }

        int size;
        LinearLayout horizontalRow = activity.horizontalRow();
        // A row reacts to taps only when it is enabled and still has an action; that test drives
        // the minimum height, the chevron and the ripple below.
        boolean clickable = enabled && clickAction != null;
        // large takes priority over dense: 44, then 24, then 30dp for the icon box.
        if (large) {
            size = 44;
        } else if (dense) {
            size = 24;
        } else {
            size = 30;
        }

        int horizontalPadding = dense ? 10 : 11;
        // Compact screens always get 4dp vertical padding, whatever the density setting.
        int verticalPadding = activity.isCompactScreen() ? 4 : dense ? 5 : 7;
        activity.setPaddingDp(horizontalRow, horizontalPadding, verticalPadding);
        // Minimum height precedence: large gives 68, then clickable 46, then dense 35, otherwise
        // 48dp.
        horizontalRow.setMinimumHeight(activity.dp(large ? 68 : clickable ? 46 : dense ? 35 : 48));
        if (selected) {
            horizontalRow.setBackgroundColor(-15192504);
        }
        if (icon != null) {
            // A disabled row shows its icon in NEUTRAL so it reads as inactive, whatever tone was
            // passed.
            ColorTheme orElse = enabled ? iconTone : ColorTheme.NEUTRAL;
            FrameLayout iconCircle = activity.buildIconCircle(icon, orElse, size, large ? 23 : dense ? 14 : 17);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(activity.dp(size), activity.dp(size));
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(activity.dp(dense ? 7 : 9));
            horizontalRow.addView(iconCircle, layoutParams);
        }
        LinearLayout verticalLayout = activity.verticalLayout();
        float textSize = large ? 17.0f : dense ? 13.25f : 14.5f;
        int textColor = enabled ? activity.C_TEXT : activity.C_SUBTEXT;
        TextView textView = activity.makeLabel(name, textSize, textColor, true);
        textView.setEnabled(enabled);
        addWithTopMargin(activity, verticalLayout, textView, 0, 0, 14);
        if (subtitle != null && !(StringsKt.isBlank(subtitle))) {
            TextView textView2 = makeTextViewDefault(activity, subtitle, dense ? 11.75f : 12.0f, activity.C_SUBTEXT, 8);
            textView2.setEnabled(enabled);
            addWithTopMargin(activity, verticalLayout, textView2, 0, activity.isCompactScreen() ? 2 : 3, 10);
        }
        // The text column gets weight 1, so the accessory and indicator added after it keep their
        // natural width at the end of the row.
        activity.addWithStartMargin(horizontalRow, verticalLayout, 0);
        if (accessory != null) {
            ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(-2, -2);
            marginLayoutParams.setMarginStart(activity.dp(6));
            horizontalRow.addView(accessory, marginLayoutParams);
        }
        // A selected row always shows the selection icon; otherwise a chevron appears only for
        // clickable rows that asked for one.
        if (clickable && showChevron || selected) {
            int indicatorRes = selected ? 2130968585 : 2130968577;
            int iconColor = selected ? -9248841 : activity.C_SUBTEXT;
            ImageView imageView = activity.makeIcon(indicatorRes, iconColor);
            ViewGroup.MarginLayoutParams marginLayoutParams2 = new LinearLayout.LayoutParams(activity.dp(14), activity.dp(14));
            marginLayoutParams2.setMarginStart(activity.dp(5));
            horizontalRow.addView(imageView, marginLayoutParams2);
        }
        if (clickable) {
            if (clickAction == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            activity.setRippleClick(horizontalRow, 0, clickAction);
            horizontalRow.setSelected(selected);
            return horizontalRow;
        } else {
            // A row that is enabled but has no action stays enabled and just ignores taps.
            if (!enabled) {
                horizontalRow.setEnabled(false);
            }
            return horizontalRow;
        }
    }

    /**
     * Base text factory: font padding is removed, 2dp is added between lines, and a medium or
     * regular sans-serif face is chosen. The API 28 helper runs only while the user font scale is
     * 1.1 or less.
     */
    public final TextView makeLabel(String value, float textSize, int textColor, boolean medium) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28 && textView.getResources().getConfiguration().fontScale <= 1.1f) {
            TextViewSupport.applyApi28(textView);
        }
        String str = medium ? "sans-serif-medium" : "sans-serif";
        textView.setTypeface(Typeface.create(str, 0));
        textView.setLineSpacing((float) dp(2), 1.0f);
        return textView;
    }

    /**
     * The third argument is used as the corner radius in dp; the stroke is always 1dp wide, and
     * the gradient runs top-left to bottom-right.
     */
    public final GradientDrawable gradientBox(int colorStart, int colorEnd, int strokeWidth, Integer strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colorStart, colorEnd});
        gradientDrawable.setCornerRadius((float) dp(strokeWidth));
        gradientDrawable.setStroke(dp(1), strokeColor);
        return gradientDrawable;
    }

    public final GradientDrawable radialGradient(int startColor, float cx, float cy, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Fades out to the same color with zero alpha.
        gradientDrawable.setColors(new int[]{startColor, 0xFFFFFF & startColor});
        gradientDrawable.setGradientRadius((float) dp(radius));
        gradientDrawable.setGradientCenter(cx, cy);
        return gradientDrawable;
    }

    /**
     * Bit 2 of flags picks a 16dp corner instead of 17dp; buildCardGroup passes 7, so it gets 16.
     */
    public static GradientDrawable surfaceDrawable(MainActivity activity, int flags) {
        return activity.roundedBox(activity.C_SURFACE, (flags & 2) != 0 ? 16 : 17, activity.C_STROKE);
    }

    /**
     * Groups views into one rounded surface with 1dp separators between them. The instance must be
     * a MainActivity for the cast on the next line.
     */
    public final LinearLayout buildCardGroup(View... views) {
        LinearLayout verticalLayout = verticalLayout();
        Drawable backgroundBox = surfaceDrawable((MainActivity) this, 7);
        verticalLayout.setBackground(backgroundBox);
        // Clipping to the outline keeps child backgrounds and ripples inside the rounded corners.
        verticalLayout.setClipToOutline(true);

        int index = 0;
        for (View view : views) {
            if (index > 0) {
                View separator = new View(this);
                separator.setBackgroundColor(C_STROKE);
                // Flag 12 keeps the 1dp height and sets a zero top margin, so each separator is a
                // hairline that touches its neighbours.
                addWithTopMargin(this, verticalLayout, separator, 1, 0, 12);
            }
            addWithTopMargin(this, verticalLayout, view, 0, 0, 14);
            index++;
        }

        return verticalLayout;
    }

    /**
     * Text-style link with a 27dp minimum touch height. Only enabled links get a ripple and the
     * onClick action; disabled ones are greyed and marked disabled.
     */
    public final TextView makeLink(String name, boolean enabled, Function0 onClick) {
        TextView it = makeLabel(name, 12.5f, enabled ? C_BLUE : C_SUBTEXT, true);
        it.setGravity(Gravity.CENTER_VERTICAL);
        it.setMinimumHeight(dp(27));
        setPaddingDp(it, 4, 2);
        if (enabled) {
            setRippleClick(it, 7, onClick);
            return it;
        } else {
            it.setEnabled(false);
            return it;
        }
    }

    public final FrameLayout buildIconCircle(int resId, ColorTheme tone, int circleSize, int iconSize) {
        FrameLayout frameLayout = new FrameLayout(this);
        // The corner radius grows with the box: 24dp or less gives 7, 44 or more gives 13,
        // anything between gives 10. For example, the 37dp dialog icon gets 10.
        int cornerDp = circleSize <= 24 ? 7 : circleSize >= 44 ? 13 : 10;
        frameLayout.setBackground(roundedBox(tone.foreground, cornerDp, null));
        ImageView imageView = makeIcon(resId, tone.background);
        ViewGroup.MarginLayoutParams marginLayoutParams = new FrameLayout.LayoutParams(dp(iconSize), dp(iconSize), Gravity.CENTER);
        frameLayout.addView(imageView, marginLayoutParams);
        frameLayout.setMinimumWidth(dp(circleSize));
        frameLayout.setMinimumHeight(dp(circleSize));
        return frameLayout;
    }

    /**
     * Segmented control: one weighted label per list entry, all sharing the row width equally,
     * with the entry at selectedIndex highlighted.
     */
    public final LinearLayout buildOptionList(List<String> list, int selectedIndex, boolean enabled, Function1 onSelect) {
        LinearLayout horizontalRow = horizontalRow();
        horizontalRow.setBackground(roundedBox(-15524566, 12, -13812914));
        setPaddingDp(horizontalRow, 3, 3);
        int idx = 0;
        for (String str : list) {
            // idx only goes negative if the int counter overflows, which this check turns into an
            // exception.
            if (idx < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            boolean isSelected = idx == selectedIndex;
            TextView makeLabel = makeLabel(str, 13.0f, isSelected ? C_TEXT : C_SUBTEXT, true);
            makeLabel.setGravity(Gravity.CENTER);
            makeLabel.setMinHeight(dp(39));
            setPaddingDp(makeLabel, 3, 4);
            makeLabel.setSelected(idx == selectedIndex);
            if (makeLabel.isSelected()) {
                makeLabel.setBackground(roundedBox(-14007969, 9, -12888455));
            }
            if (enabled) {
                // Each option's click goes through a ConstantCallback built from onSelect and that
                // option's own index.
                setRippleClick(makeLabel, 9, new ConstantCallback(onSelect, idx));
            } else {
                makeLabel.setEnabled(false);
            }
            addWithStartMargin(horizontalRow, makeLabel, idx == 0 ? 0 : 3);
            idx++;
        }
        return horizontalRow;
    }

    /**
     * Bit 4 of i2 swaps the given colour for C_TEXT, and a clear bit 8 gives the medium face. So 4
     * gives medium primary text and 8 gives regular text in colour i.
     */
    public static TextView makeTextViewDefault(ThemedActivity activity, String str, float f, int i, int i2) {
        return activity.makeLabel(str, f, (i2 & 4) != 0 ? activity.C_TEXT : i, (i2 & 8) == 0);
    }

    /**
     * Builds and shows a bottom sheet: a drag handle, an icon header, a scrolling body filled by
     * onCreate and a row of action buttons. It replaces any sheet already tracked and returns the
     * new one.
     */
    public final Dialog showDialog(String title, String subtitle, int iconResId, ColorTheme tone, List<SheetAction> sheetActions, Function0 onDismiss, Function1 onCreate) {
        // Dismisses the previous sheet first, so at most one sheet stays open and tracked.
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog = new Dialog(this);
        // Feature 1 removes the title bar; this must be requested before setContentView, or the
        // dialog throws.
        dialog.requestWindowFeature(1);
        dialog.setCanceledOnTouchOutside(true);
        // A cancel listener runs on back or an outside touch, but not when a sheet button
        // dismisses the dialog.
        if (onDismiss != null) {
            dialog.setOnCancelListener(new CancelListener(onDismiss));
        }
        LinearLayout root = verticalLayout();
        setPaddingDp(root, 8, 8);
        LinearLayout card = verticalLayout();
        int outerFill = -14931136;
        int innerFill = -15655893;
        int centerCut = 23;
        int borderColor = -13088417;
        card.setBackground(gradientBox(outerFill, innerFill, centerCut, borderColor));
        setPaddingDp(card, isCompactScreen() ? 12 : 14, 9);

        View handle = new View(this);
        handle.setBackground(roundedBox(-11377541, 5, null));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(34), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(handle, handleParams);

        LinearLayout header = horizontalRow();
        FrameLayout iconCircle = buildIconCircle(iconResId, tone, 37, 19);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(37), dp(37));
        header.addView(iconCircle, iconParams);

        LinearLayout textCol = verticalLayout();
        float dialogTitleSize = 22.0f;
        TextView titleView = makeTextViewDefault(this, title, dialogTitleSize, 0, 4);
        ViewSupport.styleTitle(titleView);

        addWithTopMargin(this, textCol, titleView, 0, 0, 14);
        // subtitle is tested without a null check, so callers pass an empty string, not null, when
        // there is none.
        if (!(StringsKt.isBlank(subtitle))) {
            TextView subtitleView = makeTextViewDefault(this, subtitle, 11.5f, C_SUBTEXT, 8);
            addWithTopMargin(this, textCol, subtitleView, 0, 3, 10);
        }
        addWithStartMargin(header, textCol, 9);
        addWithTopMargin(this, card, header, 0, 8, 10);

        LinearLayout body = verticalLayout();
        // onCreate fills the body before it is measured, so it must add its views synchronously.
        onCreate.invoke(body);

        // The body scrolls within the screen height minus the sheet's own chrome.
        int decorHeight = getWindow().getDecorView().getHeight();
        // The decor view reports height 0 until it is laid out, and then the full display height
        // is used instead.
        Integer decorHeightOrNull = decorHeight <= 0 ? null : decorHeight;
        int displayHeight = decorHeightOrNull == null ? getResources().getDisplayMetrics().heightPixels : decorHeightOrNull.intValue();
        int dialogChrome = 154;
        float fontScale = getResources().getConfiguration().fontScale;
        float scaledChrome = dialogChrome * fontScale;
        if (Float.isNaN(scaledChrome)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // The reserved chrome grows with font scale. For example, 154 at scale 1.3 rounds to 200,
        // which is 400px at density 2; a 1600px display then leaves 1200px, and the result never
        // drops below dp(120).
        int chromePx = dp(Math.round(scaledChrome));
        int minHeight = dp(120);
        int effectiveHeight = displayHeight - chromePx;
        int availableHeight = effectiveHeight < minHeight ? minHeight : effectiveHeight;
        FixedHeightScrollView scrollView = new FixedHeightScrollView(this, availableHeight);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(body);
        addWithTopMargin(this, card, scrollView, 0, 8, 10);

        List<SheetAction> actions = sheetActions;
        // The list is presized to the action count, or 10 if the size is unknown.
        ArrayList<Button> buttons = new ArrayList<Button>(CollectionsKt.collectionSizeOrDefault(actions, 10));
        for (SheetAction sheetAction : actions) {
            int buttonStyleFlag = 9;
            // Each button gets its action through a ProgressTask built from this dialog and its
            // SheetAction. Flag 12 forces the button enabled and strips any icon.
            Button button = buildButtonDefault(this, sheetAction.text, sheetAction.style, false, null, new ProgressTask(dialog, sheetAction, buttonStyleFlag), 12);
            buttons.add(button);
        }

        Button[] buttonArray = buttons.toArray(new Button[0]);
        LinearLayout buttonRow = buttonRow(Arrays.copyOf(buttonArray, buttonArray.length));
        addWithTopMargin(this, card, buttonRow, 0, 9, 10);
        addWithTopMargin(this, root, card, 0, 0, 14);

        dialog.setContentView(root);
        // Set after setContentView and before show, so DialogDismissListener sees every dismissal
        // of this instance.
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
        dialog.show();

        // Window attributes are changed after show() because only then does the dialog window hold
        // its final decor and layout.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The transparent window background lets the rounded gradient card and the root's 8dp
            // padding show as a floating sheet.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            float dimAmount = 0.72f;
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setDimAmount(dimAmount);
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            Configuration configuration = getResources().getConfiguration();
            // On screens wider than 510dp the sheet is capped at 485dp; otherwise -1
            // (MATCH_PARENT) spans the width, and the height wraps its content.
            int dialogMaxWidth = configuration.screenWidthDp > 510 ? dp(485) : -1;
            dialogWindow.setLayout(dialogMaxWidth, -2);
            if (Build.VERSION.SDK_INT >= 31) {
                int blurFlag = 4;
                // Flag 4 is the blur-behind flag, which must be set for setBlurBehindRadius on API
                // 31+ to take effect.
                dialogWindow.addFlags(blurFlag);
                WindowManager.LayoutParams blurParams = dialogWindow.getAttributes();
                blurParams.setBlurBehindRadius(dp(2));
                dialogWindow.setAttributes(blurParams);
            }
        }

        this.dialog = dialog;
        return dialog;
    }

    /**
     * Bit 4 of flags uses a fixed icon resource and bit 8 uses the BLUE tone. No dismiss callback
     * is passed, so cancelling the sheet runs nothing extra.
     */
    public static void showDialogDefault(ThemedActivity activity, String title, String subtitle, int iconResId, ColorTheme tone, List<SheetAction> sheetActions, Function1 onCreate, int flags) {
        activity.showDialog(title, subtitle, (flags & 4) != 0 ? 2130968592 : iconResId, (flags & 8) != 0 ? ColorTheme.BLUE : tone, sheetActions, null, onCreate);
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The third argument is used as the enabled flag and the fourth as an optional icon resource.
     * Disabled buttons get a neutral grey look whatever their style, and only enabled buttons get
     * a ripple and the action.
     */
    public final Button buildButton(String name, ButtonStyle sheetActions, boolean onDismiss, Integer onCreate, Function0 action) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(name);
        button.setTextSize(14.75f);
        ButtonStyle style = sheetActions;
        // Enabled text colour by style: SUBTLE uses blue, SECONDARY its own constant, and any
        // other style the primary text colour.
        int foreground = !onDismiss ? -7233098 : (style == ButtonStyle.SUBTLE ? C_BLUE : (style == ButtonStyle.SECONDARY ? -3021830 : C_TEXT));
        button.setTextColor(foreground);
        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setTypeface(Typeface.create("sans-serif-medium", 0));
        // Removing the state list animator drops the default press-elevation animation, so the
        // flat custom background is never lifted.
        button.setStateListAnimator(null);
        button.setMinHeight(dp(46));
        button.setMinimumHeight(dp(46));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        setPaddingDp(button, 10, 7);
        Drawable background;
        if (!onDismiss) {
            background = roundedBox(-14932170, 13, Integer.valueOf(C_STROKE));
        } else if (style == ButtonStyle.PRIMARY) {
            background = gradientBox(-13604127, -14394677, 13, -12420116);
        } else if (style == ButtonStyle.DANGER) {
            background = roundedBox(-7462591, 13, Integer.valueOf(-4572064));
        } else if (style == ButtonStyle.SUBTLE) {
            int binaryContent = -15457480;
            background = roundedBox(binaryContent, 13, -14140330);
        } else {
            background = roundedBox(-15129288, 13, -13943982);
        }
        button.setBackground(background);
        if (onCreate != null) {
            Drawable icon = getDrawable(onCreate);
            Drawable tinted = null;
            if (icon != null) {
                // mutate() gives this button its own drawable state, so tinting does not change
                // other users of the same resource.
                Drawable colored = icon.mutate();
                if (colored != null) {
                    colored.setTint(button.getCurrentTextColor());
                    int iconSize = 16;
                    colored.setBounds(0, 0, dp(iconSize), dp(iconSize));
                    tinted = colored;
                }
            }
            int iconPadding = 5;
            button.setCompoundDrawablePadding(dp(iconPadding));
            // Two leading spaces: the image span replaces the first one and the second keeps a gap
            // before the name.
            SpannableString prefixed = new SpannableString("  ".concat(name));
            if (tinted != null) {
                // Alignment 1 sits the icon on the text baseline; the span covers only index 0 to
                // 1.
                int imageSpanFlags = 1;
                int spanStart = 0;
                int spanEnd = 1;
                prefixed.setSpan(new ImageSpan(tinted, imageSpanFlags), spanStart, spanEnd, spanStart);
            }
            button.setText(prefixed);
            // The content description is set to the plain name, so screen readers do not read the
            // placeholder character.
            button.setContentDescription(name);
        }
        button.setEnabled(onDismiss);
        if (onDismiss) {
            setRippleClick(button, 13, action);
        }
        return button;
    }

    /**
     * Bits: 2 forces PRIMARY, 4 forces enabled, 8 drops the icon, and 16 swaps the action for a
     * ResultMapper. showDialog passes 12, so its buttons are enabled and have no icon.
     */
    public static Button buildButtonDefault(ThemedActivity activity, String name, ButtonStyle sheetActions, boolean onDismiss, Integer onCreate, Function0 action, int flags) {
        ButtonStyle buttonStyle;
        if ((flags & 2) != 0) {
            buttonStyle = ButtonStyle.PRIMARY;
        } else {
            buttonStyle = sheetActions;
        }

        boolean enabled;
        if ((flags & 4) != 0) {
            enabled = true;
        } else {
            enabled = onDismiss;
        }

        Integer iconRes;
        if ((flags & 8) != 0) {
            iconRes = null;
        } else {
            iconRes = onCreate;
        }

        Function0 clickAction;
        if ((flags & 16) != 0) {
            clickAction = new ResultMapper(15);
        } else {
            clickAction = action;
        }

        return activity.buildButton(name, buttonStyle, enabled, iconRes, clickAction);

    }

    /**
     * Every view takes an equal weighted share of the row, with 8dp before each one except the
     * first.
     */
    public final LinearLayout buttonRow(View... views) {
        LinearLayout horizontalRow = horizontalRow();
        int index = 0;

        for (View view : views) {
            int margin = index++ == 0 ? 0 : 8;
            addWithStartMargin(horizontalRow, view, margin);
        }
        return horizontalRow;
    }

    /**
     * The ripple sits in the foreground so it draws over any background. The opaque mask clips it
     * to a rounded box of cornerDp, so a corner that differs from the view's own background would
     * let the ripple spill past it.
     */
    public final void setRippleClick(View view, int cornerDp, Function0 action) {
        view.setFocusable(true);
        view.setClickable(true);
        int rippleColor = 596953087;
        Drawable mask = roundedBox(-1, cornerDp, null);
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask));
        view.setOnClickListener(new CancelClickListener(action));
    }

    /**
     * The key takes the weighted remaining width; the value wraps its text, is capped at 218dp and
     * is aligned END (8388613).
     */
    public final LinearLayout buildKeyValueRow(String key, String value) {
        LinearLayout horizontalRow = horizontalRow();
        horizontalRow.setBackground(roundedBox(-15655379, 10, -13811626));
        setPaddingDp(horizontalRow, 8, 7);
        TextView textView = makeTextViewDefault(this, key, 12.5f, C_SUBTEXT, 8);
        addWithStartMargin(horizontalRow, textView, 0);
        TextView valueView = makeTextViewDefault(this, value, 12.5f, 0, 4);
        valueView.setMaxWidth(dp(218));
        valueView.setGravity(8388613);
        horizontalRow.addView(valueView);
        return horizontalRow;
    }

    /**
     * Divider plus a string resource line, set a little smaller and closer when compact is true.
     */
    public final LinearLayout buildFooter(boolean compact) {
        LinearLayout linearLayout = verticalLayout();
        View line = new View(this);
        line.setBackgroundColor(-14141364);
        addWithTopMargin(this, linearLayout, line, 1, 0, 12);
        String string = getString(2131361794);
        addWithTopMargin(this, linearLayout, makeTextViewDefault(this, string, compact ? 11.0f : 11.5f, -5983031, 8), 0, compact ? 6 : 8, 10);
        return linearLayout;
    }

    public final LinearLayout verticalLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    /**
     * Icons are tinted with a colour filter and hidden from accessibility (mode 2), since their
     * labels sit next to them.
     */
    public final ImageView makeIcon(int drawableRes, int tintColor) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(drawableRes);
        imageView.setColorFilter(tintColor);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImportantForAccessibility(2);
        return imageView;
    }

    /**
     * The stroke is added only when strokeColor is non-null, and then it is always 1dp.
     */
    public final GradientDrawable roundedBox(int color, int cornerRadius, Integer strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius((float) dp(cornerRadius));
        if (strokeColor != null) {
            gradientDrawable.setStroke(dp(1), strokeColor);
        }
        return gradientDrawable;
    }

    /**
     * Single-action sheet: flags 36 set bit 4, so the icon argument 0 is swapped for the fixed
     * resource, while the passed tone is kept. The body is filled by a ProgressTask built from
     * message.
     */
    public final void showMessage(String title, String message, ColorTheme colorTheme) {
        showDialogDefault(this, title, "", 0, colorTheme, SecurityUtils.singletonListOf(new SheetAction(6, null, "\u77e5\u9053\u4e86")), new ProgressTask(this, message, 8), 36);
    }

    /**
     * Label above content: the title takes the weighted width, so the trailing view sits at the
     * end, and the content follows 5dp below.
     */
    public final LinearLayout titledRow(String title, ViewGroup content, TextView trailing) {
        LinearLayout verticalLayout = verticalLayout();
        LinearLayout horizontalRow = horizontalRow();
        horizontalRow.setMinimumHeight(dp(19));
        TextView textView = makeLabel(title, 12.5f, C_SUBTEXT, true);
        addWithStartMargin(horizontalRow, textView, 0);
        if (trailing != null) {
            horizontalRow.addView(trailing);
        }
        addWithTopMargin(this, verticalLayout, horizontalRow, 0, 0, 14);
        addWithTopMargin(this, verticalLayout, content, 0, 5, 10);
        return verticalLayout;
    }

    /**
     * Rebuilds root as a page: a header with either a back button (when backAction is set) or a
     * logo, then a scroll area with body, footer and the shared footer.
     */
    public final ScrollView buildScrollPage(LinearLayout root, LinearLayout body, LinearLayout footer, Function0 backAction) {
        // Clearing first lets a page be rebuilt into the same root without stacking duplicate
        // headers.
        root.removeAllViews();
        LinearLayout headerRow = horizontalRow();
        headerRow.setMinimumHeight(dp(44));
        if (backAction != null) {
            FrameLayout backCircle = new FrameLayout(this);
            int backCircleBg = -15260360;
            int backCircleStroke = -14008231;
            backCircle.setBackground(roundedBox(backCircleBg, 24, backCircleStroke));
            ImageView arrow = makeIcon(2130968578, C_TEXT);
            FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER);
            backCircle.addView(arrow, arrowLayoutParams);
            backCircle.setContentDescription("\u8fd4\u56de");
            backCircle.setImportantForAccessibility(1);
            setRippleClick(backCircle, 24, backAction);
            LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(dp(44), dp(44));
            headerRow.addView(backCircle, circleParams);
        } else {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(2130968576);
            int radius = 9;
            logoView.setBackground(roundedBox(C_ROOT, radius, null));
            logoView.setClipToOutline(true);
            logoView.setImportantForAccessibility(2);
            headerRow.addView(logoView, new LinearLayout.LayoutParams(dp(30), dp(30)));
        }
        TextView headerTitle = makeTextViewDefault(this, "CyteBex 手机助手", 15.0f, 0, 4);
        headerTitle.setMaxLines(1);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        addWithStartMargin(headerRow, headerTitle, 9);
        addWithTopMargin(this, root, headerRow, 0, 0, 14);
        ScrollView scrollView = new ScrollView(this);
        // fillViewport lets the zero-height, weight-1 spacer below take the spare height, which
        // pins the footers to the bottom of short pages.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        // Over-scroll mode 1 shows the edge effect only when the content is taller than the view.
        scrollView.setOverScrollMode(1);
        LinearLayout contentLayout = verticalLayout();
        addWithTopMargin(this, contentLayout, body, 0, isCompactScreen() ? 12 : 16, 10);
        contentLayout.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.0f));
        addWithTopMargin(this, contentLayout, footer, 0, 9, 10);
        addWithTopMargin(this, contentLayout, buildFooter(false), 0, 8, 10);
        scrollView.addView(contentLayout);
        // Zero height with weight 1 makes the scroll area fill whatever the header leaves in root.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        return scrollView;
    }

    static {
        EMPTY_FLAG = 0;
    }

    /**
     * Pads left and right with x and top and bottom with y, both in dp.
     */
    public final void setPaddingDp(View view, int x, int y) {
        view.setPadding(dp(x), dp(y), dp(x), dp(y));
    }

    /**
     * viewIndex is a height in dp when it is 0 or more; negative values pass through as
     * LayoutParams constants. Width is always match-parent. For example, 14 gives wrap height and
     * no margin, 10 gives wrap height with topMargin, and 12 gives a viewIndex-dp height with no
     * margin.
     */
    public static void addWithTopMargin(ThemedActivity activity, LinearLayout linearLayout, View view, int viewIndex, int topMargin, int layoutIndex) {
        // Bit 2 of layoutIndex selects a wrap-content height, bit 4 a zero top margin.
        if ((layoutIndex & 2) != 0) {
            viewIndex = -2;
        }
        int margin;
        if ((layoutIndex & 4) != 0) {
            margin = 0;
        } else {
            margin = topMargin;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, viewIndex >= 0 ? activity.dp(viewIndex) : viewIndex);
        layoutParams.topMargin = activity.dp(margin);

        linearLayout.addView(view, layoutParams);
    }

    /**
     * Zero width with weight 1: each view added this way shares the row's leftover space equally
     * with the others.
     */
    public final void addWithStartMargin(LinearLayout layout, View view, int marginStart) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMarginStart(dp(marginStart));
        layout.addView(view, layoutParams);
    }

    /**
     * Compact means narrower than 375dp or at most 670dp tall, so 400x670 counts as compact but
     * 400x671 does not.
     */
    public final boolean isCompactScreen() {
        return getResources().getConfiguration().screenWidthDp < 375 || getResources().getConfiguration().screenHeightDp <= 670;
    }

    public final int compactSpacing() {
        return isCompactScreen() ? 10 : 13;
    }

    /**
     * Scales dp by display density and rounds to the nearest pixel. For example, 6 at density 2.75
     * gives 16.5, which rounds to 17.
     */
    public final int dp(int value) {
        float px = value * getResources().getDisplayMetrics().density;
        if (Float.isNaN(px)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(px);
    }

    @Override
    public void onDestroy() {
        // Dismissing here stops the sheet from outliving the activity window, and clearing the
        // field drops the reference.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroy();
    }
}
