// Stand-in for the legacy (1.8.9) Sodium port's search: the sources whose text holds every word of the query,
// ignoring case, in their order.
package net.caffeinemc.mods.sodium.client.config.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchQuerySession {
    private final List<? extends TextSource> sources;

    public SearchQuerySession(List<? extends TextSource> sources) {
        this.sources = sources;
    }

    public List<? extends TextSource> getSearchResults(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).strip().split("\\s+");
        List<TextSource> results = new ArrayList<>();
        for (TextSource source : sources) {
            String text = source.getText().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (all) results.add(source);
        }
        return results;
    }
}
