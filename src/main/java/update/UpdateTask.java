/*
 * Gathers several unrelated jobs behind Function0 and Function2 so each can be passed as a
 * callback. The jobs are: showing release notes, building a verification result sheet, parsing a
 * published checksum list, and pairing with a TV. They also include storing check results on a
 * setup controller, copying a user-picked APK, and streaming a download to disk while hashing it.
 * Background kinds hand their results to the UI by posting ProgressTask objects through
 * TvSetupController.postToMain. Any throwable, checked or not, reaches the caller unchanged
 * through sneakyThrow.
 */
package update;

import android.content.Context;
import android.net.Uri;

import app.cytebex.assistant.AssistantUpdateActivity;
import app.cytebex.assistant.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.Result;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import app.collect.ArraysKt;
import app.security2.SecurityUtils;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import text.MatcherMatchResult;

/**
 * Runs one of several jobs chosen by $$kind, and each job reads the three fields as different
 * types. The no-argument invoke handles kinds 0, 1, 3, 4, 5, 6 and everything else in its default
 * branch. The two-argument invoke ignores $$kind and reads the fields as file, callback and
 * label.
 */
public final class UpdateTask implements Function0, Function2 {
   // Selects which action this task performs.
   public final int $$kind;
   /**
    * The field names fit kind 0 only. Other kinds store controllers, reports, URLs, clients or
    * results in these three slots, so each branch casts them itself.
    */
   public final Object activity;
   public final Object release;
   public final Object message;

   public UpdateTask(Object activity, Object release, Object message, int kind) {
      this.$$kind = kind;
      this.activity = activity;
      this.release = release;
      this.message = message;
   }

   /**
    * The checksum-list constructor always sets kind 3. It stores the client in release and the
    * base URL in message, which is the order case 3 reads them back in.
    */
   public UpdateTask(ArrayList assets, String baseUrl, ActionRunner client) {
      this.$$kind = 3;
      this.activity = assets;
      this.message = baseUrl;
      this.release = client;
   }

   @Override
   public Object invoke() {
      try {
         int kind = this.$$kind;
         Object third = this.message;
         Object second = this.release;
         Object first = this.activity;
         switch (kind) {
            case 0: {
               AssistantUpdateActivity activity = (AssistantUpdateActivity) first;
               AssistantRelease release = (AssistantRelease) second;
               String apkPath = (String) third;
               // A null release leaves the subtitle as only the product prefix, because
               // versionName falls back to an empty string.
               String versionName = release != null ? release.name : null;
               // The dialog carries a single close action and a kind-2 ProgressTask holding the
               // activity and the APK path.
               ThemedActivity.showDialogDefault(
                  activity,
                  "更新内容",
                  "CyteBex 手机助手 ".concat(versionName != null ? versionName : ""),
                  2130968587,
                  null,
                  SecurityUtils.singletonListOf(new SheetAction(6, null, "关闭")),
                  new ProgressTask(activity, apkPath, 2),
                  40
               );
               break;
            }
            case 1: {
               MainActivity activity = (MainActivity) first;
               GuardReport report = (GuardReport) second;
               GuardStep step = (GuardStep) third;
               InstallItem item = step.item;
               // FAILED, MANUAL and UNVERIFIED are the statuses that need attention, and only they
               // can add the TV-settings action below.
               VerifyStatus[] statuses = new VerifyStatus[3];
               statuses[0] = VerifyStatus.FAILED;
               statuses[1] = VerifyStatus.MANUAL;
               statuses[2] = VerifyStatus.UNVERIFIED;
               Set set = ArraysKt.toSet(statuses);
               VerifyStatus status = step.status;
               boolean needsAttention = set.contains(status);
               String title = MainActivity.labelOf(item);
               String subtitle = report.enable ? "守护配置结果" : "守护解除结果";
               int icon = MainActivity.iconOf(item);
               int ordinal = status.ordinal();
               // The tone comes from the ordinal: 0 gives MINT, 2 gives ROSE, 4 gives NEUTRAL and
               // any other gives AMBER. These are the same three ordinals that SwitchMaps gives
               // VerifyStatus cases.
               ColorTheme tone = ordinal != 0 ? ordinal != 2 ? ordinal != 4 ? ColorTheme.AMBER : ColorTheme.NEUTRAL : ColorTheme.ROSE : ColorTheme.MINT;
               // Close is added first, so it is always the first action, and the list goes through
               // SecurityUtils.markDone before the dialog gets it.
               List actions = CollectionsKt.createListBuilder(10);
               actions.add(new SheetAction(4, null, "关闭"));
               TvSetupController session = activity.session;
               // A null session throws the uninitialized-property exception before any dialog
               // appears.
               if (session == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("session");
                  throw null;
               }
               // The settings shortcut is offered only when the TV is connected, the item is not
               // RECOVERY and the status needs attention. For example, a MANUAL step on a
               // connected TV gets the shortcut, but a FAILED RECOVERY step does not.
               if (session.isConnected() && item != InstallItem.RECOVERY && needsAttention) {
                  ProgressTask openSettings = new ProgressTask(activity, item, 7);
                  actions.add(new SheetAction(2, openSettings, "打开电视设置"));
               }
               ThemedActivity.showDialogDefault(
                  activity,
                  title,
                  subtitle,
                  icon,
                  tone,
                  SecurityUtils.markDone(actions),
                  new VerifyStatusSheet(activity, step, report, needsAttention, item),
                  32
               );
               break;
            }
            case 3: {
               ArrayList assets = (ArrayList) first;
               String baseUrl = (String) third;
               ActionRunner client = (ActionRunner) second;
               int matches = 0;
               Object found = null;
               int size = assets.size();
               int index = 0;
               // A single-match search over the assets, each of which must be a JSONObject. A
               // second asset named SHA256SUMS.txt throws IllegalArgumentException, and no such
               // asset throws NoSuchElementException, so exactly one must exist.
               while (index < size) {
                  Object asset = assets.get(index);
                  index++;
                  if (Intrinsics.areEqual(((JSONObject) asset).optString("name"), "SHA256SUMS.txt")) {
                     if (matches != 0) {
                        throw new IllegalArgumentException("Collection contains more than one matching element.");
                     }
                     found = asset;
                     matches = 1;
                  }
               }
               if (matches == 0) {
                  throw new NoSuchElementException("Collection contains no element matching the predicate.");
               }
               // The checksum file's download URL must equal baseUrl followed by the file name, or
               // the requirement fails before the client is asked for the list. A missing
               // browser_download_url throws from getString.
               if (!Intrinsics.areEqual(((JSONObject) found).getString("browser_download_url"), baseUrl + "SHA256SUMS.txt")) {
                  throw new IllegalArgumentException("Failed requirement.");
               }
               // Maps each file name in the checksum list to its lower-case hash.
               Sequence lines = SequencesKt.mapNotNull(
                  kotlin.text.StringsKt.lineSequence((CharSequence) client.invoke(baseUrl + "SHA256SUMS.txt")),
                  new app.io.ResultMapper(14)
               );
               // LinkedHashMap keeps the list's order. If a file name appears twice, the later
               // hash replaces the earlier one.
               Map map = new LinkedHashMap<>();
               // Lines for which the mapper returns null are dropped by mapNotNull, so only
               // matching lines reach this loop.
               Iterator iterator = lines.iterator();
               while (iterator.hasNext()) {
                  MatcherMatchResult match = (MatcherMatchResult) iterator.next();
                  // Group 2 holds the file name and group 1 the hash. Lower-casing with
                  // Locale.ROOT keeps the result the same whatever the device language is.
                  Object fileName = match.getGroupValues().get(2);
                  String checksum = match.getGroupValues().get(1).toLowerCase(Locale.ROOT);
                  map.put(fileName, checksum);
               }
               return map;
            }
            case 4: {
               TvSetupController session = (TvSetupController) first;
               Endpoint change = (Endpoint) second;
               String value = (String) third;
               // Pairing with the TV's code at this endpoint (its pairing port) needs Wi-Fi first.
               session.requireWifi();
               // Any exception from creating, using or closing the PairingClient is wrapped in
               // WrappedIOException. If apply fails, closeFinally closes the client first and
               // keeps apply's exception as the primary one.
               try {
                  PairingClient writer = new PairingClient(session.context);
                  try {
                     writer.apply(change.host, change.port, value);
                  } catch (Throwable t) {
                     CloseableKt.closeFinally(writer, t);
                     throw t;
                  }
                  writer.close();
               } catch (Exception e) {
                  throw new WrappedIOException(e);
               }
               // Reached only after pairing and close both succeed.
               session.postToMain(new ProgressTask(session, change, 10));
               break;
            }
            case 5: {
               TvSetupController session = (TvSetupController) first;
               GuardReport report = (GuardReport) second;
               ScreenState state = (ScreenState) third;
               // Stores the rechecked report and screen state, then always switches to
               // PERMISSION_RESULT. A null state sets loading and an error message, while a
               // non-null state clears lastError and sets loading to false.
               session.report = report;
               session.state = state;
               session.recommendation = null;
               String error = null;
               if (state == null) {
                  error = "复核时连接或操作对象已变化。以下是本次已取得的结果。";
               }
               session.lastError = error;
               session.loading = state == null;
               session.currentScreen = WizardStep.PERMISSION_RESULT;
               break;
            }
            case 6: {
               TvSetupController session = (TvSetupController) first;
               ScreenState state = (ScreenState) second;
               session.state = state;
               session.recommendation = null;
               // A non-null state leads to RESULT, and a null state goes back to DASH.
               session.currentScreen = state != null ? WizardStep.RESULT : WizardStep.DASH;
               // third is either a text message or a kotlin Result failure. A failure, or a null
               // state, leaves loading true.
               boolean failed = third instanceof Result.Failure;
               session.loading = failed || state == null;
               String text = (String) (failed ? null : third);
               // Without a text, the message is built from the failure's exception message, or
               // from an empty detail when there is no failure or no message.
               if (text == null) {
                  Throwable cause = failed ? ((Result.Failure) third).exception : null;
                  String detail = cause != null ? cause.getMessage() : null;
                  if (detail == null) {
                     detail = "";
                  }
                  text = "安装已核实。桌面配置需要继续处理：".concat(detail);
               }
               // A null state appends a reconnect hint. So for a null third and a null state,
               // lastError is the fixed prefix, an empty detail and then the hint.
               session.lastError = text + (state == null ? "。请重新连接以检查电视状态" : "");
               break;
            }
            default: {
               TvSetupController session = (TvSetupController) first;
               Uri uri = (Uri) second;
               TvProfile request = (TvProfile) third;
               // The profile is checked before the URI, so a missing connection is reported even
               // when the chosen file is also bad.
               HomeGuardManager profile = session.profile;
               Context context = session.context;
               if (profile == null) {
                  throw new IOException("请重新连接电视");
               }
               // Only content: URIs are accepted; file: and any other scheme are refused with the
               // choose-an-APK message.
               if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                  throw new IllegalArgumentException("请选择手机里的 APK 文件。");
               }
               // From here on, every failure path deletes this cache file before rethrowing, and
               // only the success path keeps it.
               File file = File.createTempFile("tv-install-", ".apk", context.getCacheDir());
               InputStream stream;
               try {
                  // A null stream from the content resolver is treated as a failure to open the
                  // file.
                  stream = context.getContentResolver().openInputStream(uri);
                  if (stream == null) {
                     throw new IOException("无法打开所选文件。");
                  }
               } catch (Throwable t) {
                  file.delete();
                  throw t;
               }
               // Copy the selected APK into the temporary file; on failure close the source and drop the file.
               try {
                  try {
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file), 8192);
                     try {
                        // 134217728 is 128 × 1024 × 1024 bytes. -1 sits where the two-argument
                        // invoke passes the stream length.
                        UpdateChecker.copyAndHash(stream, output, 134217728L, -1L, new app.io.ResultMapper(7));
                     } catch (Throwable t) {
                        CloseableKt.closeFinally(output, t);
                        throw t;
                     }
                     // Closing the output flushes its buffer, while the input stream stays open
                     // until the next block.
                     output.close();
                  } catch (Throwable t) {
                     CloseableKt.closeFinally(stream, t);
                     throw t;
                  }
               } catch (Throwable t) {
                  file.delete();
                  throw t;
               }
               try {
                  stream.close();
                  ApkVerifier reader = profile.packageReader;
                  // Verification reads the copied file rather than the URI, so the picked content
                  // is read only once.
                  ReadyApk check = reader.verify(file, request, null, null);
                  ApkIdentity apkPackage = check.app;
                  ApkIdentity installedPackage = null;
                  ScreenState state = session.state;
                  if (state != null) {
                     // Looks up the installed package by the APK's package name in the last known
                     // screen state. With no state or no entry, the downgrade check is skipped.
                     InstalledPackage entry = (InstalledPackage) state.installed.get(apkPackage.edition.packageName);
                     if (entry != null) {
                        installedPackage = entry.identity;
                     }
                  }
                  // Only a downgrade is refused. For example, an installed code of 12 against an
                  // APK code of 10 throws, while equal codes pass.
                  if (installedPackage != null && installedPackage.code > apkPackage.code) {
                     throw new IllegalStateException("电视上的版本更新，已保留现有版本。");
                  }
                  // On success, the verification result goes to the main thread as a kind-11
                  // ProgressTask.
                  session.postToMain(new ProgressTask(session, check, 11));
               } catch (Throwable t) {
                  file.delete();
                  throw t;
               }
               return Unit.INSTANCE;
            }
         }
         // Kinds 0, 1, 4, 5 and 6 end here with Unit, while kind 3 and the default branch return
         // earlier.
         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         // Checked exceptions such as IOException leave invoke as they are, not wrapped.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public Object invoke(Object input, Object length) {
      // Writes the given stream into the file set at construction and returns the hash from
      // copyAndHash. Progress is reported through a DownloadProgressListener built from the
      // length, callback and label.
      try {
         File file = (File) this.activity;
         Function1 callback = (Function1) this.release;
         String label = (String) this.message;
         InputStream stream = (InputStream) input;
         long longValue = (Long) length;
         // lastPercent starts at -1 and is shared by reference with the listener, so the listener
         // can read and change it between calls.
         Ref.IntRef lastPercent = new Ref.IntRef();
         lastPercent.element = -1;
         BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file), 8192);
         String hash;
         try {
            // Uses the same 128 MiB cap as the APK copy, but passes the real length, which is also
            // handed to the listener.
            hash = UpdateChecker.copyAndHash(stream, output, 134217728L, longValue, new DownloadProgressListener(longValue, lastPercent, callback, label));
         } catch (Throwable t) {
            CloseableKt.closeFinally(output, t);
            throw t;
         }
         // The output file is closed before the hash is returned, while the input stream is not
         // closed here and stays with the caller.
         output.close();
         return hash;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the throwable is rethrown as it is. The
      // RuntimeException return type only lets callers write throw sneakyThrow(thrown).
      throw (T) thrown;
   }
}
