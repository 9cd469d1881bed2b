/*
 * Static helpers for the keyboard, view layout, orientation requested from branding values, and
 * search result display. For a search result, prepareTextViewForSearchResult cuts a window of
 * article text around the first match of the phrase and sets it on the TextView. setTextBold then
 * reads that text back and rebuilds it as HTML with the match in bold. The class holds only
 * constants.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.models.search.SearchResult;

public class UiUtils {

    public static final String BOLD_START_TAG = "<b>";
    public static final String BOLD_END_TAG = "</b>";

    public static void showKeyBoard(Context context, EditText searchEditText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // decline it.
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void dismissKeyboard(Context context, EditText searchEditText) {
        if (searchEditText != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token tells the input method which window's keyboard to hide.
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    public static void dismissKeyboard(Activity activity) {
        // Sets the window's soft input mode, which hides the keyboard when the window receives
        // focus.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void prepareTextViewForSearchResult(SearchResult searchResult, TextView textView,
                                                      int resultCharCount) {
        // The text must be set first, because setTextBold reads it back from the view.
        String updatedText = prepareArticleText(searchResult, resultCharCount);
        textView.setText(updatedText);
        setTextBold(textView, searchResult.mSearchPhrase);
    }

    public static void setTextBold(TextView textView, String searchPhrase) {
        CharSequence textViewText = textView.getText();
        if (!TextUtils.isEmpty(textViewText)) {
            String text = textViewText.toString();
            int startCharAt = text.toLowerCase().indexOf(searchPhrase.toLowerCase());
            int endCharAt = startCharAt + searchPhrase.length();
            // Requiring startCharAt > 0 also skips a match at position 0, and an empty phrase
            // matches at 0, so in both cases the plain text stays. Text from prepareArticleText
            // starts with "...", so a match there is never at 0. Example: in "...the cat sat..."
            // with "cat", start 7 and end 10 give "...the ", "cat" and " sat...".
            if (startCharAt > 0 && endCharAt > 0) {
                String beforeBoldString = text.substring(0, startCharAt);
                String afterBoldString = text.substring(endCharAt, text.length());
                String boldString = text.substring(startCharAt, endCharAt);
                // The text is escaped, so any '<' or '&' in it is shown as it is by fromHtml.
                String htmlText = TextUtils.htmlEncode(beforeBoldString) + BOLD_START_TAG
                        + TextUtils.htmlEncode(boldString) + BOLD_END_TAG
                        + TextUtils.htmlEncode(afterBoldString);
                Spanned spanned = Html.fromHtml(htmlText);
                textView.setText(spanned);
            }
        }
    }

    /**
     * The window runs from resultCharCount before the match start to resultCharCount after it,
     * clamped to the text. Example: match at 40 with a count of 15 gives substring(25, 55). A
     * phrase that is not found gives -1 and so the first 14 characters.
     */
    private static String prepareArticleText(SearchResult searchResult, int resultCharCount) {
        int searchPhraseCharAt = searchResult.mArticleText.toLowerCase()
                .indexOf(searchResult.mSearchPhrase.toLowerCase());
        int startCharAt = Math.max(0, searchPhraseCharAt - resultCharCount);
        int endCharAt = Math.min(searchPhraseCharAt + resultCharCount, searchResult.mArticleText.length());
        String subString = searchResult.mArticleText.substring(startCharAt, endCharAt);
        // Ellipses are added on both sides even when the window reaches the start or end of the
        // article.
        return "..." + subString + "...";
    }

    public static void setTextBold(TextView textView) {
        CharSequence textViewText = textView.getText();
        if (!TextUtils.isEmpty(textViewText)) {
            // Concatenation turns the CharSequence into a plain String, so any spans already on
            // the text are lost.
            String htmlText = BOLD_START_TAG + textViewText + BOLD_END_TAG;
            Spanned spanned = Html.fromHtml(htmlText);
            textView.setText(spanned);
        }

    }

    public static void setPosition(View view, int x, int y) {
        // Copies the current params, which must be RelativeLayout params or the cast throws. x and
        // y become the left and top margins, and the right and bottom margins are set to 0.
        RelativeLayout.LayoutParams oldLayoutParams = new RelativeLayout.LayoutParams(
                (RelativeLayout.LayoutParams) view.getLayoutParams());
        oldLayoutParams.setMargins(x, y, 0, 0);
        view.setLayoutParams(oldLayoutParams);
    }

    /**
     * Used to set the screen orientation according to the branding properties
     *
     * @param activity that is about to choose it s screen orientation
     */
    public static void applyScreenOrientation(Activity activity) {
        boolean isLandscapeForced = Branding.getBoolean(
                "reader_orientation_landscape_enabled");
        boolean isPortraitForced = Branding.getBoolean(
                "reader_orientation_portrait_enabled");

        // only landscape
        boolean isLandscapeOnly = isLandscapeForced && !isPortraitForced;
        // only portrait
        boolean isPortraitOnly = !isLandscapeForced && isPortraitForced;

        // set screen orientation
        if (isLandscapeOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isPortraitOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Used to set the background alpha in 8bit, 0=transparent, 255=opaque.
     *
     * @param view   the view to be changed
     * @param rgbAlpha {@link android.graphics.Color} alpha in 8bit: 0=transparent, 255=opaque
     */
    public static void setBackgroundAlpha(View view, int rgbAlpha) {
        Drawable background = view.getBackground();
        // A view without a background is left unchanged.
        if (background != null) {
            background.setAlpha(rgbAlpha);
        }
    }
}
