// Stand-in for the game's chat visibility option (the game spells it so).
package net.minecraft.world.entity.player;

public enum ChatVisiblity { FULL, SYSTEM, HIDDEN }
