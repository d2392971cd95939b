// Stand-in for the Fabric rendering API's mesh of quads (compile-only for the Fabric-injected submit methods).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface Mesh extends MeshView {
}
