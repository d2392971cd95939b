// Stand-in for com.mojang.serialization.JsonOps: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.serialization;

public class JsonOps {
}
