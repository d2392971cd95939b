// Stand-in for the client's run arguments (RunArgs) under intermediary names.
package net.minecraft;

public class class_542 {
}
