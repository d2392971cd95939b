package com.telrario.common.edit;

import java.util.Map;
import java.util.Set;

/**
 * The permissions the server grants, from its Axiom {@code restrictions} packet. A permission
 * is checked against itself and then its parents; the first one allowed or denied decides.
 */
final class AxiomPermissions {
    static final String ALL = "axiom.all";
    static final String BUILD_NBT = "axiom.build.nbt";
    static final String ENTITY_SPAWN = "axiom.entity.spawn";
    static final String ENTITY_DELETE = "axiom.entity.delete";

    /** Child to parent; a permission not listed here has no parent. */
    private static final Map<String, String> PARENT = Map.of(
            "axiom.build.*", "axiom.*",
            BUILD_NBT, "axiom.build.*",
            ENTITY_SPAWN, "axiom.entity.*",
            ENTITY_DELETE, "axiom.entity.*");

    /**
     * This grant reaches the build permissions through their parent chain. axiom.entity.* has no
     * parent in PARENT, so the entity permissions are denied by default.
     */
    static final AxiomPermissions DEFAULT = new AxiomPermissions(Set.of("axiom.*"), Set.of());

    private final Set<String> allowed;
    private final Set<String> denied;

    AxiomPermissions(Set<String> allowed, Set<String> denied) {
        this.allowed = allowed;
        this.denied = denied;
    }

    boolean has(String permission) {
        // Granting axiom.all allows everything, even permissions listed as denied.
        if (allowed.contains(ALL)) return true;
        String p = permission;
        while (p != null) {
            if (allowed.contains(p)) return true;
            // Each level checks allowed before denied, so a permission in both sets counts as
            // allowed. A permission that is in neither set and has no parent is denied.
            if (denied.contains(p)) return false;
            p = PARENT.get(p);
        }
        return false;
    }
}
