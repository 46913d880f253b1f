/*
 * Shows the manager's settings screen and lets the user change stored preferences: the library
 * folder, default paging mode, auto zoom on edit, start screen mode and start files tab.
 * LocalStore is the one place these values live. Every change writes to it and then calls
 * renderSettings, which reads all values back, turns them into display strings and hands them to
 * ManagerSettingsBlock. Row taps go through the listeners bound in onCreate. They lead to an
 * anchored choice menu, to the system folder picker via the launcher registered there, or to a
 * browser or mail app with a dialog fallback.
 */
package top.caravan.ui.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import top.caravan.R;
import top.caravan.core.LocalStore;

public class ManagerSettingsActivity extends AppCompatActivity {
    /**
     * Source and sink for every value this screen shows; created in onCreate before renderSettings
     * first reads from it.
     */
    private LocalStore localStore;
    private ManagerSettingsBlock managerSettingsBlock;
    /**
     * Receives the folder picker result; registered in onCreate, since the Activity Result API
     * requires registration before the activity is started.
     */
    private ActivityResultLauncher<Intent> openLibraryLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localStore = new LocalStore(this);

        setContentView(R.layout.activity_manager_settings);
        // The block only wraps row views inside this layout, so it must be created after
        // setContentView, or its lookups would find no views.
        managerSettingsBlock = new ManagerSettingsBlock(findViewById(R.id.managerSettingsBlock));

        findViewById(R.id.settingsBackButton).setOnClickListener(view -> finish());
        // Listener order must match bindListeners' parameters: library, paging, auto zoom, start
        // section, files tab, privacy, support; the version row gets no listener.
        managerSettingsBlock.bindListeners(
                view -> selectLibrary(),
                this::showDefaultPagingModeMenu,
                this::showAutoZoomOnEditMenu,
                this::showDefaultStartSectionMenu,
                this::showDefaultFilesTabMenu,
                view -> showPrivacyPolicy(),
                view -> showSupportContact()
        );

        openLibraryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleOpenLibraryResult(result.getResultCode(), result.getData())
        );

        renderSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering again on resume refreshes the rows with whatever the store holds when the user
        // comes back to this screen, for example after returning from the browser or mail app.
        renderSettings();
    }

    /**
     * Converts stored values to labels and passes all eight to the block in one call, so any
     * setting change is shown simply by calling this method again.
     */
    private void renderSettings() {
        String currentLibraryName = localStore.getCurrentLibraryName();
        managerSettingsBlock.render(
                currentLibraryName == null || currentLibraryName.isEmpty()
                        ? getString(R.string.manager_settings_library_value_missing)
                        : currentLibraryName,
                getString(switch (localStore.getStartPagingMode()) {
                    case LAST_USED -> R.string.setting_value_last_used;
                    case BLOCK -> R.string.scroll_mode_block;
                    case SHIFT -> R.string.scroll_mode_shift;
                    case DUPLICATE -> R.string.scroll_mode_duplicate;
                }),
                getString(localStore.isAutoZoomOnEditEnabled()
                        ? R.string.setting_value_on
                        : R.string.setting_value_off),
                getString(switch (localStore.getStartScreenMode()) {
                    case LAST_USED -> R.string.setting_value_last_used;
                    case FULL -> R.string.manager_bottom_full;
                    case COMPACT -> R.string.manager_bottom_compact;
                }),
                getString(switch (localStore.getStartFilesMode()) {
                    case LAST_USED -> R.string.setting_value_last_used;
                    case RECENT -> R.string.manager_tab_recent;
                    case FAVORITES -> R.string.manager_tab_favorites;
                    case LIBRARY -> R.string.manager_tab_library;
                }),
                getString(R.string.manager_settings_privacy_policy_value),
                getString(R.string.manager_settings_support_contact_value),
                getString(R.string.manager_header_version, "1.0.464")
        );
    }

    private void selectLibrary() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read and persistable grants are requested so that access to the chosen tree can be kept
        // once handleOpenLibraryResult takes the permission.
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        Uri currentLibraryUri = localStore.getCurrentLibraryUri();
        // EXTRA_INITIAL_URI exists only from API 26 (Android O), so older devices open the picker
        // at its default location.
        if (currentLibraryUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentLibraryUri);
        }
        openLibraryLauncher.launch(intent);
    }

    private void handleOpenLibraryResult(int resultCode, @Nullable Intent data) {
        // A cancelled picker reports a code other than RESULT_OK, and the stored library then
        // stays unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        Uri selectedLibraryUri = data.getData();
        if (selectedLibraryUri == null) {
            // A successful result without a URI throws here, before anything in the store is
            // changed.
            throw new IllegalStateException("Missing selected library URI.");
        }

        // Permission is taken first, then the URI stored; the requested file is cleared and the
        // rows redrawn so the new library name appears at once.
        localStore.takePersistableReadPermission(selectedLibraryUri);
        localStore.setCurrentLibraryUri(selectedLibraryUri);
        localStore.clearCurrentRequestedFile();
        renderSettings();
    }

    /**
     * Lists the four paging choices; the highlighted row is the current mode's ordinal, so the row
     * order here, the switch below and the enum's declaration order have to agree.
     */
    private void showDefaultPagingModeMenu(View anchor) {
        ManagerAnchoredMenu.showChoices(
                anchor,
                List.of(
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_last,
                                getString(R.string.setting_value_last_used)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_mode_block,
                                getString(R.string.scroll_mode_block)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_mode_shift,
                                getString(R.string.scroll_mode_shift)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_mode_duplicate,
                                getString(R.string.scroll_mode_duplicate)
                        )
                ),
                localStore.getStartPagingMode().ordinal(),
                which -> {
                    // Maps the tapped position back to a mode, e.g. position 2 gives SHIFT; any
                    // position outside 1 to 3 falls to LAST_USED.
                    LocalStore.StartPagingMode mode = switch (which) {
                        case 1 -> LocalStore.StartPagingMode.BLOCK;
                        case 2 -> LocalStore.StartPagingMode.SHIFT;
                        case 3 -> LocalStore.StartPagingMode.DUPLICATE;
                        default -> LocalStore.StartPagingMode.LAST_USED;
                    };
                    localStore.setStartPagingMode(mode);
                    renderSettings();
                }
        );
    }

    /**
     * Off is row 0 and On is row 1, so the current flag picks the highlight, and only a tap on row
     * 1 enables auto zoom while any other row disables it.
     */
    private void showAutoZoomOnEditMenu(View anchor) {
        ManagerAnchoredMenu.showChoices(
                anchor,
                List.of(
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_action_view,
                                getString(R.string.setting_value_off)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_edit,
                                getString(R.string.setting_value_on)
                        )
                ),
                localStore.isAutoZoomOnEditEnabled() ? 1 : 0,
                which -> {
                    localStore.setAutoZoomOnEditEnabled(which == 1);
                    renderSettings();
                }
        );
    }

    /**
     * Same pattern as the paging menu with three rows: positions 1 and 2 give FULL and COMPACT,
     * anything else LAST_USED.
     */
    private void showDefaultStartSectionMenu(View anchor) {
        ManagerAnchoredMenu.showChoices(
                anchor,
                List.of(
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_last,
                                getString(R.string.setting_value_last_used)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_action_view,
                                getString(R.string.manager_bottom_full)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_action_open,
                                getString(R.string.manager_bottom_compact)
                        )
                ),
                localStore.getStartScreenMode().ordinal(),
                which -> {
                    LocalStore.StartScreenMode mode = switch (which) {
                        case 1 -> LocalStore.StartScreenMode.FULL;
                        case 2 -> LocalStore.StartScreenMode.COMPACT;
                        default -> LocalStore.StartScreenMode.LAST_USED;
                    };
                    localStore.setStartScreenMode(mode);
                    renderSettings();
                }
        );
    }

    /**
     * Four rows for the starting files tab; for example position 3 stores LIBRARY, while position
     * 0 or any unknown value stores LAST_USED.
     */
    private void showDefaultFilesTabMenu(View anchor) {
        ManagerAnchoredMenu.showChoices(
                anchor,
                List.of(
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_viewer_last,
                                getString(R.string.setting_value_last_used)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_recent_file_pdf,
                                getString(R.string.manager_tab_recent)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_action_favorite,
                                getString(R.string.manager_tab_favorites)
                        ),
                        new ManagerAnchoredMenu.ChoiceItem(
                                R.drawable.ic_action_library,
                                getString(R.string.manager_tab_library)
                        )
                ),
                localStore.getStartFilesMode().ordinal(),
                which -> {
                    LocalStore.StartFilesMode mode = switch (which) {
                        case 1 -> LocalStore.StartFilesMode.RECENT;
                        case 2 -> LocalStore.StartFilesMode.FAVORITES;
                        case 3 -> LocalStore.StartFilesMode.LIBRARY;
                        default -> LocalStore.StartFilesMode.LAST_USED;
                    };
                    localStore.setStartFilesMode(mode);
                    renderSettings();
                }
        );
    }

    /**
     * The URL resource also serves as the fallback dialog message, so the address is still shown
     * when no app can open it.
     */
    private void showPrivacyPolicy() {
        openExternalIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.manager_settings_privacy_policy_url))),
                R.string.manager_settings_privacy_policy_title,
                R.string.manager_settings_privacy_policy_url
        );
    }

    /**
     * ACTION_SENDTO with a mailto URI targets mail apps; if none resolves, the dialog shows the
     * plain address instead.
     */
    private void showSupportContact() {
        openExternalIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.manager_settings_support_contact_mailto))),
                R.string.manager_settings_support_contact_title,
                R.string.manager_settings_support_contact_email
        );
    }

    /**
     * Starts the intent only when some activity resolves it, which avoids the
     * ActivityNotFoundException startActivity would throw; otherwise it shows an informational
     * dialog with a single OK button.
     */
    private void openExternalIntent(Intent intent, int titleResId, int messageResId) {
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
