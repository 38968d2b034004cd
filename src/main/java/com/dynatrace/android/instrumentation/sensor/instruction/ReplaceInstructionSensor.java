/*
 * Matches a call by opcode, name and descriptor alone and swaps it for one fixed static call.
 * Which owners qualify is left to the sensor group that holds this sensor.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Replaces an instance call with a static call that takes the receiver first and the call's
 * arguments after it.
 */
public class ReplaceInstructionSensor implements InstructionSensor {

    private final String name;
    private final String descriptor;
    private final MethodInsnNode replacement;

    public ReplaceInstructionSensor(Method original, Method replacement) {
        this.name = original.getName();
        this.descriptor = Type.getMethodDescriptor(original);
        this.replacement = new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(replacement.getDeclaringClass()),
                replacement.getName(), Type.getMethodDescriptor(replacement), false);
    }

    @Override
    public AbstractInsnNode replace(MethodInsnNode call) {
        // Static and special calls, such as constructors and super calls, are never replaced.
        boolean instanceCall = call.getOpcode() == Opcodes.INVOKEVIRTUAL || call.getOpcode() == Opcodes.INVOKEINTERFACE;
        // Each replacement is a fresh copy, since one instruction node can sit in only one list.
        return instanceCall && call.name.equals(name) && call.desc.equals(descriptor) ? replacement.clone(null) : null;
    }
}
