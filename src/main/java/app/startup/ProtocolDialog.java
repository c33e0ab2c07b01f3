/*
 * A DialogFragment that builds its AlertDialog from fields set before it is shown: title, HTML
 * content, button labels and a listener. Newlines in the content become line breaks. Its links are
 * rewritten so that a tap calls onLinkClick with the href instead of opening a browser. Agree and
 * disagree both pass the app's version name to the listener. Back presses and outside taps do
 * nothing, because the fragment is made non-cancelable.
 */
package app.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * The consent dialog: a title, HTML content whose links are reported to the listener, and an
 * agree and a disagree button. It cannot be cancelled; only the two buttons close it.
 */
public class ProtocolDialog extends DialogFragment {

    public interface OnProtocolListener {
        void onSuccess(String verName);

        void onDisagree(String verName);

        void onLinkClick(String url);
    }

    /**
     * All fields are read only in onCreateDialog, so they must be set before the dialog is
     * created. The strings default to empty rather than null.
     */
    public Activity activity;
    public String title = "";
    public String content = "";
    public String positiveText = "";
    public String negativeText = "";
    /**
     * May stay null; every call on it is guarded.
     */
    public OnProtocolListener listener;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setListener(OnProtocolListener listener) {
        this.listener = listener;
    }

    /**
     * The app's version name, or "" when the package cannot be read.
     */
    public String getVerName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to the hosting activity when setActivity was never called.
        if (activity == null) {
            activity = getActivity();
        }
        // With the dialog non-cancelable, back presses and outside taps leave it open, so only the
        // two buttons end it.
        setCancelable(false);
        TextView message = new TextView(activity);
        // 20dp top and side padding converted to pixels, which is 60px at density 3. The bottom is
        // 0 because the buttons follow.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad, pad, 0);
        // Newlines become <br> before parsing, because Html.fromHtml treats raw newlines as
        // whitespace and would run the lines together.
        message.setText(linkify(content.replace("\n", "<br>")));
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog dismisses itself after a button's listener runs, so the
                        // listener need not close the dialog.
                        if (listener != null) {
                            listener.onSuccess(getVerName());
                        }
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDisagree(getVerName());
                        }
                    }
                })
                .create();
    }

    /**
     * Renders the HTML and swaps each link for one that tells the listener its href instead of
     * opening a browser.
     */
    public Spannable linkify(String html) {
        // A SpannableStringBuilder is needed so spans can be removed and added in place.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        // getSpans returns an array snapshot, so changing spans inside the loop does not disturb
        // the iteration. The new ClickableSpans are not URLSpans and are never visited.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            // Start and end are read before removeSpan, because afterwards both would be -1.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // url is captured per span, so each link reports its own href.
                    if (listener != null) {
                        listener.onLinkClick(url);
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
