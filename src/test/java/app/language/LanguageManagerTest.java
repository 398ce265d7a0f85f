/*
 * Robolectric tests for the LanguageManager singleton and its static keyboard helpers. Before each
 * test, setUp clears the cached instance by reflection and builds a fresh activity, so each test's
 * first getInstance call creates a new manager. The tests check that the language id is read from
 * and written to the default shared preferences under "lang_id". They also cover clipboard copying
 * and reading, with a local content provider serving URI clips, along with toasts and showing or
 * hiding the soft keyboard.
 */
package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    private Activity activity;

    /** Offers "/text" as text/plain; anything else is an image, which it can't give as text. */
    public static class TextProvider extends ContentProvider {
        /**
         * Returning true reports that the provider loaded, so Robolectric can register it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only the "/text" path is announced as text, which decides whether the clipboard read
            // opens the file or falls back to the URI string.
            return uri.getPath().equals("/text") ? "text/plain" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is rewritten on every open, so each read sees "from provider" whatever an
            // earlier test left in the cache directory.
            File file = new File(getContext().getCacheDir(), "clip.txt");
            try {
                Files.writeString(file.toPath(), "from provider");
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so the write failure is wrapped
                // in one.
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining abstract methods are stubs; none of the tests query, insert, delete or
            // update through the provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test: each test starts with no manager.
        Field instance = LanguageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is passed as the target object and then as the new value.
        instance.set(null, null);
        // setup() drives the activity through its lifecycle so it can supply system services and
        // host views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private LanguageManager manager() {
        // After the first call in a test this returns the same cached manager.
        return LanguageManager.getInstance(activity);
    }

    private int savedLangId() {
        // The default of -1 separates "never saved" from the real ids 0 and 1.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("lang_id", -1);
    }

    private ClipboardManager clipboard() {
        return activity.getSystemService(ClipboardManager.class);
    }

    private String clipText(ClipData.Item item) {
        // Each call replaces the primary clip with a single item, so the test controls whether the
        // manager sees text, a URI or an intent.
        clipboard().setPrimaryClip(new ClipData("clip", new String[] {"*/*"}, item));
        return manager().getClipboardText();
    }

    @Test
    public void getInstanceReadsSavedLanguageOnce() {
        // commit() writes synchronously, so the value is already stored when the manager is first
        // created below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("lang_id", 1).commit();
        LanguageManager manager = manager();
        assertEquals(1, manager.getLangId());
        // Argument 0 names the current language, so with id 1 it gives English.
        assertEquals("English", manager.getLanguageName(0));
        // A later call hands the manager a context with no services, which it uses from then on.
        Context noServices = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        assertSame(manager, LanguageManager.getInstance(noServices));
        manager.copyToClipboard("x");
        // The copy does nothing and throws nothing, which shows the manager now uses the
        // service-less context rather than the activity.
        assertFalse(clipboard().hasPrimaryClip());
    }

    @Test
    public void namesAndCodesOfCurrentAndOppositeLanguage() {
        LanguageManager manager = manager();
        // With no saved id, the manager starts at 0, which is Arabic.
        assertEquals(0, manager.getLangId());
        assertEquals("ar", manager.getCurrentCode());
        assertEquals("en", manager.getCodeFor(1));
        assertEquals("ar", manager.getLanguageCode(0));
        assertEquals("en", manager.getLanguageCode(1));
        assertEquals("العربية", manager.getLanguageName(0));
        assertEquals("English", manager.getLanguageName(1));
        assertEquals("العربية", manager.getDisplayName(0));
        assertTrue(manager.isLangAvailable(1));
    }

    @Test
    public void toggleLanguageFlipsAndSaves() {
        LanguageManager manager = manager();
        // Each toggle flips between 0 and 1 and saves the new id at once.
        manager.toggleLanguage();
        assertEquals("en", manager.getCurrentCode());
        assertEquals(1, savedLangId());
        manager.toggleLanguage();
        assertEquals(0, savedLangId());
    }

    @Test
    public void setLanguageGivesArabicOnlyForAr() {
        LanguageManager manager = manager();
        // Any code other than "ar" selects English, id 1.
        manager.setLanguage("fr");
        assertEquals("English", manager.getLanguageName(0));
        assertEquals(1, savedLangId());
        manager.setLanguage("ar");
        assertEquals(0, savedLangId());
    }

    @Test
    public void copyToClipboardCopiesAndShowsMessage() {
        manager().copyToClipboard("x");
        assertEquals("x", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        // A successful copy is confirmed by a toast.
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyToClipboardIgnoresEmptyText() {
        // Empty text neither sets a clip nor shows a toast.
        manager().copyToClipboard("");
        assertFalse(clipboard().hasPrimaryClip());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void getClipboardTextReadsText() {
        clipboard().setPrimaryClip(ClipData.newPlainText("clip", "plain"));
        assertEquals("plain", manager().getClipboardText());
    }

    @Test
    public void getClipboardTextReadsUriIntentAndNoClip() {
        // With no clip at all, the result is an empty string rather than null.
        assertEquals("", manager().getClipboardText());
        // The authority matches the host of the URIs below, so content reads reach TextProvider.
        Robolectric.setupContentProvider(TextProvider.class, "app.language.test");
        Uri text = Uri.parse("content://app.language.test/text");
        // A text/plain URI is resolved by reading the provider's file.
        assertEquals("from provider", clipText(new ClipData.Item(text)));
        Uri image = Uri.parse("content://app.language.test/image");
        // A non-text URI comes back as its own string form.
        assertEquals(image.toString(), clipText(new ClipData.Item(image)));
        // An intent item comes back in intent URI form, with the data's host and path, and its
        // scheme carried in the fragment.
        assertEquals("intent://app.language.test/text#Intent;scheme=content;end",
                clipText(new ClipData.Item(new Intent().setData(text))));
    }

    @Test
    public void showToastShowsShortCentredToast() {
        manager().showToast("hi");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }

    @Test
    public void showAndHideKeyboard() {
        EditText view = new EditText(activity);
        // The view is attached to the activity's window before the input method manager is asked
        // to show the keyboard for it.
        activity.setContentView(view);
        InputMethodManager inputMethodManager = activity.getSystemService(InputMethodManager.class);
        // Both helpers are static and take the context and target view directly, so they need no
        // manager instance.
        LanguageManager.showKeyboard(activity, view);
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
        LanguageManager.hideKeyboard(activity, view);
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
    }
}
