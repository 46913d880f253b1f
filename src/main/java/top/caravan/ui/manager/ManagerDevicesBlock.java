/*
 * Renders two device cards and a plus card from optional per-side card states. render maps each
 * side onto bindDeviceCard. That method either makes a card INVISIBLE, keeping its layout space,
 * or fills its number, title, chips and detail and sets its click action. When the right side has
 * no card state, placeholder texts from the caller fill it. The plus card shows only when
 * hasPairTab is set.
 */
package top.caravan.ui.manager;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import top.caravan.R;

final class ManagerDevicesBlock {

    private final DeviceCardViews leftDeviceCard;
    private final DeviceCardViews rightDeviceCard;
    private final View rightPlusCard;

    ManagerDevicesBlock(View root) {
        leftDeviceCard = new DeviceCardViews(root.findViewById(R.id.leftDeviceCard));
        rightDeviceCard = new DeviceCardViews(root.findViewById(R.id.rightDeviceCard));
        rightPlusCard = root.findViewById(R.id.rightPlusCard);
    }

    /**
     * A null left card hides the left card; a null right card shows a placeholder card numbered 2
     * when emptyRightTitleText is present.
     */
    void render(@Nullable ManagerDevicesState.DeviceCardState leftCard, @Nullable String leftTitleText,
                @Nullable AnchoredAction leftAnchoredAction, @Nullable ManagerDevicesState.DeviceCardState rightCard,
                @Nullable String rightTitleText, @Nullable AnchoredAction rightAnchoredAction,
                @Nullable String emptyRightTitleText, @StringRes int emptyRightStatusTextResId,
                @Nullable String emptyRightDetailText, boolean hasPairTab,
                @Nullable Runnable rightPlusAction) {
        // A null left card yields a null number, so bindDeviceCard hides the card. A null left
        // title hides it even when a card state exists.
        bindDeviceCard(leftDeviceCard,
                leftCard == null ? null : String.valueOf(leftCard.number()),
                leftTitleText,
                leftCard != null && leftCard.currentDevice(),
                leftCard != null && leftCard.noFile(),
                leftCard == null ? 0 : leftCard.statusTextRes(),
                leftCard != null && leftCard.ready(),
                null,
                leftAnchoredAction);
        if (rightCard != null) {
            bindDeviceCard(rightDeviceCard,
                    String.valueOf(rightCard.number()),
                    rightTitleText,
                    rightCard.currentDevice(),
                    rightCard.noFile(),
                    rightCard.statusTextRes(),
                    rightCard.ready(),
                    null,
                    rightAnchoredAction);
        } else {
            // The placeholder is neither current nor missing a file, and its status chip is
            // unselected, so it renders in the neutral style.
            bindDeviceCard(rightDeviceCard,
                    emptyRightTitleText == null ? null : "2",
                    emptyRightTitleText,
                    false,
                    false,
                    emptyRightStatusTextResId,
                    false,
                    emptyRightDetailText,
                    rightAnchoredAction);
        }
        // The alpha is reapplied on every render.
        rightPlusCard.setAlpha(0.9f);
        rightPlusCard.setVisibility(hasPairTab ? View.VISIBLE : View.GONE);
        // The listener is cleared whenever the tab is absent or no action is given, so an earlier
        // render's action cannot remain attached.
        rightPlusCard.setOnClickListener(hasPairTab && rightPlusAction != null
                ? view -> rightPlusAction.run()
                : null);
    }

    private void bindDeviceCard(DeviceCardViews target, @Nullable String deviceNumberText, @Nullable String titleText,
                                boolean currentDevice, boolean noFile, @StringRes int statusTextResId, boolean statusSelected,
                                @Nullable String detailText, @Nullable AnchoredAction anchoredAction) {
        // A card needs both a number and a title. Otherwise it becomes INVISIBLE, keeping its
        // space, and loses its listeners, so a card hidden after an earlier render keeps no old
        // handler.
        boolean hasCard = deviceNumberText != null && titleText != null;
        if (!hasCard) {
            target.root.setVisibility(View.INVISIBLE);
            target.root.setOnClickListener(null);
            target.root.setOnLongClickListener(null);
            return;
        }

        target.root.setVisibility(View.VISIBLE);
        // Selected marks the current device and activated marks a missing file, for state-based
        // backgrounds.
        target.root.setSelected(currentDevice);
        target.root.setActivated(noFile);
        target.numberView.setText(deviceNumberText);
        target.titleView.setText(titleText);
        target.currentChipView.setVisibility(currentDevice ? View.VISIBLE : View.GONE);
        // The left side passes 0 only for a null card, which returned early above.
        target.statusChipView.setText(statusTextResId);
        target.statusChipView.setSelected(statusSelected);
        target.statusChipView.setActivated(noFile);
        target.detailView.setText(detailText == null ? "" : detailText);
        // A null or empty detail hides the detail line.
        target.detailView.setVisibility(detailText == null || detailText.isEmpty() ? View.GONE : View.VISIBLE);
        // The clicked card view itself is passed on as the anchor.
        target.root.setOnClickListener(anchoredAction == null ? null : view -> anchoredAction.run(view));
        // Long clicks are always cleared; cards react to short clicks only.
        target.root.setOnLongClickListener(null);
    }

    private static final class DeviceCardViews {

        final View root;
        final TextView numberView;
        final TextView titleView;
        final TextView currentChipView;
        final TextView statusChipView;
        final TextView detailView;

        DeviceCardViews(View root) {
            this.root = root;
            this.numberView = root.findViewById(R.id.deviceNumberView);
            this.titleView = root.findViewById(R.id.deviceTitleView);
            this.currentChipView = root.findViewById(R.id.deviceCurrentChipView);
            this.statusChipView = root.findViewById(R.id.deviceStatusChipView);
            this.detailView = root.findViewById(R.id.deviceDetailView);
        }
    }
}
