package com.telrario.common.feedback;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.telrario.common.compat.ChatActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * {@code /<root> help} as built data. Each command carries its kind (typed, toggle or run), its usage, and for toggles its current state. The overview, topic pages and command rows all render from that one table.
 */
public final class Help {

    /** Entries per help page by default. */
    public static final int DEFAULT_PER_PAGE = 8;

    private final Voice voice;
    /** Root used for the overview header, help links and the "all commands" line. */
    private final String root;
    /** Overview order. */
    private final List<Topic> topics;
    private final int perPage;

    /** Row treatment for one help entry. */
    private enum Kind {
        /** Links and suggests the full command with its usage. */
        TYPE,
        /** Shows the state as green on or faint off, with a button that flips it. */
        TOGGLE,
        /** Shows a press-to-run button after the link that runs the command. */
        RUN
    }

    private record Cmd(String topic, String root, String name, String args, Kind kind, BooleanSupplier state) {
        /** The full command: {@link #root}-prefixed, or the bare {@code /<name>} for a command without a root. */
        String full() {
            // Root "vs" with name "grow" gives "/vs grow". An empty root gives "/grow".
            return root.isEmpty() ? "/" + name : "/" + root + " " + name;
        }

        /** The usage shown beside the name. A toggle's is hidden since its row has its own on/off button. */
        String shownArgs() {
            return kind == Kind.TOGGLE ? "" : args;
        }
    }

    /** A topic's command rows, in the order they were added. */
    private record Topic(String id, String root, boolean folded, List<Cmd> cmds) {
    }

    private Help(Voice voice, String root, List<Topic> topics, int perPage) {
        this.voice = voice;
        this.root = root;
        this.topics = topics;
        this.perPage = perPage;
    }

    public static Builder builder(Voice voice, String root) {
        return new Builder(voice, root);
    }

    public static final class Builder {
        private final Voice voice;
        private final String root;
        private final List<Topic> topics = new ArrayList<>();

        private String topicId;
        private String topicRoot;
        private boolean folded;
        private List<Cmd> cmds;
        private int perPage = DEFAULT_PER_PAGE;

        private Builder(Voice voice, String root) {
            this.voice = voice;
            this.root = root;
        }

        /** Opens a topic; commands added after belong to it. Resets the previous topic's root override. */
        public Builder topic(String id) {
            // Commit the previous topic first, so it keeps its own root and fold flag.
            close();
            topicId = id;
            // Each topic starts on the builder's root. root(...) must come before the commands it
            // should cover.
            topicRoot = root;
            folded = false;
            cmds = new ArrayList<>();
            return this;
        }

        /** Routes this topic's commands under a different root. */
        public Builder root(String root) {
            // Commands already added keep their old root. The topic header uses whatever value is
            // current at close.
            topicRoot = root;
            return this;
        }

        /** Folds this topic's commands out of the overview, which then shows just the link and a blurb. */
        public Builder folded() {
            folded = true;
            return this;
        }

        public Builder cmd(String name) {
            return cmd(name, "");
        }

        /** A command typed into chat: its link suggests the full command, with its usage beside the name. */
        public Builder cmd(String name, String args) {
            return add(name, args, Kind.TYPE, null);
        }

        /** A command whose row carries a button that runs it in place. */
        public Builder run(String name) {
            return add(name, "", Kind.RUN, null);
        }

        /** A boolean command whose state reads as green on or faint off beside a button that turns it off or on. */
        public Builder toggle(String name, BooleanSupplier on) {
            return add(name, "[on|off]", Kind.TOGGLE, on);
        }

        public Builder perPage(int lines) {
            // Clamped so a page always holds at least one entry.
            perPage = Math.max(1, lines);
            return this;
        }

        public Help build() {
            // Commits the topic still open. A topic with no commands is still listed.
            close();
            return new Help(voice, root, List.copyOf(topics), perPage);
        }

        private Builder add(String name, String args, Kind kind, BooleanSupplier state) {
            // cmds stays null until the first topic(...), so adding earlier fails fast.
            if (cmds == null) throw new IllegalStateException("Help: call topic(...) before adding commands");
            cmds.add(new Cmd(topicId, topicRoot, name, args, kind, state));
            return this;
        }

        private void close() {
            // List.copyOf snapshots the rows, so the built Help cannot change afterwards.
            if (topicId != null) topics.add(new Topic(topicId, topicRoot, folded, List.copyOf(cmds)));
            topicId = null;
        }
    }

    // --- command tree ---

    /** Makes a bare {@code /<root>} print the overview and adds the {@code help} subtree to it. */
    public <S> LiteralArgumentBuilder<S> attach(LiteralArgumentBuilder<S> node) {
        return node.executes(c -> overview(1)).then(helpCommand());
    }

    /** The {@code help [topic|page] [page]} subtree on its own, for commands that fork by first argument. */
    public <S> LiteralArgumentBuilder<S> helpCommand() {
        return LiteralArgumentBuilder.<S>literal("help")
                .executes(c -> overview(1))
                .then(RequiredArgumentBuilder.<S, String>argument("topic", StringArgumentType.word())
                        .suggests((c, b) -> {
                            for (String t : topicIds())
                                if (t.startsWith(b.getRemainingLowerCase())) b.suggest(t);
                            return b.buildFuture();
                        })
                        .executes(c -> show(StringArgumentType.getString(c, "topic"), 1))
                        .then(RequiredArgumentBuilder.<S, Integer>argument("page", IntegerArgumentType.integer(1))
                                .executes(c -> show(StringArgumentType.getString(c, "topic"),
                                        IntegerArgumentType.getInteger(c, "page")))));
    }

    public List<String> topicIds() {
        List<String> ids = new ArrayList<>(topics.size());
        for (Topic t : topics) ids.add(t.id());
        return Collections.unmodifiableList(ids);
    }

    /** A bare number is a page of the overview; anything else is a topic, 0 on a miss. */
    public int show(String topicOrPage, int page) {
        String id = topicOrPage.toLowerCase(Locale.ROOT);
        // The isEmpty check is needed because allMatch is true on an empty string. "3" opens
        // overview page 3 and ignores page, while "grow" opens topic "grow" at page.
        return id.chars().allMatch(Character::isDigit) && !id.isEmpty()
                ? overview(pageNumber(id))
                : topic(id, page);
    }

    /** Reads an all-digit page number, taking one too large for an int as the largest page. */
    private static int pageNumber(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Lists the topics, one line each. A single topic skips the overview and renders it directly. */
    public int overview(int page) {
        // With one topic, the overview is that topic's page. topic() then leaves out the "all
        // commands" link, which would only lead back here.
        if (topics.size() == 1) return topic(topics.get(0).id(), page);
        Paging paging = Paging.of(topics.size(), perPage, page);

        voice.chat(header(null, "/" + root));

        for (Topic entry : topics.subList(paging.from(), paging.to())) {
            MutableComponent line = Component.literal(" ").append(topicLink(entry))
                    .append(Component.literal(":").withStyle(Palette.FAINT));
            // A folded topic shows its blurb instead of command links. Its commands appear only on
            // its own page.
            if (entry.folded()) {
                line.append(Component.literal(" ")).append(Component
                        .translatable(HelpKeys.topicBlurb(voice.modId(), entry.id()))
                        .withStyle(ChatFormatting.GRAY));
            } else for (Cmd cmd : entry.cmds()) {
                line.append(Component.literal(" ")).append(cmdLink(cmd, false));
            }
            voice.chat(line);
        }

        MutableComponent footer = Component.literal(" ")
                .append(Component.translatable("telrario_feedback.help.hint")
                        .withStyle(Palette.FAINT, ChatFormatting.ITALIC));
        if (!paging.single()) {
            // The command ends in a space so the page number can be appended: "/vs help " + 2
            // gives "/vs help 2", which show() reads as an overview page.
            footer.append(Component.literal("  ")).append(pager(paging, "/" + root + " help "));
        }
        voice.chat(footer);
        return 1;
    }

    /** Renders one page of a topic; 0 with an error line when the topic is unknown. */
    public int topic(String id, int page) {
        Topic t = find(id);
        if (t == null) {
            voice.error("telrario_feedback.help.unknown", id, String.join(", ", topicIds())).send();
            return 0;
        }
        Paging p = Paging.of(t.cmds().size(), perPage, page);

        // The header leaves out the command when the topic has an empty root.
        voice.chat(header(Component.translatable(HelpKeys.topic(voice.modId(), t.id())),
                t.root().isEmpty() ? null : "/" + t.root()));

        for (Cmd c : t.cmds().subList(p.from(), p.to())) voice.chat(row(c));

        // With a single topic there is no overview to return to, so only the pager is shown.
        if (topics.size() == 1) {
            if (!p.single()) voice.chat(Component.literal(" ")
                    .append(pager(p, "/" + root + " help " + t.id() + " ")));
            return 1;
        }

        MutableComponent footer = Component.literal(" ")
                .append(Component.translatable("telrario_feedback.help.all")
                        .withStyle(s -> s.withColor(Palette.LINK)
                                .withClickEvent(ChatActions.runCommand("/" + root + " help"))
                                .withHoverEvent(ChatActions.showText(Component.translatable("telrario_feedback.help.all.hover")))));
        if (!p.single()) {
            footer.append(Component.literal("  "))
                    .append(pager(p, "/" + root + " help " + t.id() + " "));
        }
        voice.chat(footer);
        return 1;
    }

    // --- chrome ---

    private Topic find(String id) {
        for (Topic t : topics) if (t.id().equals(id)) return t;
        return null;
    }

    private boolean hasTopic(String id) {
        return find(id) != null;
    }

    /** A struck rule, the voice's name, an optional subtitle and command, and a closing rule. */
    private Component header(Component subtitle, String command) {
        MutableComponent line = Component.empty()
                .append(rule()).append(Component.literal(" "))
                .append(Component.literal(voice.name()).withStyle(voice.accent(), ChatFormatting.BOLD));
        // The subtitle is copied before restyling, so the caller's component keeps its style.
        if (subtitle != null) line.append(Component.literal(" · ").withStyle(Palette.FAINT))
                .append(subtitle.copy().withStyle(ChatFormatting.WHITE));
        if (command != null) line.append(Component.literal("  " + command).withStyle(Palette.COMMAND));
        return line.append(Component.literal(" ")).append(rule());
    }

    /** Ten struck spaces, the filler of a help rule. */
    private static MutableComponent rule() {
        return Component.literal("          ")
                .withStyle(Palette.FAINT, ChatFormatting.STRIKETHROUGH);
    }

    private static Component pager(Paging p, String command) {
        MutableComponent prev = Component.translatable("telrario_feedback.help.prev");
        MutableComponent next = Component.translatable("telrario_feedback.help.next");
        // For example, "  2/5  ", padded on both sides so it stands apart from the prev and next
        // labels.
        Component count = Component.literal("  " + p.page() + "/" + p.pages() + "  ").withStyle(Palette.FAINT);
        return Component.empty()
                .append(p.hasPrev() ? pageLink(prev, command + (p.page() - 1), p.page() - 1)
                        : prev.withStyle(Palette.FAINT))
                .append(count)
                .append(p.hasNext() ? pageLink(next, command + (p.page() + 1), p.page() + 1)
                        : next.withStyle(Palette.FAINT));
    }

    private static Component pageLink(MutableComponent label, String command, int page) {
        return label.withStyle(s -> s.withColor(Palette.LINK)
                .withClickEvent(ChatActions.runCommand(command))
                .withHoverEvent(ChatActions.showText(Component.translatable("telrario_feedback.help.page", page))));
    }

    // --- rows ---

    /** One command in a topic: its link, for a toggle its state and an on/off button, for a {@link Kind#RUN run} command a run button, then its description. */
    private Component row(Cmd cmd) {
        MutableComponent line = Component.literal(" ").append(cmdLink(cmd, true));
        if (cmd.kind() == Kind.TOGGLE) {
            // The state is read each time the row renders, so it shows the value at that moment.
            boolean on = cmd.state().getAsBoolean();
            line.append(Component.literal(" "))
                    .append(on ? Component.translatable("telrario_feedback.help.on").withStyle(ChatFormatting.GREEN)
                            : Component.translatable("telrario_feedback.help.off").withStyle(Palette.FAINT))
                    .append(Component.literal(" "))
                    .append(runButton(on ? "telrario_feedback.help.turn_off" : "telrario_feedback.help.turn_on",
                            cmd.full() + (on ? " off" : " on"), on ? Palette.DANGER : Palette.BUTTON));
        } else if (cmd.kind() == Kind.RUN) {
            line.append(Component.literal(" "))
                    .append(runButton("telrario_feedback.help.run", cmd.full(), Palette.BUTTON));
        }
        return line.append(Component.literal(" – ").withStyle(Palette.FAINT))
                .append(Component.translatable(HelpKeys.command(voice.modId(), cmd.topic(), cmd.name())).withStyle(ChatFormatting.GRAY));
    }

    /** A bracketed press-to-run button whose hover spells out {@code command}. */
    private static Component runButton(String labelKey, String command, ChatFormatting colour) {
        // This runs the real command rather than a registered action, so it never expires or gets
        // used up.
        return Line.button(Component.translatable(labelKey),
                Component.translatable("telrario_feedback.help.run.hover", command), colour,
                ChatActions.runCommand(command), null);
    }

    /** The command part ({@code name}, plus its usage when asked) with a suggest-to-fill click and a hover spelling it out; flat, so it composes inside a row. */
    private Component cmdLink(Cmd cmd, boolean withArgs) {
        MutableComponent hover = Component.literal(cmd.full()).withStyle(Palette.COMMAND);
        // The hover shows the raw args even for a toggle, whose label hides them.
        if (!cmd.args().isEmpty()) hover.append(Component.literal(" " + cmd.args()).withStyle(Palette.ARGS));
        hover.append(Component.literal("\n"))
                .append(Component.translatable(HelpKeys.command(voice.modId(), cmd.topic(), cmd.name())).withStyle(ChatFormatting.WHITE));
        String detail = HelpKeys.detail(voice.modId(), cmd.topic(), cmd.name());
        // The detail line appears only when the language has the key, so a missing entry never
        // shows a raw key.
        if (Language.getInstance().has(detail)) {
            hover.append(Component.literal("\n"))
                    .append(Component.translatable(detail).withStyle(ChatFormatting.GRAY));
        }
        hover.append(Component.literal("\n"))
                .append(Component.translatable("telrario_feedback.help.click_to_type").withStyle(Palette.FAINT));

        // A trailing space when args are expected lets the user type the value straight away: "/vs
        // speed " versus "/vs info".
        String typed = cmd.args().isEmpty() ? cmd.full() : cmd.full() + " ";
        MutableComponent label = Component.empty();
        label.append(Component.literal(cmd.name()).withStyle(Palette.COMMAND));
        if (withArgs && !cmd.shownArgs().isEmpty()) label.append(Component.literal(" " + cmd.shownArgs()).withStyle(Palette.ARGS));
        // Only click and hover are set. Colours stay on the child parts, so the link sits inside a
        // row without changing it.
        return label.withStyle(s -> s.withClickEvent(ChatActions.suggestCommand(typed))
                .withHoverEvent(ChatActions.showText(hover)));
    }

    /** A topic name in the overview: a click opens the topic's help page. */
    private Component topicLink(Topic entry) {
        Component title = Component.translatable(HelpKeys.topic(voice.modId(), entry.id()));
        // The title is copied before styling, so the hover reuses it without the link colour.
        return title.copy().withStyle(s -> s.withColor(Palette.LINK)
                .withClickEvent(ChatActions.runCommand("/" + root + " help " + entry.id()))
                .withHoverEvent(ChatActions.showText(Component.translatable("telrario_feedback.help.open_topic", title))));
    }
}
