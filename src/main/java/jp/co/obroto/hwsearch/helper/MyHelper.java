/*
 * UI and text utilities. They show snackbars tinted with the primary color, open the app's store
 * page, and normalise search text by turning emoji, symbols, control characters and full-width
 * spaces into single spaces. They also convert between longs and comma-grouped strings. The number
 * helpers chain: formatting a string strips its commas, parses it to a long, then formats it again
 * with grouping.
 */
package jp.co.obroto.hwsearch.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.vdurmont.emoji.EmojiParser;

import java.text.DecimalFormat;

import jp.co.obroto.hwsearch.R;

public class MyHelper {

    /**
     * Resolves the string resource and delegates. A null view returns silently before any resource
     * lookup.
     */
    public static void snackbar(View view,  View anchorView, int messageId) {
        if (view == null) {
            return;
        }

        String message = view.getResources().getString(messageId);
        snackbar(view,  anchorView, message);
    }

    public static void snackbar(View rootView, View anchorView, String message) {
        if (rootView == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
        snackbar.setBackgroundTint(rootView.getContext().getResources().getColor(R.color.colorPrimary));
        // With an anchor the snackbar is placed above that view, such as a bottom bar; with null
        // it keeps the default position.
        if (anchorView != null) {
            snackbar.setAnchorView(anchorView);
        }
        snackbar.show();
    }

    public void openGooglePlay(Activity activity) {
        try {
            // The market: scheme opens the store app. If nothing handles it,
            // ActivityNotFoundException triggers the web URL as a fallback.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=jp.co.obroto.hwsearch"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=jp.co.obroto.hwsearch"));
            activity.startActivity(intent);
        }
    }

    public String trimSpaces(String input){
        // Full-width spaces (U+3000) are converted first because String.trim only strips
        // characters up to U+0020.
        return input.replaceAll("　", " ").trim();
    }

    public static String removeSpecialCharacters(String input){
        // Order matters: emoji first, then leftover variation selectors, then character classes.
        // Each removal inserts a space so that neighbouring words stay apart, and the last steps
        // trim and collapse. Example: "営業・事務！" gives "営業 事務".
        input = EmojiParser.replaceAllEmojis(input," ");

        // U+FE0F and U+FE0E are variation selectors that can remain beside symbols after emoji
        // replacement.
        input = input.replaceAll("\ufe0f"," ");
        input = input.replaceAll("\ufe0e"," ");


        // NOTE: 句読点、記号を除去
        input = input.replaceAll("\\p{Punct}", " ");

        // NOTE; 制御文字を除去
        input = input.replaceAll("\\p{Cntrl}", " ");

        // NOTE: 空白系文字を除去
        input = input.replaceAll("\\p{Space}", " ");

        // NOTE: ギリシャ語を除去
        input = input.replaceAll("\\p{InGreek}", " ");

        // NOTE; 通貨を除去
        input = input.replaceAll("\\p{Sc}", " ");

        // NOTE: 機種依存文字を除去
        input = input.replaceAll("[+~`|√÷×∆^°=✓]", " ");
        input = input.replaceAll("[！”＃＄％＆’（）＝〜＾｜￥｀＠『「＋；＊：』」＜、＞。？・＿]", " ");

        // NOTE: 全角スペース
        input = input.replaceAll("　", " ");

        // NOTE: trim
        input = input.trim();

        // NOTE: 連続した空白を1個にする
        input = input.replaceAll("\\s+", " ");

        return input;
    }

    // NOTE: 渡された文字列内の数値に 3桁区切りを付与して返す
    public static String formatThreeDigitOfNumString(String numString) {
        // Null or empty input is returned as is.
        if (TextUtils.isEmpty(numString)) {
            return numString;
        }

        // "1234567" and "1,234,567" both become "1,234,567"; unparseable text such as "abc"
        // becomes "0".
        long longNum = parseThreeDigitFormattedNumString(numString);

        return formatThreeDigit(longNum);
    }

    // NOTE: 渡された文字列内にある 3桁区切り「,」を削除して返す
    public static String removeThreeDigitFromNumString(String numString) {
        // Only ASCII commas are removed; a null string throws here.
        return numString.replaceAll(",", "");
    }

    // NOTE: 3桁区切りされた文字列をlong型数値にして返す
    public static long parseThreeDigitFormattedNumString(String numString) {
        long longNum = 0;

        String numNakedString = removeThreeDigitFromNumString(numString);

        try {
            // Letters, decimals or values beyond the long range are printed and give 0, which
            // cannot be told apart from a real zero.
            longNum = Long.parseLong(numNakedString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return longNum;
    }

    // NOTE: long型数値を 3桁区切りした文字列にして返す
    public static String formatThreeDigit(long number) {
        // Pattern "#" has no fraction part. With grouping size 3, 1234567 formats as "1,234,567"
        // in locales whose grouping separator is a comma.
        DecimalFormat decimalFormat = new DecimalFormat("#");
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);

        return decimalFormat.format(number);
    }

}
