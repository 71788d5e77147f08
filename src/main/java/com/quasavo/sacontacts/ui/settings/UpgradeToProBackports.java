/*
 * Declares an empty final class that has no members.
 */
package com.quasavo.sacontacts.ui.settings;

public final class UpgradeToProBackports {
}
