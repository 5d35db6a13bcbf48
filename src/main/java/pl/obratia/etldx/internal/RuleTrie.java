/*
 * Stores domain rules in a label trie, with children keyed by a label or by "*", and picks the
 * best rule for a list of labels. The search starts at the last label and works toward the first.
 * SECTION_MARKER matches, ignoring case, comment lines that begin or end the ICANN or PRIVATE
 * section. visit carries the current winner in a CborDecoder, with data holding the Rule and pos
 * holding its depth.
 */
package pl.obratia.etldx.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import kotlin.text.Regex;

import pl.obratia.authnkey.CborDecoder;
import pl.obratia.etldx.Rule;

public final class RuleTrie {
    public static final Regex SECTION_MARKER;

    public Node root;
    public int size;

    static {
        Pattern pattern = Pattern.compile("^//\\s*===\\s*(BEGIN|END)\\s+(ICANN|PRIVATE)\\s+DOMAINS\\s*===",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // Wraps the precompiled Pattern so its flags are kept.
        SECTION_MARKER = new Regex(pattern);
    }

    // Walks the labels from right to left; an exception rule beats a normal one, otherwise the deeper match wins
    public static CborDecoder visit(Node node, ArrayList<String> path, int index, int depth, CborDecoder best) {
        Rule rule = node.rule;
        HashMap<String, Node> children = node.children;
        if (rule != null) {
            CborDecoder candidate = new CborDecoder();
            candidate.data = rule;
            candidate.pos = depth;
            if (best != null) {
                boolean bestIsException = ((Rule) best.data).isException;
                // When the kinds differ, the candidate wins only if it is the exception. When the
                // kinds are the same, it must be strictly deeper, so a tie keeps the earlier
                // match.
                if (bestIsException != rule.isException ? rule.isException : depth > best.pos) {
                    best = candidate;
                }
            } else {
                best = candidate;
            }
        }
        // A negative index means every label has been consumed, so only this node's rule counts.
        if (index < 0) {
            return best;
        }
        // For path ["www","example","com"] the first call uses index 2, so "com" is matched first,
        // at depth 1.
        Node exactMatch = children.get(path.get(index));
        if (exactMatch != null) {
            best = visit(exactMatch, path, index - 1, depth + 1, best);
        }
        Node wildcardChild = children.get("*");
        // The wildcard branch is also searched and receives the best match found so far. It is
        // skipped when it is the same node as the exact match, which happens when the label itself
        // is "*".
        return (wildcardChild != null && wildcardChild != exactMatch) ? visit(wildcardChild, path, index - 1, depth + 1, best) : best;
    }

    public static final class Node {
        public Rule rule;
        public final HashMap<String, Node> children = new HashMap<>(4);
    }
}
