package com.ibm.xylem;

/**
 * Marks an instruction with side effects: it is never shared or moved.
 */
public interface IImperativeInstruction {
}
