// Stand-in for the frame capturer (TracyFrameCapturer) under intermediary names.
package net.minecraft;

public class class_10219 {
}
