package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/** Replaces a call instruction. */
public interface InstructionSensor {

    /** @return the replacement of the call, or null where this sensor does not apply to it */
    AbstractInsnNode replace(MethodInsnNode call);
}
