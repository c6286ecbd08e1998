package io.github.eldevex.snl.core.domain.enumeration;

/**
 * Menu level - not the real nested level
 *
 * LEVEL_1 menu on nav bar
 * LEVEL_2 title in dropdown
 * LEVEL_3 item in dropdown
 *
 */

public enum MenuLevel {
    LEVEL_1,
    LEVEL_2,
    LEVEL_3
}
