/* Stand-in for Fast Android Networking (not served here): request priority (recorded on the
 * request; OkHttp runs requests in arrival order). */
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
