// Stand-in for Capacitor's PermissionState (Capacitor, the plugins' host, is not rebuilt here).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
