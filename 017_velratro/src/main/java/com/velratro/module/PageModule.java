/*
 * Wraps a Page as a module that starts enabled with no key bound, building the page once from
 * maker.
 */
package com.velratro.module;

import com.velratro.gui.Page;

import java.util.function.Supplier;

// Модуль-страница: всегда включён и не имеет клавиши
public final class PageModule extends Module {

    public PageModule(String id, String name, String desc, String group, Supplier<Page> maker) {
        super(id, name, desc, group);
        this.page = maker.get();
        this.enabled = true;
        this.keybind.key = -1;
    }
}
