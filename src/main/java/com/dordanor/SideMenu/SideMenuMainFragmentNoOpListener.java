/*
 * Memo action listener that ignores every tag it receives.
 */
package com.dordanor.SideMenu;

import com.dordanor.Views.NataliTaliMemo;

class SideMenuMainFragmentNoOpListener implements NataliTaliMemo.OnActionListener {
    @Override
    public void onAction(String tag) {
        // do nothing
    }
}
