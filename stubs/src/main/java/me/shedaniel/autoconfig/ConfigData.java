// Stand-in for AutoConfig's config data marker type.
package me.shedaniel.autoconfig;

public interface ConfigData {
}
