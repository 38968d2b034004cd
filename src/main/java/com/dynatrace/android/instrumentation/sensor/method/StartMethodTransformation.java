package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Inserts a call of a static callback at the start of a method, with the arguments its
 * {@link ParameterInstructionProvider} pushes.
 */
public class StartMethodTransformation {

    private final Method callback;
    private final ParameterInstructionProvider parameters;

    public StartMethodTransformation(Method callback, ParameterInstructionProvider parameters) {
        this.callback = callback;
        this.parameters = parameters;
    }

    public void apply(MethodNode method) {
        InsnList code = parameters.load(method);
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(callback.getDeclaringClass()),
                callback.getName(), Type.getMethodDescriptor(callback), false));
        method.instructions.insert(code);
    }
}
