/*
 * Binds the manager header: the version text, an avatar click action and two device chips inside a
 * summary layout that can be hidden as a whole. Static factories build ChipState values from a
 * device card state or from plain labels. bindDeviceChip turns each state into selected, activated
 * and visibility flags on the chip's views, and wires its click action.
 */
package top.caravan.ui.manager;

import android.view.View;
import android.widget.TextView;

import top.caravan.R;

final class ManagerHeaderBlock {
    private final TextView versionView;
    private final View avatarView;
    private final View devicesSummaryLayout;
    private final DeviceChipViews firstDeviceChip;
    private final DeviceChipViews secondDeviceChip;

    ManagerHeaderBlock(View root) {
        this.versionView = root.findViewById(R.id.pairVersionView);
        this.avatarView = root.findViewById(R.id.accountAvatarView);
        this.devicesSummaryLayout = root.findViewById(R.id.devicesSummaryLayout);
        this.firstDeviceChip = new DeviceChipViews(root.findViewById(R.id.firstDeviceChip));
        this.secondDeviceChip = new DeviceChipViews(root.findViewById(R.id.secondDeviceChip));
    }

    void renderVersion(String version) {
        versionView.setText(version);
    }

    void setDeviceChipsVisible(boolean visible) {
        devicesSummaryLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null action disables the avatar and removes its listener; otherwise the clicked view is
     * passed to action.run.
     */
    void bindAvatarAction(AnchoredAction action) {
        avatarView.setEnabled(action != null);
        avatarView.setOnClickListener(action == null ? null : action::run);
    }

    void renderDeviceChips(ChipState firstState,
                           AnchoredAction firstAction,
                           ChipState secondState,
                           AnchoredAction secondAction) {
        bindDeviceChip(firstDeviceChip, firstState, firstAction);
        bindDeviceChip(secondDeviceChip, secondState, secondAction);
    }

    /**
     * Dot state maps to two flags on the status view: POSITIVE sets selected, NEGATIVE sets
     * activated, NEUTRAL clears both. muted activates the label, a null action disables the chip,
     * and the long-click listener is always cleared.
     */
    private void bindDeviceChip(DeviceChipViews chip,
                                ChipState state,
                                AnchoredAction action) {
        chip.root.setSelected(state.selected());
        chip.labelView.setText(state.label());
        chip.labelView.setActivated(state.muted());
        chip.statusView.setVisibility(state.showDot() ? View.VISIBLE : View.GONE);
        chip.statusView.setSelected(state.dotState() == DotState.POSITIVE);
        chip.statusView.setActivated(state.dotState() == DotState.NEGATIVE);
        chip.root.setEnabled(action != null);
        chip.root.setOnClickListener(action == null ? null : action::run);
        chip.root.setOnLongClickListener(null);
    }

    /**
     * Numbered label with a shown, unmuted dot, selected only for the current device: number 2 and
     * label "Tablet" give "2. Tablet".
     */
    static ChipState createDeviceChipState(ManagerDevicesState.DeviceCardState state, String label) {
        return new ChipState(
                state.number() + ". " + label,
                state.currentDevice(),
                true,
                false,
                getDeviceChipDotState(state)
        );
    }

    /**
     * Always numbered 1 and selected, with a shown neutral dot.
     */
    static ChipState createLocalDeviceChip(String label) {
        return new ChipState(
                "1. " + label,
                true,
                true,
                false,
                DotState.NEUTRAL
        );
    }

    /**
     * Unnumbered, unselected and muted with a neutral dot; showDot decides whether the dot
     * appears.
     */
    static ChipState createSecondaryChip(String label, boolean showDot) {
        return new ChipState(label, false, showDot, true, DotState.NEUTRAL);
    }

    /**
     * ready is checked first, so a state that is both ready and noFile counts as positive.
     */
    private static DotState getDeviceChipDotState(ManagerDevicesState.DeviceCardState state) {
        if (state.ready()) {
            return DotState.POSITIVE;
        }
        if (state.noFile()) {
            return DotState.NEGATIVE;
        }
        return DotState.NEUTRAL;
    }

    /**
     * Looks up a chip's status and label views once so each bind reuses them.
     */
    private static final class DeviceChipViews {
        final View root;
        final View statusView;
        final TextView labelView;

        DeviceChipViews(View root) {
            this.root = root;
            this.statusView = root.findViewById(R.id.deviceChipStatusView);
            this.labelView = root.findViewById(R.id.deviceChipLabelView);
        }
    }

    record ChipState(String label,
                     boolean selected,
                     boolean showDot,
                     boolean muted,
                     DotState dotState) {
    }

    enum DotState {
        NEUTRAL,
        POSITIVE,
        NEGATIVE
    }
}
