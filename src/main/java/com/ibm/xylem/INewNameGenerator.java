package com.ibm.xylem;

/**
 * Supplies fresh names for alpha-renaming.
 */
public interface INewNameGenerator {
    Object getNewName();
}
