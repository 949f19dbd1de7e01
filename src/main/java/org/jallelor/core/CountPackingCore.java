/*
 * Searches for a 0/1 assignment of the structure's columns that satisfies every original row,
 * starting from a bounded-variable simplex relaxation and then exhausting small cores of free
 * columns around the rounded relaxation point. Callers drive it through step, which does one slice
 * of work per call and returns true once a verified count vector is found, the search gives up, or
 * the work deadline pauses it; resume moves that deadline. When the relaxation finishes, prepare
 * derives the rounding seed and a column ranking, and compileCore reduces every row to long
 * bitmask rows that a CountPackingNeighborhood searches. Scouts and the repair phases park the
 * live search in a Frontier and later restore it, and work counters decide each switch.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class CountPackingCore implements CountContinuation {
    /**
     * Minimum remaining budget work for create to build a core at all; below it create returns
     * null (Mi below means 2^20 work units, Ki means 2^10).
     */
    private static final long CORE_SLICE = 1L << 19;
    /**
     * Upper bound on enumeration work, further capped at a third of the remaining budget by the
     * constructor.
     */
    private static final long NORMAL_WORK_UNITS = 12L << 20;
    /**
     * Extra work granted to conflict repair beyond normalWork, further capped at a sixteenth of
     * the remaining budget.
     */
    private static final long LEARNING_BUDGET_UNITS = 2L << 20;
    /**
     * The first wide scout starts at most this far into conflict repair, or a quarter of the
     * repair span if that is shorter.
     */
    private static final long FIRST_WIDE_SCOUT_MIN_WORK_UNITS = 256 * 1024L;
    /**
     * Span cap of a wide scout; it is also capped at half the work left before maximumWork.
     */
    private static final long WIDE_SCOUT_WORK_UNITS = 3L << 20;
    /**
     * A wide scout starts only if at least this much work remains before maximumWork.
     */
    private static final long WIDE_SCOUT_MIN_WORK_UNITS = 512 * 1024L;
    /**
     * Work allowance cap handed to the rounding-schedule analysis.
     */
    private static final long FLEXIBLE_SCOUT_WORK_UNITS = 1L << 20;

    /**
     * ENUMERATION leads to CONFLICT_REPAIR, which ends in RESUMED_ENUMERATION when an enumeration
     * search is still parked, or in DISTANCE_REPAIR otherwise.
     */
    enum Phase {
        ENUMERATION, CONFLICT_REPAIR, DISTANCE_REPAIR, RESUMED_ENUMERATION
    }

    /**
     * Snapshot of a search plus the compiled core it runs on, so a scout or repair can replace the
     * live search and later restore it without recompiling; search is null for a remembered LP
     * face.
     */
    private record Frontier(CountPackingNeighborhood search, int[] free, int size, int compiledSize,
                            long[][] coefficients, long[] bounds, long preferred) {
    }

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower;
    private final BigInteger[] upper;
    private final PlanningBudget budget;
    private final CountPackingStructure structure;
    /**
     * True only when the structure was built by create from a view, so close must close it too.
     */
    private final boolean ownsStructure;
    /**
     * Hard cap on this core's work; step finishes with local_limit once it is reached.
     */
    private final long maximumWork;
    private final long normalWork;
    private Phase phase = Phase.ENUMERATION;
    private final long learningLimit;
    /**
     * Global variable indices of the 0/1 columns; local index i of seed, ranked and the relaxation
     * maps to columns[i].
     */
    private final int[] columns;
    private final long[][] matrix;
    private final long[] rhs;
    private final long[] profit;
    private final long target;
    private final Relaxation lp;
    private long memory;
    /**
     * Thread work charged so far; it is only updated in step's finally block, so measuredWork adds
     * the slice in progress.
     */
    private long work;
    /**
     * Pause deadline in the same units as work.
     */
    private long until;
    private long nodes;
    private long relaxationSteps;
    /**
     * Local column indices in priority order, set by prepare; null until the relaxation has been
     * rounded.
     */
    private int[] ranked;
    /**
     * Local columns released in the current core; bit d of an assignment or mask refers to
     * free[d].
     */
    private int[] free;
    /**
     * The relaxation point rounded at 0.5; columns outside the core keep these values.
     */
    private boolean[] seed;
    /**
     * Wanted core width, kept at most 64 so a core assignment fits in a long; compileCore runs
     * whenever it differs from compiledSize.
     */
    private int coreSize;
    /**
     * Number of columns whose relaxation value lies strictly between 1e-6 and 0.999999.
     */
    private int fractional;
    private int compiledSize;
    private long[][] coreCoefficients;
    private long[] coreBounds;
    /**
     * Bit d set when seed[free[d]] is one.
     */
    private long corePreferred;
    private boolean scouting;
    private boolean flexibleScout;
    private boolean flexiblePending;
    private boolean asymmetricScout;
    private boolean rotateAsymmetric;
    private long asymmetricStart;
    private long asymmetricWork;
    /**
     * Fixed the first time repair pressure is checked after asymmetric work exists; zero means not
     * yet fixed.
     */
    private long pressureLimit;
    private long scoutLimit;
    private long scoutAt;
    private long flexibleLimit;
    private long flexibleAt;
    private long flexibleAllowance;
    private long roundingStart;
    private long failedRoundingWork;
    /**
     * Thread-work reading at the start of the running step, or -1 between steps.
     */
    private long stepStart = -1L;
    private boolean scoutAttempted;
    private boolean wideScoutAttempted;
    private boolean wideScout;
    private boolean lpScout;
    private boolean expandedScout;
    private boolean expandedAttempted;
    private boolean deferredRounding;
    private int expandedStage;
    private long expandedStart;
    private long expandedServiceAfter;
    /**
     * Compiled face left by a wide scout that ran out of ideas early, kept with lpAllowance for a
     * later LP scout.
     */
    private Frontier lpFace;
    private long lpAllowance;
    private long wideScoutAt;
    private long wideScoutStart;
    private long wideScoutWork;
    private long repairLimit;
    /**
     * Search parked while a scout runs; endScout restores it.
     */
    private Frontier scoutBase;
    /**
     * Enumeration search parked during conflict repair; resumeEnumeration restores it.
     */
    private Frontier enumerationBase;
    private CountPackingNeighborhood search;
    /**
     * Forced values summed from closed searches, for the finish note.
     */
    private long forcedValues;
    private boolean complete;
    private boolean paused;
    /**
     * Stays null until a candidate passes valid.
     */
    private BigInteger[] counts;
    /**
     * Cut that structure.explain builds from the relaxation's dual prices; sharedRows exposes it.
     */
    private CountLpLearning.Cut explanation;
    /**
     * The cut's coefficients on the local columns as longs, with its shifted bound; null when they
     * need 60 bits or more.
     */
    private long[] aggregate;
    private long aggregateBound;

    /**
     * Builds a structure for the view and a core that owns it; when no core results the structure
     * is closed here, while on success the local reference is cleared so the finally block leaves
     * it open.
     */
    static CountPackingCore create(CountModelViews.View view, CountModelViews.Domains domains, PlanningBudget budget,
                                   long initialUntil) {
        var structure = CountPackingStructure.create(view, domains, budget);
        if (structure == null) return null;
        try {
            var core = create(structure, budget, initialUntil, true);
            if (core != null) structure = null;
            return core;
        } finally {
            if (structure != null) structure.close();
        }
    }

    /**
     * Builds a core over a structure that the caller keeps owning; close will not close it.
     */
    static CountPackingCore create(CountPackingStructure structure, PlanningBudget budget, long initialUntil) {
        return create(structure, budget, initialUntil, false);
    }

    /**
     * Returns null when the budget lacks CORE_SLICE work or cannot reserve the memory estimate,
     * whose last term grows with (m + 3)(n + m + 2). Example: n = 100 columns, m = 10 rows and 100
     * lower bounds give 8192 + 12800 + 64 · 13 · 112 = 114,176.
     */
    private static CountPackingCore create(CountPackingStructure structure, PlanningBudget budget, long initialUntil,
                                           boolean ownsStructure) {
        if (budget.remainingWork() < CORE_SLICE) return null;
        int n = structure.columns.length, m = structure.matrix.length;
        long memory = 1024L * 8 + structure.lower.length * 2L * 64 + 64L * (m + 3) * (n + m + 2);
        if (!budget.tryReserve(memory)) return null;
        long started = budget.threadWork();
        try {
            var core = new CountPackingCore(structure, budget, initialUntil, memory, ownsStructure);
            // The constructor's cost, mostly the relaxation's setup charge, counts as this core's
            // first work.
            core.work = budget.threadWork() - started;
            // Zeroing hands the reservation to the core so the finally block releases nothing; if
            // the constructor throws, the whole reservation is released.
            memory = 0L;
            return core;
        } finally {
            budget.release(memory);
        }
    }

    /**
     * Example with 30 Mi remaining: normalWork = min(12 Mi, 10 Mi) = 10 Mi, learningLimit = 10 Mi
     * + 1.875 Mi and maximumWork = 10 Mi + 7.5 Mi.
     */
    private CountPackingCore(CountPackingStructure structure, PlanningBudget budget, long initialUntil, long memory,
                             boolean ownsStructure) {
        this.structure = structure;
        this.ownsStructure = ownsStructure;
        rows = structure.rows;
        lower = structure.lower;
        upper = structure.upper;
        columns = structure.columns;
        matrix = structure.matrix;
        rhs = structure.rhs;
        profit = structure.profit;
        target = structure.target;
        this.budget = budget;
        this.memory = memory;
        normalWork = Math.min(NORMAL_WORK_UNITS, budget.remainingWork() / 3);
        learningLimit = normalWork + Math.min(LEARNING_BUDGET_UNITS, budget.remainingWork() / 16);
        maximumWork = normalWork + Math.min(8L << 20, budget.remainingWork() / 4);
        until = initialUntil;
        lp = new Relaxation(matrix, rhs, profit, budget);
    }

    /**
     * Does one slice: either one simplex pivot, or one step of the live neighborhood search
     * followed by whatever phase or scout switch its outcome calls for. Returns false while more
     * calls are needed and true once finished or paused; the finally block charges the slice even
     * when a return or exception leaves early.
     */
    @Override
    public boolean step() {
        if (complete || paused) return true;
        budget.checkpoint();
        if (work >= maximumWork) return finish("local_limit");
        // Pausing keeps all state; resume moves until forward and clears the flag.
        if (work >= until) {
            paused = true;
            return true;
        }
        long before = budget.threadWork();
        // Lets measuredWork count this slice before the finally block adds it to work.
        stepStart = before;
        try {
            // A scout that overran its deadline ends here; a plain or flexible scout may hand over
            // to the expanded scout, while wide and expanded scouts go straight back to the parked
            // search.
            if (scouting && work >= scoutLimit) {
                boolean expand = !wideScout && !expandedScout;
                endScout();
                if (expand) beginExpandedScout();
            }
            // Switch to conflict repair once normal work is spent, or halfway
            // there when the overall budget is under pressure.
            if (phase == Phase.ENUMERATION
                    && (work >= normalWork || work >= normalWork / 2 && repairPressureDue())) {
                // Rounding scouts only start during enumeration, so a deferred one is dropped
                // here.
                flexiblePending = false;
                if (scouting) endScout();
                if (ranked == null || search == null) return finish("local_limit");
                enumerationBase = parkSearch();
                phase = Phase.CONFLICT_REPAIR;
                // The repair span is learningLimit - normalWork from now, never past
                // learningLimit; e.g. entering at work 6 Mi with normalWork 10 Mi and
                // learningLimit 12 Mi gives repairLimit min(12, 8) = 8 Mi.
                repairLimit = Math.min(learningLimit, work + learningLimit - normalWork);
                beginCore();
                wideScoutAt = work + Math.min(FIRST_WIDE_SCOUT_MIN_WORK_UNITS, (repairLimit - work) / 4);
            }
            // Work spent in wide scouts is subtracted, so a wide scout during repair does not
            // shorten the learning span.
            if (phase == Phase.CONFLICT_REPAIR && !scouting
                    && work - wideScoutWork >= repairLimit) {
                if (enumerationBase != null) resumeEnumeration();
                else {
                    phase = Phase.DISTANCE_REPAIR;
                    beginCore();
                }
            }
            if (!lp.done) {
                // At most 8192 pivots, one per call; an unbounded ratio test or a vanishing pivot
                // also ends the attempt.
                if (++relaxationSteps > 8192 || !lp.step()) return finish("numeric_declined");
                return false;
            }
            // Rounding runs once, right after the last pivot; a point outside [0, 1] or a first
            // core wider than 64 columns ends the attempt.
            if (ranked == null && !prepare()) return finish("point_declined");
            if (search == null) beginCore();
            if (flexiblePending && phase == Phase.ENUMERATION && work >= flexibleAt) {
                beginDeferredScout();
            }
            // The first plain scout starts at scoutAt, only during initial enumeration and only
            // with at least 256 Ki of normal work left.
            if (!scoutAttempted && phase == Phase.ENUMERATION && work >= scoutAt
                    && normalWork - work >= 256 * 1024L) beginScout();
            if (!wideScoutAttempted && phase == Phase.CONFLICT_REPAIR && work >= wideScoutAt
                    && maximumWork - work >= WIDE_SCOUT_MIN_WORK_UNITS) {
                beginWideScout();
            }
            nodes++;
            // False means the search has not concluded; true means it found an assignment or
            // exhausted its core.
            if (!search.step()) return false;
            if (search.feasible()) {
                long assignment = search.assignment();
                // Variables outside columns keep their lower bound, non-core columns take their
                // seed value and core column free[i] takes bit i of the assignment; valid then
                // rechecks every original row exactly.
                BigInteger[] candidate = lower.clone();
                for (int i = 0; i < columns.length; i++) candidate[columns[i]] = seed[i] ? BigInteger.ONE : BigInteger.ZERO;
                for (int i = 0; i < free.length; i++) {
                    candidate[columns[free[i]]] = (assignment & 1L << i) != 0 ? BigInteger.ONE : BigInteger.ZERO;
                }
                if (!valid(candidate)) return finish("candidate_rejected");
                counts = candidate;
                return finish("verified_candidate");
            }
            // An exhausted scout core tries, in order, the next expanded stage, a flexible
            // rounding scout, an asymmetric scout and finally the expanded scout, before returning
            // to the parked search.
            if (scouting) {
                rememberLpScout();
                if (expandedScout) {
                    // Expanded stages 0 and 1 each advance to a new 40-column core while the scout
                    // deadline holds; exhausting stage 2 ends the scout.
                    boolean dedicated = expandedStage < 2 && measuredWork() < scoutLimit;
                    if (dedicated) {
                        expandedStage++;
                        coreSize = 40;
                        compiledSize = 0;
                        beginCore();
                        return false;
                    }
                    endScout();
                    return false;
                }
                if (!scheduleFlexibleScout() && !beginAsymmetricScout()) {
                    boolean expand = !wideScout;
                    endScout();
                    if (expand) beginExpandedScout();
                }
                return false;
            }
            // With a parked enumeration, an exhausted repair core lacking an infeasibility proof
            // hands control back to enumeration; a proved one discards the parked enumeration and
            // the repair core grows instead.
            if (enumerationBase != null) {
                if (!search.provedInfeasible()) {
                    resumeEnumeration();
                    return false;
                }
                forcedValues += enumerationBase.search().forcedValues();
                enumerationBase.search().close();
                enumerationBase = null;
            }
            // Cores grow by 8 columns up to 64 or the column count, e.g. 16, 24, … 64; exhausting
            // the widest core finishes with cores_closed.
            if (coreSize >= Math.min(64, columns.length)) return finish("cores_closed");
            coreSize = Math.min(Math.min(64, columns.length), coreSize + 8);
            beginCore();
            return false;
        } finally {
            work += budget.threadWork() - before;
            stepStart = -1L;
        }
    }

    /**
     * Pressure means the budget's remaining work is at most the extra allowance maximumWork -
     * normalWork. Without asymmetric or expanded scout work the switch is immediate; otherwise it
     * waits that much more work, fixed when first seen and capped at normalWork.
     */
    private boolean repairPressureDue() {
        if (budget.remainingWork() > maximumWork - normalWork) return false;
        if (asymmetricWork == 0) return true;
        if (pressureLimit == 0) pressureLimit = Math.min(normalWork, work + asymmetricWork);
        return work >= pressureLimit;
    }

    /**
     * Clearing search keeps beginCore from closing the parked search.
     */
    private Frontier parkSearch() {
        var parked = new Frontier(search, free, coreSize, compiledSize, coreCoefficients, coreBounds, corePreferred);
        search = null;
        return parked;
    }

    private void restoreSearch(Frontier parked) {
        search = parked.search();
        free = parked.free();
        coreSize = parked.size();
        compiledSize = parked.compiledSize();
        coreCoefficients = parked.coefficients();
        coreBounds = parked.bounds();
        corePreferred = parked.preferred();
    }

    /**
     * The repair search is passed to the parked enumeration through reuse before it is closed;
     * then enumeration resumes on its old core and, if a wide scout left an LP face, an LP scout
     * starts on top of it.
     */
    private void resumeEnumeration() {
        if (search != null) {
            enumerationBase.search().reuse(search);
            forcedValues += search.forcedValues();
            search.close();
        }
        restoreSearch(enumerationBase);
        enumerationBase = null;
        phase = Phase.RESUMED_ENUMERATION;
        budget.note("count_packing_core", "resume_enumeration; free=" + coreSize + "; work=" + work);
        beginLpScout();
    }

    /**
     * Rounds the finished relaxation into seed, counts its fractional columns, ranks all columns,
     * sizes the first core and builds the aggregated cut row; returns false when the point is out
     * of range or the first core would exceed 64 columns.
     */
    private boolean prepare() {
        int n = columns.length;
        seed = new boolean[n];
        var ordering = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            budget.check();
            double x = lp.point[i];
            // A NaN, infinite, or out-of-[0, 1] (beyond 1e-6) value rejects the whole point.
            if (!Double.isFinite(x) || x < -1e-6 || x > 1.000001) return false;
            seed[i] = x >= 0.5;
            if (x > 1e-6 && x < 0.999999) fractional++;
            ordering.add(i);
        }
        // Fractional columns sort first under key -1, then integral ones by ascending absolute
        // reduced cost, ties by the structure's ranks; e.g. values 0.4, 1.0 with cost 3 and 0.0
        // with cost 1 order as 0.4, then cost 1, then cost 3.
        ordering.sort((left, right) -> {
            budget.operation(PlanningBudget.Operation.SCAN, 0);
            double il = lp.point[left] > 1e-6 && lp.point[left] < 0.999999 ? -1 : Math.abs(lp.cost[left]);
            double ir = lp.point[right] > 1e-6 && lp.point[right] < 0.999999 ? -1 : Math.abs(lp.cost[right]);
            int compared = Double.compare(il, ir);
            return compared != 0 ? compared : Integer.compare(structure.ranks[left], structure.ranks[right]);
        });
        ranked = ordering.stream().mapToInt(Integer::intValue).toArray();
        // Every fractional column plus 8, at least 16 and at most n; with 60 fractional columns
        // and n ≥ 68 this is 68 and prepare fails.
        coreSize = Math.min(n, Math.max(16, fractional + 8));
        var prices = new double[matrix.length];
        for (int r = 0; r < prices.length; r++) prices[r] = lp.price(r);
        explanation = structure.explain(prices);
        // Each term's contribution at its lower bound is moved into the bound.
        var bound = explanation.row().upper();
        var vector = new BigInteger[n];
        for (var term : explanation.row().terms().entrySet()) {
            budget.check();
            bound = bound.subtract(term.getValue().multiply(lower[term.getKey()]));
        }
        var magnitude = bound.abs();
        for (int i = 0; i < n; i++) {
            budget.check();
            vector[i] = explanation.row().terms().getOrDefault(columns[i], BigInteger.ZERO);
            magnitude = magnitude.add(vector[i].abs());
        }
        // Kept only when the bound plus every column coefficient in magnitude stays below 60 bits,
        // so the row's sums over any 0/1 assignment fit in a long.
        if (magnitude.bitLength() < 60) {
            aggregate = Arrays.stream(vector).mapToLong(BigInteger::longValueExact).toArray();
            aggregateBound = bound.longValueExact();
        }
        // The expanded scout service comes due once the budget's node count passes this mark.
        expandedServiceAfter = budget.nodes() + Math.min(12L << 20, budget.remainingWork() / 3);
        scoutAt = work + Math.min(256 * 1024L, normalWork);
        return coreSize <= 64;
    }

    /**
     * Parks the current core and starts a plain exchange scout on at least 40 columns. Its span is
     * maximumWork / 16 clamped to [256 Ki, 1 Mi] and clipped at normalWork, and flexibleLimit
     * doubles that span; e.g. work 256 Ki and maximumWork 16 Mi give scoutLimit 1.25 Mi and
     * flexibleLimit 2.25 Mi.
     */
    private void beginScout() {
        scouting = true;
        scoutAttempted = true;
        scoutBase = parkSearch();
        coreSize = Math.min(columns.length, Math.max(40, coreSize));
        // Zero forces compileCore, since the free ordering depends on the scout flags.
        compiledSize = 0;
        scoutLimit = Math.min(normalWork, work + Math.min(1L << 20, Math.max(256 * 1024L, maximumWork / 16)));
        flexibleLimit = Math.min(normalWork, scoutLimit + (scoutLimit - work));
        beginCore();
    }

    /**
     * Wide scouts run EXCHANGE_FOUR on the ranking order without the reversal plain cores use.
     */
    private void beginWideScout() {
        wideScout = true;
        scouting = true;
        wideScoutAttempted = true;
        wideScoutStart = work;
        scoutBase = parkSearch();
        coreSize = Math.min(columns.length, Math.max(40, coreSize));
        compiledSize = 0;
        scoutLimit = work + Math.min(WIDE_SCOUT_WORK_UNITS, (maximumWork - work) / 2);
        beginCore();
    }

    /**
     * Remembers a wide scout's compiled face, with the work it still had, when its core is
     * exhausted at least 256 Ki before its deadline; the LP scout on resumed enumeration spends
     * that allowance.
     */
    private void rememberLpScout() {
        if (wideScout && !lpScout && scoutLimit - measuredWork() >= 256 * 1024L) {
            lpFace = new Frontier(null, free, coreSize, compiledSize, coreCoefficients, coreBounds, corePreferred);
            lpAllowance = scoutLimit - measuredWork();
        }
    }

    /**
     * Parks the resumed enumeration search and restores the face; compiledSize already equals
     * coreSize, so beginCore reuses the wide scout's rows and warms a RELAXATION search from the
     * simplex tableau.
     */
    private void beginLpScout() {
        if (lpFace == null || maximumWork - measuredWork() < 256 * 1024L) return;
        scoutBase = parkSearch();
        restoreSearch(lpFace);
        lpFace = null;
        wideScout = true;
        scouting = true;
        lpScout = true;
        wideScoutStart = work;
        scoutLimit = Math.min(maximumWork, measuredWork() + lpAllowance);
        beginCore();
        budget.note("count_packing_lp", "begin; remaining=" + (scoutLimit - measuredWork()));
    }

    /**
     * Declines when either half of the core, holding its share of the fractional columns, gives
     * more combinations than combinations((coreSize + 1) / 2, 4, 0). On success the scout runs on
     * to flexibleLimit, and its time counts as failed rounding work when it ends.
     */
    private boolean beginFlexibleScout() {
        if (wideScout || flexibleScout || fractional == 0 || work >= scoutLimit) return false;
        int left = fractional / 2, right = fractional - left;
        int legacy = CountPackingExchange.combinations((coreSize + 1) / 2, 4, 0, budget);
        if (CountPackingExchange.combinations(coreSize / 2, 0, left, budget) > legacy
                || CountPackingExchange.combinations(coreSize - coreSize / 2, 0, right, budget) > legacy) {
            return false;
        }
        roundingStart = measuredWork();
        flexibleScout = true;
        scoutLimit = flexibleLimit;
        compiledSize = 0;
        beginCore();
        return true;
    }

    /**
     * Analyses the rounding schedule of the current core; starts the flexible
     * scout at once, defers it by the reported resume work, or declines it.
     */
    private boolean scheduleFlexibleScout() {
        if (wideScout || flexibleScout || fractional == 0 || work >= scoutLimit) return false;
        // Bit i marks free[i] as fractional in the relaxation.
        long point = 0;
        for (int i = 0; i < free.length; i++) {
            budget.operation(PlanningBudget.Operation.SCAN, 0);
            if (lp.point[free[i]] > 1e-6 && lp.point[free[i]] < 0.999999) point |= 1L << i;
        }
        // The analysis may spend up to 1 Mi or the normal work left, whichever is smaller.
        var analysis = CountPackingSchedule.analyze(coreCoefficients, coreBounds, matrix.length, corePreferred,
                point, Math.min(FLEXIBLE_SCOUT_WORK_UNITS, normalWork - work), budget);
        budget.note("count_packing_schedule", "fractional=" + analysis.fractional()
                + "; coupled=" + analysis.coupled() + "; covered=" + analysis.covered()
                + "; roundings=" + analysis.roundings() + "; left_points=" + analysis.leftPoints()
                + "; right_points=" + analysis.rightPoints() + "; resume_work=" + analysis.resumeWork()
                + "; admitted=" + analysis.admitted());
        if (!analysis.admitted()) return false;
        if (analysis.resumeWork() == 0) return beginFlexibleScout();
        // Deferred: retried at work + resumeWork with the span still left to flexibleLimit;
        // returning false lets the caller end the current scout meanwhile.
        flexiblePending = true;
        flexibleAllowance = flexibleLimit - work;
        flexibleAt = work + analysis.resumeWork();
        return false;
    }

    /**
     * Parks the enumeration search and starts the delayed flexible scout with the stored
     * allowance; if it declines, for instance because no allowance is left, endScout restores the
     * parked search at once.
     */
    private void beginDeferredScout() {
        flexiblePending = false;
        if (normalWork - work <= 0) return;
        scoutBase = parkSearch();
        scouting = true;
        coreSize = Math.min(columns.length, Math.max(40, coreSize));
        flexibleLimit = Math.min(normalWork, work + flexibleAllowance);
        scoutLimit = flexibleLimit;
        if (!beginFlexibleScout()) endScout();
    }

    /**
     * Follows a failed flexible scout on the same deadline, only for cores of at most 40 columns
     * with at most 10 fractional ones. The deadline is rechecked after the expansion because
     * computing it spends work within this step.
     */
    private boolean beginAsymmetricScout() {
        if (wideScout || !flexibleScout || asymmetricScout || measuredWork() >= scoutLimit
                || budget.remainingWork() < 256 * 1024L || coreSize > 40 || fractional > 10) return false;
        long point = 0;
        for (int i = 0; i < free.length; i++) {
            budget.operation(PlanningBudget.Operation.SCAN, 0);
            if (lp.point[free[i]] > 1e-6 && lp.point[free[i]] < 0.999999) point |= 1L << i;
        }
        var expansion = CountPackingSchedule.expansion(free.length, point, budget);
        if (expansion == null) return false;
        if (measuredWork() >= scoutLimit) return false;
        asymmetricStart = measuredWork();
        asymmetricScout = true;
        rotateAsymmetric = expansion.rotate();
        compiledSize = 0;
        beginCore();
        budget.note("count_packing_asymmetric", "left_points=" + expansion.leftPoints()
                + "; right_points=" + expansion.rightPoints() + "; inherited_deadline=" + scoutLimit);
        return true;
    }

    /**
     * Tried once, for 6 to 10 fractional columns among 64 to 128 columns with enough normal and
     * overall work left. Both combinations(20, 3, …) counts must exceed combinations(20, 4, 0) and
     * every listed count must stay at most 65,536.
     */
    private void beginExpandedScout() {
        if (expandedAttempted || ranked == null || fractional < 6 || fractional > 10
                || columns.length < 64 || columns.length > 128
                || normalWork - measuredWork() < 2L << 20
                || budget.remainingWork() < 4L << 20) return;
        expandedAttempted = true;
        int left = fractional / 2, right = fractional - left;
        int legacy = CountPackingExchange.combinations(20, 4, 0, budget);
        int leftWide = CountPackingExchange.combinations(20, 3, left, budget);
        int rightWide = CountPackingExchange.combinations(20, 3, right, budget);
        if (Math.min(leftWide, rightWide) <= legacy
                || Math.max(leftWide, rightWide) > 1 << 16
                || CountPackingExchange.combinations(32, 2, left, budget) > 1 << 16
                || CountPackingExchange.combinations(32, 2, right, budget) > 1 << 16
                || CountPackingExchange.combinations(20, 4, left, budget) > 1 << 16
                || CountPackingExchange.combinations(20, 2, right, budget) > 1 << 16) return;
        scoutBase = parkSearch();
        expandedScout = true;
        flexibleScout = true;
        scouting = true;
        expandedStage = 0;
        coreSize = 64;
        compiledSize = 0;
        // Expanded time counts as failed rounding work and, at endScout, also as asymmetric work,
        // which delays repair pressure.
        roundingStart = expandedStart = measuredWork();
        scoutLimit = Math.min(normalWork, measuredWork() + Math.min(8L << 20, budget.remainingWork() / 2));
        // A pending flexible scout is held back during the expanded scout and restored afterwards,
        // shifted by the time spent.
        deferredRounding = flexiblePending;
        flexiblePending = false;
        beginCore();
        budget.note("count_packing_roundings", "expanded; left=" + leftWide
                + "; right=" + rightWide + "; deadline=" + scoutLimit);
    }

    /**
     * Books the scout's spent work into its counters, closes the scout's search, clears every
     * scout flag and restores the parked search.
     */
    private void endScout() {
        if (expandedScout) {
            long spent = Math.max(0, measuredWork() - expandedStart);
            asymmetricWork += spent;
            flexiblePending = deferredRounding;
            if (deferredRounding) flexibleAt += spent;
            deferredRounding = false;
        }
        if (asymmetricScout) asymmetricWork += Math.max(0, measuredWork() - asymmetricStart);
        if (flexibleScout) failedRoundingWork += Math.max(0, measuredWork() - roundingStart);
        if (search != null) search.close();
        // Wide scouts are booked from work, not measuredWork, so the slice in progress is left
        // out.
        if (wideScout) wideScoutWork += work - wideScoutStart;
        expandedScout = rotateAsymmetric = asymmetricScout = flexibleScout = wideScout = scouting = lpScout = false;
        restoreSearch(scoutBase);
        scoutBase = null;
        budget.note("count_packing_core", "resume_original; free=" + coreSize + "; work=" + work);
    }

    /**
     * Closes any live search, recompiles if the width changed and starts a new neighborhood
     * search; expanded stages and scout flags pick the mode before the phase does.
     */
    private void beginCore() {
        if (search != null) {
            forcedValues += search.forcedValues();
            search.close();
            search = null;
        }
        if (compiledSize != coreSize) compileCore();
        var coefficients = coreCoefficients;
        var residual = coreBounds;
        // Distance repair appends a row on copies, leaving the compiled core intact: -1 on
        // preferred-one bits, +1 elsewhere, bound 6 - |preferred|. The Hamming distance to
        // preferred is |preferred| plus that row's sum, so the row caps it at 6; e.g. preferred
        // 0b0110 gives bound 4.
        if (phase == Phase.DISTANCE_REPAIR && !wideScout) {
            coefficients = Arrays.copyOf(coefficients, coefficients.length + 1);
            residual = Arrays.copyOf(residual, residual.length + 1);
            long[] distance = new long[coreSize];
            for (int d = 0; d < coreSize; d++) {
                budget.check();
                distance[d] = (corePreferred & 1L << d) != 0 ? -1 : 1;
            }
            coefficients[coefficients.length - 1] = distance;
            residual[residual.length - 1] = 6 - Long.bitCount(corePreferred);
        }
        CountPackingNeighborhood.Mode mode;
        if (expandedScout) mode = switch (expandedStage) {
            case 0 -> CountPackingNeighborhood.Mode.EXCHANGE_ROUNDING_WIDE;
            case 1 -> CountPackingNeighborhood.Mode.EXCHANGE_ROUNDING;
            default -> CountPackingNeighborhood.Mode.EXCHANGE_ROUNDING_TAIL;
        };
        else mode = lpScout ? CountPackingNeighborhood.Mode.RELAXATION
            : asymmetricScout ? CountPackingNeighborhood.Mode.EXCHANGE_ASYMMETRIC
            : wideScout ? CountPackingNeighborhood.Mode.EXCHANGE_FOUR
            : scouting ? CountPackingNeighborhood.Mode.EXCHANGE
            : phase == Phase.CONFLICT_REPAIR ? CountPackingNeighborhood.Mode.LEARNING
            : CountPackingNeighborhood.Mode.PROPAGATION;
        // Only flexible scouts pass the mask of fractional free positions.
        long point = 0;
        if (flexibleScout) {
            for (int i = 0; i < free.length; i++) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                if (lp.point[free[i]] > 1e-6 && lp.point[free[i]] < 0.999999) point |= 1L << i;
            }
        }
        search = new CountPackingNeighborhood(coefficients, residual, corePreferred, budget, mode, point);
        if (lpScout) search.warm(new CountPackingLpSearch.Root(coefficients, residual, budget,
                lp.tableau, lp.point, lp.cost, lp.basis, lp.scales, lp.objectiveScale, free, seed));
        budget.note("count_packing_core", "begin; variables=" + columns.length + "; capacities=" + matrix.length
                + "; fractional=" + fractional + "; free=" + coreSize + "; phase=" + phase
                + "; scout=" + scouting + "; flexible=" + flexibleScout + "; work=" + work);
    }

    /**
     * Picks the free columns from the ranking and reduces every row to them: capacity rows (≤
     * rhs), the demand row -profit·x ≤ -target, meaning profit at least target, and the cut row
     * when present. Each residual subtracts seed-one columns outside the core, so a core
     * assignment fits a row exactly when the full candidate does.
     */
    private void compileCore() {
        int n = columns.length, m = matrix.length;
        free = Arrays.copyOf(ranked, coreSize);
        // Flexible cores split the ranking alternately; with coreSize 6, free becomes ranked[1],
        // ranked[3], ranked[5], ranked[0], ranked[2], ranked[4].
        if (flexibleScout) {
            int leftFree = free.length / 2;
            for (int i = 0; i < leftFree; i++) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                free[i] = ranked[2 * i + 1];
            }
            for (int i = leftFree; i < free.length; i++) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                free[i] = ranked[2 * (i - leftFree)];
            }
        } else if (!wideScout) {
            for (int i = 0; i < free.length / 2; i++) {
                int value = free[i];
                free[i] = free[free.length - 1 - i];
                free[free.length - 1 - i] = value;
            }
        }
        // Rotating by half swaps the halves; with 6 entries, position 0 takes what was at position
        // 3.
        if (asymmetricScout && rotateAsymmetric) {
            int[] previous = free.clone();
            int leftFree = free.length / 2;
            for (int i = 0; i < free.length; i++) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                free[i] = previous[(i + leftFree) % free.length];
            }
        }
        var full = new ArrayList<long[]>();
        var bounds = new ArrayList<Long>();
        for (int r = 0; r < m; r++) {
            full.add(matrix[r]);
            bounds.add(rhs[r]);
        }
        var demand = new long[n];
        for (int i = 0; i < n; i++) demand[i] = -profit[i];
        full.add(demand);
        bounds.add(-target);
        if (aggregate != null) {
            full.add(aggregate);
            bounds.add(aggregateBound);
        }
        long[][] coefficients = new long[full.size()][coreSize];
        long[] residual = new long[full.size()];
        boolean[] released = new boolean[n];
        for (int id : free) released[id] = true;
        long preferred = 0;
        for (int d = 0; d < coreSize; d++) if (seed[free[d]]) preferred |= 1L << d;
        for (int r = 0; r < full.size(); r++) {
            residual[r] = bounds.get(r);
            var row = full.get(r);
            for (int i = 0; i < n; i++) {
                budget.check();
                if (!released[i] && seed[i]) residual[r] -= row[i];
            }
            // Coefficient d of each row is the column at free[d], matching assignment bit d.
            for (int d = coreSize - 1; d >= 0; d--) {
                budget.check();
                coefficients[r][d] = row[free[d]];
            }
        }
        coreCoefficients = coefficients;
        coreBounds = residual;
        corePreferred = preferred;
        compiledSize = coreSize;
    }

    /**
     * Checks only the upper side of each original row, in exact arithmetic over the full
     * candidate.
     */
    private boolean valid(BigInteger[] candidate) {
        for (var row : rows) {
            var sum = BigInteger.ZERO;
            for (var term : row.terms().entrySet()) {
                budget.check();
                sum = sum.add(term.getValue().multiply(candidate[term.getKey()]));
            }
            if (sum.compareTo(row.upper()) > 0) return false;
        }
        return true;
    }

    /**
     * Marks the core complete, so every later step returns true at once, and notes the reason with
     * search statistics.
     */
    private boolean finish(String reason) {
        complete = true;
        paused = false;
        budget.note("count_packing_core", reason + "; free=" + coreSize
                + "; lp_steps=" + relaxationSteps + "; nodes=" + nodes
                + "; forced=" + (forcedValues + (search == null ? 0 : search.forcedValues()))
                + "; phase=" + phase + "; scout=" + scouting + "; work=" + work);
        return true;
    }

    @Override
    public boolean paused() {
        return paused;
    }

    @Override
    public void resume(long quantum) {
        // CountContinuation.deadline derives the new pause point from the current work and the
        // quantum.
        until = CountContinuation.deadline(work, quantum, budget);
        paused = false;
    }

    @Override
    public BigInteger[] counts() {
        return counts;
    }

    List<CountLpLearning.Cut> sharedRows() {
        // Empty until prepare has built the cut.
        return explanation == null ? List.of() : List.of(explanation);
    }

    @Override
    public long work() {
        return work;
    }

    Phase phase() {
        return phase;
    }

    /**
     * True while initial enumeration still has a scout to offer: the first scout not yet tried, a
     * plain scout running, or the expanded service due and not yet spent.
     */
    boolean initialOpportunity() {
        return phase == Phase.ENUMERATION && (!scoutAttempted
                || scouting && !flexibleScout
                || expandedServiceReady() && (!expandedAttempted || expandedScout));
    }

    long restoredScoutWork() {
        return wideScoutWork;
    }

    /**
     * Combines the current phase, whether a wide scout has spent work, and
     * whether the expanded scout service has come due.
     */
    int completionEpoch() {
        // RESUMED_ENUMERATION counts as 2, like DISTANCE_REPAIR; e.g. distance repair after a wide
        // scout, with the expanded service attempted and due, gives 2 + 1 + 4 = 7.
        return (phase == Phase.RESUMED_ENUMERATION ? 2 : phase.ordinal())
                + (wideScoutWork > 0 ? 1 : 0)
                + (expandedAttempted && budget.nodes() >= expandedServiceAfter ? 4 : 0);
    }

    long remainingAllowance() {
        return Math.max(0, maximumWork - work);
    }

    /**
     * Due once enough nodes have passed, for 6 to 10 fractional columns among 64 to 128 columns,
     * while the expanded scout runs or could still start.
     */
    private boolean expandedServiceReady() {
        return fractional >= 6 && fractional <= 10
                && columns.length >= 64 && columns.length <= 128
                && budget.nodes() >= expandedServiceAfter
                && (expandedScout || (!expandedAttempted
                && normalWork - measuredWork() >= 2L << 20
                && budget.remainingWork() >= 4L << 20));
    }

    /**
     * Work a running rounding scout may still spend: up to scoutLimit for the expanded scout, up
     * to flexibleLimit for a plain or flexible one, zero otherwise or while the service is not
     * due.
     */
    long roundingContinuationWork() {
        if (!expandedServiceReady()) return 0;
        if (expandedScout) return Math.max(0, scoutLimit - measuredWork());
        return scouting && !wideScout
                ? Math.max(0, flexibleLimit - measuredWork()) : 0;
    }

    long failedRoundingWork() {
        return failedRoundingWork;
    }

    private long measuredWork() {
        // Adds the running slice, since work is only updated when step returns.
        return work + (stepStart < 0 ? 0 : budget.threadWork() - stepStart);
    }

    @Override
    public long progress() {
        return relaxationSteps + nodes;
    }

    @Override
    public boolean matches(List<ExactLinearProgram.Constraint> other, BigInteger[] low, BigInteger[] high) {
        return rows.equals(other) && Arrays.equals(lower, low) && Arrays.equals(upper, high);
    }

    /**
     * Closes the live search and both parked ones, releases the memory reservation and closes the
     * structure only when create built it.
     */
    @Override
    public void close() {
        if (search != null) search.close();
        if (scoutBase != null) scoutBase.search().close();
        if (enumerationBase != null) enumerationBase.search().close();
        enumerationBase = scoutBase = lpFace = null;
        search = null;
        coreCoefficients = null;
        coreBounds = null;
        budget.release(memory);
        memory = 0;
        if (ownsStructure) structure.close();
    }

    /**
     * Bounded-variable primal simplex maximizing cost·x, with structural columns in [0, 1] and one
     * nonnegative slack per row, starting from the all-slack basis. Rows and objective are divided
     * by their largest coefficient (at least 1); price undoes both scalings.
     */
    private static final class Relaxation {
        final double[][] tableau;
        final double[] point, cost, scales;
        final double objectiveScale;
        final int[] basis;
        final boolean[] basic;
        final int n, m;
        final PlanningBudget budget;
        boolean done;
        /**
         * Consecutive pivots that moved less than 1e-9.
         */
        int degeneracies;

        Relaxation(long[][] rowCoefficients, long[] rowBounds, long[] objective, PlanningBudget budget) {
            n = objective.length;
            m = rowBounds.length;
            this.budget = budget;
            tableau = new double[m][n + m];
            point = new double[n + m];
            cost = new double[n + m];
            scales = new double[m];
            basis = new int[m];
            basic = new boolean[n + m];
            objectiveScale = Math.max(1, Arrays.stream(objective).max().orElse(1));
            for (int i = 0; i < n; i++) cost[i] = objective[i] / objectiveScale;
            for (int r = 0; r < m; r++) {
                scales[r] = Math.max(1, Arrays.stream(rowCoefficients[r]).max().orElse(1));
                for (int i = 0; i < n; i++) tableau[r][i] = rowCoefficients[r][i] / scales[r];
                tableau[r][n + r] = 1;
                point[n + r] = rowBounds[r] / scales[r];
                basis[r] = n + r;
                basic[n + r] = true;
            }
            budget.charge((long) m * (n + m) / 4 + n + m);
        }

        /**
         * A row's dual price: its slack's negated reduced cost, rescaled to the original units.
         */
        double price(int row) {
            return -cost[n + row] * objectiveScale / scales[row];
        }

        /**
         * One pricing pass, ratio test and pivot; sets done and returns true when no column
         * improves, returns false on an unbounded direction or a vanishing pivot.
         */
        boolean step() {
            int enter = -1;
            double gain = 1e-7;
            budget.charge((n + m + 3L) / 4L);
            for (int i = 0; i < n + m; i++) {
                if (basic[i]) continue;
                // A nonbasic column at its upper bound (value above 0.5) improves by decreasing,
                // one at zero by increasing.
                double improvement = point[i] > 0.5 ? -cost[i] : cost[i];
                if (improvement > gain) {
                    enter = i;
                    gain = improvement;
                    // After more than n + m degenerate pivots in a row, the first improving column
                    // is taken instead of the best, to escape cycling.
                    if (degeneracies > m + n) break;
                }
            }
            if (enter < 0) {
                done = true;
                return true;
            }
            double direction = point[enter] > 0.5 ? -1 : 1;
            // A structural column moves at most 1 before reaching its other bound; a slack has no
            // upper bound.
            double delta = enter < n ? 1 : Double.POSITIVE_INFINITY;
            int leave = -1;
            budget.charge(m);
            for (int r = 0; r < m; r++) {
                double a = tableau[r][enter] * direction, x = point[basis[r]];
                // A basic value falling by a per unit stops at 0; a rising basic structural stops
                // at 1. E.g. x = 0.3 with a = 0.5 limits the move to 0.6, which beats the bound
                // flip at 1.
                double step = a > 1e-10 ? x / a : a < -1e-10 && basis[r] < n ? (1 - x) / -a : Double.POSITIVE_INFINITY;
                // Near ties within 1e-9 go to the row whose basic column has the lower index.
                if (step < delta - 1e-9 || Math.abs(step - delta) <= 1e-9 && leave >= 0 && basis[r] < basis[leave]) {
                    delta = Math.max(0, step);
                    leave = r;
                }
            }
            if (!Double.isFinite(delta)) return false;
            if (delta < 1e-9) degeneracies++;
            else degeneracies = 0;
            for (int r = 0; r < m; r++) point[basis[r]] -= tableau[r][enter] * direction * delta;
            point[enter] += direction * delta;
            // Nothing blocked before the entering column's own bound, so the step is a bound flip
            // without a basis change.
            if (leave < 0) return true;
            int outgoing = basis[leave];
            // The leaving column becomes nonbasic at whichever bound it reached.
            point[outgoing] = outgoing < n && point[outgoing] > 0.5 ? 1 : 0;
            double pivot = tableau[leave][enter];
            if (!Double.isFinite(pivot) || Math.abs(pivot) < 1e-12) return false;
            budget.charge((n + m + 3L) / 4L);
            for (int i = 0; i < n + m; i++) tableau[leave][i] /= pivot;
            for (int r = 0; r < m; r++) if (r != leave) {
                budget.charge((n + m + 3L) / 4L);
                double a = tableau[r][enter];
                for (int i = 0; i < n + m; i++) tableau[r][i] -= a * tableau[leave][i];
            }
            budget.charge((n + m + 3L) / 4L);
            double a = cost[enter];
            // Eliminating the entering column from the cost row keeps the reduced costs current
            // for the next pricing pass.
            for (int i = 0; i < n + m; i++) cost[i] -= a * tableau[leave][i];
            basic[outgoing] = false;
            basic[enter] = true;
            basis[leave] = enter;
            return true;
        }
    }
}
