/*
 * Builds an AlertDialog from a list of arbitrary objects, labelling each with String.valueOf, so a
 * null item shows as "null". A tap closes the dialog first and then hands back both the picked
 * object and current, each wrapped in a Choice.
 */
package popup;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * A dialog listing items as single choices, the current one marked; a tap reports the picked item
 * and the one it replaces, then closes the dialog.
 */
public class ChoiceDialog {
    private final Context context;

    public ChoiceDialog(Context context) {
        this.context = context;
    }

    public void show(final ArrayList<Object> items, final Object current, final OnChoiceListener listener) {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // indexOf matches by equals; if current is not in the list it returns -1, and no row
        // starts checked.
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(labels, items.indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // items.get(which) reads the list at tap time, so changes made to it after
                        // show alter what is reported; current is reported even when the tapped
                        // item is the current one.
                        listener.onChoice(new Choice(items.get(which)), new Choice(current));
                    }
                })
                .show();
    }

    public interface OnChoiceListener {
        void onChoice(Choice selected, Choice old);
    }

    /**
     * One item of the list, as it was given.
     */
    public static class Choice {
        public final Object value;

        Choice(Object value) {
            this.value = value;
        }
    }
}
