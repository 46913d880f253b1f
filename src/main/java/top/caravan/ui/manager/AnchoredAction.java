/*
 * Click callback that receives the clicked view to anchor to.
 */
package top.caravan.ui.manager;

import android.view.View;

interface AnchoredAction {

    void run(View anchorView);
}
