/*
 * Builds two fixed sets of package names once, when the class loads, wraps them read-only and
 * returns the same instances on every call. OptimizationActivity.killAppData merges both into its
 * own HashSet of packages to skip, and only then looks at running processes and services. Three
 * names (com.google.android.gms, com.android.systemui, com.android.phone) are in both sets.
 * Merging them into one set keeps each name once, so the overlap changes no result.
 */
package com.wf.wfbattery.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fixed package lists the app scans skip. Both sets are read-only and shared.
 */
public class IgnorUtil {

    /**
     * System packages that run without a screen of their own, so they are never listed.
     */
    private static final Set<String> MUST_IGNORE_SYS_PKG = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "android",
            "system",
            "com.android.systemui",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.bluetooth",
            "com.android.nfc",
            "com.android.shell",
            "com.android.keychain",
            "com.android.defcontainer",
            "com.android.externalstorage",
            "com.android.location.fused",
            "com.android.providers.contacts",
            "com.android.providers.calendar",
            "com.android.providers.media",
            "com.android.providers.downloads",
            "com.android.providers.settings",
            "com.android.providers.telephony",
            "com.android.providers.userdictionary",
            "com.android.smspush",
            "com.android.wallpaperbackup",
            "com.android.backupconfirm",
            "com.android.sharedstoragebackup",
            "com.android.proxyhandler",
            "com.android.statementservice",
            "com.android.printspooler",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.google.process.gapps",
            "com.google.android.ext.services",
            "com.google.android.partnersetup",
            "com.google.android.backuptransport",
            "com.google.android.configupdater",
            "com.google.android.feedback",
            "com.google.android.onetimeinitializer",
            "com.google.android.syncadapters.contacts",
            "com.google.android.syncadapters.calendar",
            "com.samsung.android.providers.context",
            "com.sec.android.provider.badge",
            "com.sec.phone",
            "com.sec.imsservice",
            "com.qualcomm.qcrilmsgtunnel",
            "com.qualcomm.location"
    )));

    /**
     * Packages that must be neither stopped nor removed: launchers, keyboards, phone, messaging,
     * settings, the store and accessibility helpers.
     */
    private static final Set<String> IGNORE_NO_SHOW_PKG = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.android.settings",
            "com.android.vending",
            "com.android.launcher",
            "com.android.launcher2",
            "com.android.launcher3",
            "com.google.android.launcher",
            "com.google.android.apps.nexuslauncher",
            "com.sec.android.app.launcher",
            "com.lge.launcher2",
            "com.lge.launcher3",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.sec.android.inputmethod",
            "com.samsung.android.honeyboard",
            "com.android.dialer",
            "com.google.android.dialer",
            "com.android.contacts",
            "com.google.android.contacts",
            "com.samsung.android.dialer",
            "com.samsung.android.contacts",
            "com.android.mms",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.deskclock",
            "com.google.android.deskclock",
            "com.sec.android.app.clockpackage",
            "com.google.android.marvin.talkback",
            "com.google.android.googlequicksearchbox",
            "com.google.android.gms",
            "com.android.systemui",
            "com.android.phone"
    )));

    /**
     * Returns the shared set itself, not a copy. Any add, remove or clear on it throws
     * UnsupportedOperationException. A caller that needs a changed list must copy it first, as
     * killAppData does by calling addAll on its own set.
     */
    public static Set<String> getMustIgnoreSysPkg() {
        return MUST_IGNORE_SYS_PKG;
    }

    /**
     * Returns the same shared, read-only instance on each call. Lookups in it are exact,
     * case-sensitive string matches, so a process name such as "pkg:sub" does not match its
     * package's entry.
     */
    public static Set<String> getIgnore_NoShow_Pkg() {
        return IGNORE_NO_SHOW_PKG;
    }
}
