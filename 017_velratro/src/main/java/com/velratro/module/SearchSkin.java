/*
 * Recognizes DuckDuckGo HTML result pages and gives them a dark look inside the embedded browser.
 * query pulls the decoded q value out of a result URL and returns null for any other page. apply
 * uses that null as its gate, then runs a script that adopts a constructed stylesheet once per
 * document, marks the window and sets the page title. The stylesheet text is spliced into a
 * single-quoted JavaScript string, so it must contain no single quote or line break; the text
 * block's trailing backslashes keep it on one line.
 */
package com.velratro.module;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import land.webgui.browser.WebBrowser;

/**
 * Тёмный вид для результатов DuckDuckGo. Стиль вставляется скриптом через
 * document.adoptedStyleSheets — конструируемую таблицу стилей.
 */
public final class SearchSkin {

    /** Страница поиска. */
    public static final String URL = "https://html.duckduckgo.com/html/?q=";

    /** Стиль страницы результатов. */
    private static final String CSS = """
            html,body,body>div,.serp__results,.results,.results_links,.result,.site-wrapper,.site-wrapper-border{background:#1f1f1f!important;border:0!important;box-shadow:none!important}\
            body,body *{color:#bdc1c6!important;font-family:Arial!important}\
            #header,.header,.header-wrap,.header__logo-wrap,.header__logo,.search__input,#search_form,#search_form_homepage,.search-filters,.frm__select,.result--ad,.badge--ad,.feedback-btn,.zci-wrapper,.logo_homepage{display:none!important}\
            .serp__results{max-width:652px!important;margin:0 0 0 28px!important;padding:18px 0!important}\
            .result{padding:0!important;margin:0 0 30px!important}\
            .links_main{display:flex!important;flex-direction:column!important}\
            .result__extras{order:-1!important;margin:0 0 4px!important}\
            .result__extras__url{display:flex!important;align-items:center!important;gap:10px!important}\
            .result__icon img{width:18px!important;height:18px!important;border-radius:9px!important}\
            .result__url{color:#dadce0!important;font-size:13px!important;text-decoration:none!important}\
            .result__title{margin:0 0 4px!important}\
            .result__a,.result__a *{color:#99c3ff!important;font-size:20px!important;font-weight:400!important;line-height:26px!important;text-decoration:none!important}\
            .result__a:hover{text-decoration:underline!important}\
            .result__snippet{font-size:14px!important;line-height:22px!important;text-decoration:none!important}\
            .nav-link input,input[type=submit]{background:#303134!important;border:0!important;border-radius:20px!important;padding:10px 24px!important}""";

    /** Запрос, если url — страница результатов, иначе null. */
    public static String query(String url) {
        // Result pages are recognized by this prefix alone, and every other URL, including null,
        // returns null.
        if (url == null || !url.startsWith("https://html.duckduckgo.com/html")) return null;
        // The first occurrence of q= anywhere in the URL is taken as the start of the query.
        int at = url.indexOf("q=");
        // A result page without q= still counts as a result page, with an empty query, so apply
        // styles it too.
        if (at < 0) return "";
        // The value ends at the next ampersand, or at the end of the URL when there is none.
        int end = url.indexOf('&', at);
        try {
            // Example: ?q=a+b%20c&kl=x yields the substring a+b%20c, which decodes to "a b c"
            // because URLDecoder turns + into a space.
            return URLDecoder.decode(url.substring(at + 2, end < 0 ? url.length() : end),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A malformed escape such as a trailing % makes URLDecoder throw, and the page still
            // counts as a result page with an empty query.
            return "";
        }
    }

    /**
     * Вставляет стиль на странице результатов — один раз на документ
     * (отметка window.blvSkin).
     */
    public static void apply(WebBrowser browser) {
        String url = browser.getURL();
        // Only result pages are styled; a null query means some other site.
        if (query(url) == null) return;
        // The guard makes repeated calls harmless: window.blvSkin is set only after the sheet is
        // added, and a document with no body yet is skipped so that a later call can retry. The
        // new sheet is appended after the existing adopted sheets rather than replacing them.
        browser.executeJavaScript("if(!window.blvSkin&&document.body){const s=new CSSStyleSheet();s.replaceSync('" + CSS + "');"
                + "document.adoptedStyleSheets=[...document.adoptedStyleSheets,s];window.blvSkin=1;"
                + "document.title='Поиск'}", url, 1);
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SearchSkin() {}
}
