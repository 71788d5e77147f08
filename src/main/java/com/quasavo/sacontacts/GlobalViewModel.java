package com.quasavo.sacontacts;

import androidx.lifecycle.ViewModel;

/**
 * Process-wide view model held by SAContactsApplication; it has no state yet.
 */
public class GlobalViewModel extends ViewModel {
}
