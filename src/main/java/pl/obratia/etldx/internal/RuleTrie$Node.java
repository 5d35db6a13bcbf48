package pl.obratia.etldx.internal;

import java.util.HashMap;

import pl.obratia.etldx.Rule;

/**
 * rule is null on intermediate nodes. Children are keyed by a single label or "*".
 */
public final class RuleTrie$Node {
    public Rule rule;
    public final HashMap<String, RuleTrie$Node> children = new HashMap<>(4);
}
