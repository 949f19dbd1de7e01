/*
 * Builds a directed graph that links each recipe with a nonzero count to the non-external keys it
 * consumes and produces, then labels strongly connected components with Kosaraju's two-pass
 * depth-first search. The constructor may finish the analysis at once, leaving no result, or
 * reserve memory from the shared budget. Callers repeat step, which does at most 64 operations per
 * call, until it returns true, then read result or component and close the instance to release the
 * reservation.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CountScheduleTopology<K> implements AutoCloseable {
    private final RecipeCountModel<K> model;
    private final BigInteger[] counts;
    private final PlanningBudget budget;
    /**
     * Recipes use node indices 0 to counts.length-1, and keys are numbered after them in
     * first-seen order.
     */
    private final Map<K, Integer> keys = new HashMap<>();
    private final List<List<Integer>> forward = new ArrayList<>(), reverse = new ArrayList<>();
    private final ArrayList<Integer> finish = new ArrayList<>();
    private int[] stack, edge, component;
    private byte[] seen;
    private int phase, recipe, root, depth, nextComponent; private long memory; private boolean done;

    CountScheduleTopology(RecipeCountModel<K> model, BigInteger[] counts, PlanningBudget budget) { this(model, counts, budget, false); }
    CountScheduleTopology(RecipeCountModel<K> model, BigInteger[] counts, PlanningBudget budget, boolean allowExternalConfiguration) {
        this.model = model; this.counts = counts; this.budget = budget;
        // Without external configuration, any batch-sensitive recipe ends the analysis; with it,
        // only a non-reusable configuration slot of an active recipe whose key is not external
        // does.
        if (!allowExternalConfiguration) { if (model.recipes.stream().anyMatch(GraphRecipe::batchSensitiveInputs)) { done = true; return; } }
        else for (int i = 0; i < counts.length; i++) if (counts[i].signum() > 0) for (GraphRecipe.Slot<K> slot : model.recipes.get(i).slots()) {
            budget.check();
            if (slot.configuration() && !slot.reusable() && !model.external.contains(slot.key())) { done = true; return; }
        }
        long ports = 0; for (int i=0;i<counts.length;i++){budget.check(); if(counts[i].signum()>0) ports+=(long)model.recipes.get(i).inputs().size()+model.recipes.get(i).outputs().size();}
        // Three recipes with 10 ports in total reserve 2048 + 480 + 3200 = 5728 bytes; a refused
        // reservation finishes without components.
        long bytes = 2048L + 160L*counts.length + 320L*ports; if(!budget.tryReserve(bytes)){done=true; return;} memory=bytes;
        for (int i = 0; i < counts.length; i++) { forward.add(new ArrayList<>()); reverse.add(new ArrayList<>()); }
    }
    boolean step(){
        if(done) return true;
        for(int operation=0;operation<64;operation++){budget.check();
            if(phase==0){
                // Phase 0 links one recipe per iteration, and node may add key nodes, so the
                // arrays are sized only after every recipe is linked; zero-count recipes stay
                // isolated.
                if(recipe<counts.length){int id=recipe++; if(counts[id].signum()==0)continue; GraphRecipe<K> r=model.recipes.get(id); for(K k:r.inputs().keySet()){budget.check();if(!model.external.contains(k))link(node(k),id);} for(K k:r.outputs().keySet()){budget.check();if(!model.external.contains(k))link(id,node(k));}}
                else {int n=forward.size(); stack=new int[n]; edge=new int[n]; component=new int[n]; seen=new byte[n]; phase=1;}
            } else if(phase==1){
                // Phase 1 runs an iterative forward search in which edge[id] is the next child to
                // try, and a node joins finish once all its children are tried.
                if(depth==0){
                    // The reverse pass walks finish from its end, so finish [2,0,1] is taken as 1,
                    // 0, 2.
                    if(root==forward.size()){phase=2;root=finish.size()-1;} else{int id=root++; if(seen[id]==0){seen[id]=1;stack[depth++]=id;}}
                } else {int id=stack[depth-1]; if(edge[id]==forward.get(id).size()){finish.add(id);depth--;} else{int child=forward.get(id).get(edge[id]++); if(seen[child]==0){seen[child]=1;stack[depth++]=child;}}}
            } else {
                // Each unassigned start opens a new component, numbered from 1, and every node it
                // reaches over reverse edges joins it.
                if(depth==0){ if(root<0){done=true;return true;} int id=finish.get(root--); if(seen[id]==2)continue; nextComponent++; visit(id); }
                else {int id=stack[depth-1]; if(edge[id]==reverse.get(id).size()) depth--; else{int child=reverse.get(id).get(edge[id]++); if(seen[child]!=2) visit(child);}}
            }
        }
        return false;
    }
    private int node(K key){ Integer old=keys.get(key); if(old!=null)return old; int id=forward.size(); keys.put(key,id); forward.add(new ArrayList<>()); reverse.add(new ArrayList<>()); return id; }
    private void link(int from,int to){ forward.get(from).add(to); reverse.get(to).add(from); }
    private void visit(int id){ seen[id]=2; component[id]=nextComponent; edge[id]=0; stack[depth++]=id; }
    /**
     * Only recipe entries are copied; null when the constructor finished early.
     */
    int[] result() { return component == null ? null : Arrays.copyOf(component, counts.length); }
    int component(K key) { Integer node = keys.get(key); return component == null || node == null ? -1 : component[node]; }
    @Override public void close() { budget.release(memory); memory=0; }
}
