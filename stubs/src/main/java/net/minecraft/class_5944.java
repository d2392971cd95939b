// Stand-in for a shader program (ShaderProgram) under intermediary names; the game renderer loads one.
package net.minecraft;

public class class_5944 {
}
