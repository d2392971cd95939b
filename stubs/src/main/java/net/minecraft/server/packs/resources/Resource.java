// Stand-in for a game resource: opens its bytes.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    InputStream open() throws IOException;
}
