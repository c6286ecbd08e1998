/*
 * Enumerates five menu kinds whose constant names start lowercase.
 */
package io.github.eldevex.snl.core.domain.enumeration;

public enum MenuType {
    link,
    dropDown,
    icon,
    separator,
    extLink
}
