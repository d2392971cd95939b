/*
 * Builds a settings screen that shows each mod's configuration pages as tabs, with options in two
 * columns or, while a search is active, as a flat list of matches. rebuild discards and recreates
 * every widget from ConfigManager.CONFIG after each tab switch, search edit, undo or apply.
 * updateWidgets runs every frame to place rows at the current scroll offset and refresh labels and
 * enabled state. Button clicks reach their behaviour through the actions map, and the list scrolls
 * by mouse wheel or by dragging a scrollbar drawn beside the content.
 */
package net.caffeinemc.mods.sodium.client.gui;

import gg.quavitia.graphite.frame.FrameManager;
import gg.quavitia.graphite.render.MenuBlur;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceLinkedOpenHashMap;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.api.config.option.SteppedValidator;
import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.config.search.SearchQuerySession;
import net.caffeinemc.mods.sodium.client.config.search.TextSource;
import net.caffeinemc.mods.sodium.client.config.structure.BooleanOption;
import net.caffeinemc.mods.sodium.client.config.structure.EnumOption;
import net.caffeinemc.mods.sodium.client.config.structure.ExternalButtonOption;
import net.caffeinemc.mods.sodium.client.config.structure.ExternalPage;
import net.caffeinemc.mods.sodium.client.config.structure.IntegerOption;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.caffeinemc.mods.sodium.client.config.structure.OptionPage;
import net.caffeinemc.mods.sodium.client.config.structure.Page;
import net.caffeinemc.mods.sodium.client.data.fingerprint.HashedFingerprint;
import net.caffeinemc.mods.sodium.client.gui.screen.ConfigCorruptedScreen;
import net.caffeinemc.mods.sodium.client.services.PlatformRuntimeInformation;
import net.caffeinemc.mods.sodium.client.util.ScissorUtil;
import net.minecraft.unmapped.C_16178213;
import net.minecraft.unmapped.C_42672517;
import net.minecraft.unmapped.C_52592795;
import net.minecraft.unmapped.C_63401380;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_98399068;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Mouse;

/**
 * Undo and apply act on the shared ConfigManager.CONFIG, so pending edits live there and not in
 * this screen.
 */
public class VideoSettingsScreen extends C_85740840 {
    private static final int KEY_ESCAPE = 1;
    private static final int KEY_T = 20;
    private static final int KEY_P = 25;
    /**
     * Two option columns of 150 with a gap of 4 give a content width of 304.
     */
    private static final int OPTION_WIDTH = 150;
    private static final int OPTION_GAP = 4;
    private static final int OPTION_HEIGHT = 20;

    /**
     * Shown again when Done or Escape is used, and passed to C_42672517 on the P shortcut.
     */
    public final C_85740840 prevScreen;
    @Nullable
    private final OptionPage initiallyFocusedPage;

    /**
     * Maps each button made by addButton to its Runnable; m_30778170 looks clicks up here, and
     * rebuild clears it along with the widgets.
     */
    private final Reference2ReferenceLinkedOpenHashMap<C_85125467, Runnable> actions = new Reference2ReferenceLinkedOpenHashMap<>();
    /**
     * One entry per page header or scrollable widget, holding its unscrolled y; widgets absent
     * from this list are treated as fixed by renderFixedButtons.
     */
    private final List<OptionRow> optionRows = new ArrayList<>();

    @Nullable
    private ModOptions selectedMod;
    @Nullable
    private C_16178213 searchField;
    @Nullable
    private SearchQuerySession searchQuery;
    @Nullable
    private List<Option.OptionNameSource> filteredOptions;
    private String searchText = "";
    private boolean searchFocused;

    /**
     * listTop and listBottom bound the visible list area, listHeight is the full content height
     * from buildOptionRows, and scrollAmount is a pixel offset that updateWidgets clamps.
     */
    private int listTop;
    private int listBottom;
    private int scrollAmount;
    private int listHeight;
    /**
     * Copy of anyOptionChanged from the last updateWidgets; while true, Escape is swallowed by the
     * key handler.
     */
    private boolean hasPendingChanges;

    private int contentX;
    private int contentWidth;

    @Nullable
    private C_85125467 undoButton;
    @Nullable
    private C_85125467 doneButton;
    @Nullable
    private C_85125467 applyButton;

    /**
     * Set by a left press on the scrollbar track and cleared by a left release; while set, drag
     * events only move the scroll.
     */
    private boolean draggingScrollbar;

    private VideoSettingsScreen(C_85740840 prevScreen) {
        this(prevScreen, null);
    }

    /**
     * Option values are reset from their bindings so the screen opens without edits left over from
     * an earlier unapplied session.
     */
    private VideoSettingsScreen(C_85740840 prevScreen, @Nullable OptionPage initiallyFocusedPage) {
        this.prevScreen = prevScreen;
        this.initiallyFocusedPage = initiallyFocusedPage;

        this.checkPromptTimers();

        ConfigManager.CONFIG.resetAllOptionsFromBindings();
    }

    public static C_85740840 createScreen(C_85740840 currentScreen) {
        return createScreen(currentScreen, null);
    }

    /**
     * A read-only options file sends the user to ConfigCorruptedScreen, which gets a constructor
     * reference to build this screen later.
     */
    public static C_85740840 createScreen(C_85740840 currentScreen, @Nullable OptionPage initiallyFocusedPage) {
        if (SodiumClientMod.options().isReadOnly()) {
            return new ConfigCorruptedScreen(currentScreen, VideoSettingsScreen::new);
        }

        return new VideoSettingsScreen(currentScreen, initiallyFocusedPage);
    }

    @Override
    public void m_41805697() {
        ConfigManager.CONFIG.invalidateGlobalRebuildDependents();
        this.searchQuery = ConfigManager.CONFIG.startSearchQuery();
        this.rebuild();
        if (this.initiallyFocusedPage != null) {
            this.selectPage(this.initiallyFocusedPage);
        }
    }

    private void rebuild() {
        // Widgets, actions and rows are cleared together so no stale button keeps an action or
        // row; ids taken from the list size restart at zero.
        this.f_78519977.clear();
        this.actions.clear();
        this.optionRows.clear();

        List<ModOptions> mods = ConfigManager.CONFIG.getModOptions().stream()
                .filter(mod -> !mod.pages().isEmpty())
                .toList();
        // Keeps the current tab across rebuilds; if that mod no longer has pages, the first
        // remaining mod is chosen, or null when none is left.
        if (this.selectedMod == null || !mods.contains(this.selectedMod)) {
            this.selectedMod = mods.isEmpty() ? null : mods.getFirst();
        }

        // Centres the two columns: with a width of 400, contentX is 200 - 150 - 2 = 48 and the
        // content runs from 48 to 352.
        this.contentX = this.f_05230747 / 2 - OPTION_WIDTH - 2;
        this.contentWidth = OPTION_WIDTH * 2 + OPTION_GAP;

        int tabX = this.contentX;
        for (ModOptions mod : mods) {
            // Tab width is the label width plus 16, clamped to 60..110; a 30-pixel label gives 60
            // and a 120-pixel label gives 110.
            int tabWidth = Math.clamp(this.f_11884601.m_09235706(mod.name()) + 16, 60, 110);
            C_85125467 tab = this.addButton(tabX, 20, tabWidth, OPTION_HEIGHT, mod.name(), () -> {
                this.selectedMod = mod;
                this.filteredOptions = null;
                this.scrollAmount = 0;
                this.rebuild();
            });
            tab.f_89460239 = mod != this.selectedMod;
            tabX += tabWidth + OPTION_GAP;
        }

        int searchWidth = 110;
        // Focus is read from the old field before it is replaced, so typing keeps focus through
        // the rebuild that each keystroke causes.
        this.searchFocused = this.searchField != null && this.searchField.m_88884748();
        // The field is 110 - 22 = 88 wide, leaving a 2-pixel gap and a 20-pixel square for the "x"
        // clear button at the right edge.
        this.searchField = new C_16178213(0, this.f_11884601,
                this.contentX + this.contentWidth - searchWidth, 20, searchWidth - OPTION_HEIGHT - 2, OPTION_HEIGHT);
        this.searchField.m_59977312(200);
        this.searchField.m_31911570(this.searchText);
        this.searchField.m_80431871(this.new SearchListener());
        this.searchField.m_15958311(this.searchFocused);
        this.addButton(this.contentX + this.contentWidth - OPTION_HEIGHT, 20, OPTION_HEIGHT, OPTION_HEIGHT,
                "x", this::clearSearch);

        // The list spans from y 48 to 32 pixels above the bottom; the bottom buttons sit at height
        // - 28, below the list.
        this.listTop = 48;
        this.listBottom = this.f_07021018 - 32;
        this.buildOptionRows(this.contentX, this.contentWidth);

        // Done is 200 wide and starts 100 left of centre; Undo sits 70 to its left and Apply 205
        // to its right, each 65 wide with a 5-pixel gap.
        int doneX = this.f_05230747 / 2 - 100;
        int bottomY = this.f_07021018 - 28;
        this.undoButton = this.addButton(doneX - 70, bottomY, 65, OPTION_HEIGHT,
                new C_52592795("sodium.options.buttons.undo").m_42269114(), () -> {
                    ConfigManager.CONFIG.resetAllOptionsFromBindings();
                    this.rebuild();
                });
        this.doneButton = this.addButton(doneX, bottomY, 200, OPTION_HEIGHT,
                new C_52592795("gui.done").m_42269114(), () -> this.f_78495264.m_52715402(this.prevScreen));
        this.applyButton = this.addButton(doneX + 205, bottomY, 65, OPTION_HEIGHT,
                new C_52592795("sodium.options.buttons.apply").m_42269114(), () -> {
                    ConfigManager.CONFIG.applyAllOptions();
                    this.rebuild();
                });

        // Called right away so positions and labels are correct before the first frame draws them.
        this.updateWidgets();
    }

    /**
     * Lays rows out in unscrolled coordinates from listTop. Example: a page with three options
     * puts its header at 48, options at 62 (left and right) and 86 (left), then ends at 86 + 24 +
     * 10 = 120, giving a listHeight of 72.
     */
    private void buildOptionRows(int x, int width) {
        int y = this.listTop;

        if (this.filteredOptions != null) {
            for (Option.OptionNameSource source : this.filteredOptions) {
                this.addOptionRow(source.getOption(), x, y, width);
                y += OPTION_HEIGHT + OPTION_GAP;
            }
        } else if (this.selectedMod != null) {
            for (Page page : this.selectedMod.pages()) {
                this.optionRows.add(OptionRow.header(page.name().m_42269114(), y));
                y += 14;
                if (page instanceof OptionPage optionPage) {
                    // The column resets per page but carries across groups, so groups of one page
                    // flow into each other without a forced line break.
                    int column = 0;
                    for (OptionGroup group : optionPage.groups()) {
                        for (Option option : group.options()) {
                            this.addOptionRow(option, x + column * (OPTION_WIDTH + OPTION_GAP), y, OPTION_WIDTH);
                            column = (column + 1) % 2;
                            if (column == 0) {
                                y += OPTION_HEIGHT + OPTION_GAP;
                            }
                        }
                    }
                    // A page with an odd number of options still advances past its half-filled
                    // last line.
                    if (column != 0) {
                        y += OPTION_HEIGHT + OPTION_GAP;
                    }
                } else if (page instanceof ExternalPage externalPage) {
                    // External pages get a single full-width button whose consumer receives this
                    // screen.
                    this.addButtonRow(x, y, width, externalPage.name().m_42269114(), externalPage.currentScreenConsumer());
                    y += OPTION_HEIGHT + OPTION_GAP;
                }

                y += 10;
            }
        }

        // Zero when nothing was laid out, so scrolling and the scrollbar stay disabled.
        this.listHeight = Math.max(0, y - this.listTop);
    }

    /**
     * Booleans toggle, enums cycle, integers get a slider and external options call their
     * consumer; any other Option subtype throws.
     */
    private void addOptionRow(Option option, int x, int y, int width) {
        switch (option) {
            case BooleanOption booleanOption -> this.addButtonRow(option, x, y, width, booleanLabel(option, booleanOption),
                    ignored -> booleanOption.modifyValue(!booleanOption.getValidatedValue()));
            case EnumOption<?> enumOption -> this.addButtonRow(option, x, y, width, enumLabel(option, enumOption),
                    ignored -> cycle(enumOption));
            case IntegerOption integerOption -> this.addSliderRow(integerOption, x, y, width);
            case ExternalButtonOption externalOption -> this.addButtonRow(option, x, y, width,
                    option.getName().m_42269114(), externalOption.getCurrentScreenConsumer()::accept);
            default -> throw new IllegalStateException("Unsupported option type: " + option.getClass().getName());
        }
    }

    /**
     * Produces "Name: value", shared by every option kind so labels match between building and
     * per-frame refresh.
     */
    private static String optionLabel(Option option, String value) {
        return option.getName().m_42269114() + ": " + value;
    }

    private static String booleanLabel(Option option, BooleanOption booleanOption) {
        String key = booleanOption.getValidatedValue() ? "options.on" : "options.off";
        return optionLabel(option, new C_52592795(key).m_42269114());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String enumLabel(Option option, EnumOption enumOption) {
        // The raw cast is needed because the value type of EnumOption<?> is unknown here.
        return optionLabel(option, enumOption.getElementName((Enum) enumOption.getValidatedValue()).m_42269114());
    }

    private void addButtonRow(int x, int y, int width, String label, Consumer<C_85740840> action) {
        this.addButtonRow(null, x, y, width, label, action);
    }

    /**
     * Rows made without an option are always enabled in updateWidgets and never show a tooltip.
     */
    private void addButtonRow(@Nullable Option option, int x, int y, int width, String label, Consumer<C_85740840> action) {
        C_85125467 button = this.addButton(x, y, width, OPTION_HEIGHT, label, () -> action.accept(this));
        this.optionRows.add(OptionRow.widget(button, y, option));
    }

    /**
     * The slider runs from 0 to 1; for a range of 0..10 with value 4, the starting progress is
     * 0.4.
     */
    private void addSliderRow(IntegerOption option, int x, int y, int width) {
        SteppedValidator range = option.getSteppedValidator();
        float progress = (float) (option.getValidatedValue() - range.min()) / (range.max() - range.min());
        C_98399068 slider = new C_98399068(
                new C_63401380.C_46965160() {
                    @Override
                    public void m_09649053(int sourceId, boolean value) {
                    }

                    @Override
                    public void m_63185013(int sourceId, String value) {
                    }

                    @Override
                    public void m_46743616(int sourceId, float value) {
                        // Snap the slider position to the nearest step within the allowed range
                        int stepped = range.min() + range.step()
                                * Math.round(value * (range.max() - range.min()) / range.step());
                        option.modifyValue(Math.clamp(stepped, range.min(), range.max()));
                    }
                },
                this.f_78519977.size(),
                x, y,
                optionLabel(option, option.formatValue(option.getValidatedValue()).m_42269114()),
                0.0F,
                1.0F,
                progress,
                (sourceId, text, value) -> optionLabel(option, option.formatValue(option.getValidatedValue()).m_42269114())
        );
        slider.m_85987159(width);
        this.f_78519977.add(slider);
        this.optionRows.add(OptionRow.widget(slider, y, option));
    }

    /**
     * Each button gets the current list size as its id and is registered both for drawing and for
     * click dispatch.
     */
    private C_85125467 addButton(int x, int y, int width, int height, String label, Runnable action) {
        C_85125467 button = new C_85125467(this.f_78519977.size(), x, y, width, height, label);
        this.f_78519977.add(button);
        this.actions.put(button, action);
        return button;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void cycle(EnumOption option) {
        Enum current = (Enum) option.getValidatedValue();
        Enum[] values = (Enum[]) option.getEnumClass().getEnumConstants();
        int direction = C_85740840.m_31868779() ? -1 : 1;
        int index = current.ordinal();
        do {
            index = Math.floorMod(index + direction, values.length);
        } while (!option.isValueAllowed(values[index]));
        option.modifyValue(values[index]);
    }

    /**
     * Runs every frame and after clicks, since values can change without a rebuild.
     */
    private void updateWidgets() {
        // Example: listHeight 500 in a 300-pixel viewport allows scrolling up to 200; wheel
        // overshoot is pulled back here.
        int maxScroll = Math.max(0, this.listHeight - (this.listBottom - this.listTop));
        this.scrollAmount = Math.clamp(this.scrollAmount, 0, maxScroll);

        boolean hasChanges = ConfigManager.CONFIG.anyOptionChanged();
        this.hasPendingChanges = hasChanges;

        for (OptionRow row : this.optionRows) {
            if (row.widget == null) {
                continue;
            }
            int rowY = row.y - this.scrollAmount;
            row.widget.f_24716782 = rowY;
            // A row counts as visible if any part overlaps the list area; a row at scrolled y 30
            // with listTop 48 reaches 50 and is drawn, clipped by the scissor.
            row.widget.f_59331544 = rowY + OPTION_HEIGHT > this.listTop && rowY < this.listBottom;
            row.widget.f_89460239 = row.option == null || row.option.isEnabled();

            // Boolean and enum labels are refreshed because toggling and cycling change values
            // without a rebuild; slider labels come from their own formatter.
            if (row.option instanceof BooleanOption booleanOption) {
                row.widget.f_35112386 = booleanLabel(row.option, booleanOption);
            } else if (row.option instanceof EnumOption<?> enumOption) {
                row.widget.f_35112386 = enumLabel(row.option, enumOption);
            }
        }

        // Undo is shown and enabled only while something has changed; Apply stays visible but is
        // enabled only then.
        if (this.undoButton != null) {
            this.undoButton.f_59331544 = hasChanges;
            this.undoButton.f_89460239 = hasChanges;
        }
        if (this.doneButton != null) {
            this.doneButton.f_89460239 = true;
        }
        if (this.applyButton != null) {
            this.applyButton.f_89460239 = hasChanges;
        }
    }

    /**
     * Resets the text and focus in both the field and the saved copies, because rebuild recreates
     * the field from searchText and searchFocused.
     */
    private void clearSearch() {
        if (this.searchField != null) {
            this.searchField.m_31911570("");
            this.searchField.m_15958311(false);
        }
        this.searchText = "";
        this.searchFocused = false;
        this.filteredOptions = null;
        this.scrollAmount = 0;
        this.rebuild();
    }

    /**
     * Runs on every text change. Leading spaces are stripped and only option-name matches are
     * kept; a blank query returns to page view, while a query with no matches shows an empty list.
     */
    private void search(String query) {
        if (this.searchQuery == null) {
            return;
        }
        this.searchText = query;
        this.searchFocused = this.searchField != null && this.searchField.m_88884748();
        List<? extends TextSource> results = this.searchQuery.getSearchResults(query.stripLeading());
        List<Option.OptionNameSource> matchingOptions = new ArrayList<>();
        for (TextSource result : results) {
            if (result instanceof Option.OptionNameSource source) {
                matchingOptions.add(source);
            }
        }
        this.filteredOptions = query.isBlank() ? null : matchingOptions;
        this.scrollAmount = 0;
        this.rebuild();
    }

    /**
     * Switches to the first mod whose pages contain the page; does nothing if no mod has it, and
     * does not scroll to the page.
     */
    private void selectPage(Page page) {
        for (ModOptions mod : ConfigManager.CONFIG.getModOptions()) {
            if (mod.pages().contains(page)) {
                this.selectedMod = mod;
                this.rebuild();
                return;
            }
        }
    }

    @Override
    public void m_93956703(int mouseX, int mouseY, float delta) {
        this.updateWidgets();

        MenuBlur.getInstance().renderIfNeeded();
        this.m_34695786();

        this.renderFixedButtons(mouseX, mouseY);
        ScissorUtil.withScissor(this.contentX, this.listTop, this.contentWidth, this.listBottom - this.listTop,
                () -> this.renderOptionList(mouseX, mouseY));
        this.renderScrollbar();

        if (this.searchField != null) {
            this.searchField.m_30049367();
        }

        FrameManager.INSTANCE.resetScissor();
        this.renderOptionTooltip(mouseX, mouseY);
    }

    /**
     * Fixed buttons are the tabs, the clear button and the bottom bar, found by checking that no
     * row refers to the widget.
     */
    private void renderFixedButtons(int mouseX, int mouseY) {
        for (C_85125467 button : this.f_78519977) {
            if (this.optionRows.stream().noneMatch(row -> row.widget == button)) {
                button.m_43811351(this.f_78495264, mouseX, mouseY);
            }
        }
    }

    private void renderOptionList(int mouseX, int mouseY) {
        for (OptionRow row : this.optionRows) {
            if (row.header != null) {
                // Headers are not culled; the scissor set by m_93956703 hides those outside the
                // list area.
                this.f_11884601.m_27673420(row.header, this.contentX, row.y - this.scrollAmount, 0xFF_FF_FF);
                continue;
            }
            if (row.widget != null && row.widget.f_59331544) {
                row.widget.m_43811351(this.f_78495264, mouseX, mouseY);
            }
        }
    }

    /**
     * Drawn only when content overflows. Example: viewport 300 and listHeight 600 give a 150-pixel
     * thumb; with maxScroll 300 and scroll 150, thumbY is 48 + 150 * 150 / 300 = 123.
     */
    private void renderScrollbar() {
        int viewportHeight = this.listBottom - this.listTop;
        if (this.listHeight <= viewportHeight) {
            return;
        }

        int trackX = this.contentX + this.contentWidth + 4;
        int thumbHeight = Math.max(16, viewportHeight * viewportHeight / this.listHeight);
        int maxScroll = this.maxScroll();
        int thumbY = this.listTop + (viewportHeight - thumbHeight) * this.scrollAmount / maxScroll;

        this.m_57734177(trackX, this.listTop, trackX + 6, this.listBottom, 0x66_00_00_00);
        this.m_57734177(trackX, thumbY, trackX + 6, thumbY + thumbHeight, 0xFF_80_80_80);
    }

    /**
     * Only the first option row whose widget reports m_26949167 gets a tooltip, and only while the
     * mouse is inside the list area.
     */
    private void renderOptionTooltip(int mouseX, int mouseY) {
        if (mouseX < this.contentX || mouseX >= this.contentX + this.contentWidth || mouseY < this.listTop || mouseY >= this.listBottom) {
            return;
        }

        for (OptionRow row : this.optionRows) {
            if (row.option != null && row.widget != null && row.widget.m_26949167()) {
                this.m_56774112(row.option.getTooltip().m_42269114(), mouseX, mouseY);
                return;
            }
        }
    }

    private int maxScroll() {
        return Math.max(0, this.listHeight - (this.listBottom - this.listTop));
    }

    @Override
    protected void m_30778170(C_85125467 button) {
        Runnable action = this.actions.get(button);
        if (action != null) {
            action.run();
        }
    }

    @Override
    protected void m_23755539(int mouseX, int mouseY, int button) {
        // A left press on the track starts a drag and skips all other click handling.
        if (button == 0 && this.isOverScrollbar(mouseX, mouseY)) {
            this.draggingScrollbar = true;
            this.setScrollFromScrollbar(mouseY);
            return;
        }

        if (this.searchField != null) {
            this.searchField.m_27301372(mouseX, mouseY, button);
        }
        // Option rows only take clicks inside the list area, where they are not clipped.
        if (mouseY < this.listTop || mouseY >= this.listBottom) {
            for (OptionRow row : this.optionRows) {
                if (row.widget != null) {
                    row.widget.f_59331544 = false;
                }
            }
        }
        super.m_23755539(mouseX, mouseY, button);
        // Restores the f_59331544 flags that were cleared for clicks outside the list area, and
        // picks up any value the click changed.
        this.updateWidgets();
    }

    @Override
    protected void m_52921597(int mouseX, int mouseY, int button, long mouseLastClicked) {
        // While dragging, drag events only move the scroll and are not passed on.
        if (this.draggingScrollbar) {
            this.setScrollFromScrollbar(mouseY);
            return;
        }
        super.m_52921597(mouseX, mouseY, button, mouseLastClicked);
    }

    @Override
    protected void m_47537840(int mouseX, int mouseY, int button) {
        if (button == 0) {
            this.draggingScrollbar = false;
        }
        super.m_47537840(mouseX, mouseY, button);
    }

    @Override
    protected void m_29116903(char typedChar, int keyCode) {
        if (keyCode == KEY_ESCAPE && this.hasPendingChanges) {
            return;
        }
        if (this.searchField != null && this.searchField.m_88884748() && this.searchField.m_47314154(typedChar, keyCode)) {
            return;
        }
        if (keyCode == KEY_P && C_85740840.m_31868779()) {
            this.f_78495264.m_52715402(new C_42672517(this.prevScreen, this.f_78495264.f_58088711));
        } else if (keyCode == KEY_T && this.searchField != null) {
            this.searchField.m_15958311(true);
        } else if (keyCode == KEY_ESCAPE) {
            this.f_78495264.m_52715402(this.prevScreen);
        } else {
            super.m_29116903(typedChar, keyCode);
        }
    }

    @Override
    public void m_29921564() {
        // Each wheel notch moves 20 pixels in the wheel's direction regardless of its magnitude;
        // the result is clamped on the next updateWidgets.
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && !C_85740840.m_74343108()) {
            this.scrollAmount -= Integer.signum(wheel) * OPTION_HEIGHT;
        }
        super.m_29921564();
    }

    /**
     * The track is 6 pixels wide, starting 4 pixels right of the content, and only exists while
     * the content overflows.
     */
    private boolean isOverScrollbar(int mouseX, int mouseY) {
        return this.listHeight > this.listBottom - this.listTop
                && mouseX >= this.contentX + this.contentWidth + 4
                && mouseX < this.contentX + this.contentWidth + 10
                && mouseY >= this.listTop
                && mouseY < this.listBottom;
    }

    /**
     * Keeps the thumb centred on the cursor. Example: viewport 300, listHeight 600, thumb 150 and
     * track 150; mouseY 198 gives (198 - 48 - 75) * 300 / 150 = 150.
     */
    private void setScrollFromScrollbar(int mouseY) {
        int viewportHeight = this.listBottom - this.listTop;
        int thumbHeight = Math.max(16, viewportHeight * viewportHeight / this.listHeight);
        int trackHeight = viewportHeight - thumbHeight;
        this.scrollAmount = trackHeight == 0
                ? 0
                : Math.clamp((mouseY - this.listTop - thumbHeight / 2) * this.maxScroll() / trackHeight, 0, this.maxScroll());
    }

    /**
     * Skipped in a development environment or once the prompt is marked seen. If the stored
     * fingerprint's timestamp is more than three days old, the prompt is marked seen and options
     * are saved; a null fingerprint changes nothing, and I/O errors are only logged.
     */
    private void checkPromptTimers() {
        if (PlatformRuntimeInformation.getInstance().isDevelopmentEnvironment() || SodiumClientMod.options().notifications.hasSeenDonationPrompt) {
            return;
        }

        try {
            HashedFingerprint fingerprint = HashedFingerprint.loadFromDisk();

            if (fingerprint != null) {
                var threeDays = Instant.ofEpochSecond(fingerprint.timestamp())
                        .plus(3, ChronoUnit.DAYS);

                if (Instant.now().isAfter(threeDays)) {
                    SodiumClientMod.options().notifications.hasSeenDonationPrompt = true;
                    SodiumOptions.writeToDisk(SodiumClientMod.options());
                }
            }
        } catch (IOException exception) {
            SodiumClientMod.logger().error("Failed to update configuration", exception);
        }
    }

    /**
     * A row is either a widget, optionally tied to an option, or a text header; y is unscrolled.
     */
    private record OptionRow(@Nullable C_85125467 widget, @Nullable Option option, @Nullable String header, int y) {
        static OptionRow widget(C_85125467 widget, int y, @Nullable Option option) {
            return new OptionRow(widget, option, null, y);
        }

        static OptionRow header(String header, int y) {
            return new OptionRow(null, null, header, y);
        }
    }

    /**
     * Only the text callback is used; it searches on every change, and each rebuild attaches a
     * fresh instance to the new field.
     */
    private final class SearchListener implements C_63401380.C_46965160 {
        @Override
        public void m_09649053(int sourceId, boolean value) {
        }

        @Override
        public void m_46743616(int sourceId, float value) {
        }

        @Override
        public void m_63185013(int sourceId, String value) {
            VideoSettingsScreen.this.search(value);
        }
    }
}
