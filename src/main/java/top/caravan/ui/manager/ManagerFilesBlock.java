/*
 * Drives the manager's files panel: three tabs that switch between recent, favorite and library
 * lists, inside a bottom sheet that may or may not have a BottomSheetBehavior. The constructor
 * looks up the views and finds the behavior if the sheet sits in a CoordinatorLayout. It then
 * builds the tabs and forwards settled expand and collapse events to the given callbacks. Tab
 * clicks go through the TabLayout listener to selectTab, which shows one list container, records
 * the tab and reports it to the caller. Each render method rebuilds its list from scratch on every
 * call, inflating one row per item through addFileItem.
 */
package top.caravan.ui.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import top.caravan.R;
import top.caravan.core.LocalStore.LibraryEntry;
import top.caravan.core.LocalStore.LibraryFile;
import top.caravan.core.LocalStore.ManagerFilesTab;

final class ManagerFilesBlock {
    private final LinearLayout recentFilesListView;
    private final LinearLayout favoriteFilesListView;
    private final LinearLayout libraryFilesListView;
    private final TextView recentFilesEmptyView;
    private final TextView favoriteFilesEmptyView;
    private final TextView libraryFilesEmptyView;
    private final NestedScrollView recentFilesScrollView;
    private final View favoritesPanel;
    private final NestedScrollView libraryFilesScrollView;
    private final TabLayout filesTabLayout;
    private final View filesSheetView;
    /**
     * Null when the sheet is not laid out in a CoordinatorLayout with a BottomSheetBehavior; every
     * sheet method then does nothing.
     */
    private final BottomSheetBehavior<LinearLayout> filesSheetBehavior;
    private final Consumer<ManagerFilesTab> tabSelectedAction;
    /**
     * Default tab from the most recent setupTabs call; the constructor passes its initial RECENT
     * value.
     */
    private ManagerFilesTab pendingDefaultTab = ManagerFilesTab.RECENT;
    /**
     * Changed only by selectTab; isLibraryTabSelected reads it.
     */
    private ManagerFilesTab selectedTab = ManagerFilesTab.RECENT;

    /**
     * Keeps setupTabs from adding a second listener when it is called again, which would run
     * selectTab twice per click.
     */
    private boolean tabsInitialized;
    /**
     * Read when the posted state change runs, not when it is posted.
     */
    private boolean pendingSheetExpanded;

    ManagerFilesBlock(View root,
                      Runnable onSheetExpanded,
                      Runnable onSheetCollapsed,
                      Consumer<ManagerFilesTab> onTabSelected) {
        this.recentFilesListView = root.findViewById(R.id.recentFilesListView);
        this.favoriteFilesListView = root.findViewById(R.id.favoriteFilesListView);
        this.libraryFilesListView = root.findViewById(R.id.libraryFilesListView);
        this.recentFilesEmptyView = root.findViewById(R.id.recentFilesEmptyView);
        this.favoriteFilesEmptyView = root.findViewById(R.id.favoriteFilesEmptyView);
        this.libraryFilesEmptyView = root.findViewById(R.id.libraryFilesEmptyView);
        this.recentFilesScrollView = root.findViewById(R.id.recentFilesScrollView);
        this.favoritesPanel = root.findViewById(R.id.favoritesPanel);
        this.libraryFilesScrollView = root.findViewById(R.id.libraryFilesScrollView);
        this.filesTabLayout = root.findViewById(R.id.filesTabLayout);
        // Without a filesSheet view the root itself is treated as the sheet, so the layout params
        // checked below are the root's.
        View sheetView = root.findViewById(R.id.filesSheet);
        this.filesSheetView = sheetView != null ? sheetView : root;
        ViewGroup.LayoutParams params = filesSheetView.getLayoutParams();
        BottomSheetBehavior<LinearLayout> behavior = null;
        // The behavior is only reachable through CoordinatorLayout params; any other parent leaves
        // it null.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior<?> rawBehavior =
                    ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (rawBehavior instanceof BottomSheetBehavior) {
                @SuppressWarnings("unchecked")
                BottomSheetBehavior<LinearLayout> casted =
                        (BottomSheetBehavior<LinearLayout>) rawBehavior;
                behavior = casted;
            }
        }
        this.filesSheetBehavior = behavior;
        // Assigned before setupTabs, because a default tab other than the auto-selected first one
        // reaches selectTab, which calls this consumer.
        this.tabSelectedAction = onTabSelected;

        setupTabs(pendingDefaultTab);
        // pendingSheetExpanded is still false here, so a sheet with a behavior gets a collapse
        // posted.
        applySheetState();

        if (filesSheetBehavior != null) {
            filesSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Only the settled expanded and collapsed states are reported; dragging,
                    // settling and any other state are ignored, as is onSlide.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        onSheetExpanded.run();
                        return;
                    }

                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        onSheetCollapsed.run();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }
    }

    /**
     * Can be called repeatedly: the three tabs are added only when the layout has none and the
     * listener only once, then the tab at the default's ordinal is selected. Selecting the already
     * selected tab goes to onTabReselected, which does nothing, so views and callback change only
     * when the selection does.
     */
    void setupTabs(ManagerFilesTab defaultTab) {
        this.pendingDefaultTab = defaultTab;
        if (filesTabLayout.getTabCount() == 0) {
            filesTabLayout.addTab(filesTabLayout.newTab().setText(R.string.manager_tab_recent));
            filesTabLayout.addTab(filesTabLayout.newTab().setText(R.string.manager_tab_favorites));
            filesTabLayout.addTab(filesTabLayout.newTab().setText(R.string.manager_tab_library));
        }
        if (!tabsInitialized) {
            filesTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectTab(mapTab(tab.getPosition()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            tabsInitialized = true;
        }

        TabLayout.Tab defaultTabItem = filesTabLayout.getTabAt(getTabIndex(defaultTab));
        if (defaultTabItem != null) {
            defaultTabItem.select();
        } else {
            selectTab(defaultTab);
        }
    }

    /**
     * Stores the wanted state and posts it; with no behavior the value is kept but nothing changes
     * on screen.
     */
    void setSheetExpanded(boolean expanded) {
        pendingSheetExpanded = expanded;
        applySheetState();
    }

    /**
     * Same selection step that ends setupTabs, without touching the tabs, the listener or
     * pendingDefaultTab.
     */
    void selectDefaultTab(ManagerFilesTab defaultTab) {
        TabLayout.Tab defaultTabItem = filesTabLayout.getTabAt(getTabIndex(defaultTab));
        if (defaultTabItem != null) {
            defaultTabItem.select();
        } else {
            selectTab(defaultTab);
        }
    }

    boolean supportsSheetToggle() {
        return filesSheetBehavior != null;
    }

    boolean isLibraryTabSelected() {
        return selectedTab == ManagerFilesTab.LIBRARY;
    }

    /**
     * count, not the list size, sets how many rows appear and whether the empty view shows: a list
     * of 10 with count 4 shows the first 4 rows. count above the list size makes get throw
     * IndexOutOfBoundsException.
     */
    void renderRecentFiles(List<LibraryFile> recentFiles,
                           int count,
                           DateFormat dateFormatter,
                           boolean enabled,
                           Consumer<LibraryFile> onOpen,
                           Consumer<LibraryFile> onRemove) {
        // Clearing first makes each call replace the previous rows rather than append to them.
        recentFilesListView.removeAllViews();
        recentFilesEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(recentFilesListView.getContext());
        for (int i = 0; i < count; i++) {
            LibraryFile recentFile = recentFiles.get(i);
            addFileItem(
                    inflater,
                    recentFilesListView,
                    recentFile.name(),
                    dateFormatter.format(new Date(recentFile.date())),
                    R.drawable.ic_recent_file_pdf,
                    recentFilesListView.getContext().getString(R.string.manager_file_remove),
                    enabled,
                    () -> onOpen.accept(recentFile),
                    () -> onRemove.accept(recentFile)
            );
        }
    }

    /**
     * The empty view's text and visibility come from the caller, not from whether entries is
     * empty, so the message can show beside rows or stay hidden over an empty list.
     */
    void renderLibraryEntries(List<LibraryEntry> entries,
                              int emptyMessageResId,
                              boolean emptyVisible,
                              DateFormat dateFormatter,
                              boolean enabled,
                              Consumer<LibraryEntry> onOpen) {
        libraryFilesListView.removeAllViews();
        libraryFilesEmptyView.setText(emptyMessageResId);
        libraryFilesEmptyView.setVisibility(emptyVisible ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(libraryFilesListView.getContext());
        for (LibraryEntry entry : entries) {
            String subtitle = null;
            // Directories keep a null subtitle, which addFileItem shows as empty text. A file with
            // a date of 1 or more gets the modified text with the formatted date; a date of 0 or
            // below gets the fallback text.
            if (!entry.directory()) {
                subtitle = entry.date() > 0L
                        ? libraryFilesListView.getContext().getString(
                        R.string.manager_library_file_subtitle_modified,
                        dateFormatter.format(new Date(entry.date())))
                        : libraryFilesListView.getContext().getString(
                        R.string.manager_library_file_subtitle_fallback);
            }
            // Library rows get no remove control, since removeText and onRemove are both null.
            addFileItem(
                    inflater,
                    libraryFilesListView,
                    entry.name(),
                    subtitle,
                    entry.directory() ? R.drawable.ic_recent_file_folder : R.drawable.ic_recent_file_pdf,
                    null,
                    enabled,
                    () -> onOpen.accept(entry),
                    null
            );
        }
    }

    /**
     * Unlike the recent list, every favorite is shown and the empty view follows
     * favoriteFiles.isEmpty().
     */
    void renderFavoriteFiles(List<LibraryFile> favoriteFiles,
                             DateFormat dateFormatter,
                             boolean enabled,
                             Consumer<LibraryFile> onOpen,
                             Consumer<LibraryFile> onRemove) {
        favoriteFilesListView.removeAllViews();
        favoriteFilesEmptyView.setVisibility(favoriteFiles.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(favoriteFilesListView.getContext());
        for (LibraryFile favoriteFile : favoriteFiles) {
            addFileItem(
                    inflater,
                    favoriteFilesListView,
                    favoriteFile.name(),
                    dateFormatter.format(new Date(favoriteFile.date())),
                    R.drawable.ic_recent_file_pdf,
                    favoriteFilesListView.getContext().getString(R.string.manager_file_remove),
                    enabled,
                    () -> onOpen.accept(favoriteFile),
                    () -> onRemove.accept(favoriteFile)
            );
        }
    }

    /**
     * Inflates one row using the container's layout params without attaching it, fills it, then
     * appends it at the end, so rows keep the input order.
     */
    private void addFileItem(LayoutInflater inflater,
                             LinearLayout container,
                             String name,
                             String date,
                             int iconResId,
                             String removeText,
                             boolean enabled,
                             Runnable onOpen,
                             Runnable onRemove) {
        View item = inflater.inflate(R.layout.view_recent_file_item, container, false);
        ImageView iconView = item.findViewById(R.id.recentFileIconView);
        TextView nameView = item.findViewById(R.id.recentFileNameView);
        TextView dateView = item.findViewById(R.id.recentFileTimeView);
        TextView removeView = item.findViewById(R.id.recentFileRemoveView);

        iconView.setImageResource(iconResId);
        nameView.setText(name);
        dateView.setText(date == null ? "" : date);
        // A disabled row is dimmed to 60% opacity; the click handlers also check the captured
        // enabled flag, so no callback runs for a disabled row.
        item.setEnabled(enabled);
        item.setAlpha(enabled ? 1f : 0.6f);
        item.setOnClickListener(view -> {
            if (enabled && onOpen != null) {
                onOpen.run();
            }
        });

        // The remove control appears only when both its text and its callback are given; otherwise
        // it is hidden and its listener cleared.
        if (removeText != null && onRemove != null) {
            removeView.setVisibility(View.VISIBLE);
            removeView.setText(removeText);
            removeView.setEnabled(enabled);
            removeView.setOnClickListener(view -> {
                if (enabled) {
                    onRemove.run();
                }
            });
        } else {
            removeView.setVisibility(View.GONE);
            removeView.setOnClickListener(null);
        }
        container.addView(item);
    }

    private void selectTab(ManagerFilesTab tab) {
        // Exactly one of the three containers stays visible after these lines.
        selectedTab = tab;
        recentFilesScrollView.setVisibility(tab == ManagerFilesTab.RECENT ? View.VISIBLE : View.GONE);
        favoritesPanel.setVisibility(tab == ManagerFilesTab.FAVORITES ? View.VISIBLE : View.GONE);
        libraryFilesScrollView.setVisibility(tab == ManagerFilesTab.LIBRARY ? View.VISIBLE : View.GONE);
        // Called for every selection through the listener; not for the first tab, selected as the
        // tabs are added, so constructing the block leaves the remembered tab as it was.
        tabSelectedAction.accept(tab);
    }

    /**
     * Position 1 is favorites and 2 is library; 0 and any other position fall back to recent.
     */
    private ManagerFilesTab mapTab(int position) {
        if (position == 1) {
            return ManagerFilesTab.FAVORITES;
        }
        if (position == 2) {
            return ManagerFilesTab.LIBRARY;
        }
        return ManagerFilesTab.RECENT;
    }

    // Tabs are added in the same order as the enum constants.
    private int getTabIndex(ManagerFilesTab tab) {
        return tab.ordinal();
    }

    private void applySheetState() {
        if (filesSheetBehavior == null) {
            return;
        }
        // post defers setState to the view's message queue. The lambda reads pendingSheetExpanded
        // when it runs, so setSheetExpanded(true) then setSheetExpanded(false) before either runs
        // makes both posts collapse the sheet.
        filesSheetView.post(() -> filesSheetBehavior.setState(
                pendingSheetExpanded
                        ? BottomSheetBehavior.STATE_EXPANDED
                        : BottomSheetBehavior.STATE_COLLAPSED
        ));
    }
}
