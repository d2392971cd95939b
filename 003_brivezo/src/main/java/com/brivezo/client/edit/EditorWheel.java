package com.brivezo.client.edit;

public final class EditorWheel {
    /** What one notch of the mouse wheel does. */
    public enum Job {
        /** Cycle to another tool. */
        NEXT_TOOL("tool"),
        /** The free camera's travel speed. */
        CAMERA_SPEED("speed"),
        /** Push/pull the build. */
        PUSH_BUILD("push"),
        /** Move a side of the box. */
        MOVE_SIDE("box"),
        /** Move the held corner. */
        MOVE_CORNER("corner"),
        /** Change the magic selection's mode. */
        MAGIC_MODE("magic");

        private final String key;
        Job(String key) { this.key = key; }

        /**
         * For example, MOVE_SIDE gives "buildprint.editor.wheel.box".
         */
        public String hint() { return "buildprint.editor.wheel." + key; }
    }

    private EditorWheel() {}

    /** What is currently held in the editor. */
    public enum Holding {
        /** Nothing held. */
        NOTHING,
        /** A build. */
        BUILD,
        /** A side of the box. */
        BOX,
        /** A single corner of the box. */
        CORNER,
        /** A magic selection. */
        MAGIC
    }

    /** What the wheel does given what is held, the camera, Ctrl and Alt. Alt, or
     *  Ctrl without the free camera, always cycles tools; Ctrl with the free
     *  camera sets the camera speed. */
    public static Job job(Holding holding, boolean fly, boolean ctrl, boolean alt) {
        // && binds tighter than ||, so this reads alt || (ctrl && !fly).
        if (alt || ctrl && !fly) return Job.NEXT_TOOL;
        // Reaching here with Ctrl implies the free camera.
        if (ctrl) return Job.CAMERA_SPEED;
        return switch (holding) {
            // With nothing held, the wheel sets camera speed in flight and otherwise cycles tools.
            case NOTHING -> fly ? Job.CAMERA_SPEED : Job.NEXT_TOOL;
            case BUILD -> Job.PUSH_BUILD;
            case BOX -> Job.MOVE_SIDE;
            case CORNER -> Job.MOVE_CORNER;
            case MAGIC -> Job.MAGIC_MODE;
        };
    }
}
