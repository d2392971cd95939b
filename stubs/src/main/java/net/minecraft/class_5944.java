// Stand-in for a shader program (ShaderProgram) under intermediary names.
package net.minecraft;

public class class_5944 {
}
