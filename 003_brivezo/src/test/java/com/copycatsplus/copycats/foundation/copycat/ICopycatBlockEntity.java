// Test fixture: the Copycats mod's block entity interface, which BuildPrint looks up by name (FlywheelGhosts).
package com.copycatsplus.copycats.foundation.copycat;

public interface ICopycatBlockEntity {
}
