/*
 * Stand-in for the Toasty library (not served by a registry): a Toast that shows the icon and
 * the message on the tint colour; see the README.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    public static Toast custom(@NonNull Context context, @NonNull CharSequence message, @DrawableRes int iconRes,
                               int tintColor, int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        if (shouldTint) {
            view.setBackgroundColor(tintColor);
        }
        if (withIcon) {
            view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        toast.setView(view);
        return toast;
    }
}
