/*
 * Three possible outcomes for a candidate: accepted, rejected or inconclusive.
 */
package org.jallelor.core;

enum CandidateFeedback {
    ACCEPTED,
    REJECTED,
    INCONCLUSIVE
}
