/*
 * Exposes the generated resource ids for the two language names and the copy confirmation message
 * as plain int constants.
 */
package resources;

import app.language.R;

public class StringResources {
    public static final int arabicName = R.string.arabic_name;
    public static final int englishName = R.string.english_name;
    public static final int copiedMessage = R.string.copied_message;
}
