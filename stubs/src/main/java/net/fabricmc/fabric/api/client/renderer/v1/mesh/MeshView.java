// Stand-in for the Fabric rendering API's read-only mesh of quads (compile-only for the Fabric-injected submit methods).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MeshView {
    int size();
}
