package org.jallelor.core;

/** How a plan may cover catalysts, the inputs a recipe returns in full. */
enum CatalystPolicy {
    /** Catalysts come from stock; they are not crafted. */
    STOCK
}
