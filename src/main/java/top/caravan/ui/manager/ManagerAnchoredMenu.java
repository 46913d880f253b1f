/*
 * Builds and shows popup menus anchored to a view. showActions lists icon-and-title rows that run
 * each item's Runnable, and showChoices lists rows with a check mark on selectedIndex and reports
 * the tapped index. Both inflate the shared menu layout and create a focusable popup. They add one
 * table row per item, drawing a divider under every row but the last. Then showPopupWindow
 * measures the menu and places it below or above the anchor. A row click first dismisses the popup
 * and then calls back.
 */
package top.caravan.ui.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import top.caravan.R;

public class ManagerAnchoredMenu {

    public static void showActions(View anchorView, List<ActionItem> items) {
        // A null anchor or an empty list shows nothing; a null list would throw here.
        if (anchorView == null || items.isEmpty()) {
            return;
        }
        Context context = anchorView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View menuView = inflateContentView(context, inflater);
        TableLayout itemsView = menuView.findViewById(R.id.managerAnchoredMenuItemsView);
        // If the inflated layout lacks the items table, the method returns quietly without a
        // popup.
        if (itemsView == null) {
            return;
        }
        PopupWindow popupWindow = createPopupWindow(menuView);

        for (int index = 0; index < items.size(); index++) {
            ActionItem item = items.get(index);
            TableRow itemView = (TableRow) inflater.inflate(R.layout.view_manager_action_sheet_item, itemsView, false);
            TextView titleView = itemView.findViewById(R.id.managerActionTitleView);
            ImageView iconView = itemView.findViewById(R.id.managerActionIconView);
            titleView.setText(item.titleResId());
            iconView.setImageResource(item.iconResId());
            // The destructive flag becomes the row's activated state, which state-based drawables
            // and colors can style.
            itemView.setActivated(item.destructive());
            // Every row except the last gets the divider background. With three items, rows 0 and
            // 1 get it and row 2 is transparent.
            itemView.setBackgroundResource(index < items.size() - 1 ?
                    R.drawable.bg_manager_menu_item_divider :
                    android.R.color.transparent);
            itemView.setOnClickListener(view -> {
                // Dismissing first means the callback runs with this menu already closed.
                popupWindow.dismiss();
                item.action().run();
            });
            itemsView.addView(itemView);
        }
        showPopupWindow(anchorView, popupWindow);
    }

    public static void showChoices(View anchorView, List<ChoiceItem> items, int selectedIndex, ManagerAnchoredMenu.SelectionHandler selectionHandler) {
        if (anchorView == null || items.isEmpty()) {
            return;
        }
        Context context = anchorView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View menuView = inflateContentView(context, inflater);
        TableLayout itemsView = menuView.findViewById(R.id.managerAnchoredMenuItemsView);
        if (itemsView == null) {
            return;
        }
        PopupWindow popupWindow = createPopupWindow(menuView);

        for (int index = 0; index < items.size(); index++) {
            ChoiceItem item = items.get(index);
            TableRow itemView = (TableRow) inflater.inflate(R.layout.view_manager_choice_menu_item, itemsView, false);
            ImageView iconView = itemView.findViewById(R.id.managerChoiceItemLeadingIconView);
            TextView titleView = itemView.findViewById(R.id.managerChoiceItemTitleView);
            ImageView checkView = itemView.findViewById(R.id.managerChoiceItemCheckIconView);
            // An icon resource of 0 means the row has no leading icon.
            if (item.iconResId() == 0) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(item.iconResId());
                // Without an explicit tint the icon uses caravan_primary.
                iconView.setImageTintList(ColorStateList.valueOf(
                        item.iconTintColor() != null ?
                                item.iconTintColor() :
                                ContextCompat.getColor(context, R.color.caravan_primary)
                ));
            }
            if (TextUtils.isEmpty(item.title())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(item.title());
            }
            // INVISIBLE rather than GONE keeps the check column's space on every row. A
            // selectedIndex outside the list, such as -1, shows no check.
            checkView.setVisibility(index == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            itemView.setBackgroundResource(index < items.size() - 1 ?
                    R.drawable.bg_manager_menu_item_divider :
                    android.R.color.transparent);
            // Effectively final copy of the loop index for the lambda.
            int itemIndex = index;
            itemView.setOnClickListener(view -> {
                popupWindow.dismiss();
                selectionHandler.onSelected(itemIndex);
            });
            itemsView.addView(itemView);
        }
        showPopupWindow(anchorView, popupWindow);
    }

    private static PopupWindow createPopupWindow(View menuContentView) {
        // A focusable popup with a background and outside touch enabled closes when the user taps
        // outside it.
        PopupWindow popupWindow = new PopupWindow(
                menuContentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setElevation(menuContentView.getResources().getDimension(R.dimen.modal_sheet_elevation));
        return popupWindow;
    }

    private static View inflateContentView(Context context, LayoutInflater inflater) {
        // The throwaway parent lets the inflater resolve the root's layout params without
        // attaching the view.
        FrameLayout container = new FrameLayout(context);
        return inflater.inflate(R.layout.view_manager_anchored_menu, container, false);
    }

    private static void showPopupWindow(View anchorView, PopupWindow popupWindow) {
        int menuWidth = anchorView.getResources().getDimensionPixelSize(R.dimen.manager_anchored_menu_width);
        int verticalMargin = anchorView.getResources().getDimensionPixelSize(R.dimen.manager_spacing_xs);
        View menuView = popupWindow.getContentView();
        // Measuring with at most the menu width and an unbounded height gives the popup's natural
        // size before it is shown.
        menuView.measure(
                View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int menuViewWidth = menuView.getMeasuredWidth();

        popupWindow.setWidth(menuViewWidth);
        // 菜单右边缘与按钮右边缘对齐；下方空间不足且上方更宽裕时改为在按钮上方展开。
        int offsetX = anchorView.getWidth() - menuViewWidth;
        Rect visibleFrame = new Rect();
        anchorView.getWindowVisibleDisplayFrame(visibleFrame);
        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        // Take a visible frame of 0..2000, an anchor at y 1800 that is 100 tall, a 400 px menu and
        // an 8 px margin. Then below = 100 and above = 1800. Since 100 < 408 and 1800 > 100, the
        // menu opens above with offsetY = -508. showAsDropDown measures from the anchor's bottom
        // at 1900, so the menu spans 1392..1792, 8 px above the anchor.
        int availableBelow = visibleFrame.bottom - (anchorLocation[1] + anchorView.getHeight());
        int availableAbove = anchorLocation[1] - visibleFrame.top;
        int menuHeight = menuView.getMeasuredHeight();
        boolean showAboveAnchor = availableBelow < menuHeight + verticalMargin
                && availableAbove > availableBelow;
        int offsetY = showAboveAnchor ?
                -anchorView.getHeight() - menuHeight - verticalMargin :
                verticalMargin;
        popupWindow.showAsDropDown(anchorView, offsetX, offsetY);
    }

    public interface SelectionHandler {

        void onSelected(int selectedIndex);
    }

    /**
     * One menu row: a drawable and a string resource, a flag for destructive styling, and the work
     * to run on tap.
     */
    public record ActionItem(int iconResId, int titleResId, boolean destructive, Runnable action) {
    }

    /**
     * One choice row. An iconResId of 0 hides the icon, a null or empty title hides the text, and
     * a null tint falls back to the default color.
     */
    public record ChoiceItem(int iconResId, CharSequence title, Integer iconTintColor) {

        public ChoiceItem(CharSequence title) {
            this(0, title, null);
        }

        public ChoiceItem(int iconResId, CharSequence title) {
            this(iconResId, title, null);
        }

        public ChoiceItem(int iconResId, CharSequence title, int iconTintColor) {
            this(iconResId, title, Integer.valueOf(iconTintColor));
        }
    }
}
