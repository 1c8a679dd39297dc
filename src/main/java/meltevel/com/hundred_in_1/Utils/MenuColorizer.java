/*
 * Recolours a menu in place, tinting each item's icon and, when asked, its title through a colour
 * span.
 */
package meltevel.com.hundred_in_1.Utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

public class MenuColorizer {

    /**
     * Tints the icon of each item of the menu with iconColor and, when colorTitles, its title
     * with titleColor.
     */
    public static void colorMenu(Activity activity, Menu menu, int iconColor, int titleColor, boolean colorTitles) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this item its own drawable state, so the tint does not spread to
                // other drawables loaded from the same resource.
                icon = icon.mutate();
                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
            if (colorTitles && item.getTitle() != null) {
                SpannableString title = new SpannableString(item.getTitle());
                // The span covers the whole title, from index 0 to its length.
                title.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(title);
            }
        }
    }
}
