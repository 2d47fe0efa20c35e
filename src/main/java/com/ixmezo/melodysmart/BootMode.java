/*
 * An enum whose value depends on the services discovery finds; it holds nothing beyond its name.
 */
package com.ixmezo.melodysmart;

/**
 * What the connected device runs: its application (with the upgrade service) or its OTAU
 * bootloader. UNKNOWN until discovery has found either.
 */
public enum BootMode {
    BOOT_MODE_UNKNOWN,
    BOOT_MODE_APP,
    BOOT_MODE_OTAU
}
