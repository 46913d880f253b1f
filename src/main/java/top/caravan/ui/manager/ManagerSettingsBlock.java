/*
 * Holds the eight row views of the settings screen and fills them with text supplied by the
 * activity. The constructor looks up each row once. bindListeners attaches the seven tap handlers,
 * while render may run any number of times and rewrites every row's title, value and clickable
 * state. The version row is the only row rendered as not clickable, and it is given no listener.
 */
package top.caravan.ui.manager;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import top.caravan.R;

/**
 * Dedicated settings block for ManagerSettingsActivity.
 * Encapsulates the static row set for app settings.
 */
final class ManagerSettingsBlock {
    /**
     * One field per row id, each caching that row's title, value and chevron views.
     */
    private final SettingItemViews librarySettingItem;
    private final SettingItemViews pagingModeSettingItem;
    private final SettingItemViews autoZoomOnEditSettingItem;
    private final SettingItemViews startSectionSettingItem;
    private final SettingItemViews filesTabSettingItem;
    private final SettingItemViews privacyPolicySettingItem;
    private final SettingItemViews supportContactSettingItem;
    private final SettingItemViews appVersionSettingItem;

    /**
     * rootView must contain all eight row ids, and each row must include the three child ids that
     * SettingItemViews looks up.
     */
    ManagerSettingsBlock(View rootView) {
        librarySettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsLibraryItem));
        pagingModeSettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsPagingModeItem));
        autoZoomOnEditSettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsAutoZoomOnEditItem));
        startSectionSettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsStartSectionItem));
        filesTabSettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsFilesTabItem));
        privacyPolicySettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsPrivacyPolicyItem));
        supportContactSettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsSupportContactItem));
        appVersionSettingItem = new SettingItemViews(rootView.findViewById(R.id.settingsAppVersionItem));
    }

    /**
     * Sets listeners on row roots only; the version row is left without one because it is rendered
     * non-clickable.
     */
    void bindListeners(
            View.OnClickListener libraryListener,
            View.OnClickListener pagingModeListener,
            View.OnClickListener autoZoomOnEditListener,
            View.OnClickListener startSectionListener,
            View.OnClickListener filesTabListener,
            View.OnClickListener privacyPolicyListener,
            View.OnClickListener supportContactListener
    ) {
        librarySettingItem.root.setOnClickListener(libraryListener);
        pagingModeSettingItem.root.setOnClickListener(pagingModeListener);
        autoZoomOnEditSettingItem.root.setOnClickListener(autoZoomOnEditListener);
        startSectionSettingItem.root.setOnClickListener(startSectionListener);
        filesTabSettingItem.root.setOnClickListener(filesTabListener);
        privacyPolicySettingItem.root.setOnClickListener(privacyPolicyListener);
        supportContactSettingItem.root.setOnClickListener(supportContactListener);
    }

    /**
     * Arguments arrive as finished display strings; the block does no formatting and only pairs
     * each value with its fixed title.
     */
    void render(
            String libraryValue,
            String pagingModeValue,
            String autoZoomOnEditValue,
            String startSectionValue,
            String filesTabValue,
            String privacyPolicyValue,
            String supportContactValue,
            String appVersionValue
    ) {
        bindSettingsItem(librarySettingItem, R.string.manager_settings_library_title, libraryValue, true);
        bindSettingsItem(pagingModeSettingItem, R.string.manager_settings_default_paging_title, pagingModeValue, true);
        bindSettingsItem(autoZoomOnEditSettingItem, R.string.manager_settings_auto_zoom_on_edit_title, autoZoomOnEditValue, true);
        bindSettingsItem(startSectionSettingItem, R.string.manager_settings_start_section_title, startSectionValue, true);
        bindSettingsItem(filesTabSettingItem, R.string.manager_settings_default_tab_title, filesTabValue, true);
        bindSettingsItem(privacyPolicySettingItem, R.string.manager_settings_privacy_policy_title, privacyPolicyValue, true);
        bindSettingsItem(supportContactSettingItem, R.string.manager_settings_support_contact_title, supportContactValue, true);
        // Passing false here disables the version row and hides its chevron.
        bindSettingsItem(appVersionSettingItem, R.string.manager_settings_app_version_title, appVersionValue, false);
    }

    /**
     * Applies one row's text and interaction state; enabled, clickable and focusable are set
     * together, so a disabled row neither reacts to taps nor takes focus.
     */
    private void bindSettingsItem(
            SettingItemViews item,
            int titleResId,
            String valueText,
            boolean clickable
    ) {
        item.titleView.setText(titleResId);
        item.valueView.setText(valueText);
        item.root.setEnabled(clickable);
        item.root.setClickable(clickable);
        item.root.setFocusable(clickable);
        // GONE rather than INVISIBLE makes the hidden chevron take no layout space.
        item.chevronView.setVisibility(clickable ? View.VISIBLE : View.GONE);
    }

    /**
     * Caches the three child views of a row so render does not look them up again on every call.
     */
    private static final class SettingItemViews {
        final View root;
        final TextView titleView;
        final TextView valueView;
        final ImageView chevronView;

        /**
         * findViewById gives null for an absent id, and bindSettingsItem would then fail on that
         * field, so every row layout must provide all three ids.
         */
        SettingItemViews(View root) {
            this.root = root;
            this.titleView = root.findViewById(R.id.settingItemTitleView);
            this.valueView = root.findViewById(R.id.settingItemValueView);
            this.chevronView = root.findViewById(R.id.settingItemChevronView);
        }
    }
}
