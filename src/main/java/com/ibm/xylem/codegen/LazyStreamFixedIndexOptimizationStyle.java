package com.ibm.xylem.codegen;

/**
 * A lazy stream used once, at an index known at compile time: only that element is computed.
 */
public final class LazyStreamFixedIndexOptimizationStyle extends ConventionalBasedOptimizationStyle {

    public static final LazyStreamFixedIndexOptimizationStyle s_lazyStreamFixedIndexOptimizationStyle = new LazyStreamFixedIndexOptimizationStyle();

    private LazyStreamFixedIndexOptimizationStyle() {
        super("lazy-stream-fixed-index");
    }
}
