/*
 * Acts as a ProfileInstaller diagnostics callback that logs diagnostics and install results unless
 * kind is 3. It also holds helpers with no shared state: extractUris collects the distinct Uris
 * from an activity result Intent, and splitEncodedList and joinWithPipe split and join strings
 * separated by '|'. The Object[] constructor fixes kind to 2 and ignores its argument.
 */
package profileinstaller;

import androidx.profileinstaller.ProfileInstaller;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import lambdas.ItemTransform;

/**
 * ProfileInstaller 的诊断回调；另提供从选取结果 {@link Intent} 收集去重后的 Uri 列表，
 * 以及以 '|' 分隔的字符串列表的拆分与拼接。
 */
public final class ProfileInstallerCallback implements ProfileInstaller.DiagnosticsCallback {
    /**
     * 类别值；为 3 时诊断回调不输出日志。
     */
    public final int kind;

    public ProfileInstallerCallback(int i) {
        this.kind = i;
    }

    public ProfileInstallerCallback(Object[] initializers) {
        this.kind = 2;
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        if (kind == 3) {
            return;
        }
        // Every diagnostic logs the same fixed message, whatever the code.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onResultReceived(int i, Object obj) {
        if (kind == 3) {
            return;
        }

        // A code not in the switch, such as 9 or 12, logs an empty string.
        String str = "";
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Codes 6, 7 and 8 are logged as errors, with obj cast to Throwable; obj must be a
        // Throwable or null there, or the cast throws.
        if (i != 6 && i != 7 && i != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        }
    }

    public List<Uri> extractUris(Intent data, int resultCode) {
        // A cancelled result or a missing Intent gives an empty list.
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            return CollectionsKt.emptyList();
        }
        // Keeps first-seen order and drops duplicates: data Uri A with clip items A and B gives
        // [A, B].
        LinkedHashSet<Uri> out = new LinkedHashSet<>();
        Uri single = data.getData();
        if (single != null) {
            out.add(single);
        }
        ClipData clip = data.getClipData();
        // If there is neither a clip nor a data Uri, the method returns an empty list.
        if (clip != null || !out.isEmpty()) {
            // Clip items with a null Uri are skipped.
            if (clip != null) {
                int n = clip.getItemCount();
                for (int i = 0; i < n; i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    Uri uri = item.getUri();
                    if (uri != null) {
                        out.add(uri);
                    }
                }
            }
            // Copied into a new ArrayList, so the caller gets a list it can change.
            return new ArrayList<>(out);
        }
        return CollectionsKt.emptyList();
    }

    private static final String DELIMITER = "|";

    /**
     * 将以 '|' 拼接的字符串拆回各段：剔除空白段，并对每段做 Uri.decode，解码出错的段被丢弃。
     */
    public static ArrayList<String> splitEncodedList(String raw) {
        // Null is treated as empty, which splits into one blank segment that is dropped, giving an
        // empty list.
        if (raw == null) raw = "";
        String[] delimiters = {DELIMITER};
        String delimiter = delimiters[0];
        List<String> segments;
        // The split ignores case set to false and uses limit 0, so there is no cap on the number
        // of segments.
        segments = StringsKt.split(raw, delimiters, false, 0);
        ArrayList<String> out = new ArrayList<>();
        for (String segment : segments) {
            // Blank segments are dropped: "a||b| " gives a and b.
            if (!StringsKt.isBlank(segment)) {
                out.add(segment);
            }
        }
        ArrayList<String> result = new ArrayList<>();
        for (String segment : out) {
            String decoded = null;
            try {
                // Uri.decode turns %-escapes back into characters; a segment that throws is left
                // out of the result.
                decoded = Uri.decode(segment);
            } catch (Exception ignored) {
                // ignore malformed segment
            }
            if (decoded != null) {
                result.add(decoded);
            }
        }
        return result;
    }

    public static String joinWithPipe(List<String> values) {
        // Limit -1 means no truncation, so "..." is never appended; each item goes through
        // ItemTransform(5) before the items are joined with '|'.
        return CollectionsKt.joinToString(values, "|", "", "", -1, "...", new ItemTransform(5));
    }

}
