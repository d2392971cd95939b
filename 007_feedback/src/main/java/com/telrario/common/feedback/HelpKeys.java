package com.telrario.common.feedback;

/** Translation keys of a mod's {@link Help} pages: {@code <mod>.help.<topic>[.blurb]}, {@code <mod>.help.<topic>.<command>[.detail]}. */
public final class HelpKeys {

    private HelpKeys() {
    }

    /** A topic's title. */
    public static String topic(String modId, String topic) {
        return modId + ".help." + topic;
    }

    /** The line that stands for a folded topic in the overview. */
    public static String topicBlurb(String modId, String topic) {
        return topic(modId, topic) + ".blurb";
    }

    /** A command's one-line description. */
    public static String command(String modId, String topic, String name) {
        return topic(modId, topic) + "." + name;
    }

    /** A command's longer hover text, shown only when the language has it. */
    public static String detail(String modId, String topic, String name) {
        return command(modId, topic, name) + ".detail";
    }
}
