/*
 * Keeps one shared object that tracks which of two languages is active, as an index 0 or 1 kept in
 * the default shared preferences under "lang_id", and maps that index to a code ("ar" or "en") and
 * a display name. The getters that take an offset use the active index when the offset is 0 and
 * the other index for any other offset. The same object also handles clipboard copy and read,
 * showing and hiding the soft keyboard, and centred short toasts, all through the Context it was
 * given most recently.
 */
package app.language;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import resources.StringResources;

public class LanguageManager {
    private static LanguageManager instance;
    private SharedPreferences prefs;
    /**
     * -1 means not loaded yet. The constructor fills it from preferences, and after that getLangId
     * returns this cached value without reading preferences again.
     */
    private int langId = -1;
    private String arabicName;
    private String englishName;
    /**
     * Replaced on every getInstance call, so services and toasts use the latest caller's Context.
     */
    private Context context;

    // Reads a clip item as text: plain text first, then the content behind its URI, then its intent.
    private CharSequence readItemText(ClipData.Item item) {
        CharSequence clipText = item.getText();
        if (clipText != null) {
            return clipText;
        }

        Uri clipUri = item.getUri();
        if (clipUri != null) {
            FileInputStream stream = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                // Asks the provider for any text MIME type. A null descriptor leaves stream and
                // reader null, so an empty string is returned.
                AssetFileDescriptor descriptor = resolver.openTypedAssetFileDescriptor(clipUri, "text/*", null);
                stream = descriptor != null ? descriptor.createInputStream() : null;
                InputStreamReader reader = stream != null ? new InputStreamReader(stream, "UTF-8") : null;
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];

                if (reader != null) {
                    int read;
                    // Stops when read returns -1 at end of stream.
                    while ((read = reader.read(buffer)) > 0) {
                        builder.append(buffer, 0, read);
                    }
                }

                return builder.toString();
            } catch (FileNotFoundException e) {
                // If the content cannot be opened, the URI itself is returned as the text.
                return clipUri.toString();
            } catch (IOException e) {
                // Any other read error comes back as the exception's description rather than being
                // thrown.
                return e.toString();
            } finally {
                // Closes the stream on every path, including the early returns from the catch
                // blocks.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        Intent intent = item.getIntent();
        // An intent is turned into an intent: URI string. An item with no text, URI or intent
        // gives "".
        return intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : "";
    }

    public static int toggleIndex(int index) {
        // Maps 0 to 1 and every other value to 0, e.g. 1 gives 0 and 5 also gives 0.
        return index == 0 ? 1 : 0;
    }

    public static LanguageManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call reads preferences and resource strings, so later calls keep the
            // display names resolved then.
            instance = new LanguageManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isAvailable(int langId) {
        return true;
    }

    private LanguageManager(Context context) {
        // prefs must be assigned before getLangId runs, because langId is still -1 here and
        // getLangId falls back to prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        langId = getLangId();
        arabicName = context.getString(StringResources.arabicName);
        englishName = context.getString(StringResources.englishName);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void copyToClipboard(String text) {
        // Empty text leaves the clipboard untouched and shows no toast.
        if (text.length() > 0) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copy", text);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                // The confirmation toast appears only when the clipboard service was found.
                showToast(this.context.getString(StringResources.copiedMessage));
            }
        }

    }

    public String getLanguageCode(int offset) {
        // Example: active index 1 with offset 1 toggles to 0, giving "ar".
        return offset == 0 ? getCodeFor(getLangId()) : getCodeFor(toggleIndex(getLangId()));
    }

    public int getLangId() {
        if (langId != -1) {
            return langId;
        }
        return prefs.getInt("lang_id", 0);
    }

    public String getLanguageName(int offset) {
        return offset == 0 ? getDisplayName(getLangId()) : getDisplayName(toggleIndex(getLangId()));
    }

    public String getDisplayName(int langId) {
        // Any index other than 0 gets the English name.
        return langId == 0 ? arabicName : englishName;
    }

    public String getCurrentCode() {
        return getLangId() == 0 ? "ar" : "en";
    }

    public String getCodeFor(int langId) {
        return langId == 0 ? "ar" : "en";
    }

    public boolean isLangAvailable(int offset) {
        return offset == 0 ? isAvailable(getLangId()) : isAvailable(toggleIndex(getLangId()));
    }

    public String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
        // Only the first item of the primary clip is read.
        return clip != null ? readItemText(clip.getItemAt(0)).toString() : "";
    }

    public void toggleLanguage() {
        langId = toggleIndex(getLangId());
        // The field is updated before the asynchronous apply, so getLangId sees the new value at
        // once.
        prefs.edit().putInt("lang_id", langId).apply();
    }

    public void setLanguage(String code) {
        // Any code other than "ar" selects index 1, e.g. "fr" stores 1.
        langId = (code.equals("ar")) ? 0 : 1;
        prefs.edit().putInt("lang_id", langId).apply();
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
