package org.jallelor.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One exact, executable recipe: an id, the binding of its catalog entry, ordered input slots and
 * the outputs of one run. The derived maps are computed once; each keeps first-appearance order
 * and holds only positive amounts.
 */
public final class GraphRecipe<K> {
    /**
     * amount of key taken for captured input inputSlot. A configuration slot is taken once per
     * batch; a reusable slot must be present but is not consumed.
     */
    public record Slot<K>(K key, long amount, int inputSlot, boolean configuration, boolean reusable) {
        Slot(K key, long amount, int inputSlot) { this(key, amount, inputSlot, false, false); }

        /** A slot that stands for no captured input. */
        Slot(K key, long amount) { this(key, amount, -1); }
    }

    private final String id;
    private final String binding;
    private final List<Slot<K>> slots;
    private final Map<K, Long> outputs;
    private final Map<K, Long> inputs;
    private final Map<K, Long> configurationInputs;
    private final Map<K, Long> reusableInputs;
    private final Map<K, Long> executionOutputs;
    private final int hash;

    /** Sums overflowing the long range throw ArithmeticException. */
    GraphRecipe(String id, String binding, List<Slot<K>> slots, Map<K, Long> outputs) {
        this.id = Objects.requireNonNull(id);
        this.binding = binding;
        this.slots = List.copyOf(slots);
        this.outputs = amounts(outputs);
        var taken = new LinkedHashMap<K, Long>();
        var configuration = new LinkedHashMap<K, Long>();
        var reusable = new LinkedHashMap<K, Long>();
        for (var slot : this.slots) {
            if (slot.amount() == 0) continue;
            // Every slot is an input, reusable ones included: a held item must be on hand, and the
            // outputs give it back, so outputs minus inputs nets it to zero.
            taken.merge(slot.key(), slot.amount(), Math::addExact);
            if (slot.configuration()) configuration.merge(slot.key(), slot.amount(), Math::addExact);
            if (slot.reusable()) reusable.merge(slot.key(), slot.amount(), Math::addExact);
        }
        var execution = new LinkedHashMap<K, Long>();
        // An output of a reusable key gives the held amount back, so only the rest is produced.
        this.outputs.forEach((key, amount) -> {
            long produced = amount - reusable.getOrDefault(key, 0L);
            if (produced > 0) execution.put(key, produced);
        });
        inputs = Collections.unmodifiableMap(taken);
        configurationInputs = Collections.unmodifiableMap(configuration);
        reusableInputs = Collections.unmodifiableMap(reusable);
        executionOutputs = Collections.unmodifiableMap(execution);
        hash = Objects.hash(id, binding, this.slots, this.outputs);
    }

    /**
     * An unmodifiable copy in the source's order without zero amounts, so an empty result equals
     * Map.of(). Negative amounts are refused.
     */
    static <K> Map<K, Long> amounts(Map<K, Long> source) {
        var result = new LinkedHashMap<K, Long>();
        source.forEach((key, amount) -> {
            Objects.requireNonNull(key);
            if (CheckedAmounts.nonNegative(amount) != 0) result.put(key, amount);
        });
        return Collections.unmodifiableMap(result);
    }

    public String id() { return id; }

    public String binding() { return binding; }

    public List<Slot<K>> slots() { return slots; }

    /** One run's outputs as given, returns of held items included. */
    public Map<K, Long> outputs() { return outputs; }

    /** Amounts one run takes: every slot, reusable and configuration slots included. */
    public Map<K, Long> inputs() { return inputs; }

    Map<K, Long> configurationInputs() { return configurationInputs; }

    Map<K, Long> reusableInputs() { return reusableInputs; }

    /** What one run adds: each output less the reusable amount of its key that it gives back. */
    Map<K, Long> executionOutputs() { return executionOutputs; }

    /** Configuration slots are taken per batch, so what a run costs depends on the batching. */
    boolean batchSensitiveInputs() { return !configurationInputs.isEmpty(); }

    /** Whether an output is also an input, as for a catalyst, a held tool or a container. */
    boolean hasInputReturns() {
        for (K key : outputs.keySet()) if (inputs.containsKey(key)) return true;
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof GraphRecipe<?> recipe && hash == recipe.hash
                && id.equals(recipe.id) && Objects.equals(binding, recipe.binding)
                && slots.equals(recipe.slots) && outputs.equals(recipe.outputs);
    }

    @Override
    public int hashCode() { return hash; }
}
