/*
 * Assigns a rank to every key reachable from the roots, one bounded slice of work per step() call.
 * Each key becomes a Node. Each recipe that nets output of a key becomes one shared Source, linked
 * to Nodes for its inputs. Ranks then flow forward in a Kahn-style pass from keys with no
 * producers or with an input-free producer. Vertices still unranked lie on or behind cycles, so an
 * iterative Tarjan search gives each strongly connected component one rank, and a second forward
 * pass finishes from there. The caller repeats step() until it returns true, then close() returns
 * the reserved memory.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Cycle-safe producer ordering that owns DAG construction and Tarjan cycle detection. */
final class RefillProducerOrder<K> implements AutoCloseable {
    /**
     * Caps advance() calls per step(), and budget.check() runs before each one, so a single call
     * never does unbounded work.
     */
    private static final int OPERATIONS_PER_STEP = 64;

    private final GraphCompiler<K> compiler;
    /**
     * Keys in this set are never asked for producers, so their nodes have no sources and get rank
     * 0 in phase 2.
     */
    private final Set<K> external;
    /**
     * Recipes whose id is listed here are not linked; the node only records that such a producer
     * existed.
     */
    private final Set<String> excluded;
    private final PlanningBudget budget;
    private final Iterator<K> roots;

    private final Map<K, Node> indexed = new LinkedHashMap<>();
    /**
     * Keyed by recipe identity, so a recipe producing several keys becomes one Source with several
     * outputs and its inputs are linked only once.
     */
    private final Map<GraphRecipe<K>, Source> shared = new IdentityHashMap<>();
    private final List<Node> nodes = new ArrayList<>();
    /**
     * Nodes whose rank was just set and whose consumers still need updating; only Node.assign adds
     * to it, and only on the first assignment.
     */
    private final Deque<Node> ready = new ArrayDeque<>();
    /**
     * Sources whose first output was already emitted but that still have outputs left, ordered by
     * the ordinal of the next one.
     */
    private final PriorityQueue<Source> completedSources = new PriorityQueue<>(
            Comparator.comparingInt(Source::nextOrdinal));
    /**
     * Explicit Tarjan call stack; component below holds every visited vertex whose strongly
     * connected component is still open.
     */
    private final Deque<Vertex> dfs = new ArrayDeque<>();
    private final Deque<Vertex> component = new ArrayDeque<>();

    /**
     * 0 reads roots, 1 discovers producers, 2 seeds ranks, 3 runs the forward pass, 4 finds
     * components, 5 runs the final forward pass.
     */
    private int phase;
    /**
     * Cursor into nodes shared by phases 1, 2 and 4; it is reset to 0 at each phase change that
     * reuses it.
     */
    private int next;
    private int serial;
    /**
     * Ordinal for each source output in discovery order, used to decide when queued outputs are
     * emitted relative to new consumers.
     */
    private int outputSerial;
    private long memory;

    /**
     * Resume state: the node whose producers are being read, the node whose consumers are being
     * updated, and the producer and input iterators in use.
     */
    private Node building;
    private Node propagating;
    private Iterator<GraphRecipe<K>> producers;
    private Iterator<K> inputs;
    private Source linking;
    private int consumerAt;

    /**
     * rank -1 means unranked and index -1 means not yet visited by Tarjan; edge is the next
     * dependency to explore, and increment (1 for a Node, 0 for a Source) is added to a
     * component's depth.
     */
    abstract class Vertex {
        final int increment;
        int rank = -1;
        int index = -1;
        int low;
        int edge;
        int componentId = -1;
        boolean onStack;
        boolean cycle;
        boolean selfLoop;

        Vertex(int increment) {
            this.increment = increment;
        }

        abstract List<? extends Vertex> dependencies();

        /**
         * The first assignment wins; later calls leave the rank unchanged.
         */
        void assign(int value) {
            if (rank < 0) {
                rank = value;
            }
        }
    }

    /**
     * free marks a key with an input-free producer. excludedSource and allowedSource record
     * whether excluded or allowed producers were seen, including allowed ones later skipped for
     * not netting output.
     */
    final class Node extends Vertex {
        final K key;
        final List<Source> sources = new ArrayList<>();
        final List<Source> consumers = new ArrayList<>();
        boolean free;
        boolean excludedSource;
        boolean allowedSource;

        Node(K key) {
            super(1);
            this.key = key;
        }

        @Override
        List<? extends Vertex> dependencies() {
            // A lone single-output producer is skipped as a vertex: the node depends directly on
            // that producer's inputs, so that Source never enters the DFS.
            return sources.size() == 1 && sources.get(0).outputCount() == 1
                    ? sources.get(0).inputs : sources;
        }

        @Override
        void assign(int value) {
            if (rank < 0) {
                super.assign(value);
                ready.addLast(this);
            }
        }
    }

    /**
     * remaining counts input nodes not yet ranked, depth is the highest input rank seen so far,
     * and outputAt is the index of the next output to emit.
     */
    final class Source extends Vertex {
        final GraphRecipe<K> recipe;
        final List<Node> inputs = new ArrayList<>();
        Node firstOutput;
        int firstOrdinal;
        List<Output> additionalOutputs;
        int remaining;
        int depth;
        int outputAt;

        Source(GraphRecipe<K> recipe) {
            super(0);
            this.recipe = recipe;
            this.remaining = recipe.inputs().size();
            // An input-free recipe is ranked 0 at once and never waits on propagation.
            if (remaining == 0) {
                rank = 0;
            }
        }

        @Override
        List<Node> dependencies() {
            return inputs;
        }

        int outputCount() {
            return 1 + (additionalOutputs == null ? 0 : additionalOutputs.size());
        }

        int nextOrdinal() {
            // Index 0 is the first output; index i is additionalOutputs entry i - 1.
            return outputAt == 0 ? firstOrdinal : additionalOutputs.get(outputAt - 1).ordinal;
        }

        void emit() {
            Node output = outputAt == 0 ? firstOutput : additionalOutputs.get(outputAt - 1).node;
            outputAt++;
            // Each output is ranked one above the source, e.g. depth 2 gives the output rank 3.
            output.assign(depth + 1);
        }
    }

    private final class Output {
        final Node node;
        final int ordinal;

        Output(Node node, int ordinal) {
            this.node = node;
            this.ordinal = ordinal;
        }
    }

    RefillProducerOrder(GraphCompiler<K> compiler, Collection<K> roots, Set<K> external,
            Set<String> excluded, PlanningBudget budget) {
        this.compiler = compiler;
        this.external = external;
        this.excluded = excluded;
        this.budget = budget;
        this.roots = roots.iterator();
    }

    /**
     * Creates each key's node once; appending to nodes lets discovery, which walks that list,
     * reach every newly found input key.
     */
    private Node node(K key) {
        Node node = indexed.get(key);
        if (node == null) {
            reserve(256);
            node = new Node(key);
            indexed.put(key, node);
            nodes.add(node);
        }
        return node;
    }

    Node get(K key) {
        return indexed.get(key);
    }

    /**
     * Keys never reached report 0 rather than -1.
     */
    int rank(K key) {
        Node node = get(key);
        return node == null ? 0 : node.rank;
    }

    /**
     * Returns true only after phase 5 drains; false means call again.
     */
    boolean step() {
        for (int i = 0; i < OPERATIONS_PER_STEP; i++) {
            budget.check();
            if (advance()) return true;
        }
        return false;
    }

    private boolean advance() {
        if (phase == 0) {
            // A repeated root simply returns its existing node.
            if (roots.hasNext()) node(roots.next());
            else phase = 1;
            return false;
        }
        if (phase == 1) discover();
        else if (phase == 2) {
            if (next == nodes.size()) {
                next = 0;
                phase = 3;
                return false;
            }
            Node node = nodes.get(next++);
            // Seeds the forward pass: no producers gives rank 0, an input-free producer gives rank
            // 1.
            if (node.sources.isEmpty()) node.assign(0);
            else if (node.free) node.assign(1);
            return false;
        } else if (phase == 3 || phase == 5) {
            // The end of phase 3 moves on to components; the end of phase 5 finishes the whole
            // ordering.
            if (propagate()) {
                if (phase == 5) return true;
                next = 0;
                phase = 4;
            }
        } else components();
        return false;
    }

    /**
     * Handles three nested cursors in priority order: linking the newest Source's inputs, then the
     * current node's remaining producers, then the next node in nodes.
     */
    private void discover() {
        if (inputs != null) {
            if (inputs.hasNext()) {
                reserve(48);
                Node dependency = node(inputs.next());
                linking.inputs.add(dependency);
                dependency.consumers.add(linking);
            }
            if (!inputs.hasNext()) { inputs = null; linking = null; }
            return;
        }
        if (producers != null) {
            if (!producers.hasNext()) { producers = null; building = null; return; }
            GraphRecipe<K> recipe = producers.next();
            if (excluded.contains(recipe.id())) {
                building.excludedSource = true;
                return;
            }
            building.allowedSource = true;
            // Keeps only recipes that net output of this key, e.g. output 2 against input 1 is
            // kept and output 1 against input 1 is skipped; the excluded and allowed flags are set
            // before this test.
            if (recipe.outputs().getOrDefault(building.key, 0L)
                    <= recipe.inputs().getOrDefault(building.key, 0L)) return;

            Source source = shared.get(recipe);
            if (source == null) {
                reserve(192);
                source = new Source(recipe);
                shared.put(recipe, source);
                // Source is already visible. Retain this producer's inputs in the
                // order selected by the compiled recipe and reserved before insertion.
                if (source.remaining != 0) {
                    linking = source;
                    inputs = recipe.inputs().keySet().iterator();
                }
            }
            // The node that first reaches a source becomes its first output; later nodes become
            // additional outputs, each with a fresh ordinal.
            if (source.firstOutput == null) {
                reserve(32);
                source.firstOutput = building;
                source.firstOrdinal = outputSerial++;
            } else {
                reserve(64);
                if (source.additionalOutputs == null) source.additionalOutputs = new ArrayList<>();
                source.additionalOutputs.add(new Output(building, outputSerial++));
            }
            building.sources.add(source);
            building.free |= source.remaining == 0;
            if (!producers.hasNext()) { producers = null; building = null; }
            return;
        }

        // nodes may have grown during discovery, so this end test sees every key found.
        if (next == nodes.size()) {
            next = 0;
            phase = 2;
            return;
        }
        building = nodes.get(next++);
        List<GraphRecipe<K>> available = external.contains(building.key)
                ? List.of() : compiler.producers(building.key);
        if (!available.isEmpty()) producers = available.iterator();
    }

    /**
     * Each call does one unit, emitting one queued output or updating one consumer, and returns
     * true once ready is empty and no node is in progress.
     */
    private boolean propagate() {
        if (propagating == null) {
            if (ready.isEmpty()) return true;
            propagating = ready.removeFirst();
            consumerAt = 0;
        }
        Source linked = consumerAt < propagating.consumers.size() ? propagating.consumers.get(consumerAt) : null;
        Source output = completedSources.isEmpty() ? null : completedSources.peek();
        // Queued outputs go first when their ordinal precedes the next consumer's first ordinal,
        // e.g. a queued ordinal 7 waits for a consumer with ordinal 5 but goes before one with
        // ordinal 9.
        if (output != null && (linked == null || output.nextOrdinal() < linked.firstOrdinal)) {
            completedSources.remove();
            output.emit();
            if (output.outputAt < output.outputCount()) completedSources.add(output);
        } else if (linked != null) {
            Source source = propagating.consumers.get(consumerAt++);
            // The source takes the highest input rank once all inputs are ranked, e.g. inputs
            // ranked 0 and 2 give the source depth 2 and its first output rank 3.
            source.depth = Math.max(source.depth, propagating.rank);
            if (--source.remaining == 0) {
                source.assign(source.depth);
                source.emit();
                if (source.outputAt < source.outputCount()) completedSources.add(source);
            }
        }
        // The node stays current until its consumers are done and all queued outputs are drained.
        if (consumerAt == propagating.consumers.size() && completedSources.isEmpty()) propagating = null;
        return false;
    }

    /**
     * Iterative Tarjan over vertices the forward pass left unranked; DFS pauses while a component
     * closes, so each component's outside dependencies are ranked before it is.
     */
    private void components() {
        if (closing != null) {
            closeComponent();
            return;
        }
        if (dfs.isEmpty()) {
            if (next == nodes.size()) {
                phase = 5;
                return;
            }
            Node node = nodes.get(next++);
            // Only nodes that are both unranked and unvisited start a new search.
            if (node.rank < 0 && node.index < 0) visit(node);
            return;
        }

        Vertex vertex = dfs.peek();
        if (vertex.edge < vertex.dependencies().size()) {
            Vertex child = vertex.dependencies().get(vertex.edge++);
            vertex.selfLoop |= child == vertex;
            if (child.rank >= 0) {
                // Already ranked, so not part of any open component.
            } else if (child.index < 0) visit(child);
            else if (child.onStack) vertex.low = Math.min(vertex.low, child.index);
            return;
        }

        dfs.pop();
        if (!dfs.isEmpty()) {
            // Passes the child's low link to its parent, as a recursive return would.
            dfs.peek().low = Math.min(dfs.peek().low, vertex.low);
        }
        // This vertex roots a strongly connected component, so the members above it on the
        // component stack are closed in later calls.
        if (vertex.low == vertex.index) {
            closing = vertex;
            members = new ArrayList<>();
            closePhase = 0;
            dependencyAt = 0;
            memberAt = 0;
            componentIncrement = 0;
            componentDepth = 0;
        }
    }

    // Retained only while a completed SCC is rank-assigned.
    private Vertex closing;
    private List<Vertex> members;
    private int closePhase;
    private int memberAt;
    private int dependencyAt;
    private int componentDepth;
    private int componentIncrement;

    /**
     * Runs in three resumable stages: pop the members, scan their dependencies for the highest
     * outside rank, then assign the ranks.
     */
    private void closeComponent() {
        if (closePhase == 0) {
            Vertex member = component.pop();
            member.onStack = false;
            members.add(member);
            // The increment is 1 if any member is a Node, and 0 when all members are Sources.
            componentIncrement = Math.max(componentIncrement, member.increment);
            if (member == closing) closePhase = 1;
            return;
        }
        if (closePhase == 1) {
            if (memberAt == members.size()) {
                memberAt = 0;
                closePhase = 2;
                return;
            }
            List<? extends Vertex> dependencies = members.get(memberAt).dependencies();
            if (dependencyAt < dependencies.size()) {
                Vertex dependency = dependencies.get(dependencyAt++);
                // Members are still unranked (-1), so only dependencies outside the component can
                // raise the depth.
                componentDepth = Math.max(componentDepth, dependency.rank);
            } else {
                memberAt++;
                dependencyAt = 0;
            }
            return;
        }
        if (memberAt < members.size()) {
            Vertex member = members.get(memberAt++);
            // A single member counts as a cycle only when it depends on itself.
            member.cycle = members.size() > 1 || closing.selfLoop;
            member.componentId = closing.index;
            // For example, two nodes producing each other with an outside dependency of rank 2
            // both get rank 3; Node.assign queues them for phase 5.
            member.assign(componentDepth + componentIncrement);
            return;
        }
        members = null;
        closing = null;
    }

    private void visit(Vertex vertex) {
        vertex.index = vertex.low = serial++;
        vertex.onStack = true;
        dfs.push(vertex);
        component.push(vertex);
    }

    /**
     * Everything reserved is added to memory, so close() can release it in one call.
     */
    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    @Override
    public void close() {
        // Returns all reserved bytes and zeroes the total, so a second close releases nothing
        // more.
        budget.release(memory);
        memory = 0;
    }
}
