/*
 * Binds the manager's action tiles from a state snapshot. The constructor finds each tile's child
 * views and gives it a default icon and label. bindListeners attaches one click handler per tile,
 * and render runs on each update. The open, locate, library and view tiles follow the ordered
 * action list, and the first entry in that list is the highlighted tile. The favorite and export
 * tiles follow boolean flags instead and stay disabled until a device is paired.
 */
package top.caravan.ui.manager;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import top.caravan.R;

final class ManagerActionBlock {

    private final TextView currentFileActionView;
    private final ActionTileViews openFileAction;

    private final ActionTileViews locateFileAction;

    private final ActionTileViews selectLibraryAction;
    private final ActionTileViews startViewingAction;
    private final ActionTileViews favoriteFileAction;
    private final ActionTileViews exportAnnotationsAction;
    private final View actionTilesLayout;

    ManagerActionBlock(View root) {
        currentFileActionView = root.findViewById(R.id.currentFileActionView);
        // Every tile uses the same child ids, so each lookup is scoped to that tile's own root
        // view.
        openFileAction = new ActionTileViews(root.findViewById(R.id.openFileAction));
        locateFileAction = new ActionTileViews(root.findViewById(R.id.locateFileAction));
        selectLibraryAction = new ActionTileViews(root.findViewById(R.id.selectLibraryAction));
        startViewingAction = new ActionTileViews(root.findViewById(R.id.startViewingAction));
        favoriteFileAction = new ActionTileViews(root.findViewById(R.id.favoriteFileAction));
        exportAnnotationsAction = new ActionTileViews(root.findViewById(R.id.exportAnnotationsAction));
        actionTilesLayout = root.findViewById(R.id.actionTilesLayout);
        bindActionTileContent(openFileAction, R.drawable.ic_action_open, R.string.manager_action_open);
        bindActionTileContent(locateFileAction, R.drawable.ic_action_locate, R.string.manager_action_locate);
        bindActionTileContent(selectLibraryAction, R.drawable.ic_action_library, R.string.manager_action_library);
        bindActionTileContent(startViewingAction, R.drawable.ic_action_view, R.string.manager_action_view);
        // The favorite tile starts with the "add" label, and render relabels it from
        // favoriteFileActive.
        bindActionTileContent(favoriteFileAction, R.drawable.ic_action_favorite, R.string.manager_action_favorite_add);
        bindActionTileContent(exportAnnotationsAction, R.drawable.ic_viewer_save, R.string.manager_action_export_annotations);
    }

    /**
     * Listeners go on the tile roots once; render only toggles visibility and enabled state, and a
     * disabled tile does not fire its click.
     */
    void bindListeners(View.OnClickListener openFileListener,
                       View.OnClickListener locateFileListener,
                       View.OnClickListener selectLibraryListener,
                       View.OnClickListener startViewingListener,
                       View.OnClickListener favoriteFileListener,
                       View.OnClickListener exportAnnotationsListener) {
        openFileAction.root.setOnClickListener(openFileListener);
        locateFileAction.root.setOnClickListener(locateFileListener);
        selectLibraryAction.root.setOnClickListener(selectLibraryListener);
        startViewingAction.root.setOnClickListener(startViewingListener);
        favoriteFileAction.root.setOnClickListener(favoriteFileListener);
        exportAnnotationsAction.root.setOnClickListener(exportAnnotationsListener);
    }

    /**
     * The export tile follows showExportAction whether or not the favorite tile is shown.
     */
    void render(String requestedFileName, List<ManagerDevicesState.Action> actions, boolean hasPairedDevice,
                boolean favoriteFileVisible, boolean favoriteFileActive, boolean showExportAction) {
        // The tile area is forced visible on every render, whatever its earlier state.
        actionTilesLayout.setVisibility(View.VISIBLE);
        currentFileActionView.setText(requestedFileName);
        // The open tile stands for both OPEN_FILE and OPEN_ANOTHER_FILE. For example,
        // [START_VIEWING, OPEN_ANOTHER_FILE] shows the open tile unhighlighted and highlights the
        // view tile, because START_VIEWING is first.
        bindActionButton(openFileAction, actions, ManagerDevicesState.Action.OPEN_FILE, ManagerDevicesState.Action.OPEN_ANOTHER_FILE);
        bindActionButton(locateFileAction, actions, ManagerDevicesState.Action.LOCATE_FILE, null);
        bindActionButton(selectLibraryAction, actions, ManagerDevicesState.Action.SELECT_LIBRARY, null);
        bindActionButton(startViewingAction, actions, ManagerDevicesState.Action.START_VIEWING, null);
        favoriteFileAction.root.setVisibility(favoriteFileVisible ? View.VISIBLE : View.GONE);
        // A visible favorite tile still stays disabled without a paired device.
        favoriteFileAction.root.setEnabled(favoriteFileVisible && hasPairedDevice);
        if (favoriteFileVisible) {
            // The label is rebound on every visible render so that it can flip between add and
            // remove.
            bindActionTileContent(
                    favoriteFileAction,
                    R.drawable.ic_action_favorite,
                    favoriteFileActive
                            ? R.string.manager_action_favorite_remove
                            : R.string.manager_action_favorite_add
            );
            favoriteFileAction.surfaceView.setSelected(favoriteFileActive);
        } else {
            // The highlight is cleared while the tile is hidden, so it cannot reappear stale the
            // next time the tile shows.
            favoriteFileAction.surfaceView.setSelected(false);
        }
        // 导出批注按钮显示逻辑：由上层直接传入可见性与已配对状态。
        exportAnnotationsAction.root.setVisibility(showExportAction ? View.VISIBLE : View.GONE);
        exportAnnotationsAction.root.setEnabled(showExportAction && hasPairedDevice);
        // The export tile is never drawn as the highlighted tile.
        exportAnnotationsAction.surfaceView.setSelected(false);
    }

    /**
     * A tile is visible and enabled when its primary or secondary action is anywhere in the list.
     * It is highlighted only when one of those actions is the list's first entry. An empty list
     * hides every tile and highlights none, and the isEmpty check keeps get(0) from throwing. A
     * null secondary action means the tile has a single action.
     */
    private void bindActionButton(ActionTileViews target, List<ManagerDevicesState.Action> actions, ManagerDevicesState.Action primaryAction, ManagerDevicesState.Action secondaryAction) {
        boolean visible = actions.contains(primaryAction) || (secondaryAction != null && actions.contains(secondaryAction));
        boolean primary = !actions.isEmpty()
                && (actions.get(0) == primaryAction || (secondaryAction != null && actions.get(0) == secondaryAction));
        target.root.setVisibility(visible ? View.VISIBLE : View.GONE);
        target.root.setEnabled(visible);
        target.surfaceView.setSelected(primary);
    }

    private void bindActionTileContent(ActionTileViews target, int iconResId, int labelResId) {
        target.iconView.setImageResource(iconResId);
        target.labelView.setText(labelResId);
    }

    /**
     * Holds one tile's root and the surface, icon and label found inside it.
     */
    private static final class ActionTileViews {
        final View root;
        final View surfaceView;
        final ImageView iconView;
        final TextView labelView;

        ActionTileViews(View root) {
            this.root = root;
            this.surfaceView = root.findViewById(R.id.actionTileSurfaceView);
            this.iconView = root.findViewById(R.id.actionTileIconView);
            this.labelView = root.findViewById(R.id.actionTileLabelView);
        }
    }

}
