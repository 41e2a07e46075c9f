// Stand-in for the platform's parser service API: a document that a parser made.
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParsedDocument {
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();
    private final Map<String, Set<String>> hints = new LinkedHashMap<>();

    public void addField(String name, Object value, String... fieldHints) {
        fields.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        hints.computeIfAbsent(name, n -> new LinkedHashSet<>()).addAll(List.of(fieldHints));
    }

    public Collection<String> getFieldNames() {
        return fields.keySet();
    }

    public List<Object> getFieldValues(String name) {
        return fields.get(name);
    }

    public Set<String> getHints(String name) {
        return hints.get(name);
    }
}
