/*
 * Console message levels, declared from DEBUG to ERROR in ordinal order.
 */
package space.webgui.wmc.api;

public enum ConsoleLevel {
  DEBUG, INFO, WARNING, ERROR
}
